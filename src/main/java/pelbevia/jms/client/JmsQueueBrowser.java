/*
 * Browses a queue by collecting messages into its own msgs list through a private BrowserListener
 * installed at construction; getEnumeration enumerates whatever has been collected so far.
 */
package pelbevia.jms.client;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueBrowser;

import pelbevia.jms.SessionBase;

public class JmsQueueBrowser extends JmsConsumer implements QueueBrowser {

	JmsQueue queue;
	
	Vector msgs = new Vector();
	
	public JmsQueueBrowser(SessionBase session, JmsQueue queue, String subscription, String messageSelector)  {
		
		super(session,queue.tableid,queue.name,queue.ttype,queue.creationTime,subscription,messageSelector);
		
		this.queue = queue;
		super.browseOnly = true;
		// Set directly rather than through setMessageListener, so the session is not told of this
		// listener here and no cached messages are drained.
		super.listener =  new BrowserListener(); 
		
	}

	public Queue  getQueue() throws JMSException{
		
		return queue;
	}
	
	public Enumeration getEnumeration() throws JMSException {
		
		return msgs.elements();
	}
	
	private class BrowserListener implements MessageListener {
		
		public void onMessage(Message msg) {
			msgs.addElement(msg);
		}
	} 
}
