package pelbevia.jms;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import pelbevia.jms.client.DealMessage;
import pelbevia.jms.client.JmsConnection;
import pelbevia.jms.client.JmsConsumer;
import pelbevia.jms.client.JmsProducer;
import pelbevia.jms.client.JmsQueue;
import pelbevia.jms.client.JmsQueueBrowser;
import pelbevia.jms.client.JmsTemporaryQueue;
import pelbevia.jms.client.JmsTemporaryTopic;
import pelbevia.jms.client.JmsTopic;
import pelbevia.jms.client.JmsTopicSubscriber;
import pelbevia.jms.client.MsgConfItem;

/**
 * The Session of this provider. Each session talks to the server over its own DealMessage. Sends
 * of a transacted session are held here until commit; what a session receives stays held on the
 * server until it is acknowledged or committed.
 */
public class SessionBase implements Session
{
    /**
     * How long, in milliseconds, the delivery thread waits for one listener's message.
     */
    static final int POLL_TIME = 200;

    public DealMessage con;
    protected boolean bClosed = false;
    boolean transacted;
    int acknowledgeMode;

    Vector consumers = new Vector();
    Vector listenConsumers = new Vector();
    /**
     * MsgConfItem of every send since the last commit or rollback.
     */
    Vector pendingSends = new Vector();
    /**
     * The consumers made by addConnectionConsumer, by destination.
     */
    Hashtable connectionConsumers = new Hashtable();
    int maxMessages = 1;
    MessageListener messageListener = null;
    /**
     * Last message handed to the application, acknowledged by Message.acknowledge.
     */
    Msg lastReceived = null;
    Thread deliveryThread = null;

    public SessionBase(DealMessage con, boolean transacted, int acknowledgeMode)
    {
        this.con = con;
        this.transacted = transacted;
        this.acknowledgeMode = acknowledgeMode;
    }

    public DealMessage getConnection()
    {
        return con;
    }

    public boolean getCloseStatus()
    {
        return bClosed;
    }

    /**
     * Work is refused once the session is closed.
     */
    public void checkTransactionStatus() throws JMSException
    {
        if (bClosed)
            throw new javax.jms.IllegalStateException("Session is closed");
    }

    public void addConsumer(JmsConsumer consumer)
    {
        consumers.addElement(consumer);
    }

    public void removeConsumer(JmsConsumer consumer)
    {
        consumers.removeElement(consumer);
        listenConsumers.removeElement(consumer);
    }

    // Message factories

    public Message createMessage() throws JMSException
    {
        checkTransactionStatus();
        return new Msg(this);
    }

    public TextMessage createTextMessage() throws JMSException
    {
        checkTransactionStatus();
        return new TextMsg(this);
    }

    public TextMessage createTextMessage(String text) throws JMSException
    {
        checkTransactionStatus();
        return new TextMsg(this, text);
    }

    public BytesMessage createBytesMessage() throws JMSException
    {
        checkTransactionStatus();
        return new BytesMsg(this);
    }

    public MapMessage createMapMessage() throws JMSException
    {
        checkTransactionStatus();
        return new MapMsg(this);
    }

    public StreamMessage createStreamMessage() throws JMSException
    {
        checkTransactionStatus();
        return new StreamMsg(this);
    }

    public ObjectMessage createObjectMessage() throws JMSException
    {
        checkTransactionStatus();
        return new ObjectMsg(this);
    }

    public ObjectMessage createObjectMessage(Serializable object) throws JMSException
    {
        checkTransactionStatus();
        return new ObjectMsg(this, object);
    }

    // Destinations

    public Queue createQueue(String queueName) throws JMSException
    {
        checkTransactionStatus();
        return new JmsQueue(queueName);
    }

    public Topic createTopic(String topicName) throws JMSException
    {
        checkTransactionStatus();
        return new JmsTopic(topicName);
    }

    /**
     * The name carries the marker by which consumers and the connection's local store know a
     * temporary destination.
     */
    public TemporaryQueue createTemporaryQueue() throws JMSException
    {
        checkTransactionStatus();
        JmsConnection connection = con.getConnection();
        int[] id = connection.getTempId(Dest.TEMPQUEUE);
        return new JmsTemporaryQueue(connection, id[0], "<<Temporary Queue>>" + id[0] + "_" + id[1], id[1]);
    }

    public TemporaryTopic createTemporaryTopic() throws JMSException
    {
        checkTransactionStatus();
        JmsConnection connection = con.getConnection();
        int[] id = connection.getTempId(Dest.TEMPTOPIC);
        return new JmsTemporaryTopic(connection, id[0], "<<Temporary Topic>>" + id[0] + "_" + id[1], id[1]);
    }

