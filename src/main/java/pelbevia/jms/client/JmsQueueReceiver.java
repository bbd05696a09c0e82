/*
 * Queue receiver that gives JmsConsumer the queue's table id, name, ttype and creation time as its
 * tid, name, ttype and creation time, and keeps the queue for getQueue.
 */
package pelbevia.jms.client;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

import pelbevia.jms.JmsQueueSession;

public class JmsQueueReceiver extends JmsConsumer implements QueueReceiver {
	
	JmsQueue queue;

	public JmsQueueReceiver(JmsQueueSession session,JmsQueue queue,String subscription, String messageSelector) {
		
		super(session,queue.tableid,queue.name,queue.ttype,queue.creationTime,subscription,messageSelector);
		this.queue = queue; 
	}
	
	public Queue  getQueue() throws JMSException{
		
		return queue;
		
	}
 
}
