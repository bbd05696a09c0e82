package pelbevia.jms;

import java.io.IOException;
import java.io.InputStream;

/**
 * The data reader pumps data from the local buffer to the stream.
 */
public class DataReader extends InputStream
{
  // The data buffer.
  private BufferVector localBuffer;

  ///////////////////////////////////////////////////////////////////////////
  // Public methods
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Constructor that sets the data buffer.
   */
  public DataReader(BufferVector buf)
  {
	 // The BufferVector is kept by reference, not copied, so reads come straight from the caller's
	 // buffer.
	 localBuffer = buf;
  }

  /**
   * Read a single 8-bit byte.
   * 
   *
   * @return The data value or -1 if end of stream
   *
   * @exception IOException I/O error.
   */
  public int read() throws IOException
  {
	 // Only the single-byte read is overridden. InputStream's bulk reads call this once per byte
	 // and stop at -1.
	 return localBuffer.read();
  }

  /**
   * Return the size of the written data
   */
  public int getDataSize()
  {
	 return localBuffer.getTotalSize();
  }
}
