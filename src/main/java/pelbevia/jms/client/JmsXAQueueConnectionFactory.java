/*
 * XA queue connection factory whose constructors forward a server address and port, or a URL
 * string, to the pelbevia.jms.xa parent.
 */
package pelbevia.jms.client;

import java.net.ConnectException;

/**
 * JmsXAQueueConnectionFactory类。XA队列连接工厂。
 */
public class JmsXAQueueConnectionFactory extends pelbevia.jms.xa.JmsXAQueueConnectionFactory {

	/**
	 * 创建队列连接工厂
	 * @throws java.net.ConnectException
	 */
	public JmsXAQueueConnectionFactory() throws ConnectException {
		// Passes a null URL string on to the single-string constructor.
		this(null);
	}
	
	/**
	 * 创建队列连接工厂
	 */
	public JmsXAQueueConnectionFactory(String serverAddr,int port)
	{
		super(serverAddr,port);
	}
	
	/**
	 * 创建队列连接工厂
	 * @throws java.net.ConnectException
	 */
	public JmsXAQueueConnectionFactory(String tlkqurl) throws ConnectException {
		super(tlkqurl);
	}

}
