/*
 * Client side of one session's link to a JMS server: it opens a socket and builds each request
 * into a shared byte buffer under writeLock, then hands it to a Transporter, while a receiving
 * thread in run() reads framed replies. Requests cover session create, close, commit and rollback,
 * consumers, sends, receives and acks. A request method first claims a ResponseLock slot tagged
 * with a header such as "S0" (type letter plus request code), sends, and then blocks in
 * dealResponse or getDealResponse. It wakes when the receiving thread finds the busy slot with
 * that header and fills it. Replies to S0, R0, M1 and M4 come as two frames, a return code then
 * data, while the other requests get one. An I/O failure answers every busy slot with an error.
 */
package pelbevia.jms.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;

import pelbevia.admin.Trace;
import pelbevia.jms.BufferVector;
import pelbevia.jms.DataReader;
import pelbevia.jms.DataStreamMsg;
import pelbevia.jms.DataWriter;
import pelbevia.jms.Dest;
import pelbevia.jms.MessageBase;
import pelbevia.jms.Msg;
import pelbevia.jms.Utils;

public class DealMessage implements Runnable
{
    /**
     * Socket to the server; trans is built on it, and sendHeartBeats writes to its output stream
     * directly, outside the transporter.
     */
    Socket socket;

    /**
     * Request builder: connect() points it at baos, so every write lands in that buffer until
     * trans.sendMessage(baos) passes it on; writes are made while holding writeLock.
     */
    DataOutputStream output;
    /**
     * Reply reader: run() swaps it for a stream over each newly received frame, so readString,
     * readMessage and receiveResponse always read the frame being handled.
     */
    DataInputStream input;

    boolean started;

    /**
     * Receiving thread running run(); connectionFailure replaces it after a reconnect.
     */
    Thread thread;

    /**
     * Per-request rendezvous between a calling thread and the receiving thread. status is 0 when
     * the slot is free, 1 while a caller waits, 2 once a final answer has been stored, and 4 when
     * the resource is unavailable. A slot is handed out again only after the caller's check
     * returns it to 0.
     */
    private class ResponseLock
    {
        byte status;

        /**
         * Return code of the reply; -1 marks a failure whose text is in reason. For a two-frame
         * reply it holds the code from the first frame.
         */
        byte resp = 0;

        String reason;

        /**
         * True between the return-code frame and the data frame of a two-frame reply, telling
         * receiveResponse that the next frame for this slot carries data.
         */
        boolean hasFrame = false;

        /**
         * Set to 100 after the first frame of a two-frame reply; processMessageResponse also
         * stores numbers here.
         */
        int data1;

        /**
         * Text payload of the data frame, such as a session or consumer id; dealResponse returns
         * it, and it stays "" when no data frame came.
         */
        String data2;

        /**
         * Header of the pending request, matched by getResponseLock(String) against the type
         * letter and code of each reply.
         */
        String linkedStr;

        /**
         * Set when the slot has been answered or abandoned, so waitFor stops even while status is
         * still 1.
         */
        boolean doesSignalCome = false;

        // 调用线程根据状态选择是否等待
        void waitFor()
        {
            // The 100 ms timed wait rechecks status and doesSignalCome, so a notify sent before
            // this thread began waiting delays it by at most one interval.
            synchronized (this)
            {
                while (status == 1)
                {
                    try
                    {
                        if (!doesSignalCome)
                            this.wait(100);
                        else
                            break;
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt is only printed; the loop keeps waiting while status is 1.
                        e.printStackTrace();
                    }
                }
                // Cleared so the next request that reuses this slot starts without a stale signal.
                doesSignalCome = false;

            }
        }

        /**
         * Waits for the answer, then frees the slot by setting status to 0, which lets
         * getResponseLock hand it out again. Every caller in this class passes true, so a -1 code
         * never throws here and is judged from reason by dealResponse or getDealResponse instead.
         */
        void check(boolean messageReceive) throws JMSException
        {
            waitFor();
            byte respCode = resp;
            String savedReason = reason;

            // status 4 indicates that the resource has been unavailable
            if (status == 4)
            {
                status = 0;
                throw new JMSException("IOException");
            }
            status = 0;
            if ((respCode == -1) && (!messageReceive))
            {
                throw new JMSException(reason);
            }

        }

        ResponseLock()
        {
            init();
        }

        /**
         * Resets all eight fields so a reused slot carries nothing from its previous request;
         * getResponseLock calls it before marking the slot busy.
         */
        void init()
        {
            status = 0;
            resp = 0;
            reason = null;
            data1 = 0;
            data2 = "";
            hasFrame = false;
            linkedStr = null;
            doesSignalCome = false;
        }
    }

    /**
     * Used only as the monitor in nextId.
     */
    String conid = "0";

    JmsMetaData metaData;

    int msgid;
    /**
     * Serialises building and sending of requests so the bytes of two requests never interleave in
     * baos; sendMessage also stores it as the value in localMessages.
     */
    Object writeLock;
    Object stopLock;

    /**
     * ResponseLock slots addressed by index. This class only ever adds entries, so an index handed
     * out by getResponseLock stays valid.
     */
    Vector responseLocks;

    // 连接是否停止状态
    boolean stopping;

    // 消息ID不需要发送到sever发送缓冲
    Hashtable localMessages;

    String hostname;

    int hostport;

    String username;

    String password;
    /**
     * Message text of every JMSException raised for a lost or stopped connection.
     */
    String connectionLost = "Connection to JMS server lost";

    /**
     * Number of successful reconnects; connectionFailure skips its work when this already exceeds
     * the attempt number it is given.
     */
    int connectionAttempt;

    /**
     * Client consumers indexed by consumer.index; a null entry is a free slot that register reuses
     * before growing the vector, which is why readMessage and onStarted skip nulls.
     */
    Vector consumers = null;

