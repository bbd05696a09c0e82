/*
 * Implements a JMS consumer that buffers messages pushed through onMessage and hands them out
 * either to a listener or through the receive family. Each receive variant checks the session's
 * transaction state, waits for or gives up on a stopped connection, then takes the head of msgs.
 * Only when msgs is empty does it ask the per-session DealMessage to fetch from the server, or,
 * for a temporary destination, call noticeSend on the connection; it then looks at msgs again.
 * Threads share msgs, guarded by its own monitor, and startLock, which onStarted signals when the
 * connection starts. close sets bClosed and unregisters the consumer.
 */
package pelbevia.jms.client;

import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

import pelbevia.jms.Msg;
import pelbevia.jms.SessionBase;

/**
 * Message consumer bound to one destination. Messages pushed by onMessage wait in msgs until a
 * receive call or a listener takes them. A consumer whose destination name contains "<<Temporary
 * Queue>>" or "<<Temporary Topic>>" is served by the connection's local store, not by the session.
 */
public class JmsConsumer implements MessageConsumer {

	String selector = null;

	int index = -1;
	int remoteIndex = -1;
	
	public  int  			registerid  ; 
	int tid;
	public String name;
	SessionBase session;
	DealMessage con;
	byte ttype;
	int creationTime = 0;

	/**
	 * Set from each delivered message's messageIndex in onMessage, including messages that noLocal
	 * then drops.
	 */
	int lastMessageIndex = -1;

	public boolean browseOnly = false;

	protected boolean noLocal = false;

	/**
	 * Set by setMessageListener; JmsQueueBrowser assigns it directly instead.
	 */
	MessageListener listener = null;
	Object listenLock = new Object(); 
	/**
	 * Monitor for threads waiting while the connection is stopped; onStarted notifies it.
	 */
	Object startLock = new Object(); 
	/**
	 * Holds delivered messages in arrival order; every access synchronizes on the Vector itself,
	 * and receiveOnly also waits on its monitor.
	 */
	Vector msgs =new Vector(); 
	
	String subscription;
	int subsid =0;

	static final long MSGWAIT_TIME = 20000;

	private boolean 	isAsynRecv	= false ;
	public boolean 	isTempQueue	= false;

	protected boolean bClosed;
	
	
	public String getSubsciption() {
		return subscription;
	}
	 
	public void setBrowseOnly(boolean flag) {
		this.browseOnly = flag;
	}
	
	public JmsConsumer(SessionBase session,int tid,String name,byte ttype,int ct,String subscription,String selector ) {
	
		// Registers with the session before the remaining fields are assigned, then takes the
		// session's DealMessage as con.
		this.registerid =-1;
		
		this.session=session;
		session.addConsumer(this);

		this.con = session.getConnection();
	 
		this.tid=tid;
		this.name=name;
		this.ttype=ttype;
		this.creationTime=ct;
		this.subscription = subscription;
		this.selector = selector;
		this.bClosed = false;
		
		// The test is the shared prefix, so a name such as "<<Temporary Queue>>1" or "<<Temporary
		// Topic>>1" sets isTempQueue.
		if( name.indexOf("<<Temporary ")!= -1){
			isTempQueue = true;
		}
	}	

	public String getMessageSelector() throws JMSException{
		return  selector;
	}

	
	public SessionBase getSession(){
		return session;
	}
	
	public  MessageListener getMessageListener() throws JMSException{
		return  listener;
	}
	
	public void setMessageListener(MessageListener listener) throws JMSException {
		this.listener = listener;
		isAsynRecv = true ;
		
		Object messageArray[] = null;
		
		// A null listener skips the drain, so cached messages stay in msgs for later receive
		// calls.
		if( listener != null ){
			
			//Excute the cached msgs;
			synchronized(msgs){
				if( !msgs.isEmpty()){
					
					// The buffer is copied and emptied under the lock and delivered after the lock
					// is released, so onMessage from other threads can keep adding meanwhile;
					// those later messages stay in msgs.
					messageArray = msgs.toArray();
					msgs.removeAllElements();
				}
			}
			
			if( messageArray != null ){
				for( int i= 0 ;i <messageArray.length ;i++){
				 
					Msg response = (Msg)messageArray[i];
					
					// Each message goes to the listener through the session, then
					// session.onMessage is called with this consumer, as the receive paths do
					// after taking a message.
					session.deliverMessage(listener,response);
	 
					session.onMessage(response,this);
				}
			}
		}
		
		// Cached messages are delivered before the session registers this consumer as listening; a
		// null listener unregisters it instead.
		if (this.listener != null) {
			session.setMessageListener(this);
		} else {
			session.unsetMessageListener(this);
		}
	}

