/*
 * Queue destination built either from a table id, ttype and creation time, or from a name with an
 * optional host; toString gives "Queue:" plus the name, for example "Queue:orders".
 */
package pelbevia.jms.client;

import javax.jms.JMSException;
import javax.jms.Queue;

import pelbevia.jms.Dest;

/**
 * Queue destinations use ttype QUEUE.
 */
public class JmsQueue extends Dest implements Queue {

	public JmsQueue(int tableid, String name, byte ttype, int ct) {
		super(tableid, name, ttype, ct);
	}

	public JmsQueue(String hostname, String name) {
		super(hostname, name, QUEUE);
	}

	public JmsQueue(String name) {
		super(name, QUEUE);
	}

	public String getQueueName() throws JMSException {
		return super.name;
	}
	
	public static JmsQueue create (String hostname,String queuename){
		return (new JmsQueue(hostname,queuename));
	}
	
	public String toString(){
		return new StringBuffer("Queue:").append(super.name).toString();
	}
}
