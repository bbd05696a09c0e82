package pelbevia.jms.xa;

import java.net.ConnectException;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;

import pelbevia.jms.client.JmsConnectionFactory;

/**
 * A connection factory that also makes XA connections, to the address all factories share.
 */
public class JmsXAConnectionFactory extends JmsConnectionFactory implements XAConnectionFactory
{
    public JmsXAConnectionFactory(String hostname, int port)
    {
        super(hostname, port);
    }

    /**
     * A null url leaves the shared address as it is, as JmsConnectionFactory() does; any other is
     * checked and taken as JmsConnectionFactory(String) does.
     */
    public JmsXAConnectionFactory(String url) throws ConnectException
    {
        super();
        if (url != null)
        {
            new JmsConnectionFactory(url);
            serverUrl = url;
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