    /**
     * Listener of this object; when null, tellExceptionListener falls back to the connection's.
     */
    ExceptionListener exceptionListener;

    JmsConnection con = null;
    Transporter trans = null;

    /**
     * Outgoing request buffer shared by all request methods through output; guarded by writeLock.
     */
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    /**
     * Source for the initial input stream made by connect(); run() replaces that stream with the
     * first received frame.
     */
    ByteArrayOutputStream baosForInput = new ByteArrayOutputStream();

    /**
     * Writer holding the frame being handled, replaced by run() for each frame and passed to
     * MessageBase.readServerMessage.
     */
    DataWriter dw = null;
    /**
     * Server-assigned session id, -1 until sessionCreate parses its reply; sent with ack, commit,
     * rollback and close requests.
     */
    private int sessionId = -1;

    public DealMessage()
    {
    }

    /**
     * Connects before starting the receiving thread, because run() reads through trans, which
     * connect() creates. If the server cannot be reached, the owning connection is closed and no
     * thread starts. The thread is a daemon so it does not keep the JVM running.
     */
    public DealMessage(JmsConnection con, String host, int port, String user,
            String passwd) throws JMSException
    {
        this.con = con;

        writeLock = new Object();

        hostname = host;
        hostport = port;
        username = user;
        password = passwd;

        consumers = new Vector();
        responseLocks = new Vector();

        if (!connect())
        {
            con.close();
            throw new JMSException("Could not connect to any JMS server");
        }

        thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
    }


    /**
     * Returns -1 until sessionCreate succeeds.
     */
    public int getsessionId()
    {
        return sessionId;
    }

    public JmsConnection getConnection()
    {

        return con;
    }

    /**
     * Writes the length in bytes, twice the char count, then each char as two big-endian bytes.
     * Example: a 3-char string writes the int 6 and then six bytes. null and "" both write only
     * the int 0, so readString returns "" for either.
     */
    void writeString(String str) throws IOException
    {

        if (str == null)
        {
            output.writeInt(0);
        }
        else
        {
            int len = str.length();
            output.writeInt(len * 2);
            output.writeChars(str);
        }
    }

    String readString() throws IOException
    {
        int len = input.readInt();
        // Rejects a negative or odd length, since writeString always writes an even byte count and
        // an odd one would leave half a char.
        if (len < 0 || (len & 1) != 0)
        {
            throw new IOException("Invalid string length: " + len);
        }
        // readBytes fills the buffer chunk by chunk, so a huge length from a corrupt frame fails
        // at the end of the data instead of allocating the whole length at once.
        byte[] buf = readBytes(len);
        char[] chars = new char[len / 2];
        int charIndex = 0;
        for (int pos = 0; pos < len; pos += 2)
        {
            // big-endian UTF-16, as written by writeString
            chars[charIndex++] = (char) (((buf[pos] & 0xFF) << 8) | (buf[pos + 1] & 0xFF));
        }
        return new String(chars);
    }

    /**
     * Reads exactly len bytes in chunks of at most 8192. Example: len 20000 reads 8192, 8192 and
     * then 3616 bytes. A length of 0 skips the loop and returns an empty array.
     */
    private byte[] readBytes(int len) throws IOException
    {
        int chunkSize = Math.min(len, 8192);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = len;
        while (remaining > 0)
        {
            int n = Math.min(remaining, chunk.length);
            input.readFully(chunk, 0, n);
            bytes.write(chunk, 0, n);
            remaining -= n;
        }
        return bytes.toByteArray();
    }

    /**
     * Opens the socket and wraps it in a fresh Transporter; output is pointed at baos rather than
     * the socket, so requests leave only through trans.sendMessage. Any failure closes what was
     * opened and returns false without throwing.
     */
    boolean connect(InetAddress address, int port)
    {
        try
        {
            // Cleared first so the catch closes only what this attempt opened.
            socket = null;
            input = null;
            output = null;

            socket = new Socket(address, port);

            trans = new Transporter(socket, null);

            output = new DataOutputStream(baos);
            ByteArrayInputStream bais = new ByteArrayInputStream(baosForInput
                    .toByteArray());
            input = new DataInputStream(bais);
            return true;
        }
        catch (Exception exception)
        {
            try
            {
                if (socket != null)
                {
                    socket.close();
                }
                if (input != null)
                {
                    input.close();
                }
                if (output != null)
                {
                    output.close();
                }
            }
            catch (Throwable ignored)
            {}
        }
        return false;
    }

    /**
     * Resolves hostname and connects to hostport; a lookup failure also yields false.
     */
    boolean connect()
    {
        try
        {
            if (connect(InetAddress.getByName(hostname), hostport))
            {
                return true;
            }
        }
        catch (Exception exception)
        {
        }
        return false;
    }

    /**
     * Writes straight to the socket, bypassing baos and the transporter, but still under writeLock
     * so these bytes cannot land inside another request. The frame is two bytes of 251 and then
     * the int 0. A write failure answers every busy slot through doSocketClosedUnexcept.
     */
    public void sendHeartBeats() throws JMSException
    {
        if (stopping)
        {
            throw new JMSException(connectionLost);
        }

        synchronized (writeLock)
        {
            try
            {

                DataOutputStream dos = new DataOutputStream(socket
                        .getOutputStream());
                dos.writeByte(251);
                dos.writeByte(251);
                dos.writeInt(0);
                dos.flush();

            }
            catch (Exception exp)
            {
                doSocketClosedUnexcept(exp);
            }

        }
    }

