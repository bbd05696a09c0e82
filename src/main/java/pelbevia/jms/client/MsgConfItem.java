/*
 * Holds a destination, a message and its send settings, and copies them onto the message when
 * putItemToMsg is called.
 */
package pelbevia.jms.client;

import javax.jms.JMSException;

import pelbevia.jms.Dest;
import pelbevia.jms.Msg;

public class MsgConfItem {
    Dest dest=null;
    Msg msg=null;
    int mode;
    int prior;
    long time;
    long timeStamp;
    
    public MsgConfItem(Dest dest, Msg msg, int mode, int prior, long time, long timeStamp) {
		super();
		this.dest = dest;
		this.msg = msg;
		this.mode = mode;
		this.prior = prior;
		this.time = time;
		this.timeStamp = timeStamp;
	}

	/**
	 * Changes msg in place and returns the same object; time is stored unchanged as the
	 * expiration, with no timestamp added to it.
	 */
	public Msg putItemToMsg() throws JMSException {
    	// set the destination
    	msg.JMSDestination = dest;
    	msg.setJMSDeliveryMode(mode);
    	msg.setJMSPriority(prior);
    	msg.setJMSTimestamp(timeStamp);
    	if(time == 0) // no expire time
    		msg.setJMSExpiration(0);
    	else
    		msg.setJMSExpiration(time);

        return msg;
    }
}
