/*
 * Implements the JMS bytes message body on the streams set up by DataStreamMsg. Each typed read
 * goes through the DataInputStream in and each typed write through the DataOutputStream out, so
 * values are stored in that class's big-endian binary form with no type tags. A new message starts
 * write-only; reset() moves the written bytes into the message and switches to read-only, and
 * clearBody() switches back to writing. Read methods check writeOnly, turn end of data into
 * MessageEOFException and turn other IOExceptions into a JMSException with the exception's text;
 * write methods check readOnly.
 */
package pelbevia.jms;

import java.io.EOFException;
import java.io.IOException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

/**
 * Since the body holds no type markers, a reader must call the read methods in the same order and
 * widths the writer used; for example, after writeInt(258), which stores 00 00 01 02, two
 * readShort() calls give 0 and then 258.
 */
public class BytesMsg extends DataStreamMsg implements BytesMessage
{
	/**
	 * Constructor for BytesMsg.
	 */
	public BytesMsg(SessionBase sess) throws JMSException
	{
		// The parent constructor leaves the message in write-only mode with an empty buffer and
		// the output stream attached.
		super(sess);
		// Records the bytes type in the inherited messageType field, the same value
		// getMessageType() returns.
		messageType = MESSAGE_TYPE_BYTES;
	}
	
	/**
	 * @see javax.jms.BytesMessage#readBoolean()
	 */
	public boolean readBoolean() throws JMSException
	{
	  // A message stays in write mode after construction and after clearBody(), so reset() must be
	  // called before any read.
	  if (writeOnly)
		 throw new MessageNotReadableException("Message is write-only");
	  
	  try
	  {
		 return in.readBoolean();
	  }
	  catch(EOFException e)
	  {
		 // DataInputStream throws EOFException when fewer bytes remain than the value needs, and
		 // this maps it to the JMS-specific MessageEOFException; other I/O failures reach the next
		 // catch.
		 throw new MessageEOFException("End of data");
	  }
	  catch(IOException e)
	  {
		 throw new JMSException(e.toString());
	  }
	}
	
	/**
	 * @see javax.jms.BytesMessage#readByte()
	 */
	public byte readByte() throws JMSException
	{
	  if (writeOnly)
		 throw new MessageNotReadableException("Message is write-only");
	  
	  try
	  {
		 // Returns the next byte signed, so a stored 0xFF reads as -1.
		 return in.readByte();
	  }
	  catch(EOFException e)
	  {
		 throw new MessageEOFException("End of data");
	  }
	  catch(IOException e)
	  {
		 throw new JMSException(e.toString());
	  }
	}
	
	/**
	 * @see javax.jms.BytesMessage#readUnsignedByte()
	 */
	public int readUnsignedByte() throws JMSException
	{
	  if (writeOnly)
		 throw new MessageNotReadableException("Message is write-only");
	  
	  try
	  {
		 // Reads the same byte as readByte but without sign extension, so 0xFF reads as 255 and
		 // the result always lies in 0 to 255.
		 return in.readUnsignedByte();
	  }
	  catch(EOFException e)
	  {
		 throw new MessageEOFException("End of data");
	  }
	  catch(IOException e)
	  {
		 throw new JMSException(e.toString());
	  }
	}
	
	/**
	 * @see javax.jms.BytesMessage#readShort()
	 */
	public short readShort() throws JMSException
	{
	  if (writeOnly)
		 throw new MessageNotReadableException("Message is write-only");
	  
	  try
	  {
		 // Needs two bytes, high byte first.
		 return in.readShort();
	  }
	  catch(EOFException e)
	  {
		 throw new MessageEOFException("End of data");
	  }
	  catch(IOException e)
	  {
		 throw new JMSException(e.toString());
	  }
	}
	
	/**
	 * @see javax.jms.BytesMessage#readUnsignedShort()
	 */
	public int readUnsignedShort() throws JMSException
	{
	  if (writeOnly)
		 throw new MessageNotReadableException("Message is write-only");
	  
	  try
	  {
		 // Reads two bytes as a value from 0 to 65535; bytes FF FF give 65535 here but -1 from
		 // readShort.
		 return in.readUnsignedShort();
	  }
	  catch(EOFException e)
	  {
		 throw new MessageEOFException("End of data");
	  }
	  catch(IOException e)
	  {
		 throw new JMSException(e.toString());
	  }
	}
	
