/*
 * Builds XA queue connections to the host and port held by the inherited factory state. The
 * no-argument form opens the connection with a null username and password, and every call returns
 * a new JmsXAQueueConnection.
 */
package pelbevia.jms.xa;

import java.net.ConnectException;

import javax.jms.JMSException;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueConnectionFactory;

/**
 * XA queue connection factory; bound in JNDI as an XA factory.
 */
public class JmsXAQueueConnectionFactory extends pelbevia.jms.client.JmsXAConnectionFactory
        implements XAQueueConnectionFactory
{
    public JmsXAQueueConnectionFactory(String hostname, int port)
    {
        super(hostname, port);
    }

    /**
     * The url form leaves parsing to the superclass constructor, which declares ConnectException.
     */
    public JmsXAQueueConnectionFactory(String url) throws ConnectException
    {
        super(url);
    }

    public XAQueueConnection createXAQueueConnection() throws JMSException
    {
        return createXAQueueConnection(null, null);
    }

    public XAQueueConnection createXAQueueConnection(String username, String password)
            throws JMSException
    {
        return new JmsXAQueueConnection(hostname, hostport, username, password);
    }
}
