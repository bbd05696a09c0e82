/*
 * An XA session whose wrapped transacted session is a queue session, handed out by
 * getQueueSession.
 */
package pelbevia.jms.xa;

import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.XAQueueSession;

public class JmsXAQueueSession extends JmsXASession implements XAQueueSession
{
    public JmsXAQueueSession(String username, JmsXAQueueConnection conn) throws JMSException
    {
        super(username, conn);
    }

    public QueueSession getQueueSession() throws JMSException
    {
        // The cast holds because an XAQueueConnection is a QueueConnection, so the superclass
        // constructor took its createQueueSession branch.
        return (QueueSession) session;
    }
}