	/**
	 * @see javax.jms.BytesMessage#readChar()
	 */
	public char readChar() throws JMSException
	{
	  if (writeOnly)
		 throw new MessageNotReadableException("Message is write-only");
	  
	  try
	  {
		 // Reads one two-byte UTF-16 code unit, the encoding writeChar produces.
		 return in.readChar();
	  }
	  catch(EOFException e)
	  {
		 throw new MessageEOFException("End of data");
	  }
	  catch(IOException e)
	  {
		 throw new JMSException(e.toString());
	  }
	}
	
	/**
	 * @see javax.jms.BytesMessage#readInt()
	 */
	public int readInt() throws JMSException
	{
	  if (writeOnly)
		 throw new MessageNotReadableException("Message is write-only");
	  
	  try
	  {
		 // Needs four bytes; if only two remain, the catch below reports MessageEOFException.
		 return in.readInt();
	  }
	  catch(EOFException e)
	  {
		 throw new MessageEOFException("End of data");
	  }
	  catch(IOException e)
	  {
		 throw new JMSException(e.toString());
	  }
	}
	
	/**
	 * @see javax.jms.BytesMessage#readLong()
	 */
	public long readLong() throws JMSException
	{
	  if (writeOnly)
		 throw new MessageNotReadableException("Message is write-only");
	  
	  try
	  {
		 return in.readLong();
	  }
	  catch(EOFException e)
	  {
		 throw new MessageEOFException("End of data");
	  }
	  catch(IOException e)
	  {
		 throw new JMSException(e.toString());
	  }
	}
	
	/**
	 * @see javax.jms.BytesMessage#readFloat()
	 */
	public float readFloat() throws JMSException
	{
	  if (writeOnly)
		 throw new MessageNotReadableException("Message is write-only");
	  
	  try
	  {
		 // DataInputStream reads four bytes as an int and converts them with Float.intBitsToFloat,
		 // the inverse of writeFloat.
		 return in.readFloat();
	  }
	  catch(EOFException e)
	  {
		 throw new MessageEOFException("End of data");
	  }
	  catch(IOException e)
	  {
		 throw new JMSException(e.toString());
	  }
	}
	
	/**
	 * @see javax.jms.BytesMessage#readDouble()
	 */
	public double readDouble() throws JMSException
	{
	  if (writeOnly)
		 throw new MessageNotReadableException("Message is write-only");
	  
	  try
	  {
		 return in.readDouble();
	  }
	  catch(EOFException e)
	  {
		 throw new MessageEOFException("End of data");
	  }
	  catch(IOException e)
	  {
		 throw new JMSException(e.toString());
	  }
	}
	
	/**
	 * @see javax.jms.BytesMessage#readUTF()
	 */
	public String readUTF() throws JMSException
	{
	  if (writeOnly)
		 throw new MessageNotReadableException("Message is write-only");
	  
	  try
	  {
		 // Expects a two-byte length followed by that many bytes of modified UTF-8, as written by
		 // writeUTF or by writeObject with a String; "ab" is stored as 00 02 61 62.
		 return in.readUTF();
	  }
	  catch(EOFException e)
	  {
		 throw new MessageEOFException("End of data");
	  }
	  catch(IOException e)
	  {
		 throw new JMSException(e.toString());
	  }
	}
	
	/**
	 * @see javax.jms.BytesMessage#readBytes(byte[])
	 */
	public int readBytes(byte[] buffer) throws JMSException
	{
	  if (writeOnly)
		 throw new MessageNotReadableException("Message is write-only");

	  try
	  {
		 // Fills as much of buffer as data allows and returns the count; by the InputStream
		 // contract -1 means no data was left, and an empty buffer returns 0.
		 return in.read(buffer);
	  }
	  catch(EOFException e)
	  {
		 throw new MessageEOFException("End of data");
	  }
	  catch(IOException e)
	  {
		 throw new JMSException(e.toString());
	  }
	}
	
