/*
 * Part of the stand-in for the message server, which is a separate program that cannot be had
 * here: a message as the server keeps it, read from an M1 request and written into an M4 reply
 * in the layout of pelbevia.jms.MessageBase.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.jms.DeliveryMode;

import org.apache.activemq.artemis.api.core.SimpleString;
import org.apache.activemq.artemis.selector.filter.Filterable;

class StoredMessage implements Filterable, Cloneable
{
    byte type;
    String destNode, destName;
    int destType, deliveryMode;
    /** Time to live in seconds, 0 for never. */
    long expiration;
    int priority;
    String id;
    long timestamp;
    String correlationId, replyNode, replyName;
    int replyType;
    String jmsType;
    boolean redelivered;
    Map<String, Object> props = new HashMap<>();
    byte[] propBytes;
    byte[] body;

    /** Arrival order, kept when the message is handed back after a rollback. */
    long seq;
    /** The session that sent it, for noLocal. */
    Object origin;

    static StoredMessage read(byte[] frame, DataInputStream in) throws IOException
    {
        StoredMessage m = new StoredMessage();
        m.type = in.readByte();
        m.destNode = readString(in);
        m.destName = readString(in);
        m.destType = in.readInt();
        m.deliveryMode = in.readInt();
        m.expiration = in.readLong();
        m.priority = in.readInt();
        m.id = readString(in);
        m.timestamp = in.readLong();
        m.correlationId = readString(in);
        m.replyNode = readString(in);
        m.replyName = readString(in);
        m.replyType = in.readInt();
        m.jmsType = readString(in);
        m.redelivered = in.readBoolean();
        int start = frame.length - in.available();
        int n = in.readInt();
        for (int i = 0; i < n; i++)
        {
            String name = readString(in);
            m.props.put(name, readProperty(in));
        }
        m.propBytes = Arrays.copyOfRange(frame, start, frame.length - in.available());
        m.body = in.readNBytes(in.readInt());
        return m;
    }

    void write(DataOutputStream out) throws IOException
    {
        out.writeByte(type);
        writeString(out, destNode);
        writeString(out, destName);
        out.writeInt(destType);
        out.writeInt(deliveryMode);
        out.writeLong(expiration);
        out.writeInt(priority);
        writeString(out, id);
        out.writeLong(timestamp);
        writeString(out, correlationId);
        writeString(out, replyNode);
        writeString(out, replyName);
        out.writeInt(replyType);
        writeString(out, jmsType);
        out.writeBoolean(redelivered);
        out.write(propBytes);
        out.writeInt(body.length);
        out.write(body);
    }

    boolean expired(long now)
    {
        return expiration > 0 && now > timestamp + expiration * 1000;
    }

    StoredMessage copy()
    {
        try
        {
            return (StoredMessage) clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static Object readProperty(DataInputStream in) throws IOException
    {
        switch (in.readByte())
        {
            case 'B': return in.readBoolean();
            case 'b': return in.readByte();
            case 's': return in.readShort();
            case 'I': return in.readInt();
            case 'l': return in.readLong();
            case 'f': return in.readFloat();
            case 'd': return in.readDouble();
            case 'S': return readString(in);
            default: throw new IOException("Unknown property type");
        }
    }

    static String readString(DataInputStream in) throws IOException
    {
        int len = in.readInt();
        char[] chars = new char[len / 2];
        for (int i = 0; i < chars.length; i++)
            chars[i] = in.readChar();
        return new String(chars);
    }

    static void writeString(DataOutputStream out, String str) throws IOException
    {
        out.writeInt(str.length() * 2);
        out.writeChars(str);
    }

    // Filterable, for selectors. The client marks each property name with a trailing '_' and
    // writes TRUE and FALSE as 1 and 0, so a boolean property answers 1 or 0.

    public Object getProperty(SimpleString name)
    {
        String key = name.toString();
        if (key.endsWith("_"))
        {
            Object value = props.get(key.substring(0, key.length() - 1));
            if (value instanceof Boolean)
                return ((Boolean) value) ? 1 : 0;
            return value;
        }
        switch (key)
        {
            case "JMSPriority": return priority;
            case "JMSTimestamp": return timestamp;
            case "JMSRedelivered": return redelivered;
            case "JMSMessageID": return "ID:" + id;
            case "JMSCorrelationID": return correlationId;
            case "JMSType": return jmsType;
            case "JMSDeliveryMode": return deliveryMode == DeliveryMode.PERSISTENT ? "PERSISTENT" : "NON_PERSISTENT";
            default: return null;
        }
    }

    public <T> T getBodyAs(Class<T> type)
    {
        return null;
    }

    public Object getLocalConnectionId()
    {
        return null;
    }
}