    // Producers and consumers

    public MessageProducer createProducer(Destination destination) throws JMSException
    {
        checkTransactionStatus();
        return new JmsProducer(this, (Dest) destination);
    }

    public MessageConsumer createConsumer(Destination destination) throws JMSException
    {
        return createConsumer(destination, null, false);
    }

    public MessageConsumer createConsumer(Destination destination, String messageSelector)
            throws JMSException
    {
        return createConsumer(destination, messageSelector, false);
    }

    public MessageConsumer createConsumer(Destination destination, String messageSelector,
            boolean noLocal) throws JMSException
    {
        if (destination == null)
            throw new InvalidDestinationException("Parameter destination can not be null");
        checkTransactionStatus();
        // a temporary destination is served by the connection that made it alone
        if ((destination instanceof JmsTemporaryQueue || destination instanceof JmsTemporaryTopic)
                && JmsConnection.tempOwner(destination) != con.getConnection())
            throw new JMSException("TemporaryQueue must be used in same connection in this jms provider");
        if (destination instanceof Topic)
            return register(new JmsTopicSubscriber(this, (JmsTopic) destination, "", messageSelector, noLocal));
        Dest dest = (Dest) destination;
        return register(new JmsConsumer(this, dest.tableid, dest.name, dest.ttype, dest.creationTime, "", messageSelector));
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException
    {
        return createDurableSubscriber(topic, name, null, false);
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector,
            boolean noLocal) throws JMSException
    {
        if (topic == null)
            throw new InvalidDestinationException("Parameter topic can not be null");
        checkTransactionStatus();
        return (TopicSubscriber) register(new JmsTopicSubscriber(this, (JmsTopic) topic, name, messageSelector, noLocal));
    }

    public void unsubscribe(String name) throws JMSException
    {
        checkTransactionStatus();
        con.unSubscribe(name);
    }

    public QueueBrowser createBrowser(Queue queue) throws JMSException
    {
        return createBrowser(queue, null);
    }

    /**
     * The browser is filled at once with what the queue holds, without taking it; this needs the
     * connection started, as every receive does.
     */
    public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException
    {
        if (queue == null)
            throw new InvalidDestinationException("Parameter queue can not be null");
        checkTransactionStatus();
        JmsQueueBrowser browser = new JmsQueueBrowser(this, (JmsQueue) queue, "", messageSelector);
        register(browser);
        Message msg;
        if (con.getConnection().isStarted())
            while ((msg = browser.receiveOnlyNoWait()) != null)
                deliverMessage(browser.getMessageListener(), (Msg) msg);
        return browser;
    }

    /**
     * A consumer of a temporary destination is served by the connection that made it; any other
     * is registered with the server.
     */
    JmsConsumer register(JmsConsumer consumer) throws JMSException
    {
        if (consumer.isTempQueue)
        {
            con.register(consumer, false);
            return consumer;
        }
        try
        {
            con.register(consumer, true);
        }
        catch (JMSException e)
        {
            removeConsumer(consumer);
            throw e;
        }
        return consumer;
    }

    // Transactions and acknowledgement

    public boolean getTransacted() throws JMSException
    {
        checkTransactionStatus();
        return transacted;
    }

    public int getAcknowledgeMode() throws JMSException
    {
        checkTransactionStatus();
        return acknowledgeMode;
    }

    public void sendMessage(Msg msg, MsgConfItem conf) throws JMSException
    {
        if (transacted)
            pendingSends.addElement(conf);
        else
            con.sendMessage(msg, 0);
    }

    /**
     * Sends what was held, each with the settings of its own send, then settles what was
     * received.
     */
    public void commit() throws JMSException
    {
        checkTransacted();
        for (int i = 0; i < pendingSends.size(); i++)
            con.sendMessage(((MsgConfItem) pendingSends.elementAt(i)).putItemToMsg(), 0);
        pendingSends.removeAllElements();
        con.commit();
    }

    public void rollback() throws JMSException
    {
        checkTransacted();
        pendingSends.removeAllElements();
        con.rollback();
    }

    private void checkTransacted() throws JMSException
    {
        checkTransactionStatus();
        if (!transacted)
            throw new javax.jms.IllegalStateException("Session is not transacted");
    }

    /**
     * The server hands out again what this session has not acknowledged.
     */
    public void recover() throws JMSException
    {
        checkTransactionStatus();
        if (transacted)
            throw new javax.jms.IllegalStateException("Session is transacted");
        lastReceived = null;
        con.rollback();
    }

    /**
     * Settles a message the application now has: at once, unless the session is transacted or
     * acknowledges by client; a browser's messages stay on the queue.
     */
    public void onMessage(Msg msg, JmsConsumer consumer) throws JMSException
    {
        if (transacted || consumer.browseOnly)
            return;
        lastReceived = msg;
        if (acknowledgeMode != CLIENT_ACKNOWLEDGE)
            con.sendAck(msg);
    }

    public void ack() throws JMSException
    {
        if (lastReceived != null && !transacted && acknowledgeMode == CLIENT_ACKNOWLEDGE)
        {
            con.sendAck(lastReceived);
            lastReceived = null;
        }
    }

    // Asynchronous delivery

    public void deliverMessage(MessageListener listener, Msg msg)
    {
        try
        {
            listener.onMessage(msg);
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
        }
    }

    public void setMessageListener(JmsConsumer consumer)
    {
        synchronized (listenConsumers)
        {
            if (!listenConsumers.contains(consumer))
                listenConsumers.addElement(consumer);
            if (deliveryThread == null)
            {
                deliveryThread = new Thread(this::deliverMessages);
                deliveryThread.setDaemon(true);
                deliveryThread.start();
            }
        }
    }

    public void unsetMessageListener(JmsConsumer consumer)
    {
        listenConsumers.removeElement(consumer);
    }

    /**
     * The delivery thread: while the connection is started it asks the server for a message for
     * each consumer with a listener in turn; it ends when the session closes.
     */
    void deliverMessages()
    {
        JmsConnection connection = con.getConnection();
        try
        {
            while (!bClosed)
            {
                if (!connection.isStarted() || listenConsumers.isEmpty())
                {
                    Thread.sleep(POLL_TIME);
                    continue;
                }
                Object[] listening = listenConsumers.toArray();
                for (int i = 0; i < listening.length && !bClosed; i++)
                {
                    JmsConsumer consumer = (JmsConsumer) listening[i];
                    Msg msg = (Msg) consumer.receiveOnly(POLL_TIME);
                    // a message that came just as the connection stopped waits for its start
                    while (msg != null && !connection.isStarted() && !bClosed)
                        Thread.sleep(POLL_TIME);
                    MessageListener listener = consumer.getMessageListener();
                    if (msg != null && listener != null)
                    {
                        deliverMessage(listener, msg);
                        onMessage(msg, consumer);
                    }
                }
            }
        }
        catch (Exception e)
        {
            if (!bClosed)
                e.printStackTrace();
        }
    }

    public void onStarted()
    {
        con.onStarted();
    }

    // Connection consumers

    public void addConnectionConsumer(Destination destination, String messageSelector,
            int maxMessages, String subscriptionName) throws JMSException
    {
        this.maxMessages = maxMessages;
        if (connectionConsumers.get(destination.toString()) == null)
            connectionConsumers.put(destination.toString(), subscriptionName == null
                    ? createConsumer(destination, messageSelector)
                    : createDurableSubscriber((Topic) destination, subscriptionName, messageSelector, false));
    }

    public MessageListener getMessageListener() throws JMSException
    {
        return messageListener;
    }

    public void setMessageListener(MessageListener listener) throws JMSException
    {
        messageListener = listener;
    }

    /**
     * Hands up to maxMessages waiting messages of each connection consumer to this session's
     * listener.
     */
    public void run()
    {
        Object[] attached = connectionConsumers.values().toArray();
        try
        {
            for (int i = 0; i < attached.length; i++)
            {
                JmsConsumer consumer = (JmsConsumer) attached[i];
                Msg msg;
                for (int n = 0; n < maxMessages && (msg = (Msg) consumer.receiveOnlyNoWait()) != null; n++)
                {
                    deliverMessage(messageListener, msg);
                    onMessage(msg, consumer);
                }
            }
        }
        catch (JMSException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Closes the consumers, ends the delivery thread, then closes the session on the server.
     */
    public void close() throws JMSException
    {
        if (bClosed)
            return;
        bClosed = true;
        if (deliveryThread != null && deliveryThread != Thread.currentThread())
        {
            try
            {
                deliveryThread.join(POLL_TIME * 5);
            }
            catch (InterruptedException e)
            {
            }
        }
        Object[] open = consumers.toArray();
        for (int i = 0; i < open.length; i++)
            ((JmsConsumer) open[i]).close();
        if (!con.isStopping())
            con.sessionClose();
    }
}
