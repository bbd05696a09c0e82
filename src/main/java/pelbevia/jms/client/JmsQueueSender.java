/*
 * Queue sender whose send overloads fill in the producer defaults or the fixed queue, and all end
 * in the five-argument queue send, which calls sendMessage.
 */
package pelbevia.jms.client;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;

import pelbevia.jms.JmsQueueSession;
import pelbevia.jms.Msg;

public class JmsQueueSender  extends JmsProducer implements  QueueSender {

	public JmsQueueSender(JmsQueue queue, JmsQueueSession session) {
	
		super(session,queue);
	}

	public Queue getQueue() throws JMSException {
		return (Queue)super.destination;
	}

	public void send(Message message) throws JMSException {
		send((Queue)super.destination, message, super.deliveryMode, super.priority, super.timeToLive);
	}

	public void send(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
		// Arguments given here replace the producer defaults only for this call.
		send((Queue)super.destination, message, deliveryMode, priority, timeToLive);
	}

	public void send(Queue queue, Message message) throws JMSException {
		send(queue, message, super.deliveryMode, super.priority, super.timeToLive);
	}

	public void send(Queue queue, Message message, int deliveryMode, int priority, long timeToLive)
			throws JMSException {

		// The cast requires a JmsQueue, which includes JmsTemporaryQueue; any other Queue class
		// throws ClassCastException.
		super.sendMessage((JmsQueue) queue,(Msg) message, deliveryMode, priority, timeToLive);
	}

}
