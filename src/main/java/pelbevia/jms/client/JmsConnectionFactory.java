package pelbevia.jms.client;

import java.io.Serializable;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

public class JmsConnectionFactory implements
    ConnectionFactory, QueueConnectionFactory, TopicConnectionFactory,
    Referenceable, Serializable
{
    protected String serverUrl = null;

    /**
     * Each factory keeps its own address. A factory built without one takes the address of the
     * factory built last.
     */
    protected int hostport;

    protected String hostname;

    static int lastHostport;

    static String lastHostname;

    /**
     * The timers are only stored and written into getReference.
     */
    protected int cnxTimer = 60;

    protected int txTimer = 0;

    /**
     * Construct a new JmsConnectionFactory without a server address.
     */
    public JmsConnectionFactory()
    {
        hostname = lastHostname;
        hostport = lastHostport;
    }

    public JmsConnectionFactory(String hostname, int hostport)
    {
        lastHostname = this.hostname = hostname;
        lastHostport = this.hostport = hostport;
        serverUrl = "tlkq://" + hostname + ":" + hostport;
    }

    /**
     * Construct request from url
     * @param url
     * @throws ConnectException 
     */
    public JmsConnectionFactory(String url) throws ConnectException
    {
        // getReference and toString give serverUrl, "null" for a factory built without an address.
        TlkqUrl tlqServerUrl;
        String tmpHost ;
        try {
           this.serverUrl = url;
           tlqServerUrl = new TlkqUrl(url);
           tmpHost = tlqServerUrl.getHost();
           // The lookup only checks that the host resolves; its result is discarded. An unknown
           // host becomes a ConnectException.
           InetAddress.getByName(tmpHost);
        }
        catch (MalformedURLException mue) {
           throw new ConnectException(
              "Incorrect server url: " + url);
        }
        catch (UnknownHostException uhe) {
           throw new ConnectException(
              "Unknown host in server url: " + url);
        }
        // The address is taken only after the URL has parsed and the host has resolved.
        lastHostname = hostname = tlqServerUrl.getHost();
        lastHostport = hostport = tlqServerUrl.getPort();

     }

   /**
    * Creates a new JMS connection to the configured server.
    */
    public Connection createConnection() throws JMSException
    {
        // null credentials are passed on to the connection unchanged.
        return createConnection(null, null);
    }

    /**
     * Creates a new JMS connection to the configured server
     * with the given user identity.
     *
     * @param username  the name of the user
     * @param password  the user's password
     */
    public Connection createConnection(String username, String password)
       throws JMSException
    {
        // Uses this factory's own address.
        return new JmsConnection(hostname, hostport, username, password);
    }
  
    /**
    * Creates a QueueConnection with the default provider.
    * @return a newly created queue connection
    * @exception JMSException if JMS fails to create a queue connection due to some internal error.
    */
    public QueueConnection createQueueConnection() throws JMSException 
    {
        return createQueueConnection(null, null);
    }

    /**
    * Creates a QueueConnection with the given user identity.
    *@param username the caller's user name
    *@param password the caller's password
    *@return a newly created queue connection
    * @exception JMSException if JMS fails to create a queue connection due to some internal error.
    */
    public QueueConnection createQueueConnection(String username, 
                                                 String password) 
	throws JMSException 
    {
	return new JmsQueueConnection(hostname, hostport, username, password);
    }
    
    
    //---------------------------------------------------------------
    // TopicConnectionFactory interface
    //---------------------------------------------------------------

 
   /**
   * Creates a TopicConnection with the default user identity.
   * @return a newly created topic connection
   * @exception JMSException if JMS fails to create a topic connection due to some internal error.
   */
    public TopicConnection createTopicConnection() throws JMSException 
    {
        return createTopicConnection(null, null);
    }

   /**
   * Creates a TopicConnection with the given user identity.
   *@param username the caller's user name
   *@param password the caller's password
   *@return a newly created topic connection
   * @exception JMSException if JMS fails to create a topic connection due to some internal error.
   */
    public TopicConnection createTopicConnection(String username, 
					            String password)
	throws JMSException 
    {
	return new JmsTopicConnection(hostname, hostport, username, password);
    }

    /**
     * Sets the connection timer; negative values are ignored.
     */
    public void setCnxTimer(int cnxT)
    {
	// Zero is accepted; only negative values are ignored.
	if (cnxT >= 0) {
	    cnxTimer = cnxT;
	}
    }

    /**
     * Sets the transaction timer; negative values are ignored.
     */
    public void setTxTimer(int txT)
    {
	if (txT >= 0) {
	    txTimer = txT;
	}
    }

    /**
     * Returns the Reference for this factory.
     */
    public Reference getReference() throws NamingException
    {
	// Get the class name of this object
	String className = this.getClass().getName();
	// A factory rebuilt from this reference gets the URL and both timers as strings under these
	// three keys.
	Reference ref =
	    new Reference(className,
			  "pelbevia.jms.client.ObjectFactory", null);

	ref.add(new StringRefAddr("cFactory.url",
				  serverUrl));
	ref.add(new StringRefAddr("cFactory.cnxT",
				  new Integer(cnxTimer).toString()));
	ref.add(new StringRefAddr("cFactory.txT",
				  new Integer(txTimer).toString()));

	return ref;
    }

    public String toString()
    {
	return new StringBuffer().
	    append("serverUrl:").
	    append(serverUrl).
	    toString();
    }

    public String getHostname()
    {
       return hostname;
    }

    public int getHostport()
    {
       return hostport;
    }

    /**
     * Equality uses only the host and port; serverUrl and the timers are ignored. hostname must
     * not be null.
     */
    public boolean equals(Object obj) {
	if (!(obj instanceof JmsConnectionFactory)){
	   return false;
        }
	if (hostname.equals(((JmsConnectionFactory)obj).getHostname()) &&
            (hostport == ((JmsConnectionFactory)obj).getHostport()))
	   return true;
	else
	   return false;
    }

}
