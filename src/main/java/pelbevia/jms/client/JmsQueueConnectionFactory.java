/*
 * Queue connection factory whose three constructors pass no arguments, a host and port, or a URL
 * straight to JmsConnectionFactory; the URL form may throw ConnectException.
 */
package pelbevia.jms.client;

import java.net.ConnectException;

import javax.jms.QueueConnectionFactory;

public class JmsQueueConnectionFactory extends JmsConnectionFactory implements QueueConnectionFactory {

	public JmsQueueConnectionFactory() {
		super();
	}
	
	public JmsQueueConnectionFactory(String hostname, int port) {

		super(hostname, port);
	}
	
	public JmsQueueConnectionFactory(String url) throws ConnectException {

		super(url);
	}
	
}
