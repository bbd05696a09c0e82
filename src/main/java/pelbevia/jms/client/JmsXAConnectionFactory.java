/*
 * XA connection factory whose constructors forward either a server address and port or a single
 * URL string to the pelbevia.jms.xa parent.
 */
package pelbevia.jms.client;

import java.net.ConnectException;

/**
 * JmsXAConnectionFactory类，XA连接工厂。
 */
public class JmsXAConnectionFactory extends  pelbevia.jms.xa.JmsXAConnectionFactory {

	/**
	 * 创建连接工厂
	 * @throws java.net.ConnectException
	 */
	public JmsXAConnectionFactory() throws ConnectException {
		// Passes a null URL string on to the single-string constructor.
		this(null);
	}
	
	/**
	 * 创建连接工厂
	 */
	public JmsXAConnectionFactory(String serverAddr,int port)
	{
		super(serverAddr,port);
	}
	
	/**
	 * 创建连接工厂
	 * @throws java.net.ConnectException
	 */
	public JmsXAConnectionFactory(String tlkqurl) throws ConnectException {
		super(tlkqurl);
	}

	
}