	public void onMessage(Msg message) {
	 
		lastMessageIndex = message.messageIndex;
		// With noLocal set, the message is dropped after its index is recorded.
		if (noLocal) {
			return;
		}

		// Stamps the message with this consumer's tid, subsid and ttype before buffering it.
		message.tid = this.tid;
		message.subsid = this.subsid;
		message.ttype = this.ttype;
		
		synchronized (msgs) {
			msgs.add(message);
			// wakes a receiveOnly waiting on a temporary destination
			msgs.notifyAll();
		}
	}
	


	/**
	 * After waiting out a stopped connection, serves from msgs or from one server fetch. A retv of
	 * 0 from receiveMessage means msgs is checked again; any other value gives null. A temporary
	 * destination leaves retv at 0, so it returns whatever msgs holds after noticeSend, possibly
	 * null.
	 */
	public   Message receive() throws JMSException {

		session.checkTransactionStatus();

		// If the connection is stopped, this waits until it starts, or returns null once the
		// consumer is closed or the thread is interrupted.
		if( !awaitStart() )
			return null ;
		

		// Checked after the wait, so a consumer closed while waiting returns null here.
		if (session.getCloseStatus() || this.bClosed ) {
			return null;
		}

		Msg m = null;

		synchronized (msgs) {
				if (!msgs.isEmpty()) {
					m = (Msg) msgs.firstElement();
					msgs.removeElementAt(0);
				}
		}

		if (m != null) {
			session.onMessage(m, this);
			return m;
		}
		
		int retv = 0 ;
		if( !this.isTempQueue ){
			retv=con.receiveMessage(this, "",this.name);
		}else{
			con.getConnection().noticeSend(); 
		}
		
		if (retv == 0 ) {
			synchronized (msgs) {
					if (!msgs.isEmpty()) {
						m = (Msg) msgs.firstElement();
						msgs.removeElementAt(0);
					}
			}

			if (m != null)
				session.onMessage(m, this);
			return m;
		}
		 
		return null;
	}
	
	/**
	 * A stopped connection is not waited out: the call sleeps on startLock for up to 60 seconds
	 * and then returns null without looking at msgs.
	 */
	public Message receive (long timeout) throws JMSException{
		
		session.checkTransactionStatus();

		if( !con.getConnection().isStarted() ){
			try{
				synchronized(startLock){
					startLock.wait(60*1000);
				}
			}catch(InterruptedException e ){
				Thread.currentThread().interrupt();
			}
			return null ;
		}
		
		if (session.getCloseStatus() || this.bClosed ) {
			return null;
		}

		Msg m = null;

		synchronized (msgs) {
				if (!msgs.isEmpty()) {
					m = (Msg) msgs.firstElement();
					msgs.removeElementAt(0);
				}
		}

		if (m != null) {
			session.onMessage(m, this);
			return m;
		}
		
		int retv = 0 ;
		
		if( !this.isTempQueue ){
			// The timeout is passed through to the DealMessage fetch.
			retv=con.receiveMessage(this, timeout,"",this.name);
		}else{
			con.getConnection().noticeSend(); 
		}
		
		
		if (retv == 0 ) {
			synchronized (msgs) {
				if (!msgs.isEmpty()) {
					m = (Msg) msgs.firstElement();
					msgs.removeElementAt(0);
				}
			}

			if (m != null)
				session.onMessage(m, this);
			return m;
		}
		
		return null ;
	}
	
	/**
	 * Same flow as receive(long), except that it waits through awaitStart and never calls
	 * session.onMessage on the message it returns.
	 */
	public Message receiveOnly (long timeout) throws JMSException{
		
		session.checkTransactionStatus();

		if( !awaitStart() )
			return null ;
		
		if (session.getCloseStatus() || this.bClosed ) {
			return null;
		}

		Msg m = null;

		synchronized (msgs) {
				if (!msgs.isEmpty()) {
					m = (Msg) msgs.firstElement();
					msgs.removeElementAt(0);
				}
		}

		if (m != null) {
			return m;
		}
		
		int retv = 0 ;
		
		if( !this.isTempQueue ){
			retv=con.receiveMessage(this, timeout,"",this.name);
		}else{
			con.getConnection().noticeSend(); 
			// the local store hands a temporary destination's messages in by onMessage
			synchronized (msgs) {
				try {
					// A timeout of 0 makes Object.wait block until onMessage notifies.
					if (msgs.isEmpty())
						msgs.wait(timeout);
				} catch (InterruptedException e) {
				}
			}
		}
		
		if (retv == 0 ) {
			synchronized (msgs) {
				if (!msgs.isEmpty()) {
					m = (Msg) msgs.firstElement();
					msgs.removeElementAt(0);
				}
			}

			return m;
		}
		
		return null ;
	}
	
