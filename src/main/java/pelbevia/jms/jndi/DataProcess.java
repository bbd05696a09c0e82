/*
 * Keeps a client-side copy of the JNDI bindings held by a JMS server and forwards bind and unbind
 * requests to it over one socket. The constructor wraps the socket in a Transporter and sends a
 * session request. setTlkqUrl must then be called, because it stores the URL that factories are
 * built from and pulls every binding into the alias map and the queue and topic name sets.
 * Requests are written through one DataOutputStream into sndbaos, and replies are read from baos;
 * each starts with the byte 'T' and an operation byte. Strings on the wire are a byte-length int
 * followed by UTF-16 characters.
 */
package pelbevia.jms.jndi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashSet;
import java.util.Hashtable;

import javax.jms.JMSException;

import pelbevia.jms.client.JmsConnectionFactory;
import pelbevia.jms.client.JmsQueue;
import pelbevia.jms.client.JmsTopic;
import pelbevia.jms.client.JmsXAConnectionFactory;
import pelbevia.jms.client.Transporter;

class DataProcess {  //for JMS JNDI interience
	
	Transporter trans = null;
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	ByteArrayOutputStream sndbaos = new ByteArrayOutputStream();
	DataOutputStream output = null;
	DataInputStream input = null;
	String tlkqUrl = null;
	/**
	 * Maps each alias to a JmsQueue, JmsTopic, JmsConnectionFactory or JmsXAConnectionFactory. It
	 * is filled from the server, then changed only by bind and unbind after the server answers
	 * with status 0.
	 */
	Hashtable hash = new Hashtable();
	/**
	 * Queue names reported by the server at load time; bind and unbind leave this set and topicSet
	 * untouched.
	 */
	HashSet queueSet = new HashSet();
	HashSet topicSet = new HashSet();
	DataProcess(Socket socket) {
		trans = new Transporter(socket,null);
		output = new DataOutputStream(sndbaos);
		// Sent here so the type-2 session request goes out on this socket before any 'T' request.
		createConn();
	}

	/**
	 * 该方法必须在执行任何远程JNDI操作之前调用,否则
	 * 任何对JNDI数据的处理都会失败
	 */
	void setTlkqUrl(String url) {
		tlkqUrl = url;
		try {
			// Errors while loading bindings are only printed, so the maps can stay empty or
			// partial without the caller being told.
			getTotalBoundObj();
		} catch (JMSException exp) {
			exp.printStackTrace();
		}
	}
	
	Hashtable getMap() {
		return hash;
	}

