/*
 * Implements a JMS map message whose entries live in a Hashtable from names to boxed primitives,
 * strings, byte arrays or a shared marker that stands for null. Setters check the read-only flag
 * and the name, then store the value. Getters fetch through get, which turns the marker back into
 * null, and leave type conversion to Utils. onWrite encodes the table into the inherited buffer as
 * a count followed by name, type byte and value for each entry. onRead decodes that layout back
 * into the table and leaves the body read-only until clearBody makes it writable again.
 */
package pelbevia.jms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

/**
 * Map message.
 *
 * Map values are stored in real Java objects.
 */
public class MapMsg extends Msg implements MapMessage, Serializable
{
    /**
     * Set by reset and onRead, cleared by clearBody and onWrite; every setter throws
     * MessageNotWriteableException while it is true.
     */
    boolean readOnly = false;
    /**
     * Maps each entry name to its value; a name set to null maps to nullObj instead.
     */
    Hashtable map = new Hashtable();
    /**
     * Hashtable cannot hold null values, so this one shared instance is stored in their place and
     * recognised by identity (==); onWrite encodes it as type 'x' and onRead decodes 'x' back to
     * it.
     */
    static Object nullObj = new Object();

    public MapMsg(SessionBase sess) throws JMSException
    {
        session = sess;
        messageType = Msg.MESSAGE_TYPE_MAP;
        // Called last so a new message starts with an empty, writable body and whatever the
        // superclass resets is also reset.
        clearBody();
    }

    /**
     * Returns null both for a missing name and for one stored as null; only itemExists tells the
     * two apart.
     */
    Object get(String name)
    {
        Object x = map.get(name);
        if (x == nullObj)
            x = null;
        return x;
    }

    // MapMessage interface

    public boolean getBoolean(String name) throws JMSException
    {
        // How a stored value of another type is converted, and what a missing name yields, is
        // decided by Utils; each typed getter below follows the same pattern.
        return Utils.getBoolean(get(name));
    }

    public byte getByte(String name) throws JMSException
    {
        return Utils.getByte(get(name));
    }

    public short getShort(String name) throws JMSException
    {
        return Utils.getShort(get(name));
    }

    public char getChar(String name) throws JMSException
    {
        return Utils.getChar(get(name));
    }

    public int getInt(String name) throws JMSException
    {
        return Utils.getInt(get(name));
    }

    public long getLong(String name) throws JMSException
    {
        return Utils.getLong(get(name));
    }

    public float getFloat(String name) throws JMSException
    {
        return Utils.getFloat(get(name));
    }

    public double getDouble(String name) throws JMSException
    {
        return Utils.getDouble(get(name));
    }

    public String getString(String name) throws JMSException
    {
        return Utils.getString(get(name));
    }

    public byte[] getBytes(String name) throws JMSException
    {
        // A missing or null entry gives null rather than an exception.
        Object obj = get(name);
        if (obj == null)
            return null;
        // The stored array itself is returned, so changes by the caller reach the message body;
        // any other stored type, a String included, gives MessageFormatException.
        if ((obj instanceof byte[]))
        {
            return (byte[]) obj;
        }
        throw new MessageFormatException("Wrong type");
    }

    public Object getObject(String name) throws JMSException
    {
        return get(name);
    }

    public Enumeration getMapNames() throws JMSException
    {
        // Enumerates the live key set, including names whose value was set to null.
        return map.keys();
    }

    public void setBoolean(String name, boolean value) throws JMSException
    {
        // The read-only check runs before the name check, so on a read-only message even a null
        // name gives MessageNotWriteableException rather than IllegalArgumentException.
        if (readOnly)
            throw new MessageNotWriteableException("message is read-only");
        // validKey throws IllegalArgumentException for a null or blank name instead of returning
        // false.
        if (!validKey(name))
            return;
        // A new value replaces any earlier one under the same name, whatever its type was.
        map.put(name, new Boolean(value));
    }

    public void setByte(String name, byte value) throws JMSException
    {
        if (readOnly)
            throw new MessageNotWriteableException("message is read-only");
        if (!validKey(name))
            return;
        map.put(name, new Byte(value));
    }

    public void setShort(String name, short value) throws JMSException
    {
        if (readOnly)
            throw new MessageNotWriteableException("message is read-only");
        if (!validKey(name))
            return;
        map.put(name, new Short(value));
    }

    public void setChar(String name, char value) throws JMSException
    {
        if (readOnly)
            throw new MessageNotWriteableException("message is read-only");
        if (!validKey(name))
            return;
        map.put(name, new Character(value));
    }

    public void setInt(String name, int value) throws JMSException
    {
        if (readOnly)
            throw new MessageNotWriteableException("message is read-only");
        if (!validKey(name))
            return;
        map.put(name, new Integer(value));
    }

