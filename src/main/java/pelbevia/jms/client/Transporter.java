/*
 * Frames byte payloads over a socket and reads them back. A message goes out as one group header
 * (two 0xFF bytes, the total length as SIZESTRLENGTH space-padded digits, one 0 byte) and then
 * packages of at most packageSize bytes, each led by two 0xFC bytes and a 4-byte length. Receivers
 * read the header, then packages until that length is reached; a header that doesn't match is
 * unread through pis so the next read sees it.
 */
package pelbevia.jms.client;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.net.Socket;

import pelbevia.admin.Trace;
import pelbevia.jms.BufferVector;
import pelbevia.jms.DataWriter;
import pelbevia.jms.Msg;

public class Transporter {
	private ByteArrayOutputStream baos = null;  //输出流
	private Socket socket = null; //客户端连接到服务器的对象
	private int packageSize = 1024*10; //默认包的大小,用于sendMessage方法
	private DataInputStream dis = null;
	private DataOutputStream dos = null;
	public final static int SIZESTRLENGTH = 32;  //消息头说明该包的包体大小以字符串类型固定为32字节，如果不足32要补为空格
	public final static int TSIZESTRLENGTH = 33;
	private PushbackInputStream pis = null;
	public Transporter(){
		
	}
	
	public Transporter(Socket socket,ByteArrayOutputStream baos){
		this.socket = socket;
		this.baos = baos;
		try {
			// dis reads through pis, so the two header bytes a reader puts back are read again.
			pis = new PushbackInputStream(socket.getInputStream(), 2);
			dis = new DataInputStream(pis);
			dos = new DataOutputStream(socket.getOutputStream());
		} catch (IOException exp) {
			exp.printStackTrace();
		}
	}
	public void setConent(ByteArrayOutputStream baos){
		this.baos = baos;
	}
	public void sendMessageForDs(Msg msg) throws IOException{
		msg.sendMessageForDsMsg(this);
	}
	public void sendMessage(ByteArrayOutputStream byteArrayOutputStream)throws IOException{
		baos = byteArrayOutputStream;
		int size = getDataSize();
		int psize = getPacketSize();
		// -1 means there is no buffer or the packet size is -1, and nothing is sent; a packet size
		// of 0 would throw ArithmeticException below.
		if(size == -1 || psize == -1)
			return;
		// count rounds up: with size 25000 and psize 10240, 25000/10240 is 2 with remainder 4520,
		// so count is 3 and the packages carry 10240, 10240 and 4520 bytes.
		int count;
		if(size % psize > 0)
			count = size/psize+1; //需要多少个包
		else
			count = size/psize;
		int offset=0; //偏移位置
		byte[] buf = baos.toByteArray();
		sendGroupPackage(buf.length);
		for(int i=0; i<count; i++){
			// Only the last package may be short; psize is shrunk there so that offset plus psize
			// ends exactly at size.
			if(i==(count-1) && size % psize>0)
				psize = size % psize;  //剩余数据量不足一个整包大小, 则取余下的数据
			sendPackage(psize, offset, buf);
			offset = offset+psize;
		}
		baos.flush();
		baos.reset();
	}
	
