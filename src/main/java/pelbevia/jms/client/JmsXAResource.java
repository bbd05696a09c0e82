/*
 * XA resource for a JmsXASession, built entirely by its pelbevia.jms.xa parent.
 */
package pelbevia.jms.client;

public class JmsXAResource  extends pelbevia.jms.xa.JmsXAResource{

	public JmsXAResource(JmsXASession session){
		super(session);
	}
	
}
