/*
 * Reports fixed JMS and provider version data for a connection, with a JMSX property-name list
 * that is built once, on first request.
 */
package pelbevia.jms.client;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.ConnectionMetaData;
import javax.jms.JMSException;

public class JmsMetaData implements ConnectionMetaData {

	Vector jmsx = null;

	public String getJMSVersion() throws JMSException {
		return "1.0.2";
	}

	public int getJMSMajorVersion() throws JMSException {
		return 1;
	}

	public int getJMSMinorVersion() throws JMSException {
		return 0;
	}

	public String getJMSProviderName() throws JMSException {
		return "Pelbevia";
	}

	public String getProviderVersion() throws JMSException {
		return "1.1";
	}

	public int getProviderMajorVersion() throws JMSException {
		return 1;
	}

	public int getProviderMinorVersion() throws JMSException {
		return 1;
	}

	public Enumeration getJMSXPropertyNames() throws JMSException {

		// The list is created under the object's lock, so concurrent first calls build it only
		// once; each call returns a fresh Enumeration over it.
		synchronized (this) {
			if (jmsx == null) {
				jmsx = new Vector();
				jmsx.addElement("JMSXGroupID");
				jmsx.addElement("JMSXGroupSeq");
				jmsx.addElement("JMSXRcvTimestamp");
			}
		}

		return jmsx.elements();
	}

}