    /**
     * create the session in this function.
     */
    public void sessionCreate(boolean transacted, int ackMode)
            throws JMSException
    {
        // S0 replies come as two frames: the return code, then the session id as a string.
        String header = "S0";
        // The slot is claimed before sending so the receiving thread can already match the reply
        // to it.
        int lock = getNewRespLock(header);

        if (stopping)
        {
            throw new JMSException(connectionLost);

        }

        synchronized (writeLock)
        {
            try
            {

                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeInt(1);
                trans.sendMessage(baos);
                dos.writeByte('S');// msg type
                dos.writeByte(0);// create request
                dos.writeBoolean(transacted);// indicates transaction
                if ((ackMode > 3) && (ackMode < 1))
                {
                    System.out.println("Error your ackMode is not between"
                            + " 1 and 3!");

                }
                else
                {
                    dos.writeInt(ackMode);// ack mode

                    dos.flush();

                    trans.sendMessage(baos);
                }
            }
            catch (Exception exp)
            {
                // Waits on the slot before rethrowing so it ends up freed; this returns only once
                // a reply or a socket failure answers it.
                dealResponse(header, lock);
                throw new JMSException(exp.getMessage());
            }
            // A -1 code throws inside dealResponse, which for S0 also closes this object.
            String strTmp = dealResponse(header, lock);
            try
            {
                // Example: a data frame of " 7" becomes sessionId 7; text that is not a number
                // becomes a JMSException.
                sessionId = Integer.parseInt(strTmp.trim());
            }
            catch (Exception e)
            {
                throw new JMSException(e.getMessage());
            }

        }

    }

    /**
     * call this function when close the session related connection.
     */
    public void sessionClose() throws JMSException
    {
        // S3 is answered by one return-code frame; on success this object is closed afterwards
        // unless it is already stopping.
        String header = "S3";
        int lock = getNewRespLock(header);

        if (stopping)
        {
            throw new JMSException(connectionLost);
        }

        try
        {
            synchronized (writeLock)
            {
                output.writeByte('S');
                output.writeByte(3);
                output.writeInt(sessionId);

                output.flush();

                trans.sendMessage(baos);
            }

        }
        catch (IOException exp)
        {
            dealResponse(header, lock);
            if (!stopping)
                close();
            throw new JMSException(exp.getMessage());
        }
        catch (NullPointerException e1)
        {
            // A null output, as left by a failed reconnect in connectionFailure, is reported as a
            // lost connection.
            throw new JMSException(connectionLost);
        }
        // Closing follows the reply so the server answers before the socket goes down.
        dealResponse(header, lock);
        if (!stopping)
            close();
    }

    /**
     * Names starting with JMS in any case, and the listed selector keywords, are not property
     * names; every other identifier is. Example: "jmsType" and "between" give false, "color" gives
     * true.
     */
    boolean isPropertyName(String s)
    {
        s = s.toUpperCase();
        if (s.startsWith("JMS"))
            return false;
        if (s.equals("NULL") || s.equals("TRUE") || s.equals("FALSE")
                || s.equals("NOT") || s.equals("AND") || s.equals("OR")
                || s.equals("BETWEEN") || s.equals("LIKE") || s.equals("IN")
                || s.equals("IS"))
            return false;
        return true;
    }

    /**
     * Rewrites a selector token by token: TRUE and FALSE in any case become 1 and 0, property
     * names get '_' appended, numbers and quoted strings are copied unchanged, and any other char
     * is copied as is. Example: color = 'red' AND JMSPriority > 4.5 OR flag = TRUE becomes color_
     * = 'red' AND JMSPriority > 4.5 OR flag_ = 1. null and "" are returned as given.
     */
    String parseSelector(String selector)
    {
        if (selector == null || selector.equals(""))
            return selector;
        StringBuffer result = new StringBuffer();
        StringBuffer identifierBuffer = new StringBuffer();
        int i = 0;
        int len = selector.length();
        do
        {
            if (i >= len)
                break;
            char c = selector.charAt(i++);
            if (Character.isJavaIdentifierStart(c))
            {
                identifierBuffer.setLength(0);
                identifierBuffer.append(c);
                // Consumes the rest of the identifier; the for header appends each accepted char
                // after i advances.
                for (; i < len && Character.isJavaIdentifierPart(c = selector.charAt(i)); identifierBuffer
                        .append(c))
                    i++;

                String identifier = identifierBuffer.toString();
                if (identifier.equalsIgnoreCase("true"))
                {
                    result.append("1");
                }
                else if (identifier.equalsIgnoreCase("false"))
                {
                    result.append("0");
                }
                else
                {
                    result.append(identifier);
                    if (isPropertyName(identifier))
                        result.append('_');
                }
            }
            else if (Character.isDigit(c))
            {
                // Copies the integer part, then an optional fraction after '.', then an optional
                // exponent after e or E. c holds the char that stopped the last loop, which is
                // what the '.' and exponent tests look at.
                result.append(c);
                for (; i < len && Character.isDigit(c = selector.charAt(i)); result
                        .append(c))
                    i++;

                if (i < len && c == '.')
                {
                    i++;
                    result.append(c);
                    for (; i < len && Character.isDigit(c = selector.charAt(i)); result
                            .append(c))
                        i++;

                }
                if (i < len && (c == 'e' || c == 'E'))
                {
                    i++;
                    result.append(c);
                    for (; i < len && Character.isDigit(c = selector.charAt(i)); result
                            .append(c))
                        i++;

                    if (c == '.')
                    {
                        i++;
                        result.append(c);
                        for (; i < len && Character.isDigit(c = selector.charAt(i)); result
                                .append(c))
                            i++;

                    }
                }
            }
            else if (c == '\'')
            {
                // Copies a quoted literal through its closing quote, so words inside quotes never
                // get the suffix; an unterminated quote copies to the end.
                result.append(c);
                do
                {
                    if (i >= len)
                        break;
                    c = selector.charAt(i++);
                    result.append(c);
                } while (c != '\'');
            }
            else
            {
                result.append(c);
            }
        } while (true);
        return result.toString();
    }

