/*
 * A queue connection that can also open XA sessions, each a JmsXAQueueSession built over this
 * connection with the connection's username.
 */
package pelbevia.jms.xa;

import javax.jms.JMSException;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;
import javax.jms.XASession;

import pelbevia.jms.client.JmsQueueConnection;

public class JmsXAQueueConnection extends JmsQueueConnection implements XAQueueConnection
{
    public JmsXAQueueConnection(String hostname, int port, String username, String password)
            throws JMSException
    {
        super(hostname, port, username, password);
    }

    public XAQueueSession createXAQueueSession() throws JMSException
    {
        // The session constructor opens a transacted queue session here, because this connection
        // is a QueueConnection.
        return new JmsXAQueueSession(username, this);
    }

    public XASession createXASession() throws JMSException
    {
        return createXAQueueSession();
    }
}