	/**
	 * @see javax.jms.BytesMessage#readBytes(byte[], int)
	 */
	public int readBytes(byte[] buffer, int maxLength) throws JMSException
	{
	  if (writeOnly)
		 throw new MessageNotReadableException("Message is write-only");

	  try
	  {
		 // Reads at most maxLength bytes into the start of buffer; a maxLength above buffer.length
		 // makes the stream throw IndexOutOfBoundsException, which is not turned into a
		 // JMSException.
		 return in.read(buffer, 0, maxLength);
	  }
	  catch(EOFException e)
	  {
		 throw new MessageEOFException("End of data");
	  }
	  catch(IOException e)
	  {
		 throw new JMSException(e.toString());
	  }
	}
	
	/**
	 * @see javax.jms.BytesMessage#writeBoolean(boolean)
	 */
	public void writeBoolean(boolean value) throws JMSException
	{
	  // After reset() puts the message in read mode, writes are refused until clearBody() restores
	  // write mode.
	  if (readOnly)
		 throw new MessageNotWriteableException("Message is read-only");
	  
	  try
	  {
		 // Stored as one byte, 1 for true and 0 for false; readBoolean treats any nonzero byte as
		 // true.
		 out.writeBoolean(value);
	  }
	  catch(IOException e)
	  {
		 throw new JMSException(e.toString());
	  }
	}
	
	/**
	 * @see javax.jms.BytesMessage#writeByte(byte)
	 */
	public void writeByte(byte value) throws JMSException
	{
	  if (readOnly)
		 throw new MessageNotWriteableException("Message is read-only");
	  
	  try
	  {
		 out.writeByte(value);
	  }
	  catch(IOException e)
	  {
		 throw new JMSException(e.toString());
	  }
	}
	
	/**
	 * @see javax.jms.BytesMessage#writeShort(short)
	 */
	public void writeShort(short value) throws JMSException
	{
	  if (readOnly)
		 throw new MessageNotWriteableException("Message is read-only");
	  
	  try
	  {
		 // Two bytes, high byte first.
		 out.writeShort(value);
	  }
	  catch(IOException e)
	  {
		 throw new JMSException(e.toString());
	  }
	}
	
	/**
	 * @see javax.jms.BytesMessage#writeChar(char)
	 */
	public void writeChar(char value) throws JMSException
	{
	  if (readOnly)
		 throw new MessageNotWriteableException("Message is read-only");
	  
	  try
	  {
		 out.writeChar(value);
	  }
	  catch(IOException e)
	  {
		 throw new JMSException(e.toString());
	  }
	}
	
	/**
	 * @see javax.jms.BytesMessage#writeInt(int)
	 */
	public void writeInt(int value) throws JMSException
	{
	  if (readOnly)
		 throw new MessageNotWriteableException("Message is read-only");
	  
	  try
	  {
		 // Four bytes big-endian, so 1 is stored as 00 00 00 01.
		 out.writeInt(value);
	  }
	  catch(IOException e)
	  {
		 throw new JMSException(e.toString());
	  }
	}
	
	/**
	 * @see javax.jms.BytesMessage#writeLong(long)
	 */
	public void writeLong(long value) throws JMSException
	{
	  if (readOnly)
		 throw new MessageNotWriteableException("Message is read-only");
	  
	  try
	  {
		 out.writeLong(value);
	  }
	  catch(IOException e)
	  {
		 throw new JMSException(e.toString());
	  }
	}
	
	/**
	 * @see javax.jms.BytesMessage#writeFloat(float)
	 */
	public void writeFloat(float value) throws JMSException
	{
	  if (readOnly)
		 throw new MessageNotWriteableException("Message is read-only");
	  
	  try
	  {
		 // Stored as the four-byte bit pattern from Float.floatToIntBits.
		 out.writeFloat(value);
	  }
	  catch(IOException e)
	  {
		 throw new JMSException(e.toString());
	  }
	}
	
	/**
	 * @see javax.jms.BytesMessage#writeDouble(double)
	 */
	public void writeDouble(double value) throws JMSException
	{
	  if (readOnly)
		 throw new MessageNotWriteableException("Message is read-only");
	  
	  try
	  {
		 out.writeDouble(value);
	  }
	  catch(IOException e)
	  {
		 throw new JMSException(e.toString());
	  }
	}
	
