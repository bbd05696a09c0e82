/*
 * Exercises SessionBase and the queue and topic sessions against the server started by
 * ServerTestBase. The tests cover each body type, timed receives, expiry, listeners, topics and
 * durable subscriptions, selectors, browsing, transactions, client acknowledgement, temporary
 * destinations, connection loss, connection consumers, stop and start, factory addresses, the
 * Transporter's header reading and closed sessions. Most tests get sessions from session(), which
 * opens one started connection per test and reuses it; tests that build a connection themselves
 * store it in connection so the shared @After closes it. Timed receives bound each wait, so a
 * missing message fails the test instead of hanging it.
 */
package pelbevia.jms;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.*;

import org.junit.Test;

import pelbevia.jms.client.JmsConnection;
import pelbevia.jms.client.JmsConnectionFactory;
import pelbevia.jms.client.Transporter;
import server.MessageServer;

/**
 * The messaging jobs of SessionBase and the queue and topic sessions, against the server stand-in.
 */
public class SessionTest extends ServerTestBase
{
    @Test
    public void queueSessionSendsAndReceivesEachBodyType() throws Exception
    {
        QueueConnection qc = factory.createQueueConnection();
        // Stored in the inherited field so the base class closes it after the test.
        connection = qc;
        qc.start();
        QueueSession session = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("q.bodies");
        QueueSender sender = session.createSender(queue);

        TextMessage text = session.createTextMessage("hello");
        text.setStringProperty("color", "red");
        text.setBooleanProperty("flag", true);
        text.setJMSCorrelationID("corr-1");
        text.setJMSType("greeting");
        sender.send(text);
        MapMessage map = session.createMapMessage();
        map.setInt("n", 7);
        map.setString("s", "x");
        sender.send(map);
        BytesMessage bytes = session.createBytesMessage();
        bytes.writeBytes(new byte[] {1, 2, 3});
        bytes.writeUTF("tail");
        sender.send(bytes);
        StreamMessage stream = session.createStreamMessage();
        stream.writeInt(42);
        stream.writeString("s");
        sender.send(stream);
        sender.send(session.createObjectMessage(new ArrayList<>(List.of("a", "b"))));
        // Non-persistent, priority 4, and a time to live of 0, meaning no expiry.
        sender.send(session.createMessage(), DeliveryMode.NON_PERSISTENT, 4, 0);

        QueueReceiver receiver = session.createReceiver(queue);
        TextMessage t = (TextMessage) receiver.receive(2000);
        assertEquals("hello", t.getText());
        assertEquals("red", t.getStringProperty("color"));
        assertTrue(t.getBooleanProperty("flag"));
        assertEquals("corr-1", t.getJMSCorrelationID());
        assertEquals("greeting", t.getJMSType());
        // Sending wrote the server's id into the sent object, and the received copy carries the
        // same id.
        assertEquals(text.getJMSMessageID(), t.getJMSMessageID());
        assertEquals("Queue:q.bodies", t.getJMSDestination().toString());
        MapMessage m = (MapMessage) receiver.receive(2000);
        assertEquals(7, m.getInt("n"));
        assertEquals("x", m.getString("s"));
        BytesMessage b = (BytesMessage) receiver.receive(2000);
        // Nine bytes: three raw bytes, then writeUTF's two-byte length prefix and the four bytes
        // of tail.
        assertEquals(9, b.getBodyLength());
        byte[] three = new byte[3];
        assertEquals(3, b.readBytes(three));
        assertArrayEquals(new byte[] {1, 2, 3}, three);
        assertEquals("tail", b.readUTF());
        StreamMessage s = (StreamMessage) receiver.receive(2000);
        assertEquals(42, s.readInt());
        assertEquals("s", s.readString());
        // The ArrayList comes back as an equal list after serialization.
        assertEquals(List.of("a", "b"), ((ObjectMessage) receiver.receive(2000)).getObject());
        Message plain = receiver.receive(2000);
        assertEquals(DeliveryMode.NON_PERSISTENT, plain.getJMSDeliveryMode());
        // All six sends were received in order, so the queue is now empty.
        assertNull(receiver.receiveNoWait());
    }

