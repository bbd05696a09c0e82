package pelbevia.jms.client;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

import pelbevia.jms.Dest;
import pelbevia.jms.MessageBase;
import pelbevia.jms.Msg;
import pelbevia.jms.SessionBase;

/**
 *    A JMS Connection represents an established and active connection
 *    between the JMS client and the JMS server.  */
public class JmsConnection implements Connection, Runnable
{
    String clientId = null;
    boolean started = false;
    protected boolean stopping = false;
    protected String hostname;
    protected int    hostport;
    protected String username;
    protected String password;

    /**
     * nTempIds is the number of slots in use in tempIds.
     */
    int nTempIds;
    int tempIds[];
    /**
     * One LocalMessages object per temporary id, found by the tableid of a JmsTemporaryQueue.
     */
    Vector localQueues = new Vector();

    protected Vector sessionVec = new Vector();

    String connectionLost = "Connection to JMS server lost";

    ExceptionListener exceptionListener = null;
    /**
     * Set by the first session that loses its socket to the server unexpectedly.
     */
    AtomicBoolean serverLost = new AtomicBoolean();

    JmsMetaData metaData = null;
    
    
    private Vector localConsumers = new Vector();
    private Vector connectionConsumers = new Vector();
    
    
    public JmsConnection(String hostname, int hostport, 
        String username, String password) throws JMSException
    {
        this.hostname = hostname;
        this.hostport = hostport;
        this.username = username;
        this.password = password;

        nTempIds = 0;
        tempIds = new int[8];
        // This thread waits on localConsumers and dispatches local messages until close sets
        // stopping.
        new Thread(this).start();
    }


    /** Gets the client identifier associated with this connection
    *@return the unique client identifier
    * @exception javax.jms.IllegalStateException - if the connection has been closed.
    */
    public String getClientID() throws JMSException 
    {
        if (stopping)  throw new javax.jms.IllegalStateException(connectionLost);
        return clientId;
    }
  
  /**
  *Set the client identifier for this connection.
  *@param clientID - the unique client identifier
  * @exception javax.jms.IllegalStateException - if the client ID has already been set.
  */
  public void setClientID(String clientID) throws JMSException 
  {
        // The client ID can be set only once. A null or empty ID counts as unset and can still be
        // replaced.
        if ((clientId != null) && (!clientId.equals(""))) 
            throw new javax.jms.IllegalStateException("Client ID has already been set");
        clientId = clientID;
  }

    //Gets the meta data for this connection. @return the connection meta data
  
    public ConnectionMetaData getMetaData() throws JMSException 
    {
        // The metadata object is created on first request and then reused.
        if (metaData == null) 
            metaData = new JmsMetaData();
	return metaData;
    }

    public ExceptionListener getExceptionListener() throws JMSException 
    {
        return exceptionListener;
    }

    public void setExceptionListener(ExceptionListener listener) throws JMSException 
    {
        exceptionListener = listener;
    }

    public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException 
    {
        if (stopping) throw new javax.jms.IllegalStateException
               ("Connection has been closed by your application!!!");
            
        // Each session gets its own DealMessage carrying this connection's address and
        // credentials. sessionCreate runs before the session object is built.
        DealMessage r =  new DealMessage(this, hostname, hostport, username, password);
        r.sessionCreate(transacted, acknowledgeMode);
        Session session = new SessionBase( r, transacted, acknowledgeMode);
        // Kept here so that start and close can reach every session.
        sessionVec.addElement(session);
 	return session;
    }

  
    public void start() throws JMSException 
    {
        if ( stopping ) throw new javax.jms.IllegalStateException(connectionLost);
        started = true;
        // start tells every session that the connection has started; stop only clears the flag.
        for (int i=0; i<sessionVec.size(); i++)
	{
     	    SessionBase session =(SessionBase)sessionVec.elementAt(i);
     	    if (session!= null)
				session.onStarted();
        }
        // Temporary-destination consumers are woken, and the messages put while stopped handed
        // out, a pass for each.
        for (int i = 0; i < localConsumers.size(); i++)
            ((JmsConsumer) localConsumers.elementAt(i)).onStarted();
        for (int i = 0; i < localQueues.size(); i++)
            for (int n = ((LocalMessages) localQueues.elementAt(i)).list.size(); n > 0; n--)
                noticeSend();
    }


