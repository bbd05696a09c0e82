/*
 * Abstract XA session bound to a user name and JmsConnection, both forwarded to the
 * pelbevia.jms.xa parent.
 */
package pelbevia.jms.client;

import javax.jms.JMSException;

/**
 * 
 * 
 * XA会话
 * 
 *
 */
public abstract class JmsXASession extends pelbevia.jms.xa.JmsXASession {

	public JmsXASession(String username, JmsConnection conn) throws JMSException {
		super(username, conn);
	}
}
