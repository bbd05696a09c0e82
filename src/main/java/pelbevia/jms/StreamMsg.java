package pelbevia.jms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.StreamMessage;

/**
 * <P>The JMS StreamMessage interface is used to send a stream of Java primitives.  It
 * is filled and read sequentially.  It inherits from <CODE>Message</CODE> and adds a
 * stream message body.
 *
 * <P>Each entry in the stream is written as a one-byte type tag followed by its value.
 * Methods exist to read a value by type (e.g. <CODE>readInt</CODE>) or to read a
 * byte array entry (e.g. <CODE>readBytes</CODE>).
 */
public class StreamMsg extends DataStreamMsg implements StreamMessage
{

    /**
     * State of the byte array entry that readBytes is handing out in pieces. nBytes of 0 means no
     * entry is in progress, so the next readBytes call takes a new entry from the stream.
     */
    byte[] bytes=null;
    int nOfs=0;
    int nBytes=0;


    /** 
     *  Construct a StreamMessage.
     * @exception JMSException 	Internal error.
     */

    public StreamMsg(SessionBase Ses) throws JMSException
    {
        super(Ses);
        messageType = MESSAGE_TYPE_STREAM;
    }


    /** Reads the next tagged entry from the stream. */
    public Object readObject () throws JMSException
    {
	// Reading is refused until the body has been switched out of write-only mode.
	if ( writeOnly )
	    throw new MessageNotReadableException("Message is write-only");
	try
	{
	    // Every entry starts with one tag byte, which sets how many bytes follow and how they are
	    // decoded. These tags must stay in step with the ones the write methods emit, or data
	    // written here cannot be read back.
	    int type = in.readByte();
	    switch( type )
	    {
		case 'b':
		    return new Boolean ( in.readBoolean() );
		case 'i':
		    return new Integer ( in.readInt() );
		case 's':
		    return new Short ( in.readShort() );
		case 'c':
		    return new Character ( in.readChar() );
		case 'B':
		    return new Byte ( in.readByte() );
		// Both tags decode as a long. The writers in this class only ever emit 'l'.
		case 'L':
		case 'l':
		    return new Long ( in.readLong() );
		case 'f':
		    return new Float ( in.readFloat() );
		case 'd':
		    return new Double ( in.readDouble() );
		case 'S':
		    return in.readUTF();
		// A null entry has no payload, so nothing more is read. The typed read methods pass this
		// null on to Utils.
		case 'x':
		    return null;
		case '[':
		{
		    // A byte array entry is a four-byte length followed by exactly that many bytes.
		    int len = in.readInt();
		    return readByteArray(len);
		}
		default:
		    // With an unknown tag the size of the entry is unknown, so no later entry can be
		    // located either.
		    throw new MessageFormatException("Data corrupted");
	    }
	}
	catch (IOException e)
	{
	    // Only the message text of the I/O error is kept; the exception itself is not attached as
	    // the cause.
	    throw new JMSException(e.toString());
	}
    }


