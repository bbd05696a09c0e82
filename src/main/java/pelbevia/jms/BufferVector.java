package pelbevia.jms;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import pelbevia.jms.client.Transporter;

/**
 * Byte buffer kept as a list of chips. Every chip but the last is full, and the last holds
 * writedSize bytes, so totalSize equals the full chips' lengths plus writedSize. The read cursor
 * is (currentReadByteArray, readedSize).
 */
public class BufferVector
{
	private Vector localBufferSet;
	public static final int MAXBUFCHIPSIZE = 10240;
	private int writedSize = 0;  //points to the next char after the last char
	private byte[] currentWriteByteArray = null;
	private int readedSize = 0;  //it points to the next char after the last char
	private int currentReadByteArray = 0;
	private int totalSize = 0;

	public void setCurrentWriteByteArray(byte[] bref)
	{
	    currentWriteByteArray = bref;    
	}
	public void setTotalSize(int size)
	{
	    totalSize = size;    
	}
	public void setWritedSize(int size)
	{
	    writedSize = size;
	}
	public void setCurrentReadByteArray(int index)
	{
	    currentReadByteArray = index;
	}
	public void setReadedSize(int size)
	{
	    readedSize = size;
	}
	public BufferVector()
	{
		localBufferSet  = new Vector();
	}
	public BufferVector createNewAfterRead()
	//create a new BufferVector from the BufferVector after read
	//note that the data of current BufferVector will lost after that
	//the new BufferVector obj will directly reference the data of the current obj
	{		
	    BufferVector newOne = new BufferVector();
	    Vector vec = newOne.localBufferSet;

		// Only the unread tail of the current read chip is copied. Later chips are shared, so
		// writes to them show in both buffers. Example: chips of 16,16,16,8 bytes, read at chip 1
		// offset 15, give a 1-byte chip, two shared chips and totalSize 1+16+8=25.
		byte[] lastChip = (byte[])localBufferSet.elementAt(currentReadByteArray);
		int size = lastChip.length - readedSize;
		if ( size != 0)// if not equal, create new first chip
		{
			byte[] firstChip = new byte[size];
	
			//copies the rest data of last chip 
			for (int i=0; i<size; i++)
			{
				firstChip[i] = lastChip[readedSize+i]; 
			}
			vec.add(firstChip);
		}

		//references to the rest chips
		int i;
		for (i=currentReadByteArray+1; i<localBufferSet.size(); i++)
		{
			vec.add(localBufferSet.elementAt(i));
		}
	    	    
	    // Writing goes on in the new buffer's own last chip, which is a copy when the read chip was the
	    // last one.
	    newOne.setCurrentWriteByteArray(vec.isEmpty() ? null : (byte[])vec.lastElement());
		int newWritedSize = 0;
	    // writedSize is shortened only when the read chip was the last one, because only then was
	    // part of the write chip dropped.
	    if (currentReadByteArray == localBufferSet.size()-1) //the last chip
	    {
	        newWritedSize = writedSize-readedSize;
	        newOne.setWritedSize(writedSize-readedSize);
	    }
	    else
	    {
	        newWritedSize = writedSize;
	        newOne.setWritedSize(writedSize);
	    }
	    
		int totalSize = 0;
		for (i=0; i<vec.size()-1; i++) //for all but last chip
		{
			totalSize = totalSize + ((byte[])vec.elementAt(i)).length;
		}
		totalSize = totalSize + newWritedSize;
		newOne.setTotalSize(totalSize);
	
		return newOne;
	}

	public void sendInPackge( Transporter trans) throws IOException 
	{
		int size = getTotalSize();
		if ( size != 0 )
		{
			// Full chips are sent at their whole length, and the last chip only up to writedSize.
			// An empty buffer sends nothing.
			int numPackage = localBufferSet.size();
			for (int i=0; i<numPackage-1; i++)
			{
				int psize = ((byte[])localBufferSet.elementAt(i)).length;
				trans.sendPackage(psize, 0, (byte[])localBufferSet.elementAt(i));
			}
		
			trans.sendPackage(writedSize, 0,
									(byte[])localBufferSet.elementAt(numPackage-1));
		}
		return;
		
	}