    /**
     * With client false, the consumer is handed to the connection's local registry and nothing
     * goes to the server. Otherwise it takes a slot in consumers, sends an R0 request and stores
     * the server's id in registerid, by which readMessage later routes messages.
     */
    public void register(JmsConsumer consumer, boolean client)
            throws JMSException
    {
        if (stopping)
        {
            throw new JMSException(connectionLost);
        }

        if (!client)
        {
            getConnection().registerLocal(consumer);
            return;
        }
        int i = -1;
        synchronized (consumers)
        {
            // Reuses the first null slot so the indices of live consumers stay unchanged.
            for (int j = 0; j < consumers.size(); j++)
            {
                if (consumers.elementAt(j) == null)
                {
                    i = j;
                    consumers.setElementAt(consumer, j);
                    break;
                }
            }

            if (i == -1)
            {
                consumers.addElement(consumer);
                i = consumers.size() - 1;
            }
        }
        consumer.index = i;

        String header = "R0";
        int lock = getNewRespLock(header);

        synchronized (writeLock)
        {
            try
            {

                output.writeByte('R');// msg type
                output.writeByte(0);// create consumer
                // The first string field is always written empty.
                writeString("");
                writeString(consumer.name);
                output.writeByte(consumer.ttype);

                output.writeBoolean(consumer.browseOnly);

                writeString(consumer.subscription);
                writeString(parseSelector(consumer.selector));

                output.writeBoolean(consumer.noLocal);

                output.flush();
                trans.sendMessage(baos);

            }
            catch (Exception exp)
            {
                dealResponse(header, lock);
                throw new JMSException(exp.getMessage());
            }
            // R0 replies come as two frames; the data frame holds the consumer id as text.
            String strTmp = dealResponse(header, lock);
            int registId = -1;
            try
            {
                registId = Integer.parseInt(strTmp.trim());
            }
            catch (Exception e)
            {
                throw new JMSException(e.getMessage());
            }

            // -1 means no id was given: the consumers slot is freed again, while consumer.index
            // keeps its value.
            if (registId != -1)
            {
                consumer.registerid = registId;
            }
            else
            {
                consumers.setElementAt(null, consumer.index);
            }
        }

    }

    /**
     * Does nothing once stopping is set. A consumer whose name contains <<Temporary Queue>> is
     * removed only from the connection's local registry and nothing is sent to the server.
     */
    public void unregister(JmsConsumer consumer) throws JMSException
    {
        if (stopping)
        {
            return;
        }
        if (consumer.name.indexOf("<<Temporary Queue>>") != -1)
        {
            getConnection().unregisterLocal(consumer);
            return;
        }
        String header = "R1";
        int lock = getNewRespLock(header);
        try
        {

            synchronized (writeLock)
            {
                output.writeByte('R');// msg type of the message
                output.writeByte(1);// delete consumer
                output.writeInt(consumer.registerid);

                output.flush();

                trans.sendMessage(baos);

            }
        }
        catch (IOException ioexception)
        {
            dealResponse(header, lock);
            // The consumer leaves consumers even when the request could not be written.
            consumers.remove(consumer);
            throw new JMSException(ioexception.getMessage());
        }
        catch (NullPointerException e1)
        {
            throw new JMSException(connectionLost);
        }

        dealResponse(header, lock);
        consumers.remove(consumer);
    }

    /**
     * 注销某个订阅
     * 
     * @throws JMSException
     */
    public void unSubscribe(String subID) throws JMSException
    {
        if (stopping)
        {
            return;
        }

        // R2 sends the subscription name and expects one return-code frame; a -1 code throws the
        // server's reason from dealResponse.
        String header = "R2";
        int lock = getNewRespLock(header);
        try
        {

            synchronized (writeLock)
            {
                output.writeByte('R');// msg type of the message
                output.writeByte(2);// unsubscribe
                writeString(subID);
                output.flush();

                trans.sendMessage(baos);
            }
        }
        catch (IOException ioexception)
        {
            dealResponse(header, lock);
            throw new JMSException(ioexception.getMessage());
        }
        catch (NullPointerException e1)
        {
            throw new JMSException(connectionLost);
        }
        dealResponse(header, lock);

    }

    void sendByte(char c) throws JMSException
    {
        sendByte(c, true);
    }

    /**
     * The byte only enters baos through output; nothing here calls the transporter, and a write
     * failure is printed rather than thrown.
     */
    void sendByte(char c, boolean flush) throws JMSException
    {
        if (stopping)
        {
            throw new JMSException(connectionLost);
        }
        synchronized (writeLock)
        {
            try
            {
                output.writeByte(c);
                if (flush)
                    output.flush();
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
            }
            catch (NullPointerException e1)
            {
                throw new JMSException(connectionLost);
            }
        }
    }

    /**
     * Reads a reply addressed by slot index rather than by header: an int index, a code byte, then
     * fields chosen by the code ('R' two ints, 'F' a UTF reason, '1' one int, others none). An
     * index outside responseLocks drops the reply once its fields are read. Code '1' stores data1
     * but leaves status unchanged, so the caller keeps waiting for a later code.
     */
    void processMessageResponse() throws IOException
    {
        int registerid = input.readInt();
        byte resp = input.readByte();
        String reason = null;
        int data1 = 0;
        int data2 = 0;
        switch (resp)
        {
        case 'R':
        {
            data1 = input.readInt();
            data2 = input.readInt();
            break;
        }

        case 'F':
        {
            reason = input.readUTF();
            break;
        }

        case '1':
        {
            data1 = input.readInt();
            break;
        }
        }
        if ((registerid >= 0) && (registerid < responseLocks.size()))
        {
            ResponseLock responselock = (ResponseLock) responseLocks
                    .elementAt(registerid);

            synchronized (responselock)
            {
                if (resp == 'F')
                    responselock.reason = reason;
                else if (resp == 'R')
                {
                    responselock.data1 = data1;
                    // Example: a data2 of 255 is stored as "ff".
                    responselock.data2 = Integer.toHexString(data2);
                }
                else if (resp == '1')
                {
                    responselock.data1 = data1;
                }
                responselock.resp = resp;
                if (resp != '1')
                    responselock.status = 2;
                responselock.notify();
            }
        }

    }

