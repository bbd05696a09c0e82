/*
 * XA queue connection built from address, port and credentials; its constructor is
 * package-private, so only pelbevia.jms.client code creates it.
 */
package pelbevia.jms.client;

import javax.jms.JMSException;

/**
 * 
 *XA队列模式连接。
 *
 */
public class JmsXAQueueConnection extends pelbevia.jms.xa.JmsXAQueueConnection {

	JmsXAQueueConnection(String serverAddr,int port,String username, String password)
		throws JMSException {
		super(serverAddr, port, username, password);
	}

	
}
