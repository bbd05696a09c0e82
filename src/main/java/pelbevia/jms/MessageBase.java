/*
 * Holds the JMS header fields, a property table and a body buffer common to every message kind,
 * and converts them to and from a framed binary layout. writeMessage first lets the subclass fill
 * buffer through onWrite, then writes a meta marker, the session id, the type byte, headers,
 * properties and the body. readServerMessage picks a subclass from the type byte, reads headers,
 * properties and body, and calls onRead so the subclass decodes its body. Stream and bytes
 * messages keep their body in a BufferVector and are sent with writeMessageForDsMsg followed by
 * sendMessageForDsMsg. Strings in headers and properties use a length prefix and two bytes per
 * char.
 */
package pelbevia.jms;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;

import pelbevia.jms.client.JmsQueue;
import pelbevia.jms.client.JmsTopic;
import pelbevia.jms.client.Transporter;

public class MessageBase implements Cloneable
{
    /**
     * 0 is a plain Msg; the codes 1 to 5 below are the ones readServerMessage accepts and
     * writeMessage sends.
     */
    protected byte messageType = 0;
    public static final byte MESSAGE_TYPE_STREAM = 1;
    public static final byte MESSAGE_TYPE_MAP = 2;
    public static final byte MESSAGE_TYPE_TEXT = 3;
    public static final byte MESSAGE_TYPE_OBJECT = 4;
    public static final byte MESSAGE_TYPE_BYTES = 5;

    public Dest JMSDestination = null;
    protected int JMSDeliveryMode;
    protected long JMSExpiration;
    public static final int DEFAULT_PRIORITY = 4;
    protected int JMSPriority = DEFAULT_PRIORITY;
    protected String id;
    protected long JMSTimestamp;
    protected String JMSCorrelationID = "";
    protected Dest JMSReplyTo = null;
    protected String JMSType = "Pelbevia";
    protected boolean JMSRedelivered = false;

    /**
     * Holds the count last read by readProps; writeProps sends props.size() instead.
     */
    protected int numProps = 0;
    public Hashtable props = null;

    /**
     * Number of meaningful bytes at the start of buffer; buffer can be longer, as readMessage
     * keeps a 512-byte array for small bodies.
     */
    public int dataSize = 0;
    public byte[] buffer = null;
    /**
     * Smallest array readMessage allocates for a small body, and the chunk size readBytes reads
     * with.
     */
    static final int INITIAL_BUFSIZE = 512;

    public boolean locked = false;

    /**
     *  Associated Session instance
     */
    protected transient SessionBase session = null;

    public transient int messageIndex = 0;
    public transient int tid = 0;
    public transient byte ttype = Dest.QUEUE;
    public transient int subsid = 0;

    public BufferVector bufferSet;
    public BufferVector headBufferSet;//消息头信息

    /**
     * Object.clone copies every field, so header values, destinations and both BufferVector
     * references are shared; the property table is cloned with its values shared, and the body is
     * copied trimmed to dataSize, or set to null when dataSize is 0.
     */
    public static MessageBase duplicate(MessageBase m)
    {
        try
        {
            MessageBase msg = (MessageBase) m.clone();
            if (msg.props != null)
                msg.props = (Hashtable) m.props.clone();
            if (msg.dataSize > 0)
            {
                msg.buffer = new byte[msg.dataSize];
                System.arraycopy(m.buffer, 0, msg.buffer, 0, msg.dataSize);
            }
            else
                msg.buffer = null;
            return msg;
        }
        catch (CloneNotSupportedException e)
        {
            // On a failed clone the trace is printed and null is returned.
            e.printStackTrace();
            return null;
        }
    }

    public static Msg readServerMessage(DataInputStream dis,
        SessionBase sess, DataWriter tmpBufWrite) throws IOException, JMSException
    {
        MessageBase msg = null;
        int index = -1;

        // A type byte outside 0 to 5 leaves msg null and gives JMSException before anything else
        // is read.
        byte type = dis.readByte();
        switch (type)
        {
            case MESSAGE_TYPE_STREAM :
                msg = new StreamMsg(sess);
                break;
            case MESSAGE_TYPE_MAP :
                msg = new MapMsg(sess);
                break;
            case MESSAGE_TYPE_TEXT :
                msg = new TextMsg(sess);
                break;
            case MESSAGE_TYPE_OBJECT :
                msg = new ObjectMsg(sess);
                break;
            case MESSAGE_TYPE_BYTES :
                msg = new BytesMsg(sess);
                break;
            case 0 :
                msg = new Msg(sess);
                break;
        }
        if (msg == null)
            throw new JMSException("Unknown message type received");

        msg.messageIndex = index;
        // Stream and bytes bodies are taken from the buffers already gathered in tmpBufWrite,
        // while other kinds read the body from dis into buffer; onRead runs only after the body is
        // in place.
        if (type != Msg.MESSAGE_TYPE_STREAM && type != Msg.MESSAGE_TYPE_BYTES)
        {
            msg.readMessage(type, dis);
            msg.onRead();
        }
        else
        {
            msg.readDataStreamMsg(type, dis, tmpBufWrite);
            msg.onRead();
        }
        return (Msg) msg;
    }