	public boolean readFromPackage( DataInputStream dis, int dataSize) throws IOException 
	{
		if (dataSize < 0)
			throw new IOException("Invalid package size: " + dataSize);

		//chips are allocated as the data arrives
		Vector chips = new Vector();
		// Chips are at most MAXBUFCHIPSIZE bytes. Example: 25000 bytes arrive as 10240, 10240 and
		// 4520.
		byte[] chip = new byte[Math.min(dataSize, MAXBUFCHIPSIZE)];
		chips.add(chip);
		int j = dataSize;
		int k = 0;
		int received = 0;
		while (j > 0)
		{
			if (k == chip.length)
			{
				chip = new byte[Math.min(j, MAXBUFCHIPSIZE)];
				chips.add(chip);
				k = 0;
			}
			int l = dis.read(chip, k, chip.length - k);
			if (l < 0) //end of stream before all data arrived
				break;
			k = k + l;
			j = j - l;
			received = received + l;
		}

		// A short stream returns false before anything is appended, so the buffer is left as it
		// was.
		if ( received != dataSize ) return false;

		localBufferSet.addAll(chips);
		currentWriteByteArray = chip;

		// The last chip was sized to fit exactly, so it is full.
		writedSize = chip.length;  
		totalSize = totalSize + dataSize;

		return true;
	}
		
	/**
	 * Recounts the chips and checks that against totalSize. On a mismatch it prints a trace and
	 * returns -1 rather than throwing.
	 */
	public int getTotalSize()
	{
		int size = 0;
		for (int i=0; i<localBufferSet.size()-1; i++) //for all but last chip
		{
			size = size + ((byte[])localBufferSet.elementAt(i)).length;
		}
		
		size = size + writedSize;
		if (size != totalSize)
		{
			try{
				throw new Exception("assert failed: totalsize("+totalSize+")_ "+
									"isn't equal to buffer size("+size+")");

			}catch (Exception e){
				e.printStackTrace();
				return -1;
			}
		}
		
		return totalSize;
	}
	
	public int getTotalReadedSize()
	{
		int size = 0;
		int psize = 0;
		for (int i=0; i<currentReadByteArray; i++) //for all chips before the current read chip
		{
			psize = psize + ((byte[])localBufferSet.elementAt(i)).length;
		}
		size = psize+readedSize;
		
		return size;
	}


	/**
	 * Returns the next byte as 0-255, or -1 at the end.
	 */
	public int read() throws IOException
	{
		int setNum = localBufferSet.size();
		
		if ( currentReadByteArray >= setNum)  //end of stream, no any data
		{
			return -1;
		}
		
		if (( currentReadByteArray == setNum-1 ) //at last byte array  
		&& ( readedSize >= writedSize ))
		{
			return -1;
		}
		
		if ( readedSize < ((byte[])localBufferSet.elementAt(currentReadByteArray)).length )		
		{
			byte[] cur = (byte[])localBufferSet.elementAt(currentReadByteArray);
			readedSize++;
			return cur[readedSize-1]&0xFF;
		}
		else
		{
			//now readedSize == length of currentReadByteArray
			//we need to get the next byte array, cause
			//it can assure there next byte array
			currentReadByteArray++;
			readedSize = 0;
			byte[] cur = (byte[])localBufferSet.elementAt(currentReadByteArray);
			readedSize++;
			return cur[readedSize-1]&0xFF;
		}
	}
	
	
	

	public void write(int i) throws IOException
	{
	
		// The first write allocates the first chip and rewinds the read cursor to it.
		if ( currentWriteByteArray == null)
		{
			currentWriteByteArray = new byte[MAXBUFCHIPSIZE]; 
			localBufferSet.add(currentWriteByteArray);

			currentReadByteArray = 0;
		} 
		
		// When a chip is full, writing moves to a new one. Example: byte 10241 goes to offset 0 of
		// the second chip.
		if (writedSize >= currentWriteByteArray.length)
		{
			grow();
		}
		
		currentWriteByteArray[writedSize] = (byte)(i&0xFF); 
		writedSize++;
		totalSize++;
	}
	
	
	private void grow()
	{
		currentWriteByteArray = new byte[MAXBUFCHIPSIZE];
		localBufferSet.add(currentWriteByteArray);
		
		writedSize = 0;
	}


