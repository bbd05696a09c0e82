/*
 * XA connection that passes server address, port, username and password straight to the
 * pelbevia.jms.xa parent.
 */
package pelbevia.jms.client;

import javax.jms.JMSException;

public class JmsXAConnection extends pelbevia.jms.xa.JmsXAConnection {

	public JmsXAConnection(String serverAddr,int port,String username, String password)
		throws JMSException {
		super(serverAddr, port, username, password);
	}	
}
