/*
 * Temporary queue tied to the JmsConnection that created it; delete asks that connection to drop
 * the queue by its table id.
 */
package pelbevia.jms.client;

import javax.jms.JMSException;
import javax.jms.TemporaryQueue;

public class JmsTemporaryQueue  extends JmsQueue implements TemporaryQueue {

	public JmsConnection con;
	
	public JmsTemporaryQueue(JmsConnection con,int tableid,String name ,int ct  ){
		
		// Temporary destinations use ttype TEMPQUEUE.
		super(tableid,name,TEMPQUEUE,ct);
		this.con = con;
	}
	
	public void delete() throws JMSException {
		
		// Without a connection, delete does nothing.
		if( con != null ){
			con.deleteTemporaryQueue(tableid);
		}
	}

}
