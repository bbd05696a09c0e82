/*
 * A topic connection that can also open XA sessions, each a JmsXATopicSession built over this
 * connection with the connection's username.
 */
package pelbevia.jms.xa;

import javax.jms.JMSException;
import javax.jms.XASession;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;

import pelbevia.jms.client.JmsTopicConnection;

public class JmsXATopicConnection extends JmsTopicConnection implements XATopicConnection
{
    public JmsXATopicConnection(String hostname, int port, String username, String password)
            throws JMSException
    {
        super(hostname, port, username, password);
    }

    public XATopicSession createXATopicSession() throws JMSException
    {
        // The session constructor opens a transacted topic session here, because this connection
        // is a TopicConnection.
        return new JmsXATopicSession(username, this);
    }

    public XASession createXASession() throws JMSException
    {
        return createXATopicSession();
    }
}
