/*
 * Queue-flavoured connection that creates queue sessions and connection consumers. Each session
 * runs over a fresh DealMessage opened with this connection's host, port and credentials;
 * connection consumers are registered with the connection before being returned, and durable ones
 * are rejected.
 */
package pelbevia.jms.client;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;

import pelbevia.jms.JmsQueueSession;

public class JmsQueueConnection extends JmsConnection implements QueueConnection {

	public JmsQueueConnection(String hostname, int port, String userName, String password) throws JMSException {
		super(hostname, port, userName, password);
	}

	public ConnectionConsumer createConnectionConsumer(Queue dest, String messageSelector,
			ServerSessionPool sessionPool, int maxMessages) throws JMSException {

		JmsConnectionConsumer consumer = new JmsConnectionConsumer(this, dest, messageSelector, sessionPool, maxMessages, null);
		addConnectionConsumer(consumer);
		return consumer;
	}

	public QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException {

		// A stopping connection refuses new sessions with IllegalStateException.
		if (stopping) {
			throw new javax.jms.IllegalStateException("Connection has been closed by your application!!!");
		}
		
		//To create a single connection for each session.
		DealMessage con = new DealMessage(this,hostname,hostport,username,password);
		
		// The server-side session is created before the JmsQueueSession wrapper; if sessionCreate
		// throws, nothing is added to sessionVec.
		con.sessionCreate(transacted, acknowledgeMode);
		
		QueueSession session = new JmsQueueSession(con, transacted, acknowledgeMode);

		sessionVec.addElement(session);

		return session;
	}

	public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName,
			String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		// Durable subscriptions belong to topics, so this always throws.
		throw new javax.jms.IllegalStateException("Forbidden call on a QueueConnection.");
	}

}
