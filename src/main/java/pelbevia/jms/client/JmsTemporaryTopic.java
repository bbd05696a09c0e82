/*
 * Temporary topic tied to its creating JmsConnection; delete asks that connection to remove it by
 * table id, and does nothing when the connection is null.
 */
package pelbevia.jms.client;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;

public class JmsTemporaryTopic  extends JmsTopic implements TemporaryTopic {

	public JmsConnection con;
	
	public JmsTemporaryTopic(JmsConnection con,int tableid,String name ,int ct  ){
		
		// Temporary destinations use ttype TEMPQUEUE.
		super(tableid,name,TEMPQUEUE,ct);
		
		this.con = con;
	}
	
	public void delete() throws JMSException {
		
		if( con != null ){
			con.deleteTemporaryTopic(tableid);
		}
		
	}

}
