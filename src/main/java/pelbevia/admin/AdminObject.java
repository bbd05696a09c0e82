package pelbevia.admin;

import java.util.Hashtable;

import pelbevia.jms.client.JmsConnectionFactory;
import pelbevia.jms.client.JmsQueue;
import pelbevia.jms.client.JmsTopic;
import pelbevia.jms.client.JmsXAQueueConnectionFactory;

/**
 * This class holds a JMS administered object together with its type code
 * and the properties it was built from.
 */
public class AdminObject {
    private int		type;
    private Object	obj;
    private Hashtable	hash;

    /** Constructor for the AdminObject class.  */
    public AdminObject() {
    }

    AdminObject(byte ostype, Object o, String Err) {
	type = ostype;
        obj = o;
        hash = new Hashtable();
    }

    /**Constructor for the AdminObject class. The resulting AdminObject has an
     * associated object of the type and with the properties specified by <em>type </em>
     * and <em>hash,</em> respectively.
     *@param type				a code specifying an administered object.
     *@param hash				a Hashtable
	 *<ul> <li>that contains property name and value pairs for host name
	 *<li>port number for connection factories
	 *<li>queue names and topic names for destinations
	 * </ul>
     */
    public AdminObject(int type, Hashtable hash) {
	this.type = type;
        this.hash = hash;
        switch (type) {
            case 0: // connection factory
		try {
		    String host = (String)hash.get("HOST"),
                           port = (String)hash.get("PORT");
		    if (host != null && port != null) {
			String tlnkurl = new StringBuffer("tlkq://").append(host)
								    .append(":")
								     .append(port)
								      .toString();
                        obj = new JmsConnectionFactory(tlnkurl);
                    }
		} catch (Exception e) {
                    // A failed cast or factory construction is only printed, so obj stays null and
                    // the constructor still returns normally.
                    e.printStackTrace();
                }
                break;
            case 4: // XA queue connection factory
		try {
		    String host = (String)hash.get("HOST"),
                           port = (String)hash.get("PORT");
		    if (host != null && port != null) {
			String tlnkurl = new StringBuffer("tlkq://").append(host)
								    .append(":")
								     .append(port)
								      .toString();
                        obj =  new JmsXAQueueConnectionFactory(tlnkurl);
		    }
		} catch (Exception e) {
                    e.printStackTrace();
                }
		break;
            case 1: // queue
                {
		    // This cast is outside any try, so a non-String QUEUE value throws out of the
		    // constructor.
		    String queueName = (String)hash.get("QUEUE");
		    if (queueName != null) obj = new JmsQueue(queueName);
                }
		break;
            case 3: // topic
                {
		    String topicName = (String)hash.get("TOPIC");
		    if (topicName != null) obj = new JmsTopic(topicName);
                }
		break;
            // These codes are accepted but never get an object, so getObject returns null.
            case 2:
            case 5:
            case 6:
            case 7:
                break;
            // The type and hash are already stored before this return, so an unknown code still
            // keeps them.
            default:
                if (Trace.isOn) 
		Trace.trace(this, "unknown value of objType: " + type);
                return;
        }
    }

    /**
     * These error accessors return fixed values and never report an error.
     */
    boolean errorRaised() {
	return false;
    }

    int getErrorType() {
        return -1;
    }

    void resetError() {
    }

    String getErrorString1() {
        return null;
    }

    String getErrorString2() {
        return null;
    }

    int getType() {
	return type;
    }

    Hashtable getProperties() {
        return hash;
    }

    Object getObject() {
        return obj;
    }

}
