/*
 * XA topic session for a user name and XA topic connection, creatable only within
 * pelbevia.jms.client.
 */
package pelbevia.jms.client;

import javax.jms.JMSException;

public class JmsXATopicSession extends pelbevia.jms.xa.JmsXATopicSession{
	
	JmsXATopicSession(String username, JmsXATopicConnection conn)
	throws JMSException {
		super(username, conn);
	}

}
