package pelbevia.jms.client;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;

import pelbevia.jms.SessionBase;

/**
 * <P>A <CODE>ConnectionConsumer</CODE> represents a connection consumer that
 * repeatedly takes a server session from its <CODE>ServerSessionPool</CODE>,
 * attaches the destination to it and starts it.
 *
 */
public class JmsConnectionConsumer implements ConnectionConsumer, Runnable
{
    /**
     * Pause, in milliseconds, after each server session is started.
     */
    final static int MAXWAITTIME = 5000;
    ServerSessionPool serverSessionPool;
    Destination destination;
	String selector;
    Connection connection;
	int maxMessages;
	/** Set for a durable connection consumer: the name of its subscription. */
	String subscriptionName;
    volatile boolean closed = false;
    Thread internalThread;

	public JmsConnectionConsumer(Connection con, Destination destination,
		String selector, ServerSessionPool serverSessionPool, int maxMessages,
		String subscriptionName) throws JMSException
	{
		connection = con;
		this.subscriptionName = subscriptionName;
		this.destination = destination;
		this.serverSessionPool = serverSessionPool;
		this.maxMessages = maxMessages;
		// Values below 1 are raised to 1.
		if (this.maxMessages < 1)
			this.maxMessages = 1;
		this.selector = selector;
		closed = false;
		
		// The loop starts as soon as the object is constructed.
		internalThread = new Thread(this);
		internalThread.start();
	}
    
    /**
     * Closes the connection consumer.
     * Since a provider typically allocates significant resources outside 
     * the JVM on behalf of a connection consumer, clients should close them 
     * when they are not needed. This cannot be done reliably automatically 
     * via garbage collection, because the JMS API does not define a 
     * <CODE>finalize</CODE> method.
     * @exception JMSException if JMS fails to close the connection 
     * consumer due to some internal error.
     */
    public void close() throws JMSException
    {
        // The loop checks this flag only at its top, so the thread can still finish its current
        // sleep of up to MAXWAITTIME. It is volatile, so the loop sees it.
        closed = true;
        ((JmsConnection)connection).removeConnectionConsumer(this);
    }
    
    
    /**
    *Gets the server session pool associated with this connection consumer.
    * @return session pool used by this connection consumer
    * @exception javax.jms.JMSException - if JMS fails to get the server session pool associated with this connection consumer because of some internal error.
	*/
	public ServerSessionPool getServerSessionPool() throws JMSException
	{
		return serverSessionPool;
	}

    public void run() {
        while (!closed) 
        {
            try 
            {
                ServerSession serverSession = serverSessionPool.getServerSession();
                // Assumes the pool hands out sessions of type SessionBase.
                SessionBase inServerSession = (SessionBase)serverSession.getSession();
                inServerSession.addConnectionConsumer(destination, selector, maxMessages, subscriptionName);
                // Each pass attaches the destination and selector to a session from the pool, then
                // starts it.
                serverSession.start();
                
                Thread.sleep(MAXWAITTIME);
            } catch (javax.jms.JMSException e) {
                // Errors are only printed. A pass that fails skips the sleep, so the next pass
                // starts at once.
                System.out.println(e.toString());
            } catch( java.lang.InterruptedException ie)
            {
                System.out.println( ie.toString());
            }
        }
    }

}