    // 获取没用的ｌｏｃｋ
    int getResponseLock()
    {
        // Synchronised on the vector so two callers never claim the same free slot; a slot is free
        // only when status is 0, which check() sets once its caller is done.
        synchronized (responseLocks)
        {
            for (int i = 0; i < responseLocks.size(); i++)
            {
                ResponseLock responselock = (ResponseLock) responseLocks
                        .elementAt(i);
                if (responselock.status == 0)
                {
                    responselock.init();
                    responselock.status = 1;
                    return i;
                }
            }

            // No free slot: the vector grows by one, so the new index equals the old size.
            ResponseLock responselock1 = new ResponseLock();
            responselock1.status = 1;
            responseLocks.addElement(responselock1);
            return responseLocks.size() - 1;
        }
    }

    /**
     * Finds the first busy slot tagged with this header; when several callers wait on the same
     * header, the one with the lowest index receives each reply.
     */
    private ResponseLock getResponseLock(String lockIndex)
    {
        for (int i = 0; i < responseLocks.size(); i++)
        {
            ResponseLock responselock = (ResponseLock) responseLocks
                    .elementAt(i);
            if (responselock.status == 1 && lockIndex.equals(responselock.linkedStr))
            {
                return responselock;
            }
        }

        return null;
    }

    /**
     * Tags the slot at once, because the receiving thread finds it only by that tag; it runs
     * before the request is written, so an early reply still finds the slot instead of being
     * dropped.
     */
    private int getNewRespLock(String header)
    {
        int newLock = getResponseLock();
        ResponseLock lock = (ResponseLock) responseLocks.elementAt(newLock);
        lock.linkedStr = header;
        return newLock;
    }

    /**
     * get the message id; currently always a fixed placeholder id.
     */
    String nextId()
    {
        String s;
        synchronized (conid)
        {
            s = "0x00000000,0x0000,0x0000";
        }
        return s;
    }

    /**
     * Sends one message as an M1 request and then sets its JMSMessageID from the id the server
     * returns.
     */
    public void sendMessage(Msg msg, int jmsTranID) throws JMSException
    {
        if (stopping)
        {
            throw new JMSException(connectionLost);
        }
        msg.setId(nextId());

        String header = "M1";
        int lock = getNewRespLock(header);

        try
        {
            synchronized (writeLock)
            {
                // Data-stream messages are written by their own method and sent with
                // sendMessageForDs; every other message is written into output and sent from baos.
                if (msg instanceof DataStreamMsg)
                {
                    msg.writeMessageForDsMsg();
                    trans.sendMessageForDs(msg);
                }
                else
                {
                    msg.writeMessage(output);

                    output.flush();
                    trans.sendMessage(baos);
                }
            }
            // Messages to topics are remembered by id when localMessages exists.
            if (localMessages != null
                    && msg.JMSDestination.ttype == Dest.TOPIC)
            {
                localMessages.put(msg.getId(), writeLock);
            }
        }
        catch (IOException ioexception)
        {
            // No reply comes for a message that was not sent whole, so the slot is freed at once.
            ((ResponseLock) responseLocks.elementAt(lock)).doesSignalCome = true;
            dealResponse(header, lock);
            throw new JMSException(ioexception.getMessage());
        }
        catch (NullPointerException e1)
        {
            throw new JMSException(connectionLost);
        }

        // M1 replies come as two frames; the data frame holds the server id as three
        // comma-separated numbers.
        String messageID = dealResponse(header, lock);

        String[] content = Utils.split(messageID, ",");
        messageID = "";
        if (content.length != 3)
        {
            throw new JMSException("The number of messageid's content is "
                    + "Error!!!");
        }

        // Example: "10,20,30" passes the range check, since the last two parts must fit in a short
        // (-32768 to 32767). The first part is formatted by IntToJmsHexString_Spec to width 8 and
        // the others to width 4, then they are joined by commas and prefixed with ID:.
        try
        {
            for (int j = 0; j < content.length; j++)
            {
                int intTmp = Utils.StringToInt_Spec(content[j].trim());

                if ((j != 0) && ((intTmp > 32767) || (intTmp < -32768)))
                {
                    throw new JMSException("Sever data format Error");

                }

                if (j == 0)
                {
                    messageID += Utils.IntToJmsHexString_Spec(intTmp, 8);
                }
                else
                {
                    messageID += Utils.IntToJmsHexString_Spec(intTmp, 4);
                }

                if (j != content.length - 1)
                {
                    messageID += ",";
                }

            }
            messageID = "ID:" + messageID;

            msg.setJMSMessageID(messageID);
        }
        catch (Exception e)
        {
            throw new JMSException(e.getMessage());
        }

    }