	/**
	 * 发送创建JNDI连接的请求
	 */
	void createConn() {
		try {
			output.writeInt(2);  //JMS JNDI请求类型
			trans.sendMessage(sndbaos);
		} catch (IOException exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * 获取服务端所有已经绑定的对象(一般而言在连接初建立时使用)
	 */
	void getTotalBoundObj() throws JMSException {
		// After the header, the reply holds sections in a fixed order, each an int type (0 queue,
		// 1 topic, 2 factory) followed by its entries. Reading stops early once no bytes remain.
		int ret = -1;
		int jndiType = -2;
		if (tlkqUrl == null) {
			throw new JMSException(
				"tlkqUrl hasn't set during get all bound objects,please preset it before the getting process.");
		}
		try {
			output.writeByte('T');  //JMS JNDI应用层数据
			output.writeByte(1);    //请求类型
			trans.sendMessage(sndbaos);
			ret = getReturnCode();
			if (ret != 0) {
				return;
			}
			// The status and the bindings arrive as two separate messages, both read into baos.
			trans.receiveMessage(baos);
			input =
				new DataInputStream(
					new ByteArrayInputStream(baos.toByteArray()));
			input.readByte();  //JMS JNDI应用层数据
			input.readByte();  //请求类型
			//接下来就可能读到3种类型对象了:Queue   Topic    Factory
			//Queue
			jndiType = input.readInt();
			if (jndiType == 0) {
				getQueueBound();
			}
			// A reply holding only queues ends here, so the topic and factory sections are
			// optional.
			if (input.available() == 0)
				return;
			//Topic
			jndiType = input.readInt();
			if (jndiType == 1) {
				getTopicBound();
			}
			if (input.available() == 0)
				return;
			//Factory
			jndiType = input.readInt();
			if (jndiType == 2) {
				getFactoryBound();
			}
		} catch (IOException exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * Reads one reply: byte 'T', an ignored operation byte, then an int status. A nonzero status
	 * is followed by an error string that becomes the JMSException message, so a normal return
	 * always yields 0.
	 */
	private int getReturnCode() throws IOException, JMSException {
		trans.receiveMessage(baos);
		input =
			new DataInputStream(new ByteArrayInputStream(baos.toByteArray()));
		int ret = -1;
		byte h1 = input.readByte();
		input.readByte();
		if (h1 != 'T')
			throw new JMSException(
				"Error in receiving data,the header of the package is wrong.");
		ret = input.readInt();
		if (ret != 0) {
			String errorstr = readString();
			throw new JMSException(errorstr);
		}
		return ret;
	}

	private void getQueueBound() throws IOException {
		int dataNum = input.readInt();
		String nickName = null;
		String queueName = null;
		for (int i = 0; i < dataNum; i++) {
			nickName = readString();
			queueName = readString();
			hash.put(nickName, new JmsQueue(queueName));
			queueSet.add(queueName);
		}
		// Entries sent with an empty alias are dropped from the alias map, yet their queue names
		// remain in queueSet.
		if(hash.containsKey("")) hash.remove("");
	}

	private void getTopicBound() throws IOException {
		int dataNum = input.readInt();
		String nickName = null;
		String topicName = null;
		for (int i = 0; i < dataNum; i++) {
			nickName = readString();
			topicName = readString();
			hash.put(nickName, new JmsTopic(topicName));
			topicSet.add(topicName);
		}
		if(hash.containsKey("")) hash.remove("");
	}

	/**
	 * Types other than CF and XACF are skipped. Each factory is built from tlkqUrl, which
	 * setTlkqUrl stores before loading.
	 */
	private void getFactoryBound() throws IOException {
		int dataNum = input.readInt();
		String nickName = null;
		String factoryType = null;
		for (int i = 0; i < dataNum; i++) {
			nickName = readString();
			factoryType = readString();
			if (factoryType.equals("CF")) {   //普通连接工厂
				hash.put(nickName, new JmsConnectionFactory(tlkqUrl));
			} else if (factoryType.equals("XACF")) {   //XA连接工厂
				hash.put(nickName, new JmsXAConnectionFactory(tlkqUrl));
			}
			
		}
	}

	/**
	 * Request layout: 'T', operation byte 2 for bind or 3 for unbind, object type int 2, then
	 * alias and factory type as strings. An IOException is printed and -1 is returned, so the
	 * caller leaves its map unchanged.
	 */
	private int sendFactoryBind(
		String alias,
		String className,
		boolean isBind)
		throws JMSException {
		int ret = -1;
		try {
			output.writeByte('T');  //JMS JNDI应用层数据
			if (isBind) {  //是否为绑定操作 
				output.writeByte(2);
			} else {
				output.writeByte(3);
			}
			output.writeInt(2);     //写入JNDI对象类型
			writeString(alias);
			writeString(className);
			trans.sendMessage(sndbaos);
			ret = getReturnCode();
		} catch (IOException exp) {
			exp.printStackTrace();
		}
		return ret;
	}

	/**
	 * Same layout as sendFactoryBind, with object type 0 and the queue name as the second string.
	 */
	private int sendQueueBind(String alias, String queueName, boolean isBind)
		throws JMSException {
		int ret = -1;
		try {
			output.writeByte('T');
			if (isBind) {
				output.writeByte(2);
			} else {
				output.writeByte(3);
			}
			output.writeInt(0);
			writeString(alias);
			writeString(queueName);
			trans.sendMessage(sndbaos);
			ret = getReturnCode();
		} catch (IOException exp) {
			exp.printStackTrace();
		}
		return ret;
	}

	/**
	 * Same layout, with object type 1 and the topic name as the second string.
	 */
	private int sendTopicBind(String alias, String topicName, boolean isBind)
		throws JMSException {
		int ret = -1;
		try {
			output.writeByte('T');
			if (isBind) {
				output.writeByte(2);
			} else {
				output.writeByte(3);
			}
			output.writeInt(1);
			writeString(alias);
			writeString(topicName);
			trans.sendMessage(sndbaos);
			ret = getReturnCode();
		} catch (IOException exp) {
			exp.printStackTrace();
		}
		return ret;
	}

	/**
	 * The alias map changes only after the server confirms. A rejected request throws from
	 * getReturnCode, and a transport failure returns -1, so either way the map stays as it was.
	 */
	void bind(String alias, Object obj) throws JMSException {
		if(hash.containsKey(alias))
			throw new JMSException(alias + " has already been bound!");
		int ret = -1;
		// The XA type is tested before the plain factory, so an object matching both is sent as
		// XACF.
		if (obj instanceof JmsXAConnectionFactory) {
			ret = sendFactoryBind(alias, "XACF", true);
		} else if (obj instanceof JmsConnectionFactory) {
			ret = sendFactoryBind(alias, "CF", true);
		} else if (obj instanceof JmsQueue) {
			ret = sendQueueBind(alias, ((JmsQueue) obj).getQueueName(), true);
		} else if (obj instanceof JmsTopic) {
			ret = sendTopicBind(alias, ((JmsTopic) obj).getTopicName(), true);
		} else {
			throw new JMSException(
				"unknown type you want to bind,please check it exactly.");
		}
		if (ret == 0) {
			hash.put(alias, obj);
		}
	}

	/**
	 * The request is built from the object stored under the alias, so the server receives the type
	 * and name held locally.
	 */
	void unbind(String alias) throws JMSException {
		if(!hash.containsKey(alias))
			throw new JMSException(alias + " hasn't " + " been in map!");
		Object obj = hash.get(alias);
		int ret = -1;
		if (obj instanceof JmsXAConnectionFactory) {
			ret = sendFactoryBind(alias, "XACF", false);
		} else if (obj instanceof JmsConnectionFactory) {
			ret = sendFactoryBind(alias, "CF", false);
		} else if (obj instanceof JmsQueue) {
			ret = sendQueueBind(alias, ((JmsQueue) obj).getQueueName(), false);
		} else if (obj instanceof JmsTopic) {
			ret = sendTopicBind(alias, ((JmsTopic) obj).getTopicName(), false);
		} else {
			throw new JMSException(
				"unknown type you want to bind,please check it exactly.");
		}
		if (ret == 0) {
			hash.remove(alias);
		}
	}

	/**
	 * Copies the set into an array in HashSet iteration order.
	 */
	String[] getValidQueueName() {
		String[] strs = null;
		Object[] objs = queueSet.toArray();
		strs = new String[objs.length];
		for(int i=0;i<strs.length;i++) {
			strs[i] = (String)objs[i];
		}
		return strs;
	}

	
	String[] getValidTopicName() {
		String[] strs = null;
		Object[] objs = topicSet.toArray();
		strs = new String[objs.length];
		for(int i=0;i<strs.length;i++) {
			strs[i] = (String)objs[i];
		}
		return strs;
	}
	/**
	 * A null value is sent as length 0, which readString turns into an empty string, so null does
	 * not survive a round trip.
	 */
	private void writeString(String value) throws IOException {
		if (value == null) {
			output.writeInt(0);
		} else {
			// The prefix counts bytes, two per char: "ab" is sent as int 4 followed by four bytes.
			output.writeInt(value.length() * 2);
			output.writeChars(value);
		}
	}
	
	private String readString() throws IOException {
		int len = input.readInt();
		// Rejects negative, odd or oversized lengths before allocating, so a corrupt length cannot
		// cause a huge array or a read beyond the reply.
		if (len < 0 || len % 2 != 0 || len > input.available()) {
			throw new IOException("Invalid string length in received data: " + len);
		}
		byte[] buf = new byte[len];
		input.readFully(buf);
		char[] chars = new char[len / 2];
		// big-endian UTF-16, bytes taken as unsigned
		for (int i = 0, j = 0; i < len; i = i + 2, j++) {
			chars[j] = (char) (((buf[i] & 0xff) << 8) | (buf[i + 1] & 0xff));
		}
		return new String(chars);
	}

	
}