    @Test
    public void receiveOnAnEmptyQueueWaitsItsTimeoutThenGivesNull() throws Exception
    {
        Session session = session(false, Session.AUTO_ACKNOWLEDGE);
        MessageConsumer consumer = session.createConsumer(session.createQueue("q.empty"));
        assertNull(consumer.receiveNoWait());
        long start = System.currentTimeMillis();
        assertNull(consumer.receive(300));
        // The 50 ms margin below the 300 ms timeout allows for timer granularity while still
        // showing that receive waited.
        assertTrue(System.currentTimeMillis() - start >= 250);
    }

    @Test
    public void timeToLiveIsWholeSecondsAndAnExpiredMessageIsGone() throws Exception
    {
        Session session = session(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("q.ttl");
        MessageProducer producer = session.createProducer(queue);
        try
        {
            // A time to live under one second is refused at send.
            producer.send(session.createMessage(), DeliveryMode.PERSISTENT, 4, 500);
            fail();
        }
        catch (JMSException expected)
        {
        }
        Message shortLived = session.createMessage();
        producer.send(shortLived, DeliveryMode.PERSISTENT, 4, 1001);
        // Expiration is kept in whole seconds, with 1001 ms rounding up to 2, not as an absolute
        // time.
        assertEquals(2, shortLived.getJMSExpiration());
        producer.send(session.createMessage(), DeliveryMode.PERSISTENT, 4, 1000);
        // After 1.2 seconds the 1000 ms message has expired, and only the 2-second one is left to
        // receive.
        Thread.sleep(1200);
        MessageConsumer consumer = session.createConsumer(queue);
        assertEquals(2, consumer.receive(2000).getJMSExpiration());
        assertNull(consumer.receiveNoWait());
    }

    /** A pool of one server session that runs pooled on a new thread. */
    static ServerSessionPool pool(Session pooled)
    {
        // The pool returns the same server session every time; its start runs pooled, a Runnable
        // session, on a new thread.
        ServerSession serverSession = new ServerSession()
        {
            public Session getSession()
            {
                return pooled;
            }

            public void start()
            {
                new Thread(pooled).start();
            }
        };
        return () -> serverSession;
    }

    /** A listener that adds each text to got, then counts down. */
    static MessageListener collect(List<String> got, CountDownLatch latch)
    {
        // Counting down only after the add means a test that awaits the latch sees every text
        // already in the list.
        return msg -> {
            try
            {
                got.add(((TextMessage) msg).getText());
            }
            catch (JMSException e)
            {
                // Wrapped because onMessage cannot throw JMSException.
                throw new RuntimeException(e);
            }
            latch.countDown();
        };
    }

    @Test
    public void listenerGetsMessagesSentAfterIt() throws Exception
    {
        Session session = session(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("q.listener");
        // Synchronized because the listener adds from another thread.
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch two = new CountDownLatch(2);
        session.createConsumer(queue).setMessageListener(collect(got, two));
        // A second session of the same connection, since session() reuses the open connection.
        MessageProducer producer = session(false, Session.AUTO_ACKNOWLEDGE).createProducer(queue);
        producer.send(session.createTextMessage("one"));
        producer.send(session.createTextMessage("two"));
        assertTrue(two.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("one", "two"), got);
    }

    @Test
    public void topicSessionPublishesToEverySubscriber() throws Exception
    {
        TopicConnection tc = factory.createTopicConnection();
        connection = tc;
        tc.start();
        TopicSession session = tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = session.createTopic("t.news");
        TopicSubscriber first = session.createSubscriber(topic);
        // Two subscribers on one topic each get their own copy of the message.
        TopicSubscriber second = session.createSubscriber(topic);
        session.createPublisher(topic).publish(session.createTextMessage("news"));
        assertEquals("news", ((TextMessage) first.receive(2000)).getText());
        assertEquals("news", ((TextMessage) second.receive(2000)).getText());
        // One publish yields exactly one copy per subscriber.
        assertNull(first.receiveNoWait());
    }

    @Test
    public void durableSubscriptionCollectsWhileClosedUntilUnsubscribed() throws Exception
    {
        Session session = session(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = session.createTopic("t.durable");
        MessageProducer producer = session.createProducer(topic);
        // Creating and closing the subscriber registers sub1, so the next send is kept for it
        // while no subscriber is open.
        session.createDurableSubscriber(topic, "sub1").close();
        producer.send(session.createTextMessage("while closed"));
        TopicSubscriber again = session.createDurableSubscriber(topic, "sub1");
        assertEquals("while closed", ((TextMessage) again.receive(2000)).getText());
        again.close();
        session.unsubscribe("sub1");
        producer.send(session.createTextMessage("after unsubscribe"));
        // After unsubscribe, a new sub1 starts empty: the message sent in between is not held for
        // it.
        assertNull(session.createDurableSubscriber(topic, "sub1").receive(300));
        try
        {
            // Unsubscribing a name that was never subscribed must throw JMSException.
            session.unsubscribe("never-subscribed");
            fail();
        }
        catch (JMSException expected)
        {
        }
    }

    @Test
    public void selectorPicksMatchingMessagesAndABadOneIsRefused() throws Exception
    {
        Session session = session(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("q.selector");
        MessageProducer producer = session.createProducer(queue);
        for (String color : new String[] {"blue", "red"})
        {
            TextMessage msg = session.createTextMessage(color);
            msg.setStringProperty("color", color);
            msg.setBooleanProperty("urgent", color.equals("red"));
            producer.send(msg);
        }
        // Only red has both matching properties, so blue stays on the queue for the next consumer.
        MessageConsumer reds = session.createConsumer(queue, "color = 'red' AND urgent = TRUE");
        assertEquals("red", ((TextMessage) reds.receive(2000)).getText());
        assertNull(reds.receiveNoWait());
        MessageConsumer priority = session.createConsumer(queue, "JMSPriority = 4");
        // Blue was sent with the default priority 4, so a selector on the JMSPriority header
        // matches it.
        assertEquals("blue", ((TextMessage) priority.receive(2000)).getText());
        try
        {
            // A malformed selector is refused when the consumer is created, not at receive time.
            session.createConsumer(queue, "color = = 'red'");
            fail();
        }
        catch (InvalidSelectorException expected)
        {
        }
    }

    @Test
    public void browserListsTheQueueWithoutTakingIt() throws Exception
    {
        Session session = session(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("q.browse");
        MessageProducer producer = session.createProducer(queue);
        producer.send(session.createTextMessage("a"));
        producer.send(session.createTextMessage("b"));
        // The browser sees both messages in order and leaves them for the consumer below.
        Enumeration e = session.createBrowser(queue).getEnumeration();
        assertEquals("a", ((TextMessage) e.nextElement()).getText());
        assertEquals("b", ((TextMessage) e.nextElement()).getText());
        assertFalse(e.hasMoreElements());
        MessageConsumer consumer = session.createConsumer(queue);
        assertEquals("a", ((TextMessage) consumer.receive(2000)).getText());
        assertEquals("b", ((TextMessage) consumer.receive(2000)).getText());
    }

    @Test
    public void transactedSessionHoldsSendsUntilCommitAndRedeliversOnRollback() throws Exception
    {
        Session tx = session(true, Session.SESSION_TRANSACTED);
        Session plain = session(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = tx.createQueue("q.tx");
        MessageConsumer watcher = plain.createConsumer(queue);
        MessageProducer producer = tx.createProducer(queue);
        producer.send(tx.createTextMessage("dropped"));
        // Rollback discards the uncommitted send of dropped, so it never reaches the queue.
        tx.rollback();
        producer.send(tx.createTextMessage("kept"), DeliveryMode.PERSISTENT, 7, 0);
        // The 300 ms wait shows the send is still held by the transaction.
        assertNull(watcher.receive(300));
        tx.commit();
        TextMessage kept = (TextMessage) watcher.receive(2000);
        assertEquals("kept", kept.getText());
        assertEquals(7, kept.getJMSPriority());
        // Only kept arrived; dropped is gone.
        assertNull(watcher.receiveNoWait());
        // Closed so that taken, sent next, goes to the transacted consumer instead of the watcher.
        watcher.close();

        plain.createProducer(queue).send(plain.createTextMessage("taken"));
        MessageConsumer consumer = tx.createConsumer(queue);
        assertFalse(consumer.receive(2000).getJMSRedelivered());
        // Rolling back a transacted receive returns the message to the queue, and the next receive
        // marks it redelivered.
        tx.rollback();
        Message again = consumer.receive(2000);
        assertTrue(again.getJMSRedelivered());
        // Commit takes the message for good, so nothing comes back.
        tx.commit();
        assertNull(consumer.receive(300));
        try
        {
            // commit on a session that is not transacted throws IllegalStateException.
            plain.commit();
            fail();
        }
        catch (javax.jms.IllegalStateException expected)
        {
        }
    }

    @Test
    public void clientAcknowledgeSettlesOnlyOnAcknowledgeAndRecoverHandsBack() throws Exception
    {
        Session session = session(false, Session.CLIENT_ACKNOWLEDGE);
        Queue queue = session.createQueue("q.client");
        session.createProducer(queue).send(session.createTextMessage("m"));
        MessageConsumer consumer = session.createConsumer(queue);
        consumer.receive(2000);
        // Recover before acknowledge hands the unacknowledged message back as redelivered.
        session.recover();
        Message again = consumer.receive(2000);
        assertTrue(again.getJMSRedelivered());
        again.acknowledge();
        // After acknowledge, recover has nothing to hand back.
        session.recover();
        assertNull(consumer.receive(300));
    }

    @Test
    public void temporaryQueuesAndTopicsWorkWithinTheirConnection() throws Exception
    {
        Session session = session(false, Session.AUTO_ACKNOWLEDGE);
        TemporaryQueue doomed = session.createTemporaryQueue();
        TemporaryQueue replies = session.createTemporaryQueue();
        MessageConsumer consumer = session.createConsumer(replies);
        MessageProducer producer = session.createProducer(replies);
        // Deleting one temporary queue leaves the connection's other temporary queues working.
        doomed.delete();
        producer.send(session.createTextMessage("r1"));
        producer.send(session.createTextMessage("r2"));
        assertEquals("r1", ((TextMessage) consumer.receive(1000)).getText());
        assertEquals("r2", ((TextMessage) consumer.receive(1000)).getText());
        assertNull(consumer.receiveNoWait());
        TemporaryQueue later = session.createTemporaryQueue();
        session.createProducer(later).send(session.createTextMessage("later"));
        assertEquals("later", ((TextMessage) session.createConsumer(later).receive(1000)).getText());

        // a listener gets each message once, in order
        Session listening = session(false, Session.AUTO_ACKNOWLEDGE);
        TemporaryQueue heardQueue = listening.createTemporaryQueue();
        TemporaryTopic heardTopic = listening.createTemporaryTopic();
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch three = new CountDownLatch(3);
        MessageListener listener = collect(heard, three);
        listening.createConsumer(heardQueue).setMessageListener(listener);
        listening.createConsumer(heardTopic).setMessageListener(listener);
        session.createProducer(heardQueue).send(session.createTextMessage("tq1"));
        session.createProducer(heardTopic).send(session.createTextMessage("tt"));
        session.createProducer(heardQueue).send(session.createTextMessage("tq2"));
        assertTrue(three.await(5, TimeUnit.SECONDS));
        // The latch only proves three arrivals; the extra wait lets any duplicate delivery show up
        // in the size check.
        Thread.sleep(200);
        assertEquals(3, heard.size());
        // The topic message may arrive at any point, but the two queue messages keep their send
        // order.
        assertTrue(heard.toString(), heard.contains("tt") && heard.indexOf("tq1") < heard.indexOf("tq2"));

        TopicConnection tc = factory.createTopicConnection();
        try
        {
            tc.start();
            TopicSession ts = tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            TemporaryTopic topic = ts.createTemporaryTopic();
            TopicSubscriber subscriber = ts.createSubscriber(topic);
            TopicSubscriber second = ts.createSubscriber(topic);
            ts.createPublisher(topic).publish(ts.createTextMessage("t"));
            assertEquals("t", ((TextMessage) subscriber.receive(1000)).getText());
            assertEquals("t", ((TextMessage) second.receive(1000)).getText());
            try
            {
                // A temporary queue of one connection cannot be consumed from another; the exact
                // provider message is checked.
                tc.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(replies);
                fail();
            }
            catch (JMSException e)
            {
                assertEquals("TemporaryQueue must be used in same connection in this jms provider", e.getMessage());
            }
        }
        finally
        {
            // The topic connection is a local variable, not the inherited field, so it is closed
            // here.
            tc.close();
        }
    }

    @Test
    public void exceptionListenerHearsOnceOfALostServerAndNotOfAClose() throws Exception
    {
        List<JMSException> heard = Collections.synchronizedList(new ArrayList<>());
        Connection closed = factory.createConnection();
        closed.setExceptionListener(heard::add);
        closed.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // Closing a connection on purpose must not reach its exception listener.
        closed.close();
        MessageServer lost = new MessageServer(0).start();
        connection = new JmsConnection("localhost", lost.getPort(), null, null);
        connection.setExceptionListener(heard::add);
        // Two sessions on the lost connection, yet the listener must hear of the loss only once.
        connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        lost.close();
        // Polls up to 100 times at 50 ms, five seconds in all, for the first report, then waits
        // 200 ms more so that a second report would be caught.
        for (int i = 0; i < 100 && heard.isEmpty(); i++)
            Thread.sleep(50);
        Thread.sleep(200);
        assertEquals(1, heard.size());
        assertEquals("Connection to JMS server lost", heard.get(0).getMessage());
    }

    @Test
    public void connectionConsumerFeedsTheSessionsOfItsPool() throws Exception
    {
        Session sender = session(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = sender.createQueue("q.pool");
        MessageProducer producer = sender.createProducer(queue);
        producer.send(sender.createTextMessage("p1"));
        producer.send(sender.createTextMessage("p2"));
        // pooled gets its listener before the connection consumer starts feeding it, and two
        // messages count the latch down to zero.
        Session pooled = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        CountDownLatch two = new CountDownLatch(2);
        pooled.setMessageListener(msg -> two.countDown());
        // No selector and at most 5 messages per server session; both queued messages must reach
        // pooled.
        ConnectionConsumer cc = connection.createConnectionConsumer(queue, null, pool(pooled), 5);
        assertTrue(two.await(5, TimeUnit.SECONDS));
        cc.close();
    }

    @Test
    public void stoppedConnectionHoldsDeliveryUntilStart() throws Exception
    {
        Session session = session(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("q.stop");
        CountDownLatch got = new CountDownLatch(1);
        session.createConsumer(queue).setMessageListener(msg -> got.countDown());
        connection.stop();
        session(false, Session.AUTO_ACKNOWLEDGE).createProducer(queue).send(session.createTextMessage("held"));
        // While the connection is stopped, the listener gets nothing for 600 ms; start releases
        // the held message.
        assertFalse(got.await(600, TimeUnit.MILLISECONDS));
        connection.start();
        assertTrue(got.await(5, TimeUnit.SECONDS));

        // a temporary queue holds its messages too, and a blocking receive waits for the start
        TemporaryQueue temp = session.createTemporaryQueue();
        CountDownLatch heard = new CountDownLatch(1);
        session.createConsumer(temp).setMessageListener(msg -> heard.countDown());
        Session other = session(false, Session.AUTO_ACKNOWLEDGE);
        Queue later = other.createQueue("q.stop.later");
        MessageConsumer waiting = other.createConsumer(later);
        // Stopped again before the send to the temporary queue, and the receiver thread starts its
        // blocking receive while the connection is stopped.
        connection.stop();
        session.createProducer(temp).send(session.createTextMessage("held"));
        List<Message> received = Collections.synchronizedList(new ArrayList<>());
        Thread receiver = new Thread(() -> {
            try
            {
                received.add(waiting.receive());
            }
            catch (JMSException e)
            {
                throw new RuntimeException(e);
            }
        });
        receiver.start();
        assertFalse(heard.await(600, TimeUnit.MILLISECONDS));
        connection.start();
        assertTrue(heard.await(5, TimeUnit.SECONDS));
        // Sent only after start, so the receive that began while stopped must still return it.
        other.createProducer(later).send(other.createTextMessage("after"));
        // The join has a limit so a receive that never returns cannot hang the test; get(0) then
        // fails.
        receiver.join(5000);
        assertEquals("after", ((TextMessage) received.get(0)).getText());
    }

    @Test
    public void eachFactoryKeepsItsOwnAddress() throws Exception
    {
        JmsConnectionFactory here = new JmsConnectionFactory("tlkq://localhost:" + server.getPort());
        // Port 1 is never connected to; only the factory's reference is read.
        JmsConnectionFactory elsewhere = new JmsConnectionFactory("localhost", 1);
        connection = here.createConnection();
        connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        assertNotEquals(here, elsewhere);
        // The url stored in the reference is rebuilt from the host and port given to that factory,
        // not shared with the other factory.
        assertEquals("tlkq://localhost:1", elsewhere.getReference().get("cFactory.url").getContent());
    }

    @Test
    public void durableConnectionConsumerKeepsItsSubscription() throws Exception
    {
        Session sender = session(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = sender.createTopic("t.pool");
        Session pooled = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        CountDownLatch one = new CountDownLatch(1);
        pooled.setMessageListener(msg -> one.countDown());
        ConnectionConsumer cc = connection.createDurableConnectionConsumer(topic, "pool-sub", null, pool(pooled), 1);
        // The pause lets the durable subscription exist before the send, or d1 could be missed.
        Thread.sleep(300);
        sender.createProducer(topic).send(sender.createTextMessage("d1"));
        assertTrue(one.await(5, TimeUnit.SECONDS));
        cc.close();
        // Unsubscribed at the end so pool-sub does not stay on the server for later tests in the
        // class.
        sender.unsubscribe("pool-sub");
    }

    @Test
    public void transporterReadsSplitHeadersAndPutsBackOthers() throws Exception
    {
        // A local socket pair lets the test control exactly which bytes reach the Transporter and
        // when.
        try (java.net.ServerSocket listener = new java.net.ServerSocket(0);
             java.net.Socket client = new java.net.Socket("localhost", listener.getLocalPort());
             java.net.Socket peer = listener.accept())
        {
            java.io.OutputStream out = peer.getOutputStream();
            // The first header is one that receiveTotalSize reports as -1, and one data byte
            // follows it.
            out.write(new byte[] {(byte) 0xfc, (byte) 0xfc, 0, 0, 0, 1, 'A', (byte) 0xff, (byte) 0xff});
            // Only the first 10 bytes of the second header are sent now; they must still be there
            // for the later receiveTotalSize after the data byte is read.
            out.write(Transporter.write64bitSize(1), 0, 10);
            out.flush();
            Transporter transporter = new Transporter(client, null);
            assertEquals(-1, transporter.receiveTotalSize());
            DataWriter dw = new DataWriter(new BufferVector());
            // Reads exactly the one data byte into the DataWriter, leaving the partial header
            // behind.
            transporter.receiveMessageUsingDW(dw, 1);
            assertEquals(1, dw.getDataSize());
            Thread.sleep(200);
            // The rest of the header, 22 bytes from offset 10, arrives 200 ms later, so
            // receiveTotalSize must join a header split across two reads; it reports 1, the size
            // that was written.
            out.write(Transporter.write64bitSize(1), 10, 22);
            out.write(0);
            out.flush();
            assertEquals(1, transporter.receiveTotalSize());
        }
    }

    @Test
    public void closedSessionRefusesWork() throws Exception
    {
        Session session = session(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("q.closed");
        MessageProducer producer = session.createProducer(queue);
        MessageConsumer consumer = session.createConsumer(queue);
        // After close, creating a message, sending and receiving through objects made earlier all
        // throw IllegalStateException.
        session.close();
        try
        {
            session.createTextMessage("late");
            fail();
        }
        catch (javax.jms.IllegalStateException expected)
        {
        }
        try
        {
            producer.send(new Msg());
            fail();
        }
        catch (javax.jms.IllegalStateException expected)
        {
        }
        try
        {
            consumer.receiveNoWait();
            fail();
        }
        catch (javax.jms.IllegalStateException expected)
        {
        }
    }
}
