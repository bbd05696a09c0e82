/*
 * Sends provider messages to a destination chosen per call or fixed at construction. Every send
 * overload ends in sendMessage. It checks the transaction state and stamps destination, delivery
 * mode, priority, timestamp and expiration on the message. It then puts the message in the
 * connection's local store for temporary destinations, or passes it with a MsgConfItem to the
 * session. Producer defaults start as persistent delivery, MessageBase.DEFAULT_PRIORITY and a
 * time-to-live of 0.
 */
package pelbevia.jms.client;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

import pelbevia.jms.Dest;
import pelbevia.jms.MessageBase;
import pelbevia.jms.Msg;
import pelbevia.jms.SessionBase;

public class JmsProducer implements MessageProducer {

	SessionBase session = null;
	Dest destination = null;
	/**
	 * 24 hours and 120 hours in milliseconds: 86,400,000 and 432,000,000.
	 */
	static final long DEFAULT_TIME_TO_LIVE = 24 * 3600 * 1000;
	static final long TOPIC_MAX_EXPIRATION = 120 * 3600 * 1000;

	protected int deliveryMode = DeliveryMode.PERSISTENT;
	protected int priority = MessageBase.DEFAULT_PRIORITY;
	protected long timeToLive = 0;

	public JmsProducer(SessionBase session,Dest dst) {
		this.session = session;
		this.destination = dst;
	}
	public void close() throws JMSException {
		
	}
	
	public void setDisableMessageID(boolean value) throws JMSException {
		
	}

	public boolean getDisableMessageID() throws JMSException {

		return false;
	}

	public void setDisableMessageTimestamp(boolean value) throws JMSException {

	}

	public boolean getDisableMessageTimestamp() throws JMSException {

		return false;
	}

	public void setDeliveryMode(int deliveryMode) throws JMSException {
		this.deliveryMode = deliveryMode;
	}

	public int getDeliveryMode() throws JMSException {
		return this.deliveryMode;
	}

	public void setPriority(int defaultPriority) throws JMSException {
		this.priority = defaultPriority;
	}

	public int getPriority() throws JMSException {
		return this.priority;
	}

	public void setTimeToLive(long timeToLive) throws JMSException {
		this.timeToLive = timeToLive;
	}

	public long getTimeToLive() throws JMSException {
		return this.timeToLive;
	}

	public Destination getDestination() throws JMSException {
		return this.destination;
	}

	
	public void send(Destination dst, Message message) throws JMSException {
		send(dst, message, this.deliveryMode, this.priority, this.timeToLive);
	}

	public void send(Destination dst, Message message, int mode, int prior, long time) throws JMSException {
		
		// Casts to Dest and Msg, so destinations or messages of another provider's classes fail
		// with ClassCastException.
		sendMessage((Dest) dst,(Msg) message, mode, prior, time);
		
	}

	public void send(Message message) throws JMSException {
		send(this.destination, message, this.deliveryMode, this.priority, this.timeToLive);
	}

	
	public void send(Message message, int mode, int prior, long time) throws JMSException {
		send(this.destination, message, mode, prior, time);
	}

	protected void sendMessage(Dest dest,Msg message, int mode, int prior, long time) throws JMSException {
		
		session.checkTransactionStatus();
		
		message.JMSDestination = dest;	 

		message.setJMSDeliveryMode(mode);
		message.setJMSPriority(prior);
		
		long timeStamp = System.currentTimeMillis();
		message.setJMSTimestamp(timeStamp);
		
		// set time to live
		
		if (time == 0) {
			message.setJMSExpiration(0);
		} else {
			if(time < 1000){
				throw new JMSException("The value of timeToLive must be great than 1000 in our jms provider");
			}
			
			// Stores the time-to-live itself, which setJMSExpiration keeps in whole seconds: for
			// 5000 the expiration becomes 5, a period the server counts from the timestamp.
			message.setJMSExpiration(time);
		}
		 
		// The configuration item records the same timeStamp, mode, priority and time that were set
		// on the message.
		MsgConfItem msConf = new MsgConfItem(dest,message,mode,prior,time,timeStamp);

		// Temporary-destination messages go straight into the connection's local store and bypass
		// session.sendMessage.
		if (dest instanceof JmsTemporaryQueue || dest instanceof JmsTemporaryTopic) { 
			session.con.getConnection().putLocalMsg(message);
		}else 
			session.sendMessage(message,msConf);
	
		
	}

}
