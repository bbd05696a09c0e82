/*
 * XA queue session tied to a user name and XA queue connection; only pelbevia.jms.client code can
 * construct it.
 */
package pelbevia.jms.client;

import javax.jms.JMSException;

/**
 * 
 * 
 * XA队列会话
 * 
 *
 */
public class JmsXAQueueSession extends pelbevia.jms.xa.JmsXAQueueSession {

	JmsXAQueueSession(String username,JmsXAQueueConnection conn)
		throws JMSException
	{
		super(username, conn);
	}

}