    public void setLong(String name, long value) throws JMSException
    {
        if (readOnly)
            throw new MessageNotWriteableException("message is read-only");
        if (!validKey(name))
            return;
        map.put(name, new Long(value));
    }

    public void setFloat(String name, float value) throws JMSException
    {
        if (readOnly)
            throw new MessageNotWriteableException("message is read-only");
        if (!validKey(name))
            return;
        map.put(name, new Float(value));
    }

    public void setDouble(String name, double value) throws JMSException
    {
        if (readOnly)
            throw new MessageNotWriteableException("message is read-only");
        if (!validKey(name))
            return;
        map.put(name, new Double(value));
    }

    public void setString(String name, String value) throws JMSException
    {
        if (readOnly)
            throw new MessageNotWriteableException("message is read-only");

        // A null string is stored as the marker, so the name still exists and is sent as type 'x'.
        if (null == value)
        {
            if (validKey(name))
                map.put(name, nullObj);
            return;
        }
        if (!validKey(name))
            return;
        map.put(name, value);
    }

    public void setBytes(String name, byte[] value) throws JMSException
    {
        if (readOnly)
            throw new MessageNotWriteableException("message is read-only");

        if (null == value)
        {
            if (validKey(name))
                map.put(name, nullObj);
            return;
        }

        // The array is copied so later changes by the caller to value do not alter the message.
        byte[] newValue = new byte[value.length];
        System.arraycopy(value, 0, newValue, 0, value.length);
        if (validKey(name))
            map.put(name, newValue);
    }

    public void setBytes(String name, byte[] value, int offset, int length) throws JMSException
    {
        if (readOnly)
            throw new MessageNotWriteableException("message is read-only");

        if (!validKey(name))
            return;

        // Unlike the two-argument overload, the name is checked before the null test here.
        if (null == value)
        {
            map.put(name, nullObj);
            return;
        }

        // Copies length bytes starting at offset; with a 10-byte value, offset 8 and length 4,
        // arraycopy throws IndexOutOfBoundsException before the table changes.
        byte[] newValue = new byte[length];
        System.arraycopy(value, offset, newValue, 0, length);
        map.put(name, newValue);
    }

    public void setObject(String name, Object value) throws JMSException
    {
        if (readOnly)
            throw new MessageNotWriteableException("message is read-only");
        if (!validKey(name))
            return;
        // A null value becomes the marker, as in setString.
        if (value == null)
        {
            map.put(name, nullObj);
            return;
        }
        // Only the types that onWrite can encode are accepted; a byte[] is stored as given, not
        // copied as setBytes does, and any other type leaves the entry unchanged and gives
        // MessageFormatException.
        if ((value instanceof Boolean)
            || (value instanceof Byte)
            || (value instanceof Short)
            || (value instanceof Integer)
            || (value instanceof Long)
            || (value instanceof Float)
            || (value instanceof Double)
            || (value instanceof String)
            || (value instanceof Character)
            || (value instanceof byte[]))
        {
            map.put(name, value);
            return;
        }
        throw new MessageFormatException("Wrong type");
    }

    public boolean itemExists(String name) throws JMSException
    {
        // True also for a name whose value was set to null.
        return map.containsKey(name);
    }

    // Message interface

    public void reset() throws JMSException
    {
        // Only makes the body read-only; entries are reached by name, so there is no read position
        // to rewind.
        readOnly = true;
    }

    // Msg interface

    public void clearBody() throws JMSException
    {
        super.clearBody();
        readOnly = false;
        // The superclass state is cleared first, then the flag and the table, so the message is
        // empty and writable.
        map.clear();
    }