    public void stop() throws JMSException 
    {
        if (stopping) throw new javax.jms.IllegalStateException(connectionLost);
        started = false;
    }
    
    
    public void close() throws JMSException 
    {
        // stopping is set before the notifyAll below, so the woken dispatch thread leaves its
        // loop.
        stopping = true;
        
        synchronized (localConsumers){
	        localConsumers.notifyAll(); 
        }
        
        for (int i=0; i<sessionVec.size(); i++)
        {
            SessionBase session = (SessionBase) sessionVec.elementAt(i);
            if ( session != null)
                session.close();
        }
        
        for (int i=0;i < connectionConsumers.size(); i++)
        {
            JmsConnectionConsumer con = (JmsConnectionConsumer) connectionConsumers.elementAt(i);
            if (con != null)
                con.close();
        }
    }
    
    public void addConnectionConsumer( JmsConnectionConsumer c)
    {
        connectionConsumers.add(c);
    }
    
    public void removeConnectionConsumer( JmsConnectionConsumer c)
    {
        connectionConsumers.remove(c);
    }
    
    public ConnectionConsumer createConnectionConsumer(
            Destination destination,
            String messageSelector,
            ServerSessionPool sessionPool,
            int maxMessages)
            throws JMSException
    {
        JmsConnectionConsumer c = new JmsConnectionConsumer(this, destination, messageSelector, 
                sessionPool, maxMessages, null);
        addConnectionConsumer(c);
        return c;
    }
    
    public ConnectionConsumer createDurableConnectionConsumer(
            Topic topic,
            String subscriptionName,
            String messageSelector,
            ServerSessionPool sessionPool, int maxMessages)
            throws JMSException
    {
        JmsConnectionConsumer c = new JmsConnectionConsumer(this, topic, messageSelector, 
                sessionPool, maxMessages, subscriptionName);
        addConnectionConsumer(c);
        return c;
    }
    
	public boolean isStarted(){
	    return started;
	}
	
	public boolean isStopping(){
	    return stopping;
	}
    
    public void deleteTemporaryQueue( int id) throws JMSException
    {
        removeTempId(id);
    }
    
    public void deleteTemporaryTopic( int id) throws JMSException
    {
        removeTempId(id);
    }


    void removeTempId( int id)
    {
        synchronized(localQueues){
	        int i;
	        for (i = 0;i < nTempIds; i++){
	            if (tempIds[i] == id)
	            {
	                if (i < nTempIds)
					   System.arraycopy(tempIds,i+1,tempIds,i,nTempIds-i-1);
				    nTempIds--;
                    break;
	            }
	        }
        }
    }
    
    
    public int[] getTempId(byte type) throws JMSException
    {
    	if (stopping) throw new JMSException(connectionLost);
 		int[] tmpId = new int[2];
		 // Ids are never reused, so each stays the index of its own LocalMessages.
		 synchronized(localQueues)
		 {
		     tmpId[0] = localQueues.size();
		     addTempId(tmpId[0]);
		 }
		 tmpId[1] = (int)(System.currentTimeMillis()/1000);
	    return tmpId;
    }
    
    void addTempId( int id)
    {
        synchronized(localQueues)
 		{
	        // The array doubles when full; for example, 8 slots grow to 16 when the ninth id is
	        // added.
	        while ( nTempIds >= tempIds.length ) {
	            int[] tmp = new int[2*tempIds.length];
	            System.arraycopy(tempIds,0,tmp,0,tempIds.length);
	            tempIds = tmp;
	        }
		    tempIds[nTempIds++]=id;
            // One LocalMessages is appended per id added.
            localQueues.add( new LocalMessages());
 		}
    }
    
    

