/*
 * Holds a message destination as a type code, a name, a table id, a creation time and a node.
 * Equality and hashing use only the name, so instances with the same name but a different type or
 * node compare equal. The static create(type, ...) picks the client subclass for queues, topics
 * and temporary queues, and getReference exposes just the name for JNDI.
 */
package pelbevia.jms;

import java.io.Serializable;

import javax.jms.Destination;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

import pelbevia.jms.client.JmsQueue;
import pelbevia.jms.client.JmsTemporaryQueue;
import pelbevia.jms.client.JmsTopic;

public class Dest implements Destination, Referenceable, Serializable
{
    /**
     * Type codes kept in ttype; create(type, ...) switches on them to choose the subclass.
     */
    public final static byte QUEUE = 0;
    public final static byte TOPIC = 1;
    public final static byte TEMPQUEUE = 2;
    public final static byte TEMPTOPIC = 3;
    
    public byte ttype = QUEUE;
    public int tableid = 0;
    public String name = "";
    public int creationTime = 0;
    public String node = "";

    public Dest()
    {
    }
    
    public Dest(String _name, byte _ttype) {
    	name = _name;
    	ttype = _ttype;
    }
    
    public Dest(int _tableid, String _name, byte _ttype, int _createTime)
    {
        tableid = _tableid;
        name = _name;
        ttype = _ttype;
        creationTime = _createTime;
    }

    /**
     * The int sort is narrowed to a byte, so 257 becomes 1, which is TOPIC.
     */
    public Dest(String node, String destname, int sort)
    {
        this.node = node;
        name = destname;
        ttype = (byte)sort;
    }
    
    static Dest create(String node, String destname, int sort)
    {
        return new Dest(node, destname, sort);
    }
    
    public Dest(String node, String destname, byte sort)
    {
        this.node = node;
        name = destname;
        ttype = sort;
    }
    
    static Dest create(String node, String destname, byte sort)
    {
        return new Dest(node, destname, sort);
    }
    
    static Dest create(byte type, int tableid, String destname, int createTime)
    {
        switch(type)
	    {
	        case QUEUE:
	            return new JmsQueue(tableid, destname, type, createTime);
	        case TOPIC:
	            return new JmsTopic(tableid, destname, type, createTime);
	        case TEMPQUEUE:
	            return new JmsTemporaryQueue(null, tableid, destname, createTime);
	        // TEMPTOPIC and any unknown code end up here and produce a plain Dest.
	        default:
	            return new Dest(tableid, destname, type, createTime);
	    }
    }
    
    public Reference getReference() throws NamingException{
    	// Only the name goes into the reference, so type, table id, creation time and node are not
    	// carried through a JNDI lookup.
    	Reference ref = new Reference(getClass().getName(), "pelbevia.jms.client.ObjectFactory", null);
        ref.add(new StringRefAddr("dest.name", name));
        return ref;
    }
    
    public String getName() {
    	return name;
    }
    
    public boolean equals(Object other) {
    	if(!(other instanceof Dest)) {
    		return false;
    	}
    	// Compares names only, so a JmsQueue and a JmsTopic with the same name are equal.
    	return this.name.equals(((Dest) other).getName());
    }

    public int hashCode() {
    	// Hashes only the name, which keeps hashCode consistent with equals.
    	return name.hashCode();
    }
}
