/*
 * Topic destination built either from a table id, ttype and creation time, or from a name with an
 * optional host; toString gives "Topic:" plus the name, for example "Topic:prices".
 */
package pelbevia.jms.client;

import javax.jms.JMSException;
import javax.jms.Topic;

import pelbevia.jms.Dest;

/**
 * Topic destinations use ttype TOPIC.
 */
public class JmsTopic extends Dest implements Topic {

	public JmsTopic(int tableid,String name,byte ttype,int ct){
		super(tableid,name,ttype,ct);
	}
	
	public JmsTopic(String hostname, String name) {
		super(hostname, name, TOPIC);
	}

	public JmsTopic(String name) {
		super(name, TOPIC);
	}

	public String getTopicName() throws JMSException {
		return super.name;
	}

	public static JmsTopic create (String hostname,String topicname){
		return (new JmsTopic(hostname,topicname));
	}
	public String toString(){
		return new StringBuffer("Topic:").append(super.name).toString();
	}
}