    /**
     * The request carries only the session id, so it names the session, not this message; one
     * return-code frame answers it.
     */
    public void sendAck(Msg message) throws JMSException
    {
        if (stopping)
        {
            throw new JMSException(connectionLost);
        }

        String header = "A0";
        Destination dest = message.getJMSDestination();
        // Acks for temporary destinations are settled by the connection without a server request,
        // so they claim no reply slot.
        if (dest instanceof JmsTemporaryQueue || dest instanceof JmsTemporaryTopic)
        {
            getConnection().ackLocal(message);
            return;
        }
        int lock = getNewRespLock(header);

        try
        {
            synchronized (writeLock)
            {
                output.writeByte('A');
                output.writeByte(0);
                output.writeInt(sessionId);

                output.flush();

                trans.sendMessage(baos);
            }

        }
        catch (IOException ioexception)
        {
            dealResponse(header, lock);
            throw new JMSException(ioexception.getMessage());
        }
        catch (NullPointerException e1)
        {
            throw new JMSException(connectionLost);
        }
        dealResponse(header, lock);
    }

    /**
     * Called for an 'X' frame; it answers a pending receive with a session-closed error.
     */
    void evalExpired() throws IOException
    {
        withDrawRevMessage();
    }

    /**
     * Reads the consumer id, then decodes the message from the current frame and passes it to the
     * consumer with that registerid, on the receiving thread. An unknown id still has its message
     * read, with a null session, so the frame's bytes are consumed.
     */
    void readMessage() throws JMSException
    {
        try
        {
            int noid = input.readInt();
            JmsConsumer consumer = null;
            Enumeration enumeration = consumers.elements();
            while (enumeration.hasMoreElements())
            {
                Object obj = enumeration.nextElement();
                if (obj != null && ((JmsConsumer) obj).registerid == noid)
                {
                    consumer = (JmsConsumer) obj;
                    break;
                }
            }
            if (consumer == null)
            {
                System.out.println("noid=" + noid);
                // flush data pipe!
                MessageBase.readServerMessage(input, null, dw);
                return;
            }
            else
            {
                Msg m = MessageBase.readServerMessage(input,
                        consumer.session, dw);
                consumer.onMessage(m);
            }

        }
        catch (IOException e)
        {
            throw new JMSException(e.getMessage());
        }
    }