    public void putLocalMsg( Message m) throws JMSException
    {
        synchronized (localConsumers){
			Destination d = m.getJMSDestination();    
	        // Only temporary destinations of this connection are accepted. The cast fails for any
	        // other destination.
	        if (!tempOwner(d).equals(this))
	        {
	            
	           throw new JMSException(
	            "TemporaryQueue must be used in same connection in this jms provider");
	        }else
	        {
	            int id = ((Dest)d).tableid;
	            LocalMessages lm = (LocalMessages)localQueues.elementAt(id);
	            lm.put(m);
                // Delivers the new message before the send returns.
                msgDispatch();
			}
        }
    }
    
    
    /**
     * Takes the oldest message, so each is handed out once.
     */
    public Msg getLocalMsg( int id)
    {
        LocalMessages lm = (LocalMessages)localQueues.elementAt( id);
        // Returns null for an empty queue instead of waiting.
        if (lm.isEmpty())
            return null;
        Msg m = (Msg)lm.get();
        lm.remove(m);
        return m;
    }

    public static JmsConnection tempOwner( Destination d)
    {
        return d instanceof JmsTemporaryTopic ? ((JmsTemporaryTopic)d).con : ((JmsTemporaryQueue)d).con;
    }
    
    
    public void registerLocal( JmsConsumer c)
    {
        localConsumers.add( c);
    }
    
    public void unregisterLocal( JmsConsumer c)
    {
        localConsumers.remove(c);
    }
    
    public void ackLocal( Msg m) throws JMSException
    {
        Destination d = m.getJMSDestination();
        if (!tempOwner(d).equals(this))
        {
            throw new JMSException(
            "TemporaryQueue must be used in same connection in this jms provider");
            
        }else
        {
            int id = ((Dest)d).tableid;
            LocalMessages lm = (LocalMessages)localQueues.elementAt(id);
            // Acknowledging removes the message from the temporary queue's local store.
            lm.remove( m);
        }
    }
    
    
    public void run() {
        while(!stopping)
        {
            try {
                synchronized ( localConsumers){
                    // msgDispatch runs while this lock is held, so putLocalMsg and noticeSend wait
                    // until the dispatch pass ends.
                    localConsumers.wait(); 
                    //调用分发消息方法为其找到消息处理。
                    msgDispatch();     
                }
            } catch (InterruptedException e) {
                // An interrupt is only printed; the loop carries on until stopping is set.
                e.printStackTrace();
            }           
        }
    }
    
    
    /**
     * Hands waiting local messages to their consumers before it returns.
     */
    public void noticeSend()
    {
        synchronized ( localConsumers){
            msgDispatch(); 
        }
    }
    
    
    /**
     * Runs with the localConsumers lock held; onMessage is called under
     * that lock. A temporary topic's message goes to each of its subscribers, a copy to all but
     * the first.
     */
    private void msgDispatch()
    {
        // Nothing is delivered while the connection is stopped; start hands it out.
        if (!started)
            return;
        int len = localConsumers.size();
        JmsConsumer cons = null;
        // Consumers are visited from last to first, and each takes at most one message per pass.
        for (int i = len - 1; i >= 0 ; i--)
        {
            cons = (JmsConsumer) localConsumers.elementAt(i);
            int id = cons.tid;
            Msg msg = getLocalMsg(id);
            if (msg != null)
            {
                cons.onMessage(msg);
                for (int j = 0; j < len && cons instanceof JmsTopicSubscriber; j++)
                {
                    JmsConsumer other = (JmsConsumer) localConsumers.elementAt(j);
                    if (j != i && other.tid == id)
                        other.onMessage((Msg) MessageBase.duplicate(msg));
                }
            } 
        }
    }
}
