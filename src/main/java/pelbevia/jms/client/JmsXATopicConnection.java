/*
 * XA publish/subscribe connection built from address, port and credentials; its package-private
 * constructor limits creation to pelbevia.jms.client code.
 */
package pelbevia.jms.client;

import javax.jms.JMSException;

/**
 * 
 * JmsXATopicConnection 类,产生一个XA发布/订阅模式连接。
 *
 */
public class JmsXATopicConnection extends pelbevia.jms.xa.JmsXATopicConnection {
	
	JmsXATopicConnection (String serverAddr,int port,String username, String password)
	throws JMSException {
		super(serverAddr, port, username, password);
	}	
}
