package pelbevia.jms;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The data writer pumps data from the stream to the local buffer.
 */
public class DataWriter extends OutputStream
{
  // The data buffer.
  private BufferVector localBuffer;

  /**
   * Get the local buffer data.
   */
  public BufferVector getBufferSet()
  {
	 return localBuffer;
  }

  /**
   * Get the size of the written data.
   */
  public int getDataSize()
  {
	 return localBuffer.getTotalSize();
  }

  ///////////////////////////////////////////////////////////////////////////
  // Public methods
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Write a single 8-bit byte.
   * 
   *
   * @param b A single byte of data.
   *
   * @exception IOException I/O error.
   */
  public void write(int b) throws IOException
  {
	 // Each byte goes straight into the shared BufferVector. OutputStream's bulk writes arrive
	 // here one byte at a time.
	 localBuffer.write(b);
  }

  /**
   * Constructor that sets the local buffer set.
   */
  public DataWriter(BufferVector buf)
  {
	 localBuffer = buf;
  }

  /**
   * Reset buffer to hold new data.
   */
  public void reset()
  {
	 // Clears the shared buffer in place, so any reader or message holding the same BufferVector
	 // sees it emptied too.
	 localBuffer.clearBuffer();
  }
}
