/*
 * Exercises the JNDI provider end to end against the test server. One context binds a queue, a
 * topic and two factories, and later contexts created separately must see them, which shows that
 * the bindings live on the server rather than in a context instance. The single test runs in order
 * through bind, refusal of a duplicate bind, lookup, a message round trip through a looked-up
 * factory, listing, rebind and unbind. Each step depends on the server state left by the earlier
 * ones; the listing step assumes the server holds no bindings besides the four made here.
 */
package pelbevia.jms.jndi;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.jms.*;
import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.junit.Test;

import pelbevia.jms.ServerTestBase;
import pelbevia.jms.client.JmsConnectionFactory;
import pelbevia.jms.client.JmsQueue;
import pelbevia.jms.client.JmsTopic;
import pelbevia.jms.client.JmsXAQueueConnectionFactory;

/**
 * The JNDI provider over the server's bindings.
 */
public class JmsContextTest extends ServerTestBase
{
    /**
     * Each call returns a new InitialContext set up with the provider's factory class and the test
     * server's port. The test uses fresh contexts to prove that changes made through an earlier
     * context reached the server.
     */
    static Context context() throws NamingException
    {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "pelbevia.jms.jndi.JmsContextFactory");
        env.put(Context.PROVIDER_URL, "tlkq://localhost:" + server.getPort());
        return new InitialContext(env);
    }

    @Test
    public void boundObjectsAreLookedUpFromTheServerAndWork() throws Exception
    {
        String url = "tlkq://localhost:" + server.getPort();
        Context admin = context();
        admin.bind("orders", new JmsQueue("q.orders"));
        admin.bind("news", new JmsTopic("t.news"));
        admin.bind("cf", new JmsConnectionFactory(url));
        admin.bind("xacf", new JmsXAQueueConnectionFactory(url));
        try
        {
            // A second bind to an alias already in use must fail with a NamingException rather
            // than overwrite it, unlike rebind further down.
            admin.bind("orders", new JmsQueue("other"));
            fail();
        }
        catch (NamingException expected)
        {
        }
        admin.close();

        // This context is opened after the binding one was closed, so the four lookups below can
        // only be served from the server.
        Context ctx = context();
        Queue queue = (Queue) ctx.lookup("orders");
        assertEquals("q.orders", queue.getQueueName());
        assertEquals("t.news", ((Topic) ctx.lookup("news")).getTopicName());
        assertTrue(ctx.lookup("xacf") instanceof XAConnectionFactory);
        // Only the bound queue's name is expected, so the topic and both factories must not count
        // as valid queue names.
        assertArrayEquals(new String[] {"q.orders"}, JmsContext.getValidQueueNames());

        // The looked-up factory must still carry the URL it was bound with, because its connection
        // does a real send and receive on the looked-up queue.
        Connection c = ((ConnectionFactory) ctx.lookup("cf")).createConnection();
        try
        {
            c.start();
            Session session = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            session.createProducer(queue).send(session.createTextMessage("via jndi"));
            assertEquals("via jndi", ((TextMessage) session.createConsumer(queue).receive(2000)).getText());
        }
        finally
        {
            c.close();
        }

        // Both list and listBindings must report exactly the four aliases, and listBindings must
        // also resolve each one to a non-null object.
        Set<String> names = new HashSet<>();
        for (NamingEnumeration e = ctx.list(""); e.hasMore();)
            names.add(((NameClassPair) e.next()).getName());
        assertEquals(Set.of("orders", "news", "cf", "xacf"), names);
        int bindings = 0;
        for (NamingEnumeration e = ctx.listBindings(""); e.hasMore(); bindings++)
            assertNotNull(((Binding) e.next()).getObject());
        assertEquals(4, bindings);

        // rebind must create a missing alias and replace an existing one; both results are read
        // through fresh contexts.
        ctx.rebind("later", new JmsQueue("q.later"));
        ctx.rebind("orders", new JmsQueue("q.replaced"));
        assertEquals("q.replaced", ((Queue) context().lookup("orders")).getQueueName());
        assertEquals("q.later", ((Queue) context().lookup("later")).getQueueName());
        // Unbinding an alias that was never bound must fail, whereas the unbinds of existing
        // aliases below succeed.
        try
        {
            ctx.unbind("never");
            fail();
        }
        catch (NamingException expected)
        {
        }
        ctx.unbind("later");
        ctx.unbind("xacf");
        ctx.unbind("orders");
        ctx.close();
        // After the unbinds, a new context must raise the specific NameNotFoundException for the
        // removed aliases, not just any NamingException.
        Context after = context();
        try
        {
            after.lookup("orders");
            fail();
        }
        catch (NameNotFoundException expected)
        {
        }
        try
        {
            after.lookup("xacf");
            fail();
        }
        catch (NameNotFoundException expected)
        {
        }
        after.close();
    }
}
