/*
 * XA topic connection factory whose constructors forward a server address and port, or a URL
 * string, to the pelbevia.jms.xa parent.
 */
package pelbevia.jms.client;

import java.net.ConnectException;

/**
 * JmsXATopicConnectionFactory类。XA主题连接工厂。
 */

public class JmsXATopicConnectionFactory extends pelbevia.jms.xa.JmsXATopicConnectionFactory {

	/**
	 * 创建主题连接工厂
	 * @throws java.net.ConnectException
	 */
	public JmsXATopicConnectionFactory() throws ConnectException{
		// Passes a null URL string on to the single-string constructor.
		this(null);
	}
	
	/**
	 * 创建主题连接工厂
	 */
	public JmsXATopicConnectionFactory(String serverAddr,int port){
		super(serverAddr,port);
	}
	
	/**
	 * 创建主题连接工厂
	 * @throws java.net.ConnectException
	 */
	public JmsXATopicConnectionFactory(String tlkqurl)throws ConnectException{
		super(tlkqurl);
	}

	
}
