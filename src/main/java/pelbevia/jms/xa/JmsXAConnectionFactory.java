package pelbevia.jms.xa;

import java.net.ConnectException;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;

import pelbevia.jms.client.JmsConnectionFactory;

/**
 * A connection factory that also makes XA connections.
 */
public class JmsXAConnectionFactory extends JmsConnectionFactory implements XAConnectionFactory
{
    public JmsXAConnectionFactory(String hostname, int port)
    {
        super(hostname, port);
    }

    /**
     * A null url takes the address of the factory built last, as JmsConnectionFactory() does; any
     * other is checked and taken as JmsConnectionFactory(String) does.
     */
    public JmsXAConnectionFactory(String url) throws ConnectException
    {
        super();
        if (url != null)
        {
            JmsConnectionFactory checked = new JmsConnectionFactory(url);
            serverUrl = url;
            hostname = checked.getHostname();
            hostport = checked.getHostport();
        }
    }

    public XAConnection createXAConnection() throws JMSException
    {
        return createXAConnection(null, null);
    }

    public XAConnection createXAConnection(String username, String password) throws JMSException
    {
        return new JmsXAConnection(hostname, hostport, username, password);
    }
}