	/**
	 * @see javax.jms.BytesMessage#writeUTF(String)
	 */
	public void writeUTF(String value) throws JMSException
	{
	  if (readOnly)
		 throw new MessageNotWriteableException("Message is read-only");
	  
	  // A null String is rejected before any byte is written, so the body stays unchanged.
	  if (value == null)
		 throw new NullPointerException();

	  try
	  {
		 // DataOutputStream throws UTFDataFormatException, an IOException, when the encoded form
		 // exceeds 65535 bytes; the catch below turns it into a JMSException.
		 out.writeUTF(value);
	  }
	  catch(IOException e)
	  {
		 throw new JMSException(e.toString());
	  }
	}
	
	/**
	 * @see javax.jms.BytesMessage#writeBytes(byte[])
	 */
	public void writeBytes(byte[] buffer) throws JMSException
	{
	  if (readOnly)
		 throw new MessageNotWriteableException("Message is read-only");
	  
	  try
	  {
		 // A null buffer or output stream fails inside writeBytesOut as an IOException.
		 writeBytesOut(buffer);
	  }
	  catch(IOException e)
	  {
		 throw new JMSException(e.toString());
	  }
	}
	
	/**
	 * @see javax.jms.BytesMessage#writeBytes(byte[], int, int)
	 */
	public void writeBytes(byte[] buffer, int offset, int length) throws JMSException
	{
	  if (readOnly)
		 throw new MessageNotWriteableException("Message is read-only");
	  
	  try
	  {
		 // Copies length bytes from offset with no length prefix, so the reader must know the
		 // count; bounds outside buffer raise IndexOutOfBoundsException from the stream.
		 out.write(buffer, offset, length);
	  }
	  catch(IOException e)
	  {
		 throw new JMSException(e.toString());
	  }
	}
	
	/**
	 * @see javax.jms.BytesMessage#writeObject(Object)
	 */
	public void writeObject(Object value) throws JMSException
	{
	  if (readOnly)
		 throw new MessageNotWriteableException("Message is read-only");

	  if (value == null)
		 throw new NullPointerException();

	  try
	  {
		 // Each supported wrapper is written exactly as its typed method would write it, so
		 // Integer 7 gives the same four bytes as writeInt(7); byte[] is written raw without a
		 // length, while String gets a length prefix from writeUTF. Any other type raises
		 // MessageFormatException, a JMSException, which passes out past the IOException catch.
		 if (value instanceof Integer)
			out.writeInt(((Integer)value).intValue());
		 else if (value instanceof Short)
			out.writeShort(((Short)value).shortValue());
		 else if (value instanceof Byte)
			out.writeByte(((Byte)value).byteValue());
		 else if (value instanceof Long)
			out.writeLong(((Long)value).longValue());
		 else if (value instanceof Float)
			out.writeFloat(((Float)value).floatValue());
		 else if (value instanceof Double)
			out.writeDouble(((Double)value).doubleValue());
		 else if (value instanceof String)
			out.writeUTF((String)value);
		 else if (value instanceof Boolean)
			out.writeBoolean(((Boolean)value).booleanValue());
		 else if (value instanceof Character)
			out.writeChar(((Character)value).charValue());
		 else if (value instanceof byte[])
			out.write((byte[])value);
		 else
			throw new MessageFormatException("BytesMessage.writeObject can only be given primitive type objecs.");
	  }
	  catch(IOException e)
	  {
		 throw new JMSException(e.toString());
	  }
	}

	/**
	 * @see Msg#getMessageType()
	 */
	byte getMessageType()
	{
		// Returns a constant for the class instead of reading the messageType field.
		return MESSAGE_TYPE_BYTES;
	}
	
	/**
	 * Get the length of the bytes message in bytes
	 */
	@Override
	public long getBodyLength() throws JMSException
	{
		// The length is only available in read mode, that is after reset() or on a received
		// message.
		if (writeOnly)
		   throw new MessageNotReadableException("in write-only mode");

		// size is the body's length, which onRead() takes from dataSize: set by reset() for a
		// message written here, and by the reader for a received one. For example, writeInt
		// followed by writeUTF("ab") gives 4 + 2 + 2 = 8.
		return size;
	}
}