	/**
	 * Like receiveNoWait, but the returned message is not passed to session.onMessage.
	 */
	public Message receiveOnlyNoWait() throws JMSException {
		
		session.checkTransactionStatus();

		if( !con.getConnection().isStarted() ){
			try{
				synchronized(startLock){
					startLock.wait(60*1000);
				}
			}catch(InterruptedException e ){
				Thread.currentThread().interrupt();
			}
			return null ;
		}
		
		if (session.getCloseStatus() || this.bClosed ) {
			return null;
		}

		Msg m = null;

		synchronized (msgs) {
				if (!msgs.isEmpty()) {
					m = (Msg) msgs.firstElement();
					msgs.removeElementAt(0);
				}
		}

		if (m != null) {
			return m;
		}
		
		int retv = 0 ;
		if( !this.isTempQueue ){
			retv=con.receiveNoWait(this, "",this.name);
		}else{
			con.getConnection().noticeSend(); 
		}
		
		if ( retv == 0 ) {
			synchronized (msgs) {
					if (!msgs.isEmpty()) {
						m = (Msg) msgs.firstElement();
						msgs.removeElementAt(0);
					}
			}

			return m;
		}
		 
		return null;
	}
	
	/**
	 * Same flow as receive, but asks the DealMessage for a non-blocking fetch; on a stopped
	 * connection it waits up to 60 seconds on startLock and returns null.
	 */
	public Message receiveNoWait() throws JMSException {

		//此处判断事务的状况
		session.checkTransactionStatus();

		if( !con.getConnection().isStarted() ){
			try{
				synchronized(startLock){
					startLock.wait(60*1000);
				}
			}catch(InterruptedException e ){
				Thread.currentThread().interrupt();
			}
			return null ;
		}
		
		if (session.getCloseStatus() || this.bClosed ) {
			return null;
		}

		Msg m = null;

		synchronized (msgs) {
				if (!msgs.isEmpty()) {
					m = (Msg) msgs.firstElement();
					msgs.removeElementAt(0);
				}
		}

		if (m != null) {
			session.onMessage(m, this);
			return m;
		}
		
		int retv = 0 ;
		
		if( !this.isTempQueue ){
			retv=con.receiveNoWait(this, "",this.name);
		}else{
			con.getConnection().noticeSend(); 
		}
		
		if ( retv == 0 ) {
			synchronized (msgs) {
					if (!msgs.isEmpty()) {
						m = (Msg) msgs.firstElement();
						msgs.removeElementAt(0);
					}
			}

			if (m != null)
				session.onMessage(m, this);
			return m;
		}
		 
		return null;
	}

	public void close() throws JMSException {
		
		// bClosed is set first, so receive calls that check it afterwards return null; a thread in
		// awaitStart sees it when woken or when its 60-second wait ends.
		this.bClosed = true;
		
		session.unsetMessageListener(this);
		
		// Non-temporary consumers unregister from both the session and the DealMessage; temporary
		// ones only through the connection's unregisterLocal.
		if( !this.isTempQueue ){
			session.removeConsumer(this);
			this.con.unregister(this);
		}else{
			con.getConnection().unregisterLocal(this);
		}	
	}

	/**
	 * Waits while the connection is stopped and this consumer open. The test is made under
	 * startLock, so a start between the test and the wait is not missed. False when the thread is
	 * interrupted, with its interrupt status kept.
	 */
	private boolean awaitStart(){
		try{
			synchronized(startLock){
				// Each wait is capped at 60 seconds, so the loop re-tests both conditions even
				// without a notify.
				while( !con.getConnection().isStarted() && !this.bClosed )
					startLock.wait(60*1000);
			}
		}catch(InterruptedException e ){
			Thread.currentThread().interrupt();
			return false ;
		}
		return true ;
	}

	/**
	 * Wakes a thread waiting on startLock; for a temporary destination it also calls noticeSend,
	 * as the receive paths do when msgs is empty.
	 */
	public void onStarted(){
		
		synchronized (startLock){
			startLock.notify();
		}
		
		if( isTempQueue ){
			con.getConnection().noticeSend();
		}
	}
}
