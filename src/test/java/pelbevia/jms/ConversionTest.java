/*
 * Checks the JMS type-conversion rules for properties, map entries and stream reads, along with
 * local buffer and message helpers and what a send writes back into the message: the server-given
 * id and the body as it is at send time. Conversions that JMS forbids must raise
 * MessageFormatException, which assertFails checks.
 */
package pelbevia.jms;

import static org.junit.Assert.*;

import java.util.List;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageConsumer;
import javax.jms.MessageFormatException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import org.junit.Test;

/**
 * The JMS conversion table as property, map and stream getters apply it, and the message id that
 * a send gets from the server's reply.
 */
public class ConversionTest extends ServerTestBase
{
    @Test
    public void propertiesWidenAndParseButNeverNarrow() throws Exception
    {
        Msg msg = new Msg();
        msg.setByteProperty("b", (byte) 5);
        msg.setStringProperty("s", "12");
        msg.setFloatProperty("f", 1.5f);
        msg.setBooleanProperty("z", true);
        // Widening: a byte reads as long and short, a numeric string parses as int, a float reads
        // as double, and a boolean reads as the string true.
        assertEquals(5L, msg.getLongProperty("b"));
        assertEquals(5, msg.getShortProperty("b"));
        assertEquals(12, msg.getIntProperty("s"));
        assertEquals(1.5d, msg.getDoubleProperty("f"), 0);
        assertEquals("true", msg.getStringProperty("z"));
        assertTrue(msg.getBooleanProperty("z"));
        // Narrowing or crossing types is refused: float to int, boolean to byte, and byte to
        // float.
        assertFails(() -> msg.getIntProperty("f"));
        assertFails(() -> msg.getByteProperty("z"));
        assertFails(() -> msg.getFloatProperty("b"));
        // A missing property reads as false for boolean but throws NumberFormatException for int,
        // as parsing a null string does.
        assertFalse(msg.getBooleanProperty("missing"));
        try
        {
            msg.getIntProperty("missing");
            fail();
        }
        catch (NumberFormatException expected)
        {
        }
    }

    @Test
    public void mapAndStreamEntriesFollowTheSameTable() throws Exception
    {
        MapMsg map = new MapMsg(null);
        map.setChar("c", 'x');
        map.setBytes("raw", new byte[] {1});
        map.setInt("i", 9);
        assertEquals('x', map.getChar("c"));
        assertEquals("x", map.getString("c"));
        assertEquals(9L, map.getLong("i"));
        // Bytes never convert to a string, a char only reads as char or string, and an int cannot
        // narrow to short.
        assertFails(() -> map.getString("raw"));
        assertFails(() -> map.getChar("i"));
        assertFails(() -> map.getShort("i"));
        try
        {
            // A missing char entry throws NullPointerException rather than returning a default.
            map.getChar("missing");
            fail();
        }
        catch (NullPointerException expected)
        {
        }

        Session session = session(false, Session.AUTO_ACKNOWLEDGE);
        StreamMessage stream = session.createStreamMessage();
        stream.writeString("3.25");
        stream.writeShort((short) 2);
        // reset ends writing and rewinds, so the reads start at the string 3.25, which parses as
        // double; the next entry is a short, which cannot be read as boolean.
        stream.reset();
        assertEquals(3.25d, stream.readDouble(), 0);
        assertFails(() -> stream.readBoolean());
    }

    @Test
    public void sentMessageGetsTheServersIdInHexGroups() throws Exception
    {
        Session session = session(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("q.ids");
        Msg first = (Msg) session.createMessage();
        Msg second = (Msg) session.createMessage();
        MessageProducer producer = session.createProducer(queue);
        producer.send(first);
        producer.send(second);
        // The id has three groups of lowercase hex with eight, four and four digits, for example
        // ID:0x0000002a,0x0001,0x00ff.
        assertTrue(first.getJMSMessageID(), first.getJMSMessageID().matches("ID:0x[0-9a-f]{8},0x[0-9a-f]{4},0x[0-9a-f]{4}"));
        assertNotEquals(first.getJMSMessageID(), second.getJMSMessageID());
    }

    @Test
    public void localMessageAndBufferRules() throws Exception
    {
        BufferVector buf = new BufferVector();
        buf.write(7);
        buf.write(8);
        buf.reset();
        assertEquals(7, buf.read());
        // Copies the unread part, byte 8, into a new writable buffer; writing 9 gives {8, 9}, and
        // the original still reads 8 and then -1 at its end.
        BufferVector rest = buf.createNewAfterRead();
        rest.write(9);
        assertArrayEquals(new byte[] {8, 9}, rest.toByteArray());
        assertEquals(8, buf.read());
        assertEquals(-1, buf.read());

        assertTrue(new java.util.HashSet<>(List.of(new Dest("q", Dest.QUEUE))).contains(new Dest("q", Dest.QUEUE)));
        Msg msg = new Msg();
        assertNull(msg.getProperty("none"));
        assertEquals(0, msg.getBytes().length);
        msg.setReadOnly(true);
        // clearProperties makes properties writable again even on a read-only message, so the next
        // set does not throw.
        msg.clearProperties();
        msg.setStringProperty("after", "clear");

        MapMsg map = new MapMsg(null);
        map.setObject("c", 'y');
        assertEquals('y', map.getChar("c"));
        BytesMsg bytes = new BytesMsg(null);
        // writeObject takes a boxed Boolean, a Character and a byte array, and they read back in
        // order as the matching primitive types.
        bytes.writeObject(Boolean.TRUE);
        bytes.writeObject('z');
        bytes.writeObject(new byte[] {5});
        bytes.reset();
        assertTrue(bytes.readBoolean());
        assertEquals('z', bytes.readChar());
        assertEquals(5, bytes.readByte());
    }

    @Test
    public void sentBodiesAreTheCurrentOnes() throws Exception
    {
        Session session = session(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("q.resend");
        MessageProducer producer = session.createProducer(queue);
        TextMessage text = session.createTextMessage("first");
        producer.send(text);
        // The second send carries the null body set after the first send, so each send uses the
        // body current at that moment.
        text.setText(null);
        producer.send(text);
        MapMessage map = session.createMapMessage();
        // A map entry of 70000 characters must be refused by send with a JMSException.
        map.setString("long", "x".repeat(70000));
        try
        {
            producer.send(map);
            fail("an oversized map entry was sent");
        }
        catch (JMSException expected)
        {
        }
        MessageConsumer consumer = session.createConsumer(queue);
        assertEquals("first", ((TextMessage) consumer.receive(2000)).getText());
        assertNull(((TextMessage) consumer.receive(2000)).getText());
        assertNull(consumer.receiveNoWait());
    }

    interface Failing
    {
        void run() throws Exception;
    }

    /**
     * Passes only on MessageFormatException; any other exception propagates and fails the test.
     */
    static void assertFails(Failing f) throws Exception
    {
        try
        {
            f.run();
            fail("no MessageFormatException");
        }
        catch (MessageFormatException expected)
        {
        }
    }
}
