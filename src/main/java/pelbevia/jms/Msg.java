package pelbevia.jms;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;
import javax.jms.TemporaryQueue;

public class Msg extends MessageBase implements Message, Serializable {

    public Msg() {
    }

    public Msg(SessionBase session) {
        super.session = session;
    }

    public void setReadOnly(boolean ro) {
        readOnly = ro;
    }

    /**
     * get the message id of JMS Spec
     *
     * @return String
     * @throws JMSException      JMS exception from jms provider
     */
    public String getJMSMessageID() throws JMSException {
        return "ID:" + super.getId();
    }

    /**
     * set the message id; it must start with "ID:"
     *
     * @param id String
     * @throws JMSException JMS exception from jms provider
     */
    public void setJMSMessageID(String id) throws JMSException {
        if (!id.startsWith("ID:"))
            throw new JMSException("ID must start with \"ID:\"");
        super.setId(id.substring(3));
    }

    /**
     * get JMS Timestamp
     *
     * @return long
     * @throws JMSException JMS exception from jms provider
     */
    public long getJMSTimestamp() throws JMSException {
        return super.JMSTimestamp;
    }

    /**
     * set JMS Timestamp
     *
     * @param timestamp long
     * @throws JMSException JMS exception from jms provider
     */
    public void setJMSTimestamp(long timestamp) throws JMSException {
        super.JMSTimestamp = timestamp;
    }

