package pelbevia.jms.xa;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XASession;

import pelbevia.jms.client.JmsConnection;

/**
 * A connection whose XA sessions each do their work in one transacted session.
 */
public class JmsXAConnection extends JmsConnection implements XAConnection
{
    public JmsXAConnection(String hostname, int port, String username, String password)
            throws JMSException
    {
        super(hostname, port, username, password);
    }

    public XASession createXASession() throws JMSException
    {
        return new JmsXASession(username, this);
    }
}
