/*
 * Topic-flavoured connection: each topic session gets its own DealMessage opened with this
 * connection's host, port and credentials, and connection consumers are registered with the
 * connection before being returned.
 */
package pelbevia.jms.client;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

import pelbevia.jms.JmsTopicSession;

public class JmsTopicConnection extends JmsConnection implements
    TopicConnection {

    public JmsTopicConnection(String hostname, int port, String userName,
        String password) throws JMSException {
        super(hostname, port, userName, password);
    }

   
    public ConnectionConsumer
    createConnectionConsumer(Topic dest, String messageSelector,
        ServerSessionPool sessionPool, int maxMessages)
        throws JMSException {

        JmsConnectionConsumer consumer = new JmsConnectionConsumer(this, dest,
            messageSelector, sessionPool, maxMessages, null);
        addConnectionConsumer(consumer);
        return consumer;
    }

    public TopicSession
    createTopicSession(boolean transacted, int acknowledgeMode)
        throws JMSException {
        // A stopping connection refuses new sessions with IllegalStateException.
        if (stopping) {
            throw new javax.jms.IllegalStateException("Connection has been closed by your application!!!");            
        }
       		
    	DealMessage con = new DealMessage(this, this.hostname, this.hostport, this.username, this.password);

		// The server-side session is created first; if this throws, sessionVec is left unchanged.
		con.sessionCreate(transacted, acknowledgeMode );

		TopicSession appSession = new JmsTopicSession(con, transacted,
		    acknowledgeMode);

		sessionVec.addElement(appSession);

		return appSession;
    } 
}