    public boolean isNewer(MessageBase msg)
    {
        // The comparison is strict, so two equal timestamps are neither newer nor older.
        if (this.JMSTimestamp > msg.JMSTimestamp)
            return true;
        return false;
    }

    public boolean isOlder(MessageBase msg)
    {
        if (this.JMSTimestamp < msg.JMSTimestamp)
            return true;
        return false;
    }

    public void setTime(long tms)
    {
        this.JMSTimestamp = tms;
    }

    /**
     * Reads the type byte itself, whereas readServerMessage reads it first and passes it to the
     * two-argument overload.
     */
    public void readMessage(DataInputStream dis) throws IOException
    {
        messageType = dis.readByte();
        readMessage(messageType, dis);
    }

    public void readDataStreamMsg(byte type,
        DataInputStream dis,
        DataWriter tmpBufWrite) throws IOException
    {
        // Only the length comes from dis; the body bytes are not read from the stream here.
        messageType = type;
        readHeaders(dis);
        readProps(dis);
        //stream message need read buff until finished read
        dataSize = dis.readInt();
        readContent(tmpBufWrite, dataSize);
    }

    public void readContent(DataWriter tmpBufWrite, int size)
    {
        // The body becomes whatever createNewAfterRead returns for the writer's buffer set.
        BufferVector tmpBufSet = tmpBufWrite.getBufferSet();
        this.bufferSet = tmpBufSet.createNewAfterRead();
    }

    public void readMessage(byte type, DataInputStream dis) throws IOException
    {
        messageType = type;
        readHeaders(dis);
        readProps(dis);

        dataSize = dis.readInt();
        // A negative size is rejected before any allocation.
        if (dataSize < 0)
            throw new IOException("Invalid message size: " + dataSize);
        // Reuses a buffer that is large enough; with no buffer and a body of at most 512 bytes it
        // allocates 512, so dataSize 100 fills 100 of 512; any other case, such as 2000 bytes,
        // gets an exactly sized array from readBytes.
        if (buffer != null && buffer.length >= dataSize)
        {
            dis.readFully(buffer, 0, dataSize);
        }
        else if (buffer == null && dataSize <= INITIAL_BUFSIZE)
        {
            buffer = new byte[INITIAL_BUFSIZE];
            dis.readFully(buffer, 0, dataSize);
        }
        else
        {
            buffer = readBytes(dis, dataSize);
        }

    }

