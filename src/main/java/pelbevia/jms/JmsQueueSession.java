/*
 * Provides the queue form of a session on top of SessionBase. It builds senders and receivers for
 * queues and registers each receiver through con, while the topic-only operations throw
 * IllegalStateException. A receiver for a temporary queue is accepted only when that queue belongs
 * to this session's connection, and it is registered with false. Other queues are registered with
 * true, and if that registration fails the receiver is handed to removeConsumer before the error
 * is rethrown.
 */
package pelbevia.jms;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import pelbevia.jms.client.DealMessage;
import pelbevia.jms.client.JmsQueue;
import pelbevia.jms.client.JmsQueueReceiver;
import pelbevia.jms.client.JmsQueueSender;
import pelbevia.jms.client.JmsTemporaryQueue;

public class JmsQueueSession extends SessionBase implements QueueSession
{

    public JmsQueueSession(DealMessage c, boolean tran, int Acknowledge)
    {
    	super(c, tran, Acknowledge);
    	
    }
    
    public QueueReceiver createReceiver(Queue queue)
    throws JMSException
    {
        // The null check runs here too, so the one-argument form fails before it delegates with a
        // null selector.
        if(queue == null)
            throw new InvalidDestinationException("Parameter queue can not be null");
        return createReceiver(queue, null);
    }

    public QueueReceiver createReceiver(Queue queue, String messageSelector)
    throws JMSException
    {
        if(queue == null)
            throw new InvalidDestinationException("Parameter queue can not be null");
        // The null check comes first, so a null queue on a closed session reports
        // InvalidDestinationException.
        if(bClosed)
            throw new javax.jms.IllegalStateException("Session is closed");
        // A temporary queue with no connection set is refused before any receiver is built.
        if (queue instanceof JmsTemporaryQueue && ((JmsTemporaryQueue)queue).con == null) {
        	throw new InvalidDestinationException("Temporary queue was not produced by this connection");
        }
        // The cast makes a Queue that is not a JmsQueue fail with ClassCastException.
        JmsQueueReceiver rec = new JmsQueueReceiver(this, (JmsQueue)queue, "", messageSelector);
        if (queue instanceof JmsTemporaryQueue) {
        	// The receiver has already been constructed when this check rejects a temporary queue
        	// from another connection.
        	if (!((JmsTemporaryQueue)queue).con.equals(con.getConnection())) {
        		throw new JMSException("TemporaryQueue must be used in same connection in this jms provider");
        	}
        	con.register(rec, false);
        }
        else {
        	try {
        		con.register(rec, true);
        	}
        	catch (JMSException e) {
        		// The receiver goes to removeConsumer, and the original exception is then rethrown
        		// unchanged.
        		super.removeConsumer(rec);
        		throw e;
        	}
        }
        return rec;
    }

    public QueueSender createSender(Queue queue)
    throws JMSException
    {
    	if(bClosed)
    		throw new javax.jms.IllegalStateException("Session is closed");
        // This method has no null check, so a null queue is passed on to JmsQueueSender.
        return new JmsQueueSender((JmsQueue)queue, this);
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal)
    throws JMSException
    {
        // Each topic operation on a queue session throws the same IllegalStateException.
        throw new javax.jms.IllegalStateException("Forbidden call on a QueueSession.");
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String name)
    throws JMSException
    {
        throw new javax.jms.IllegalStateException("Forbidden call on a QueueSession.");
    }

    public Topic createTopic(String topicName)
    throws JMSException
    {
        throw new javax.jms.IllegalStateException("Forbidden call on a QueueSession.");
    }

    public TemporaryTopic createTemporaryTopic()
    throws JMSException
    {
        throw new javax.jms.IllegalStateException("Forbidden call on a QueueSession.");
    }

    public void unsubscribe(String name)
    throws JMSException
    {
        throw new javax.jms.IllegalStateException("Forbidden call on a QueueSession.");
    }

}
