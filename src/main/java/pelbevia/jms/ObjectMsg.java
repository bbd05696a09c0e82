package pelbevia.jms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;
import javax.jms.ObjectMessage;

public class ObjectMsg extends Msg implements ObjectMessage {
    boolean readOnly = false;

    public ObjectMsg(SessionBase session, Serializable body) throws JMSException {
        this(session);
        setObject(body);
    }


    public ObjectMsg(SessionBase session) throws JMSException {
        this.session = session;
        this.messageType = MESSAGE_TYPE_OBJECT;
        clearBody();
    }


    /**
     * client reset message
     *
     * @throws JMSException JMS exception from jms provider
     */
    public void reset() throws JMSException {
        readOnly = true;
    }

    /**
     * client clear message body
     *
     * @throws JMSException JMS exception from jms provider
     */
    public void clearBody() throws JMSException {
        super.clearBody();
        readOnly = false;
        this.buffer = null;
        this.dataSize = 0;
    }

    /**
     * marks the message body as read-only
     */
    void onRead() {
        readOnly = true;
    }

    /**
     * marks the message body as writable
     */
    void onWrite() {
        readOnly = false;
    }

    /**
     * get the message type
     *
     * @return byte
     */
    byte getMessageType()  {
        return MESSAGE_TYPE_OBJECT;
    }

    /**
     * set the object to the message body
     *
     * @param body Serializable
     * @throws JMSException JMS exception from jms provider
     */
    public void setObject(Serializable body) throws JMSException {
        if (readOnly)
            throw new MessageNotWriteableException("message is read-only");
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(body);
            oos.flush();
            this.buffer = baos.toByteArray();
            this.dataSize = buffer.length;

        } catch (IOException ex) {
            throw new JMSException(ex.toString());
        }
    }

    /**
     * get the object from the message body
     *
     * @return Serializable
     * @throws JMSException JMS exception from jms provider
     */
    public Serializable getObject() throws JMSException {
        if (this.dataSize <= 0) {
            return null;
        }
        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(this.buffer, 0, this.dataSize));
            return (Serializable) ois.readObject();
        } catch (Exception ex) {
            throw new JMSException(ex.toString());
        }
    }
}
