/*
 * Topic connection factory whose three constructors pass no arguments, a host and port, or a URL
 * straight to JmsConnectionFactory; the URL form may throw ConnectException.
 */
package pelbevia.jms.client;

import java.net.ConnectException;

import javax.jms.TopicConnectionFactory;

public class JmsTopicConnectionFactory extends JmsConnectionFactory implements
		TopicConnectionFactory {

	public JmsTopicConnectionFactory() {
		super();
	}
	
	public JmsTopicConnectionFactory(String hostname, int port) {
		super(hostname, port);
	}
	
	public JmsTopicConnectionFactory(String url) throws ConnectException {
		super(url);
	}
}
