/*
 * Builds XA topic connections to the host and port held by the inherited factory state. The
 * no-argument form opens the connection with a null username and password, and every call returns
 * a new JmsXATopicConnection.
 */
package pelbevia.jms.xa;

import java.net.ConnectException;

import javax.jms.JMSException;
import javax.jms.XATopicConnection;
import javax.jms.XATopicConnectionFactory;

/**
 * XA topic connection factory; bound in JNDI as an XA factory.
 */
public class JmsXATopicConnectionFactory extends pelbevia.jms.client.JmsXAConnectionFactory
        implements XATopicConnectionFactory
{
    public JmsXATopicConnectionFactory(String hostname, int port)
    {
        super(hostname, port);
    }

    /**
     * The url form leaves parsing to the superclass constructor, which declares ConnectException.
     */
    public JmsXATopicConnectionFactory(String url) throws ConnectException
    {
        super(url);
    }

    public XATopicConnection createXATopicConnection() throws JMSException
    {
        return createXATopicConnection(null, null);
    }

    public XATopicConnection createXATopicConnection(String username, String password)
            throws JMSException
    {
        return new JmsXATopicConnection(hostname, hostport, username, password);
    }
}