    /** Reads a byte array entry of the given length, growing the buffer as data arrives. */
    private byte[] readByteArray(int len) throws IOException, JMSException
    {
	// A negative length can only come from a damaged stream.
	if ( len < 0 )
	    throw new MessageFormatException("Data corrupted");
	// The result grows in chunks of at most 8192 bytes, so a large length is not allocated all at
	// once before the data has arrived. For example, len 20000 reads 8192, 8192 and then 3616
	// bytes. len 0 gives a zero-size chunk, skips the loop and returns an empty array.
	int chunkSize = Math.min(len, 8192);
	ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkSize);
	byte[] chunk = new byte[chunkSize];
	int remaining = len;
	while ( remaining > 0 )
	{
	    int n = Math.min(remaining, chunk.length);
	    in.readFully(chunk, 0, n);
	    buf.write(chunk, 0, n);
	    remaining -= n;
	}
	return buf.toByteArray();
    }


    /** Writes a primitive wrapper, String, byte array or null as a tagged entry. */
    public void writeObject (Object value) throws JMSException
    {
        // Writing is allowed until the body has been put into read-only mode.
        if ( readOnly )
	    throw new MessageNotWriteableException("Message is read-only");
	try
	{
	    // null is written as the tag alone, with no payload.
	    if (value == null)
	    {
		out.writeByte('x');
	    } else if (value instanceof Boolean)
	    {
		out.writeByte('b');
		out.writeBoolean(((Boolean)value).booleanValue());
	    } else if (value instanceof Integer)
	    {
		out.writeByte('i');
		out.writeInt(((Integer)value).intValue());
	    } else if (value instanceof Short)
	    {
		out.writeByte('s');
		out.writeShort(((Short)value).shortValue());
	    } else if (value instanceof Character)
	    {
		out.writeByte('c');
		out.writeChar(((Character)value).charValue());
	    } else if (value instanceof Byte)
	    {
		out.writeByte('B');
		out.writeByte(((Byte)value).byteValue());
	    } else if (value instanceof Long)
	    {
		// The long tag must be one that readObject accepts; it also accepts 'L'.
		out.writeByte('l');
		out.writeLong(((Long)value).longValue());
	    } else if (value instanceof Float)
	    {
		out.writeByte('f');
		out.writeFloat(((Float)value).floatValue());
	    } else if (value instanceof Double)
	    {
		out.writeByte('d');
		out.writeDouble(((Double)value).doubleValue());
	    } else if (value instanceof String)
	    {
		out.writeByte('S');
		out.writeUTF((String)value);
	    } else if (value instanceof byte[])
	    {
		// This local variable hides the field of the same name, so the readBytes state is not
		// touched by a write.
		byte [] bytes = (byte[])value;
		out.writeByte('[');
		// The length prefix covers the whole array, and readObject reads back exactly that many
		// bytes.
		out.writeInt(bytes.length);
		out.write(bytes, 0, bytes.length);
	    } else
	    {
		// Any other type is rejected before anything is written, so the stream is left unchanged.
		throw new MessageFormatException("StreamMessage.writeObject can only be given primitive type objecs.");
	    }
	}
	catch (IOException e)
	{
	    throw new JMSException(e.toString());
	}
    }


    /**   
       *  Returns the type code of this message.
       */
      public byte getMessageType()
      {
        return MESSAGE_TYPE_STREAM;
      }


  //----------------------------------------------------
  // Methods for reading from a stream message
  //----------------------------------------------------

  /** 
   *  Reads a Boolean from the stream message.
   *
   *
   *  @exception JMSException 		Internal error.
   *  @exception MessageFormatException 		Message format error.
   *  @exception MessageNotReadableException 	Message not in read-only mode.
   */
  public boolean readBoolean() throws JMSException
	{
		// Each typed read consumes one whole entry through readObject. Converting it to the
		// requested type is left to Utils.
		return Utils.getBoolean(readObject());
	}

  /** 
   *  Reads a Byte from the stream message.
   *
   *
   *  @exception JMSException 		Internal error.
   *  @exception MessageFormatException 		Message format error.
   *  @exception MessageNotReadableException 	Message not in read-only mode.
   */
  public byte readByte() throws JMSException
	{
		return Utils.getByte(readObject());
	}

  /** 
   *  Reads a Short from the stream message.
   *
   *
   *  @exception JMSException 		Internal error.
   *  @exception MessageFormatException 		Message format error.
   *  @exception MessageNotReadableException 	Message not in read-only mode.
   */
  public short readShort()  throws JMSException
	{
		return Utils.getShort(readObject());
	}


  /** 
   *  Reads a Unicode character valued from the stream message.
   *
   *
   *  @exception JMSException 		Internal error.
   *  @exception MessageFormatException 		Message format error.
   *  @exception MessageNotReadableException 	Message not in read-only mode.
   */
  public char readChar() throws JMSException
	{
		return Utils.getChar(readObject());
	}


  /** 
   *  Reads an int from the stream message.
   *
   *
   *  @exception JMSException 		Internal error.
   *  @exception MessageFormatException 		Message format error.
   *  @exception MessageNotReadableException 	Message not in read-only mode.
   */
  public int readInt() throws JMSException
	{
		return Utils.getInt(readObject());
	}


  /** 
   *  Reads a long from the stream message.
   *
   *
   *  @exception JMSException 		Internal error.
   *  @exception MessageFormatException 		Message format error.
   *  @exception MessageNotReadableException 	Message not in read-only mode.
   */
  public long readLong() throws JMSException
	{
		return Utils.getLong(readObject());
	}


  /** 
   *  Reads a float from the stream message.
   *
   *
   *  @exception JMSException 		Internal error.
   *  @exception MessageFormatException 		Message format error.
   *  @exception MessageNotReadableException 	Message not in read-only mode.
   */
  public float readFloat() throws JMSException
	{
		return Utils.getFloat(readObject());
	}


  /** 
   *  Reads a double from the stream message.
   *
   *
   *  @exception JMSException 		Internal error.
   *  @exception MessageFormatException 		Message format error.
   *  @exception MessageNotReadableException 	Message not in read-only mode.
   */
  public double readDouble() throws JMSException
	{
		return Utils.getDouble(readObject());
	}


  /** 
   *  Reads a String from the stream message.
   *
   *
   *  @exception JMSException 		Internal error.
   *  @exception MessageFormatException 		Message format error.
   *  @exception MessageNotReadableException 	Message not in read-only mode.
   */
  public String readString() throws JMSException
	{
		return Utils.getString(readObject());
	}


  /** 
   *  Reads a byte array from the stream message.
   *
   *  <P>To read the field value, readBytes should be successively 
   *  called until it returns a value less than the length of <CODE>
   *  buf.</CODE>
   * 
   * 
   *  @param buf 	the buffer into which the data is read
   *
   *  @return The total number of bytes read into the buffer, or 0 if 
   *    there is no more data because the end of the byte field has 
   *    been reached.
   *
   *  @exception JMSException 		Internal error.
   *  @exception MessageFormatException 		Message format error.
   *  @exception MessageNotReadableException 	Message not in read-only mode.
   */
  public int readBytes(byte[] buf) throws JMSException
    {
		// Fills buf from its start, up to buf.length bytes.
		return readBytes(buf, 0, buf.length);
    }


    /** Reads the current byte array entry in pieces into buf starting at offset. */
    public int readBytes(byte[] buf, int offset, int length) throws JMSException
    {
		int nRead=0;
		int nMax;

		// No entry is in progress, so the next entry is taken, and it must be a byte array. A null
		// entry, or an entry of any other type, raises MessageFormatException.
		if ( nBytes == 0 )
		{
			Object val= readObject();
			if ( val instanceof byte[] )
			{
			    bytes=(byte[])val;
			    nOfs=0;
			    nBytes=bytes.length;
			}
			else
			    throw new MessageFormatException("Attempt to read field of incorrect type");
		}

		// A freshly taken empty array leaves nBytes at 0, so the call returns 0 straight away.
		if ( nBytes <= 0 ) return 0;	// this is the end of the array.

		// nMax is the number of bytes left in the entry. If it covers the whole request, the entry
		// stays open; otherwise the rest is copied and the entry is closed. With offset 0, a
		// 10-byte entry read into a 4-byte buf gives 4, 4 and then 2. An 8-byte entry gives 4, 4
		// and then 0, because a remainder that exactly fills buf keeps the entry open for one more
		// call.
		nMax = nBytes-nOfs;
		if ( nMax != 0 &&
			 nMax >= (length-offset) )
			nRead = length-offset;
		else
		{
			nRead = nMax;
			nBytes = 0;		// end of array.
		}

		if ( nRead > 0 )
			System.arraycopy(bytes, nOfs, buf, offset, nRead);

		// nOfs still advances after the entry is closed; it is reset to 0 when the next entry is
		// taken.
		nOfs += nRead;

		return nRead;
    }


  /** 
   *  Writes a boolean to the message stream as a boolean.
   *
   * 
   *  @param value 	The boolean value to be written.
   * 
   *  @exception JMSException 		Internal error.
   *  @exception MessageNotWriteableException	Message not in write-only mode.
   */
  public void writeBoolean(boolean value) throws JMSException
    {
		// The typed write methods emit the same tag as writeObject does for that type, so
		// readObject decodes them the same way.
		if ( readOnly )
	    	throw new MessageNotWriteableException("Message is read-only");
		try
		{
	    	out.writeByte('b');
	    	out.writeBoolean(value);
		}
		catch (IOException e)
		{
	    	throw new JMSException(e.toString());
		}
    }


  /** 
   *  Writes a byte to the message stream.
   *
   * 
   *  @param value 	The byte value to be written.
   * 
   *  @exception JMSException 		Internal error.
   *  @exception MessageNotWriteableException	Message not in write-only mode.
   */
  public void writeByte(byte value) throws JMSException
    {
        if ( readOnly )
	    throw new MessageNotWriteableException("Message is read-only");
	try
	{
	    out.writeByte('B');
	    out.writeByte(value);
	}
	catch (IOException e)
	{
	    throw new JMSException(e.toString());
	}
    }


  /** 
   *  Writes a short to the message stream.
   *
   * 
   *  @param value 	The short value to be written.
   * 
   *  @exception JMSException 		Internal error.
   *  @exception MessageNotWriteableException	Message not in write-only mode.
   */
  public void writeShort(short value) throws JMSException
    {
	if ( readOnly )
	    throw new MessageNotWriteableException("Message is read-only");
	try
	{
	    out.writeByte('s');
	    out.writeShort(value);
	}
	catch (IOException e)
	{
	    throw new JMSException(e.toString());
	}
    }


  /** 
   *  Writes a Unicode character value to the message stream.
   *
   * 
   *  @param value 	The char value to be written.
   * 
   *  @exception JMSException 		Internal error.
   *  @exception MessageNotWriteableException	Message not in write-only mode.
   */
  public void writeChar(char value) throws JMSException
    {
	if ( readOnly )
	    throw new MessageNotWriteableException("Message is read-only");
	try
	{
	    out.writeByte('c');
	    out.writeChar(value);
	}
	catch (IOException e)
	{
	    throw new JMSException(e.toString());
	}
    }


  /** 
   *  Writes an int to the message stream.
   *
   * 
   *  @param value 	The int value to be written.
   * 
   *  @exception JMSException 		Internal error.
   *  @exception MessageNotWriteableException	Message not in write-only mode.
   */
  public void writeInt(int value) throws JMSException
    {
	if ( readOnly )
	    throw new MessageNotWriteableException("Message is read-only");
	try
	{
	    out.writeByte('i');
	    out.writeInt(value);
	}
	catch (IOException e)
	{
	    throw new JMSException(e.toString());
	}
    }


  /** 
   *  Writes a long to the message stream.
   *
   * 
   *  @param value 	The long value to be written.
   * 
   *  @exception JMSException 		Internal error.
   *  @exception MessageNotWriteableException	Message not in write-only mode.
   */
  public void writeLong(long value) throws JMSException
    {
	if ( readOnly )
	    throw new MessageNotWriteableException("Message is read-only");
	try
	{
	    // Uses the same long tag as writeObject.
	    out.writeByte('l');
	    out.writeLong(value);
	}
	catch (IOException e)
	{
	    throw new JMSException(e.toString());
	}
    }


  /** 
   *  Writes a float to the message stream.
   *
   * 
   *  @param value 	The float value to be written.
   * 
   *  @exception JMSException 		Internal error.
   *  @exception MessageNotWriteableException	Message not in write-only mode.
   */
  public void writeFloat(float value) throws JMSException
    {
	if ( readOnly )
	    throw new MessageNotWriteableException("Message is read-only");
	try
	{
	    out.writeByte('f');
	    out.writeFloat(value);
	}
	catch (IOException e)
	{
	    throw new JMSException(e.toString());
	}
    }


  /** 
   *  Writes a double to the message stream.
   *
   * 
   *  @param value 	The double value to be written.
   * 
   *  @exception JMSException 		Internal error.
   *  @exception MessageNotWriteableException	Message not in write-only mode.
   */
  public void writeDouble(double value) throws JMSException
    {
	if ( readOnly )
	    throw new MessageNotWriteableException("Message is read-only");
	try
	{
	    out.writeByte('d');
	    out.writeDouble(value);
	}
	catch (IOException e)
	{
	    throw new JMSException(e.toString());
	}
    }


  /** 
   *  Writes a string to the message stream.
   *
   * 
   *  @param value 	The String value to be written.
   * 
   *  @exception JMSException 		Internal error.
   *  @exception MessageNotWriteableException	Message not in write-only mode.
   */
  public void writeString(String value) throws JMSException
    {
	if ( readOnly )
	    throw new MessageNotWriteableException("Message is read-only");
	try
	{
	    // A null String is written as the null tag, so readString later receives null from
	    // readObject.
	    if ( value == null )
		out.writeByte('x');
	    else
	    {
		out.writeByte('S');
		out.writeUTF(value);
	    }
	}
	catch (IOException e)
	{
	    throw new JMSException(e.toString());
	}
    }

  /** 
   *  Writes a byte array field to the stream message.
   *
   *  <P>The byte array <CODE>buf</CODE> is written as a byte string.
   *  When used to read a byte string the exact array length 
   *  will be read.
   * 
   * 
   *  @param buf 	The byte array value to be written.
   * 
   *  @exception JMSException 		Internal error.
   *  @exception MessageNotWriteableException	Message not in write-only mode.
   */
  public void writeBytes(byte[] buf) throws JMSException
    {
      	this.writeBytes(buf, 0, buf.length);
    }


  /** 
   *  Writes a portion of a byte array as a byte string to the byte stream.
   *
   * 
   *  @param buf 	The byte array value to be written.
   *  @param offset 	The initial offset within the byte array.
   *  @param length	The number of bytes to use.
   * 
   *  @exception JMSException 		Internal error.
   *  @exception MessageNotWriteableException	Message not in write-only mode.
   */
  public void writeBytes(byte[] buf, int offset, int length) throws JMSException
    {
	if ( readOnly )
	    throw new MessageNotWriteableException("Message is read-only");
	try
	{
	    // A null buf is written as the null tag. readBytes rejects such an entry because it is not
	    // a byte[].
	    if ( buf == null )
		out.writeByte('x');
	    else
	    {
		out.writeByte('[');
		// The prefix is the given length, not buf.length, so the reader gets back exactly this
		// slice.
		out.writeInt(length);
		out.write(buf, offset, length);
	    }
	}
	catch (IOException e)
	{
	    throw new JMSException(e.toString());
	}
    }

}