    /**
     * Reads in chunks of at most 512 bytes and grows the output as bytes arrive, so a large
     * declared length costs memory only as data really comes; len 1300 reads 512, 512 and 276, and
     * an early end of stream makes readFully throw EOFException.
     */
    private static byte[] readBytes(DataInputStream dis, int len) throws IOException
    {
        if (len < 0)
            throw new IOException("Invalid length: " + len);
        int chunkSize = Math.min(len, INITIAL_BUFSIZE);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = len;
        while (remaining > 0)
        {
            int n = Math.min(remaining, chunk.length);
            dis.readFully(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    public void writeMessage(DataOutputStream dos) throws IOException
    {

        // session and its connection must be set, because both are dereferenced before anything is
        // written.
        int sessionid = session.con.getsessionId();
        // onWrite runs first so buffer and dataSize describe the current body when the length is
        // written.
        onWrite();//write the message body into buffer field in this object

        dos.writeByte('M'); // meta data
        dos.writeByte(1); // meta data version
        dos.writeInt(sessionid);
        dos.writeByte(messageType);
        writeHeaders(dos);
        writeProps(dos);
        // A null buffer is sent as length 0 whatever dataSize holds.
        if (buffer == null)
            dos.writeInt(0);
        else
        {
            dos.writeInt(dataSize);
            if (dataSize > 0)
                dos.write(buffer, 0, dataSize);
        }
    }

    public void writeMessageForDsMsg() throws IOException
    {
        int sessionid = session.con.getsessionId();
        onWrite();//write the message body into buffer field in this object
        // The frame header goes into a fresh BufferVector, and only the body length is written;
        // the body bytes stay in bufferSet until sendMessageForDsMsg, which needs this method to
        // have run first.
        this.headBufferSet = new BufferVector();

        DataOutputStream dos = new DataOutputStream(new DataWriter(headBufferSet));
        dos.writeByte('M'); // meta data
        dos.writeByte(1); // meta data version
        dos.writeInt(sessionid);
        dos.writeByte(messageType);
        writeHeaders(dos);
        writeProps(dos);

        if (dataSize == 0)
            dos.writeInt(0);
        else
        {
            dos.writeInt(dataSize);
        }

    }

    public void sendMessageForDsMsg(Transporter tr) throws IOException
    {
        // The combined length of header and body is announced before either part, then the header
        // is sent ahead of the body.
        int msglen = bufferSet.getTotalSize() + this.headBufferSet.getTotalSize();
        tr.sendGroupPackage(msglen);
        this.headBufferSet.sendInPackge(tr);
        this.bufferSet.sendInPackge(tr);
        // The header is dropped after sending, so writeMessageForDsMsg must run again before the
        // message is resent.
        this.headBufferSet = null;
    }

    void readHeaders(DataInputStream dis) throws IOException
    {
        // Fields are read in exactly the order writeHeaders writes them.
        String node = readString(dis);
        String name = readString(dis);
        int type = dis.readInt();
        switch (type)
        {
            // Any destination type but a queue or a topic makes a generic Dest.
            case Dest.QUEUE :
                JMSDestination = JmsQueue.create(node, name);
                break;
            case Dest.TOPIC :
                JMSDestination = JmsTopic.create(node, name);
                break;
            default :
                JMSDestination = Dest.create(node, name, type);
                break;
        }

        JMSDeliveryMode = dis.readInt();
        JMSExpiration = dis.readLong();
        JMSPriority = dis.readInt();
        id = readString(dis);
        JMSTimestamp = dis.readLong();
        JMSCorrelationID = readString(dis);
        node = readString(dis);
        name = readString(dis);
        type = dis.readInt();
        // readString never returns null, so trim is always possible; a reply name of only spaces
        // trims to empty.
        name = name.trim();
        if (name.equalsIgnoreCase(""))//目的地为空串时不设置回复目的地
            JMSReplyTo = null;
        else
        {
            switch (type)
            {
                case Dest.QUEUE :
                    JMSReplyTo = JmsQueue.create(node, name);
                    break;
                case Dest.TOPIC :
                    JMSReplyTo = JmsTopic.create(node, name);
                    break;
                default :
                    JMSReplyTo = Dest.create(node, name, type);
                    break;
            }
        }

        JMSType = readString(dis);
        JMSRedelivered = dis.readBoolean();
    }

    /**
     * The prefix is a byte count, twice the char count, followed by each char high byte first;
     * "ab" becomes 4, 00 61, 00 62, and null and "" both write 0 and read back as "".
     */
    void writeString(DataOutputStream dos, String str) throws IOException
    {
        if (str == null)
            dos.writeInt(0);
        else
        {
            dos.writeInt(str.length() * 2);
            dos.writeChars(str);
        }
    }

    void writeDestination(DataOutputStream dos, Dest dest) throws IOException
    {
        // A null destination is written as two empty strings and type 0; for the reply-to,
        // readHeaders turns the empty name back into null.
        if (dest != null)
        {
            writeString(dos, dest.node);
            writeString(dos, dest.name);
            dos.writeInt(dest.ttype);
        }
        else
        {
            writeString(dos, "");
            writeString(dos, "");
            dos.writeInt(0);
        }
    }

    void writeHeaders(DataOutputStream dos) throws IOException
    {
        writeDestination(dos, JMSDestination);
        dos.writeInt(JMSDeliveryMode);
        dos.writeLong(JMSExpiration);
        dos.writeInt(JMSPriority);
        writeString(dos, id);
        dos.writeLong(JMSTimestamp);
        writeString(dos, JMSCorrelationID);
        writeDestination(dos, JMSReplyTo);
        writeString(dos, JMSType);
        dos.writeBoolean(JMSRedelivered);
    }

    /**
     * Property codes differ from MapMsg: here 'B' is boolean, 'b' is byte and 'I' is int; an
     * unknown code prints a message, consumes no value and returns null.
     */
    Object readProperty(DataInputStream dis) throws IOException
    {
        Object obj = null;
        byte type = dis.readByte();
        switch (type)
        {
            case 'B' :
                obj = new Boolean(dis.readBoolean());
                break;
            case 'b' :
                obj = new Byte(dis.readByte());
                break;
            case 'I' :
                obj = new Integer(dis.readInt());
                break;
            case 'S' :
                obj = readString(dis);
                break;
            case 'f' :
                obj = new Float(dis.readFloat());
                break;
            case 'd' :
                obj = new Double(dis.readDouble());
                break;
            case 's' :
                obj = new Short(dis.readShort());
                break;
            case 'l' :
                obj = new Long(dis.readLong());
                break;
            default :
                System.out.println("Unknown propType " + type);
                break;
        }
        return obj;
    }

    void readProps(DataInputStream dis) throws IOException
    {
        // An existing table is reused and cleared; when there is none and the count is 0, props
        // stays null.
        numProps = dis.readInt();
        if (props == null)
        {
            if (numProps > 0)
                props = new Hashtable();
        }
        else
            props.clear();
        for (int i = 0; i < numProps; ++i)
        {
            String name = readString(dis);
            props.put(name, readProperty(dis));
        }
    }

    void writeProperty(DataOutputStream dos, Object obj) throws IOException
    {
        // Long is tested before Integer; each type gets its own code, matching readProperty.
        if (obj instanceof Boolean)
        {
            dos.writeByte('B');
            dos.writeBoolean(((Boolean) obj).booleanValue());
        }
        else if (obj instanceof Byte)
        {
            dos.writeByte('b');
            dos.writeByte(((Byte) obj).byteValue());
        }
        else if (obj instanceof Short)
        {
            dos.writeByte('s');
            dos.writeShort(((Short) obj).shortValue());
        }
        else if (obj instanceof Long)
        {
            dos.writeByte('l');
            dos.writeLong(((Long) obj).longValue());
        }
        else if (obj instanceof Integer)
        {
            dos.writeByte('I');
            dos.writeInt(((Integer) obj).intValue());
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
            writeString(dos, (String) obj);
        }
        else
        {
            // Any other type is sent as an empty string, so it arrives as "".
            dos.writeByte('S');
            writeString(dos, "");
        }
    }

    void writeProps(DataOutputStream dos) throws IOException
    {
        if (props == null)
            dos.writeInt(0);
        else
        {
            // Entries follow Hashtable enumeration order, and each name uses the same
            // two-bytes-per-char form as header strings.
            dos.writeInt(props.size());
            Enumeration e = props.keys();
            while (e.hasMoreElements())
            {
                String name = (String) e.nextElement();
                writeString(dos, name);
                writeProperty(dos, props.get(name));
            }
        }
    }

    public String getProperty(String name)
    {
        // Gives null when there is no table or no entry under that name.
        Object val = props == null ? null : props.get(name);
        return (String)val;
    }

    void appendString(StringBuffer bs, String str)
    {
        // Wraps str in single quotes and doubles each embedded quote, so it's becomes 'it''s'.
        bs.append('\'');
        for (int i = 0; i < str.length(); ++i)
        {
            char x = str.charAt(i);
            bs.append(x);
            if (x == '\'')
                bs.append(x);
        }
        bs.append('\'');
    }

    public String getId()
    {
        return id;
    }

    /**
     * Return all the body
     * @return All the body in the buffer
     */
    public byte[] getBytes()
    {
		// Copies only the first dataSize bytes; a stream or bytes body is taken from bufferSet.
		if (buffer == null)
			return bufferSet == null ? new byte[0] : bufferSet.toByteArray();
		byte[] msg = new byte[dataSize];
		System.arraycopy(buffer, 0, msg, 0 , dataSize); 
		return msg;
    }


    public void setId(String id)
    {
        this.id = id;
    }

    /**
     * Empty hooks; a subclass decodes buffer after a read and fills it before a write, and
     * writeMessage calls onWrite before the length is written.
     */
    void onRead() throws IOException
    {
    }

    void onWrite() throws IOException
    {
    }

    byte getMessageType()
    {
        return 0;
    }

    String readString(DataInputStream dis) throws IOException
    {
        // A negative length makes readBytes throw IOException before any decoding.
        int len = dis.readInt();
        
        // each char is sent as two bytes, high byte first
        byte[] bbuff = readBytes(dis, len);
        // With an odd length the last byte has no partner and is left out.
        char[] cbuff = new char[len/2];
        
        char temp1;
        char temp2;
        int k = 0;
        for(int i = 0; i + 1 < len;i+=2)
        {
            temp1 = (char)bbuff[i];
            temp2 = (char)bbuff[i+1];
            // Casting a byte to char extends its sign, so 0xC3 becomes 0xFFC3; the mask brings it
            // back to 0x00C3.
            temp1 = (char)(temp1 & 0x00ff);
            temp2 = (char)(temp2 & 0x00ff);
            // The first byte is the high half, so 0x4E then 0x2D gives 0x4E2D, and 00 41 00 42
            // decodes to "AB".
            cbuff[k++] = (char)(temp1*256 + temp2);
        }
        
        return new String(cbuff);
    }

 
}