	public void sendGroupPackage(int bufsize) throws IOException{
		dos.writeByte(255);
		dos.writeByte(255);
		byte[] sizeContent = write64bitSize(bufsize);
		dos.write(sizeContent);
		dos.writeByte(0);
	}
	/**
	 * Left-pads the decimal length with spaces to SIZESTRLENGTH characters, e.g. 25000 becomes 27
	 * spaces followed by "25000".
	 */
	public static byte[] write64bitSize(int size){
		String sizeStr = String.valueOf(size);
		int len = sizeStr.length();
		String space = " ";
		for(int i=0; i<SIZESTRLENGTH-len; i++)
			sizeStr = space + sizeStr;
		return sizeStr.getBytes();
	}
	/**
	 * Trims the padding and parses the digits; non-numeric content throws NumberFormatException,
	 * not IOException.
	 */
	public static int read64bitSize(byte[] sizeContent) throws IOException{
		String sizeStr = new String(sizeContent).trim();
		return Integer.parseInt(sizeStr);
	}
	public void sendPackage(int psize,int offset,byte[] buf)throws IOException{
		dos.writeByte(252);
		dos.writeByte(252);
		dos.writeInt(psize);
		dos.write(buf,offset,psize);
		dos.flush();
	}
	/**
	 * Returns the total length from a group header, or -1 when the next two bytes aren't 0xFF
	 * 0xFF; those are unread h2 first, so h1 is read first again.
	 */
	private int receiveGroupPackage() throws IOException{
		byte h1 = dis.readByte();
		byte h2 = dis.readByte();
		if(h1 == (byte)0xff && h2 == (byte)0xff){
			byte[] sizeContent = new byte[SIZESTRLENGTH];
			dis.readFully(sizeContent);
			dis.readByte();
			return read64bitSize(sizeContent);
		}else{
			pis.unread(h2);
			pis.unread(h1);
			return -1;
		}
	}
	public int receiveTotalSize() throws IOException{
		return receiveGroupPackage();
	}
	/**
	 * Only a failed package read resets out; if the packages bring more than size bytes, the loop
	 * ends with all of them kept.
	 */
	public void receiveMessage(ByteArrayOutputStream out, int size)throws IOException{
			out.reset();
			while(out.size() < size){
				if(receivePackage(out)){
					continue;
				}else{
					if(out.size() != size)
						out.reset();
					break;
				}
			}
			if(Trace.isOn){
				byte[] buf = out.toByteArray();
				for(int i=0; i<buf.length; i++)
					System.out.print(buf[i] + " ");
				System.out.println();
				System.out.println("##########");
			}
	}
	public void receiveMessage(ByteArrayOutputStream out) throws IOException{
			// With no group header, size is -1, the loop is skipped and out is left empty.
			final int size = receiveGroupPackage();
			out.reset();
			while(out.size() < size){
				if(receivePackage(out)){
					continue;
				}else{
					if(out.size() != size)
						out.reset();
					break;
				}
			}
			if(Trace.isOn){
				byte[] buf = out.toByteArray();
				for(int i=0; i<buf.length; i++)
					System.out.print(buf[i] + " ");
				System.out.println();
				System.out.println("##########");
			}
	}
	public void receiveMessageUsingDW(DataWriter dx, int size)throws IOException{
			dx.reset();
			while(dx.getDataSize() < size){
				if(receivePackageUsingDW(dx))
					continue;
				else{
					if(dx.getDataSize() != size)
						dx.reset();
					break;
				}
			}
	}
	
	/**
	 * Returns true only after a whole 0xFC 0xFC package body is read; a wrong header is pushed
	 * back, but a short body leaves its bytes consumed.
	 */
	private boolean receivePackage(ByteArrayOutputStream out) throws IOException{
		final byte h1 = dis.readByte();
		final byte h2 = dis.readByte();
		if(h1 == (byte)0xfc && h2 == (byte)0xfc){
			final int size = dis.readInt();
			if(!receive(out,size))
				return  false;
			else
				return true;
		} else {
			pis.unread(h2);
			pis.unread(h1);
			return false;
		}
	}
	 
	private boolean receivePackageUsingDW(DataWriter dx) throws IOException{
		final byte h1 = dis.readByte();
		final byte h2 = dis.readByte();
		if(h1 == (byte)0xfc && h2 == (byte)0xfc){
			final int size = dis.readInt();
			if(!receiveUsingDW(dx,size))
				return  false;
			else
				return true;
		} else {
			pis.unread(h2);
			pis.unread(h1);
			return false;
		}
	}
	
	/**
	 * Each read asks for at most dataSize - total bytes, so it never runs into the next header;
	 * e.g. dataSize 1200 is read as up to 512, 512 and 176 bytes.
	 */
	private boolean receive(ByteArrayOutputStream out,int dataSize) throws IOException{
		if(dataSize < 0)
			return false;
		final int packBufSize = 512;
		byte[] buffer = new byte[packBufSize];
		int total = 0;
		while (total < dataSize) {
			int read = dis.read(buffer, 0, Math.min(buffer.length, dataSize - total));
			if(read < 0)
				break;
			out.write(buffer, 0, read);
			total += read;
		}
		if(total != dataSize)
			return false;
		return true;
	}
	
	private boolean receiveUsingDW(DataWriter dx,int dataSize) throws IOException{
		BufferVector bv = dx.getBufferSet();
		if(bv.readFromPackage(dis, dataSize)){
			return true;
		}else{
			return false;
		}
	}
	private int getDataSize() {
		if(baos == null)
			return -1;
		return baos.size();
	}
	public int getPacketSize() {
		if(packageSize != -1)
			return packageSize;
		else
			return -1;
	}
	public void setPacketSize(int size) {
		packageSize = size;
	}
}