    /**
     * Each pass reads one whole frame through trans into a fresh DataWriter and makes input a
     * reader over it, so all parsing below sees only that frame. The first byte is the message
     * type: 'X' withdraws a pending receive, 15 is skipped, and anything else is a reply whose
     * second byte is the request code.
     */
    public void run()
    {

        while (!stopping)
        {
            try
            {
                int totalSize = trans.receiveTotalSize();
                dw = new DataWriter(new BufferVector());
                trans.receiveMessageUsingDW(dw, totalSize);

                DataReader dr = new DataReader(dw.getBufferSet());

                input = new DataInputStream(dr);
                byte byteMsgType = input.readByte();
                switch (byteMsgType)
                {
                    case 'X':
                    {
                        evalExpired();
                        break;
                    }
                    case 15:
                    {
                        break;
                    }

                    default:
                    {
                        try
                        {
                            byte lockIndex = input.readByte();
                            receiveResponse(byteMsgType, lockIndex);
                            break;
                        }
                        catch (JMSException e)
                        {
                            // A handler error goes to a listener or is printed, and the loop keeps
                            // running.
                            if (!tellExceptionListener(e))
                            {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                }
            }
            catch (IOException ioexception)
            {
                // An I/O error releases every waiter. The loop ends only once stopping is set;
                // when that comes from this loss and not from close(), the listener is told, once
                // for all the sessions of the connection.
                if (Trace.isOn)
                    System.out.println("stopping=" + stopping);
                boolean unexpected = !stopping;
                try
                {
                    doSocketClosedUnexcept(ioexception);
                }
                catch (Exception e)
                {}
                if (unexpected && stopping && con.serverLost.compareAndSet(false, true))
                    tellExceptionListener(new JMSException(connectionLost));
            }
        }
        if (Trace.isOn)
            System.out.println("receiving thread is dead");

    }

    /**
     * Hands e to the exception listener, this one's or else the connection's; false when there is
     * none.
     */
    private boolean tellExceptionListener(JMSException e)
    {
        ExceptionListener exceptionListener = this.exceptionListener != null
                ? this.exceptionListener : con.exceptionListener;
        if (exceptionListener == null)
            return false;
        try
        {
            // A listener's own exception is swallowed so it cannot end the receiving thread.
            exceptionListener.onException(e);
        }
        catch (Throwable ignored)
        {
        }
        return true;
    }

    /**
     * Answers the first slot waiting on an M4 receive with code -1 and reason "Session is closed".
     * Because getDealResponse passes over only "No Message" and "Session Close", the receive call
     * then throws with this reason. With no pending receive, nothing happens.
     */
    public void withDrawRevMessage()
    {
        String header = "M4";
        byte retcode = -1;
        String errorStr = "Session is closed";

        ResponseLock lockResponse = getResponseLock(header);
        if (lockResponse == null)
        {
            return;
        }

        synchronized (lockResponse)
        {
            lockResponse.resp = retcode;
            lockResponse.reason = errorStr;

            // indicate the status is ready
            lockResponse.status = 2;
            lockResponse.notify();
            lockResponse.doesSignalCome = true;
        }
    }

    /**
     * Rebuilds the link after attempt i failed. It is synchronised and returns early for a stale
     * attempt: two threads reporting attempt 0 both call it, the first reconnects and raises
     * connectionAttempt to 1, and the second finds 1 > 0 and returns. On success it starts a new
     * receiving thread and passes each consumers entry to register with client false, which
     * records it through the connection's registerLocal.
     */
    synchronized void connectionFailure(int i) throws JMSException
    {
        if (connectionAttempt > i)
        {
            return;
        }
        if (input != null)
        {
            try
            {
                input.close();
            }
            catch (Throwable ignored)
            {}
        }
        if (output != null)
        {
            try
            {
                output.close();
            }
            catch (Throwable ignored)
            {}
        }
        if (socket != null)
        {
            try
            {
                socket.close();
            }
            catch (Throwable ignored)
            {}
        }
        if (!connect())
        {
            // A failed reconnect sets stopping and clears the streams, so later requests fail with
            // connectionLost, either through the stopping test or a NullPointerException.
            stopping = true;
            input = null;
            output = null;
            socket = null;
            close();
            throw new JMSException(connectionLost);
        }
        connectionAttempt++;
        thread = new Thread(this);
        thread.start();

        for (int index = 0; index < consumers.size(); index++)
        {
            try
            {
                register((JmsConsumer) consumers.elementAt(index), false);
            }
            catch (JMSException jmsexception)
            {
                System.out
                        .println("Error in recovering from JMS " + "server failure.");
                jmsexception.printStackTrace();
                throw jmsexception;
            }
        }
    }

    public ExceptionListener getExceptionListener() throws JMSException
    {
        return exceptionListener;
    }

    public void setExceptionListener(ExceptionListener exceptionlistener)
            throws JMSException
    {
        exceptionListener = exceptionlistener;
    }

    public boolean isStopping()
    {
        return stopping;
    }

    /**
     * stopping is set before the socket closes, so when the receiving thread's next read fails,
     * run() sees a requested shutdown, tells no listener, and ends; request methods then throw
     * connectionLost.
     */
    public void close() throws JMSException
    {
        stopping = true;

        try
        {
            if (socket != null)
            {
                socket.close();
            }
        }
        catch (IOException ioexception)
        {}
    }

    /**
     * Claims an M4 slot, asks for one message with timeout Integer.MAX_VALUE, and waits. The
     * message reaches consumer.onMessage through readMessage on the receiving thread before the
     * slot is answered; the return value is the code from the reply's first frame.
     */
    public int receiveMessage(JmsConsumer consumer, String uri, String portname)
            throws JMSException
    {
        String header = "M4";

        int lock = getNewRespLock(header);

        sendSignalForReceive(consumer, Integer.MAX_VALUE, "", portname);

        return getDealResponse(header, lock).resp;
    }

    /**
     * Same as the blocking form but passes the given timeout to the server.
     */
    public int receiveMessage(JmsConsumer consumer, long timeout, String uri,
            String portname) throws JMSException
    {
        String header = "M4";

        int lock = getNewRespLock(header);

        sendSignalForReceive(consumer, timeout, "", portname);
        return getDealResponse(header, lock).resp;
    }

    /**
     * Same as the blocking form with timeout 0.
     */
    public int receiveNoWait(JmsConsumer consumer, String uri, String portname)
            throws JMSException
    {
        String header = "M4";

        int lock = getNewRespLock(header);

        sendSignalForReceive(consumer, 0, "", portname);

        return getDealResponse(header, lock).resp;
    }

    /**
     * Writes an M4 request: the two strings, the consumer's registerid and the timeout. It claims
     * no slot itself, since the receive methods claim one first, and every write failure is
     * reported as connectionLost.
     */
    public void sendSignalForReceive(JmsConsumer consumer, long timeout,
            String url, String portname) throws JMSException
    {
        if (stopping)
        {
            throw new JMSException(connectionLost);
        }

        try
        {
            synchronized (writeLock)
            {
                output.writeByte('M');
                output.writeByte(4);
                writeString(url);
                writeString(portname);
                output.writeInt(consumer.registerid);
                output.writeLong(timeout);
                trans.sendMessage(baos);
            }

        }
        catch (IOException exp)
        {
            throw new JMSException(connectionLost);
        }
        catch (NullPointerException e1)
        {
            throw new JMSException(connectionLost);
        }
    }

    /**
     * Forwards start to every live consumer; null entries are free slots.
     */
    public void onStarted()
    {
        if (consumers != null)
        {
            for (int index = 0; index < consumers.size(); index++)
            {
                JmsConsumer consumer = (JmsConsumer) consumers.elementAt(index);
                if (consumer != null)
                    consumer.onStarted();
            }
        }
    }

    public void onStopping()
    {
    }

    /**
     * S1 carries the session id and is answered by one return-code frame; a -1 code throws the
     * server's reason from dealResponse.
     */
    public void commit() throws JMSException
    {
        String header = "S1";
        int lock = getNewRespLock(header);

        if (stopping)
        {
            throw new JMSException(connectionLost);
        }

        synchronized (writeLock)
        {
            try
            {
                output.writeByte('S');
                output.writeByte(1);
                output.writeInt(sessionId);

                output.flush();

                trans.sendMessage(baos);
            }
            catch (IOException exp)
            {
                throw new JMSException(exp.getMessage());
            }
            catch (NullPointerException e1)
            {
                throw new JMSException(connectionLost);
            }
        }

        dealResponse(header, lock);

    }

    /**
     * Same request shape as commit, with request code 2.
     */
    public void rollback() throws JMSException
    {
        String header = "S2";
        int lock = getNewRespLock(header);

        if (stopping)
        {
            throw new JMSException(connectionLost);
        }

        synchronized (writeLock)
        {
            try
            {
                output.writeByte('S');
                output.writeByte(2);
                output.writeInt(sessionId);
                output.flush();

                trans.sendMessage(baos);
            }
            catch (IOException exp)
            {
                throw new JMSException(exp.getMessage());
            }
            catch (NullPointerException e1)
            {
                throw new JMSException(connectionLost);
            }
        }

        dealResponse(header, lock);
    }

    /**
     * Reads the request-code byte and delegates; run() reads that byte itself and calls the
     * two-argument form.
     */
    private void receiveResponse(byte byteMsgType) throws IOException, JMSException
    {
        byte lockIndex = input.readByte();

        receiveResponse(byteMsgType, lockIndex);
    }

    /**
     * Matches one reply frame to its waiting slot. The header is rebuilt from the type letter and
     * the code byte as a decimal, so 'S' with code 0 gives "S0", the tag sessionCreate put on its
     * slot. A frame with no matching slot is ignored.
     */
    private void receiveResponse(byte byteMsgType, byte lockIndex)
            throws IOException, JMSException
    {
        String indexStr = ((char) byteMsgType) + "" + lockIndex;
        if (Trace.isOn)
            System.out.println("indexStr=" + indexStr);
        
        ResponseLock lockResponse = getResponseLock(indexStr);

        if (lockResponse == null)
        {
            return;
        }

        int retcode = 100;
        String errorStr = null;

        // the response still has a data frame to read
        if (lockResponse.hasFrame)
        {
            if (indexStr.equalsIgnoreCase("M4"))
            {
                // For M4 the data frame is a message, delivered to its consumer before the slot is
                // answered.
                readMessage();
            }
            else
                lockResponse.data2 = readString();
        }
        else
        {
            // First or only frame: an int return code, and on -1 an error string that ends the
            // request at once.
            retcode = input.readInt();
            if (retcode == -1)
            {
                errorStr = readString();
                synchronized (lockResponse)
                {
                    lockResponse.resp = (byte) retcode;
                    lockResponse.reason = errorStr;

                    // indicate the status is ready
                    lockResponse.status = 2;
                    lockResponse.notify();

                    lockResponse.doesSignalCome = true;
                }
                return;
            }
        }

        if (lockResponse != null)
        {
            synchronized (lockResponse)
            {

                // Example for S0: frame one carries code 0, so hasFrame becomes true and data1
                // goes from 0 to 100 without waking the caller; frame two is read into data2, say
                // "7", then status becomes 2 and the caller wakes. For S1, S2, S3, R1, R2 and A0,
                // hasFrame stays false and the single frame answers the slot at once, leaving resp
                // at its init value 0.
                if (indexStr.equalsIgnoreCase("S0")
                        || indexStr.equalsIgnoreCase("R0")
                        || indexStr.equalsIgnoreCase("M1")
                        || indexStr.equalsIgnoreCase("M4"))
                {
                    lockResponse.hasFrame = true;
                }

                // data1 doubles as a first-frame marker. When it is 0, the return-code frame has
                // just arrived, so the code is kept, data1 becomes 100 and the caller is not
                // woken. On the data frame data1 is already 100, so the slot is answered instead.
                if (lockResponse.data1 == 0 && lockResponse.hasFrame)
                {
                    lockResponse.resp = (byte) retcode;
                    lockResponse.data1 = 100;
                }
                else
                {
                    // indicate the status is ready
                    lockResponse.status = 2;
                    // indicate that a packet has been received
                    lockResponse.hasFrame = false;
                }

                // If no data processing needs to be
                // received, notify the waiting thread
                if (!lockResponse.hasFrame)
                {
                    lockResponse.notify();
                    lockResponse.doesSignalCome = true;
                }
            }
        }
    }

    /**
     * Waits for the slot, frees it, and returns data2, or throws when the code is -1 with a
     * reason. A failed S0 closes this object first, and reasons that Utils.isInvalidSelectorError
     * accepts become InvalidSelectorException. A -1 code without a reason returns data2 normally.
     */
    private String dealResponse(String header, int lock) throws JMSException
    {
        ResponseLock lockResponse = (ResponseLock) responseLocks.elementAt(lock);
        lockResponse.linkedStr = header.trim();
        lockResponse.check(true);

        if (lockResponse.resp == -1 && (lockResponse.reason) != null)
        {
            if (header.equals("S0"))
                close();// the related connection does not work, so close it.

            if (Utils.isInvalidSelectorError(lockResponse.reason))
            {
                throw new InvalidSelectorException(lockResponse.reason
                        + " Or the type of selector string" 
                        + " is not supported by this jms provider");
            }
            else
            {
                throw new JMSException(lockResponse.reason);
            }
        }

        return lockResponse.data2;
    }


    /**
     * Like dealResponse, but returns the slot itself for its code and does not throw for the
     * reasons "No Message" and "Session Close", so a receive that finds nothing returns -1 instead
     * of failing.
     */
    private ResponseLock getDealResponse(String header, int lock)
            throws JMSException
    {
        ResponseLock lockResponse = (ResponseLock) responseLocks.elementAt(lock);
        lockResponse.linkedStr = header.trim();

        lockResponse.check(true);

        if (lockResponse.resp == -1 && (lockResponse.reason) != null)
        {
            // Not if no message and session is closing.
            if (!(lockResponse.reason).equals("No Message")
                && !(lockResponse.reason).equals("Session Close")) {
                throw new JMSException(lockResponse.reason);
            }
        }

        return lockResponse;
    }

    /**
     * Answers every busy slot with code -1 and a socket-closed reason, so each waiting caller's
     * dealResponse throws that reason. hasLockWait is overwritten for each slot, so close() runs
     * only when the last slot in the vector was not busy, or when there are no slots.
     */
    private void doSocketClosedUnexcept(Exception cause) throws JMSException
    {
        ResponseLock lockResponse = null;

        // whether the last checked lock had a waiting caller
        boolean hasLockWait = false;

        for (int i = 0; i < responseLocks.size(); i++)
        {
            lockResponse = (ResponseLock) responseLocks.elementAt(i);
            if (lockResponse.status == 1)
            {
                synchronized (lockResponse)
                {
                    lockResponse.resp = -1;
                    lockResponse.reason = "Socket is closed unexceptly!";

                    // status changes after notify but inside the monitor, so the woken waiter sees
                    // 2 once it reacquires it.
                    lockResponse.notify();
                    // indicate the status is ready
                    lockResponse.status = 2;

                    hasLockWait = true;
                }
            }
            else
                hasLockWait = false;
        }

        if (!hasLockWait)
            close();
    }

}
