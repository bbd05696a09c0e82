/*
 * Provides the topic form of a session on top of SessionBase. It builds publishers and subscribers
 * for topics and registers each subscriber through con, while the queue-only operations throw
 * IllegalStateException. A subscriber for a temporary topic is accepted only when that topic
 * belongs to this session's connection, and it is registered with false. Other topics are
 * registered with true, and if that fails the subscriber is handed to removeConsumer before the
 * error is rethrown.
 */
package pelbevia.jms;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.TemporaryQueue;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import pelbevia.jms.client.DealMessage;
import pelbevia.jms.client.JmsTemporaryTopic;
import pelbevia.jms.client.JmsTopic;
import pelbevia.jms.client.JmsTopicPublisher;
import pelbevia.jms.client.JmsTopicSubscriber;

public class JmsTopicSession extends SessionBase implements TopicSession
{

    public JmsTopicSession(DealMessage c, boolean tran, int Acknowledge)
    {
    	super(c, tran, Acknowledge);
    }
    
    public TopicPublisher createPublisher(Topic topic)
    throws JMSException
    {
        if(bClosed)
            throw new javax.jms.IllegalStateException("Session is closed");
        // This method has no null check, and the cast requires a JmsTopic, so another Topic type
        // fails with ClassCastException.
        return new JmsTopicPublisher((JmsTopic)topic, this);
    }

    public TopicSubscriber createSubscriber(Topic topic)
    throws JMSException
    {
        if(topic == null)
            throw new InvalidDestinationException("Parameter topic can not be null");
        // Delegates with a null selector and noLocal set to false.
        return createSubscriber(topic, null, false);
    }

    public TopicSubscriber createSubscriber(Topic topic, String messageSelector, boolean noLocal)
    throws JMSException
    {
        if(topic == null)
            throw new InvalidDestinationException("Parameter topic can not be null");
        // The null check comes first, so a null topic on a closed session reports
        // InvalidDestinationException.
        if(bClosed)
            throw new javax.jms.IllegalStateException("Session is closed");
        // A temporary topic with no connection set is refused before any subscriber is built.
        if (topic instanceof JmsTemporaryTopic && ((JmsTemporaryTopic)topic).con == null) {
        	throw new InvalidDestinationException("Temporary topic was not produced by this connection");
        }
        JmsTopicSubscriber sub = new JmsTopicSubscriber(this, (JmsTopic)topic, "", messageSelector, noLocal);
        if (topic instanceof JmsTemporaryTopic) {
        	// The subscriber has already been constructed when this check rejects a temporary
        	// topic from another connection.
        	if (!((JmsTemporaryTopic)topic).con.equals(con.getConnection())) {
        		throw new JMSException("TemporaryQueue must be used in same connection in this jms provider");
        	}
        	con.register(sub, false);
        }
        else {
        	try {
        		con.register(sub, true);
        	}
        	catch (JMSException e) {
        		// The subscriber goes to removeConsumer, and the original exception is then
        		// rethrown unchanged.
        		super.removeConsumer(sub);
        		throw e;
        	}
        }
        return sub;
    }

    public QueueBrowser createBrowser(Queue queue)
    throws JMSException
    {
        // Each queue operation on this session throws IllegalStateException.
        throw new javax.jms.IllegalStateException("Forbidden call on a QueueSession.");
    }

    public QueueBrowser createBrowser(Queue queue, String messageSelector)
    throws JMSException
    {
        throw new javax.jms.IllegalStateException("Forbidden call on a QueueSession.");
    }

    public Queue createQueue(String queueName)
    throws JMSException
    {
        throw new javax.jms.IllegalStateException("Forbidden call on a QueueSession.");
    }

    public TemporaryQueue createTemporaryQueue()
    throws JMSException
    {
        throw new javax.jms.IllegalStateException("Forbidden call on a QueueSession.");
    }
}
