/*
 * An XA session whose wrapped transacted session is a topic session, handed out by
 * getTopicSession.
 */
package pelbevia.jms.xa;

import javax.jms.JMSException;
import javax.jms.TopicSession;
import javax.jms.XATopicSession;

public class JmsXATopicSession extends JmsXASession implements XATopicSession
{
    public JmsXATopicSession(String username, JmsXATopicConnection conn) throws JMSException
    {
        super(username, conn);
    }

    public TopicSession getTopicSession() throws JMSException
    {
        // The cast holds because an XATopicConnection is a TopicConnection, so the superclass
        // constructor took its createTopicSession branch.
        return (TopicSession) session;
    }
}