    /**
     * get the correlation id as a byte array
     *
     * @return byte[]
     * @throws JMSException JMS exception from jms provider
     */
    public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
        if (super.JMSCorrelationID == null)
            return new byte[0];
        return this.getJMSCorrelationID().getBytes();
    }

    /**
     * Case correlation id to string
     *
     * @param id byte
     * @throws JMSException JMS exception from jms provider
     */
    public void setJMSCorrelationIDAsBytes(byte[] id) throws JMSException {
        setJMSCorrelationID(new String(id));
    }

    /**
     * Set the correlation ID; null or empty values are ignored
     *
     * @param id String
     * @throws JMSException JMS exception from jms provider
     */
    public void setJMSCorrelationID(String id) throws JMSException {
        if (id != null && !id.equals("")) {
            JMSCorrelationID = id;
        }
    }

    /**
     * get Correlation ID of the client
     *
     * @return String
     * @throws JMSException JMS exception from jms provider
     */
    public String getJMSCorrelationID() throws JMSException {
        return super.JMSCorrelationID;

    }

    /**
     * get the replyto mq destination
     *
     * @return Destination
     * @throws JMSException JMS exception from jms provider
     */
    public Destination getJMSReplyTo() throws JMSException {
        return super.JMSReplyTo;
    }

    /**
     * create the replyto mq destination
     *
     * @param dest Destination
     * @throws JMSException JMS exception from jms provider
     */
    public void setJMSReplyTo(Destination dest) throws JMSException {
        if (dest instanceof TemporaryQueue) {
            throw new InvalidDestinationException("ReplyTo Destination is not permitted as TemporaryQueue in this jms provider");
        }
        super.JMSReplyTo = (Dest) dest;
    }

    /**
     * get the mq destination
     *
     * @return Destination
     * @throws JMSException JMS exception from jms provider
     */
    public Destination getJMSDestination() throws JMSException {
        return super.JMSDestination;
    }

    /**
     * set the send message destination
     *
     * @param dest Destination
     * @throws JMSException JMS exception from jms provider
     */
    public void setJMSDestination(Destination dest) throws JMSException {
        super.JMSDestination = (Dest) dest;
    }

    /**
     * get the delivery mode
     *
     * @return int
     * @throws JMSException JMS exception from jms provider
     */
    public int getJMSDeliveryMode() throws JMSException {
        return super.JMSDeliveryMode;
    }

    /**
     * set the delivery mode
     *
     * @param mode int
     * @throws JMSException JMS exception from jms provider
     */
    public void setJMSDeliveryMode(int mode) throws JMSException {
        super.JMSDeliveryMode = mode;
    }

    /**
     * get JMSRedelivered
     *
     * @return boolean
     * @throws JMSException JMS exception from jms provider
     */
    public boolean getJMSRedelivered() throws JMSException {
        return JMSRedelivered;
    }

    /**
     * set JMSRedelivered
     *
     * @param resend boolean
     * @throws JMSException JMS exception from jms provider
     */
    public void setJMSRedelivered(boolean resend) throws JMSException {
        JMSRedelivered = resend;
    }

    /**
     * get the JMS Message type
     *
     * @return String
     * @throws JMSException JMS exception from jms provider
     */
    public String getJMSType() throws JMSException {
        return super.JMSType;
    }

    /**
     * set the JMS type
     *
     * @param type String
     * @throws JMSException JMS exception from jms provider
     */
    public void setJMSType(String type) throws JMSException {
        super.JMSType = type;
    }

    /**
     * get the expiration, in seconds
     *
     * @return long
     * @throws JMSException JMS exception from jms provider
     */
    public long getJMSExpiration() throws JMSException {
        return super.JMSExpiration;
    }

    /**
     * set the expiration; the milliseconds given are stored as seconds, rounded up
     *
     * @param expPeriod long
     * @throws JMSException JMS exception from jms provider
     */
    public void setJMSExpiration(long expPeriod) throws JMSException {
        expPeriod = (long) Math.ceil(expPeriod / 1000.0);
        super.JMSExpiration = expPeriod;
    }

    /**
     * get the priority message level
     *
     * @return int
     * @throws JMSException JMS exception from jms provider
     */
    public int getJMSPriority() throws JMSException {
        return super.JMSPriority;
    }

    /**
     * set the priority message level
     *
     * @param priority int
     * @throws JMSException JMS exception from jms provider
     */
    public void setJMSPriority(int priority) throws JMSException {
        super.JMSPriority = priority;
    }

    transient boolean readOnly = false;

    /**
     * clear the user-defined properties of the Message
     *
     * @throws JMSException JMS exception from jms provider
     */
    public void clearProperties() throws JMSException {
        if (super.props != null) super.props.clear();
        readOnly = false;
    }

    /**
     * check whether the property is exist
     *
     * @param name String
     * @return boolean
     * @throws JMSException JMS exception from jms provider
     */
    public boolean propertyExists(String name) throws JMSException {
        if (super.props == null)
            return false;
        else if (super.props.get(name) != null) return true;

        return false;
    }

    /**
     * get the boolean from the property
     *
     * @param name String
     * @return boolean
     * @throws JMSException JMS exception from jms provider
     */
    public boolean getBooleanProperty(String name) throws JMSException {
        if (super.props == null)
            return Boolean.valueOf((String) null).booleanValue();
        if (validKey(name))
            return Utils.getBoolean(super.props.get(name));
        else
            return Boolean.valueOf((String) null).booleanValue();
    }

    /**
     * get the byte from the property
     *
     * @param name String
     * @return byte
     * @throws JMSException JMS exception from jms provider
     */
    public byte getByteProperty(String name) throws JMSException {
        if (super.props == null)
            return Byte.valueOf((String) null).byteValue();

        if (validKey(name))
            return Utils.getByte(super.props.get(name));
        else
            return Byte.valueOf((String) null).byteValue();
    }

    /**
     * get the short from the property
     *
     * @param name String
     * @return short
     * @throws JMSException JMS exception from jms provider
     */
    public short getShortProperty(String name) throws JMSException {
        if (super.props == null)
            return Short.valueOf((String) null).shortValue();
        if (validKey(name))
            return Utils.getShort(super.props.get(name));
        else
            return Short.valueOf((String) null).shortValue();
    }

    /**
     * get the int from the property
     *
     * @param name String
     * @return int
     * @throws JMSException JMS exception from jms provider
     */
    public int getIntProperty(String name) throws JMSException {
        if (super.props == null)
            return Integer.valueOf((String) null).intValue();
        if (validKey(name))
            return Utils.getInt(super.props.get(name));
        else
            return Integer.valueOf((String) null).intValue();
    }

    /**
     * get the long from the property
     *
     * @param name String
     * @return long
     * @throws JMSException JMS exception from jms provider
     */
    public long getLongProperty(String name) throws JMSException {
        if (super.props == null)
            return Long.valueOf((String) null).longValue();

        if (validKey(name))
            return Utils.getLong(super.props.get(name));
        else
            return Long.valueOf((String) null).longValue();
    }

    /**
     * get the float from the property
     *
     * @param name String
     * @return float
     * @throws JMSException JMS exception from jms provider
     */
    public float getFloatProperty(String name) throws JMSException {
        if (super.props == null)
            return Float.valueOf((String) null).floatValue();
        if (validKey(name))
            return Utils.getFloat(super.props.get(name));
        else
            return Float.valueOf((String) null).floatValue();
    }

    /**
     * get the double from the property
     *
     * @param name String
     * @return double
     * @throws JMSException JMS exception from jms provider
     */
    public double getDoubleProperty(String name) throws JMSException {
        if (super.props == null)
            return Double.valueOf((String) null).doubleValue();

        if (validKey(name))
            return Utils.getDouble(super.props.get(name));
        else
            return Double.valueOf((String) null).doubleValue();
    }

    /**
     * get the String from the property
     *
     * @param name String
     * @return String
     * @throws JMSException JMS exception from jms provider
     */
    public String getStringProperty(String name) throws JMSException {
        if (super.props == null)
            return null;
        else {
            try {
                if (validKey(name))
                    return Utils.getString(super.props.get(name));
            } catch (JMSException e) {
                System.out.println(e.toString());
                return null;
            }
        }
        return Utils.getString(super.props.get(name));
    }

    /**
     * get the Object from the property
     *
     * @param name String
     * @return Object
     * @throws JMSException JMS exception from jms provider
     */
    public Object getObjectProperty(String name) throws JMSException {
        if (super.props == null)
            return null;
        if (validKey(name))
            return super.props.get(name);
        else
            return null;
    }

    /**
     * get property name enumeration
     *
     * @return Enumeration
     * @throws JMSException JMS exception from jms provider
     */
    public Enumeration getPropertyNames() throws JMSException {
        if (super.props == null) {
            synchronized (this) {
                if (super.props == null) {
                    super.props = new Hashtable();
                }
            }
        }
        return super.props.keys();
    }

    Hashtable propTable() throws JMSException {
        if (readOnly)
            throw new MessageNotWriteableException(
                    "Message is read-only, properties may not be changed.");

        if (super.props != null)
            return super.props;
        synchronized (this) {
            if (super.props == null) {
                super.props = new Hashtable();
            }
        }
        return super.props;
    }

    /**
     * set the boolean to the property
     *
     * @param name  String
     * @param value boolean
     * @throws JMSException JMS exception from jms provider
     */
    public void setBooleanProperty(String name, boolean value) throws JMSException {
        if (name == null)
            throw new JMSException("Key or value is not permitted as null");

        if (checkPropSet(name))
            propTable().put(name, new Boolean(value));
    }

    /**
     * set the byte to the property
     *
     * @param name  String
     * @param value byte
     * @throws JMSException JMS exception from jms provider
     */
    public void setByteProperty(String name, byte value) throws JMSException {
        if (name == null)
            throw new JMSException("Key or value is not permitted as null");
        if (checkPropSet(name))
            propTable().put(name, new Byte(value));
    }

    /**
     * set the short to the property
     *
     * @param name  String
     * @param value short
     * @throws JMSException JMS exception from jms provider
     */
    public void setShortProperty(String name, short value) throws JMSException {
        if (name == null)
            throw new JMSException("Key or value is not permitted as null");
        if (checkPropSet(name))
            propTable().put(name, new Short(value));
    }

    /**
     * set the int to the property
     *
     * @param name  String
     * @param value int
     * @throws JMSException JMS exception from jms provider
     */
    public void setIntProperty(String name, int value) throws JMSException {
        if (name == null)
            throw new JMSException("Key or value is not permitted as null");
        if (checkPropSet(name))
            propTable().put(name, new Integer(value));
    }

    /**
     * set the long to the property
     *
     * @param name  String
     * @param value long
     * @throws JMSException JMS exception from jms provider
     */
    public void setLongProperty(String name, long value) throws JMSException {
        if ((name == null) || "".equals(name))
            throw new IllegalArgumentException("Key or value is not permitted as null");
        if (checkPropSet(name))
            propTable().put(name, new Long(value));
    }

    /**
     * set the float to the property
     *
     * @param name  String
     * @param value float
     * @throws JMSException JMS exception from jms provider
     */
    public void setFloatProperty(String name, float value) throws JMSException {
        if ((name == null) || "".equals(name))
            throw new IllegalArgumentException("Key or value is not permitted as null");
        if (checkPropSet(name))
            propTable().put(name, new Float(value));
    }

    /**
     * set the double to the property
     *
     * @param name  String
     * @param value double
     * @throws JMSException JMS exception from jms provider
     */
    public void setDoubleProperty(String name, double value) throws JMSException {
        if ((name == null) || "".equals(name))
            throw new IllegalArgumentException("Key or value is not permitted as null");
        if (checkPropSet(name))
            propTable().put(name, new Double(value));
    }

    /**
     * set the String to the property
     *
     * @param name  String
     * @param value String
     * @throws JMSException JMS exception from jms provider
     */
    public void setStringProperty(String name, String value) throws JMSException {
        if ((name == null) || "".equals(name) || value == null)
            throw new IllegalArgumentException("Key or value is not permitted as null");
        if (checkPropSet(name))
            propTable().put(name, value);
    }

    /**
     * set the Object to the property
     *
     * @param name  String
     * @param value Object
     * @throws JMSException JMS exception from jms provider
     */
    public void setObjectProperty(String name, Object value) throws JMSException {
        if ((name == null) || ("".equals(name) || value == null))
            throw new IllegalArgumentException("Key or value is not permitted as null");
        if (!checkPropSet(name)) return;
        if ((value instanceof Boolean) || (value instanceof Byte) ||
                (value instanceof Short) || (value instanceof Integer) ||
                (value instanceof Long) || (value instanceof Float) ||
                (value instanceof Double) || (value instanceof String)) {
            propTable().put(name, value);
        } else
            throw new MessageFormatException("Object properties must be Boolean, Byte, Short, Integer, Long, Float, Double or String");
    }

    /**
     * client clear message body
     *
     * @throws JMSException JMS exception from jms provider
     */
    public void clearBody() throws JMSException {}

    /**
     * message confirm
     *
     * @throws JMSException JMS exception from jms provider
     */
    public void acknowledge() throws JMSException {
        if (super.session != null) super.session.ack();
    }

    private boolean validKey(String key) throws JMSException {
        return super.props.containsKey(key);
    }

    private boolean checkPropSet(String name) throws JMSException {
        if (readOnly)
            throw new MessageNotWriteableException(
                    "Can't set properties on a read-only message.");
        if (name.startsWith("JMS") && !name.startsWith("JMS_") && !name.startsWith("JMSX"))
            throw new IllegalArgumentException("Property name can't start with JMS.");

        if (super.props == null) super.props = new Hashtable();
        return true;
    }
}
