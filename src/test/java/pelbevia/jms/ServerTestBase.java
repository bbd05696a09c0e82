package pelbevia.jms;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import pelbevia.jms.client.JmsConnectionFactory;
import server.MessageServer;

/**
 * Starts the message server stand-in on a free loopback port for the tests of a class, and closes
 * what a test opened.
 */
public abstract class ServerTestBase
{
    protected static MessageServer server;
    protected static JmsConnectionFactory factory;
    protected Connection connection;

    @BeforeClass
    public static void startServer() throws Exception
    {
        server = new MessageServer(0).start();
        factory = new JmsConnectionFactory("localhost", server.getPort());
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        server.close();
    }

    /** A started connection, closed after the test. */
    protected Session session(boolean transacted, int ackMode) throws JMSException
    {
        if (connection == null)
        {
            connection = factory.createConnection();
            connection.start();
        }
        return connection.createSession(transacted, ackMode);
    }

    @After
    public void closeConnection() throws Exception
    {
        if (connection != null)
            connection.close();
    }
}