    /**
     * Decodes buffer[0..dataSize) in the layout onWrite produces: an int count, then for each
     * entry a UTF name, a type byte and the value. The body is made read-only first, so a received
     * message stays read-only until clearBody. An IOException is passed on, so a corrupt body is
     * not delivered.
     */
    void onRead() throws IOException
    {
        readOnly = true;
        DataInputStream dis =
            new DataInputStream(
                new ByteArrayInputStream(buffer, 0, dataSize));
        // A zero or negative count yields no entries.
        int n = dis.readInt();
        for (int i = 0; i < n; i++)
        {
            String name = dis.readUTF();
            Object obj = null;
            // Map type codes differ from the property codes in MessageBase: here 'b' is boolean
            // and 'B' is byte.
            switch (dis.readByte())
            {
                case 'b' :
                    obj = new Boolean(dis.readBoolean());
                    break;
                case 'B' :
                    obj = new Byte(dis.readByte());
                    break;
                case 's' :
                    obj = new Short(dis.readShort());
                    break;
                case 'i' :
                    obj = new Integer(dis.readInt());
                    break;
                case 'l' :
                    obj = new Long(dis.readLong());
                    break;
                case 'f' :
                    obj = new Float(dis.readFloat());
                    break;
                case 'd' :
                    obj = new Double(dis.readDouble());
                    break;
                case 'S' :
                    obj = dis.readUTF();
                    break;
                case 'x' :
                    obj = nullObj;
                    break;
                case 'c' :
                    obj = new Character(dis.readChar());
                    break;
                case '[' :
                    int len = dis.readInt();
                    // available() on the byte-array stream is the number of unread body bytes, so
                    // a length beyond them is rejected before allocating the array.
                    if (len < 0 || len > dis.available())
                        throw new IOException("Invalid byte array length: " + len);
                    byte[] bytes = new byte[len];
                    dis.readFully(bytes, 0, len);
                    obj = bytes;
                    break;
                // An unknown type byte reads no value and the entry is dropped; the bytes that
                // follow are then read as the next entry.
                default :
                    break;
            }
            // obj stays null only in the default case, because null entries arrive as the marker
            // and are kept.
            if (obj != null)
                map.put(name, obj);
        }
        dis.close();
    }

    /**
     * Encodes the map into buffer, and the type bytes must match the ones onRead expects. Entries
     * follow Hashtable enumeration order, not insertion order. writeUTF throws for a name or
     * string longer than 65535 encoded bytes; the exception is passed on, so the send fails.
     */
    void onWrite() throws IOException
    {
        // Encoding also leaves the body writable.
        readOnly = false;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // The count comes first, matching the readInt at the start of onRead.
        dos.writeInt(map.size());
        Enumeration e = map.keys();
        while (e.hasMoreElements())
        {
            String name = (String) e.nextElement();
            dos.writeUTF(name);
            Object obj = map.get(name);
            // The marker is tested first because it is a plain Object that matches none of the
            // typed branches.
            if (obj == nullObj)
            {
                dos.writeByte('x');
            }
            else if (obj instanceof Boolean)
            {
                dos.writeByte('b');
                dos.writeBoolean(((Boolean) obj).booleanValue());
            }
            else if (obj instanceof Byte)
            {
                dos.writeByte('B');
                dos.writeByte(((Byte) obj).byteValue());
            }
            else if (obj instanceof Short)
            {
                dos.writeByte('s');
                dos.writeShort(((Short) obj).shortValue());
            }
            else if (obj instanceof Integer)
            {
                dos.writeByte('i');
                dos.writeInt(((Integer) obj).intValue());
            }
            else if (obj instanceof Long)
            {
                dos.writeByte('l');
                dos.writeLong(((Long) obj).longValue());
            }
            else if (obj instanceof Float)
            {
                dos.writeByte('f');
                dos.writeFloat(((Float) obj).floatValue());
            }
            else if (obj instanceof Double)
            {
                dos.writeByte('d');
                dos.writeDouble(((Double) obj).doubleValue());
            }
            else if (obj instanceof String)
            {
                dos.writeByte('S');
                dos.writeUTF((String) obj);
            }
            else if (obj instanceof byte[])
            {
                // A byte array is written as an int length plus the raw bytes, so unlike strings
                // it is not bound by the writeUTF limit.
                dos.writeByte('[');
                byte[] bytes = (byte[]) obj;
                dos.writeInt(bytes.length);
                dos.write(bytes, 0, bytes.length);
            }
            else if (obj instanceof Character)
            {
                dos.writeByte('c');
                dos.writeChar(((Character) obj).charValue());
            }
            else
            {
                // A value of any other type is sent as 'x' and therefore arrives as null.
                dos.writeByte('x');
            }
        }
        dos.flush();
        // buffer is replaced by an exactly sized array, so dataSize equals its length.
        buffer = baos.toByteArray();
        dataSize = buffer.length;
    }

    byte getMessageType()
    {
        // This code is the one readServerMessage switches on to build a MapMsg.
        return MESSAGE_TYPE_MAP;
    }
    
	/**
	 * Returns true for any name that survives both checks; a name of only spaces such as "  "
	 * trims to length 0 and is rejected.
	 */
	boolean validKey(String key) throws IllegalArgumentException
	{
		if(key == null)
	 	{
	 	   throw new IllegalArgumentException("Key can't be permitted null," + 
	 	   		                                       "please fix it!!!");
	 	}
	  
	 	if(key.trim().length() == 0)
	 	{
	 	   throw new IllegalArgumentException("Key can't be permitted empty," + 
	 	   		                                       "please fix it!!!");
	 	}
	 	
		return true;
	}
}
