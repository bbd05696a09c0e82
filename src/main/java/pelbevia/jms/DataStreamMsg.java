package pelbevia.jms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.jms.JMSException;

/**
 * A DataStreamMsg wraps a data buffer and adds it to the JMS protocol header.
 */
public class DataStreamMsg extends Msg
{
  // Flag to determine whether the stream is read-only or write-only.
  protected boolean readOnly;
  /**
   * The two flags are set as a pair: write mode on construction and in clearBody(), read mode in
   * onRead().
   */
  protected boolean writeOnly;
  
  // Data writer and output stream.
  DataWriter dc;
  protected DataOutputStream out;
  
  // Data reader and input stream.
  DataReader dr;
  protected DataInputStream in;
  
  // The local buffer.
  private BufferVector localBufferSet;
  
  // Track data size
  int size;
  
  public DataStreamMsg()
  {
  }

  public DataStreamMsg(SessionBase sess) throws JMSException
  {
	 readOnly = false;
	 writeOnly = true;
	 dc = null;
	 out = null;
	 dr = null;
	 in = null;
	 size = 0;

	 session = sess;

	 // Initialize a local data buffer set.
	 localBufferSet = new BufferVector();

	 // Setup output stream.
	 dc = new DataWriter(localBufferSet);
	 out = new DataOutputStream(dc);
  }

  /**
   * @see javax.jms.Message#reset()
   */
  public void reset() throws JMSException
  {
	 // onWrite() must run first, because it publishes the written buffer and size into bufferSet
	 // and dataSize, which onRead() then reads from.
	 onWrite();
	 onRead();
  }
  
  /**
   * @see javax.jms.Message#clearBody()
   */
  public void clearBody() throws JMSException
  {
	 super.clearBody();

	 readOnly = false;
	 writeOnly = true;

	 // Clear the local buffer set.
	 size = 0;
	     localBufferSet.clearBuffer();

	 // Setup output stream.
	 dc = new DataWriter(localBufferSet);
	 out = new DataOutputStream(dc);
  }

  /**
   * Set the stream to read-only mode.
   */
  public void onRead()
  {
	 readOnly = true;
	 writeOnly = false;

	 // Set to new buffer set and reset buffer.
	 localBufferSet = bufferSet;
	 localBufferSet.reset();

	 size = dataSize;
	 
	 // The reader and input stream are only built on the first switch to read mode. Later resets
	 // reuse the existing dr.
	 if (dr == null)
	 {
		// Setup input stream.
		dr = new DataReader(localBufferSet);
		in = new DataInputStream(dr);
	 }
	 else if (in == null)
		in = new DataInputStream(dr);
  }

  /**
   * Flush the output stream and store the written buffer in the message.
   */
  public void onWrite()
  {
	 try
	 {
		out.flush();
	 }
	 catch(Exception e) {}

	 bufferSet = dc.getBufferSet();
	 dataSize = dc.getDataSize();
  }
  
  public void writeBytesOut(byte[] buffer) throws IOException {
  	try {  		
  		out.write(buffer);  		
  	} catch (NullPointerException pe) {  		
  		throw new IOException(pe.toString());
  	}  	 
  }
}