	public void clearBuffer()
	{
		localBufferSet  = new Vector();
		
		writedSize = 0;
		currentWriteByteArray = null;
		readedSize = 0;
		currentReadByteArray = 0;
		
		totalSize = 0;
	}	
	
	/**
	 * Rewinds reading only; the data and write position are kept.
	 */
	public void reset()
	{
		readedSize = 0;
		currentReadByteArray = 0;
	}

	public byte[] toByteArray()
	{
		byte[] buffer = new byte[totalSize];
		
		int numPackage = localBufferSet.size();
		
		int index = 0;
		
		for (int i=0; i<numPackage-1; i++)
		{
			int psize = ((byte[])localBufferSet.elementAt(i)).length;
			
			for (int j=0; j < psize; j++)
			{
				buffer[index+j] = ((byte[])localBufferSet.elementAt(i))[j];
			}

			
			index += psize;
		}
		
		for (int k=0; k < writedSize; k++)
		{
			buffer[index+k] = 
				((byte[])localBufferSet.elementAt(numPackage-1))[k];
		}
		
		return buffer;
	}
	
	/**
	 * Builds chips of 16,16,16,8 bytes, marks where reading starts with a tag, and prints the
	 * buffer before and after createNewAfterRead.
	 */
	public static void testForCreateNewAfterRead()
	{
	    int chipSet = 4;
	    int chipSize = 16;
	    int tailSize = 8;
	    int totalSize = chipSize*(chipSet-1)+tailSize;
	    int contentBegainChipSet = 2;
	    int contentBegainIndex = 15;
	    int contentSize = totalSize-(chipSize*(contentBegainChipSet-1)+contentBegainIndex);
	    
	    BufferVector oldBuffer = new BufferVector();
	    oldBuffer.writedSize = tailSize;
	    oldBuffer.readedSize = contentBegainIndex;
	    oldBuffer.currentReadByteArray = contentBegainChipSet-1;
	    oldBuffer.totalSize = totalSize;
	    
	    for (int i=0; i<chipSet-1; i++)
	    {
	        byte[] newArray = new byte[chipSize];
	        for (int j=0; j<chipSize; j++)
	            newArray[j] = 1;  //not 0
	        oldBuffer.localBufferSet.add(newArray);
	    }
	    
	    //add tail!!
	    byte[] tailArray = new byte[tailSize];
        for (int i=0; i<tailSize; i++)
            tailArray[i] = 1;
        oldBuffer.localBufferSet.add(tailArray);
        oldBuffer.currentWriteByteArray = tailArray;
        
        //point to content begin
        //good, then I will write something in the content
        String tag = "content begin";
        byte[] tagByte = tag.getBytes();
        
        int index = contentBegainIndex;
        int chipSetIndex = contentBegainChipSet-1;
        byte[] boundary = (byte[])oldBuffer.localBufferSet.elementAt(chipSetIndex);
        
        for (int i=0; i<tagByte.length; i++)
	    {
            
	        boundary[index] = tagByte[i];
	        if ((++index) >= chipSize)
	        {
	            chipSetIndex++;
	            boundary = 
	                (byte[])oldBuffer.localBufferSet.elementAt(chipSetIndex);
	    
	            index = 0;
	        }
	    
	    }
        
        byte[] temp = oldBuffer.toByteArray();
        System.out.println("message");
        System.out.write(temp, 0, temp.length);
        System.out.flush();
        
        BufferVector newBuffer = oldBuffer.createNewAfterRead();
        temp = newBuffer.toByteArray();
        System.out.println("content of message");
        System.out.write(temp, 0, temp.length);
        System.out.flush();
	    
	}
	
	public static void main(String[] argv) throws Exception
	{
	    testForCreateNewAfterRead();
	}
}
