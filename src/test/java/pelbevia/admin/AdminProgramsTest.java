/*
 * Runs the three admin programs through their main methods and checks what they print and bind.
 * Standard output and input are swapped for in-memory streams, and a TemporaryFolder serves as a
 * file-system JNDI context that fileContext reads back on its own. assertWorks proves that a
 * looked-up factory and queue reach the server, and restore puts back the global state the tests
 * change.
 */
package pelbevia.admin;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pelbevia.jms.ServerTestBase;
import pelbevia.jms.client.JmsQueue;

/**
 * The three admin programs, each run through its main as a user runs it.
 */
public class AdminProgramsTest extends ServerTestBase
{
    /**
     * A fresh directory per test: it is the file context's root, and shell writes each config file
     * into it.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Captured when the test instance is built, before any test swaps System.out or System.in, so
     * restore can put the originals back.
     */
    private final PrintStream stdout = System.out;
    private final InputStream stdin = System.in;

    @After
    public void restore()
    {
        System.setOut(stdout);
        System.setIn(stdin);
        // JmsAdmin reads these system properties, which the file-context test sets; clearing them,
        // and the trace flag that the -t flag turns on, keeps later tests in the same JVM from
        // inheriting them.
        System.clearProperty("CONTEXT_FACTORY");
        System.clearProperty("PROVIDER_URL");
        System.clearProperty("RNAME");
        Trace.isOn = false;
    }

    /**
     * A context opened by the test itself over the same directory, so bindings are checked apart
     * from the programs that made them.
     */
    private Context fileContext() throws Exception
    {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.fscontext.RefFSContextFactory");
        env.put(Context.PROVIDER_URL, dir.getRoot().toURI().toString());
        return new InitialContext(env);
    }

    private String url()
    {
        return "tlkq://localhost:" + server.getPort();
    }

    /** Sends a message through a factory and a queue that were looked up, and receives it. */
    private void assertWorks(Object factory, Object queue) throws Exception
    {
        Connection c = ((ConnectionFactory) factory).createConnection();
        try
        {
            c.start();
            Session session = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            session.createProducer((Queue) queue).send(session.createTextMessage("admin"));
            // If nothing arrives within two seconds, receive returns null and getText throws
            // NullPointerException, which fails the test.
            assertEquals("admin", ((TextMessage) session.createConsumer((Queue) queue).receive(2000)).getText());
        }
        finally
        {
            c.close();
        }
    }

    @Test
    public void jmsAdminBindsListsAndUnbindsInAFileContext() throws Exception
    {
        System.setProperty("PROVIDER_URL", dir.getRoot().toURI().toString());
        // JmsAdmin reads both properties, so they are set before main runs; the server url goes in
        // RNAME.
        System.setProperty("RNAME", url());
        JmsAdmin.main(new String[] {"bind", "queue", "orders"});
        JmsAdmin.main(new String[] {"bind", "connectionFactory", "cf"});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        JmsAdmin.main(new String[] {"list"});
        assertTrue(out.toString(), out.toString().contains("orders: pelbevia.jms.client.JmsQueue"));
        assertTrue(out.toString(), out.toString().contains("cf: pelbevia.jms.client.JmsConnectionFactory"));

        Context ctx = fileContext();
        assertWorks(ctx.lookup("cf"), ctx.lookup("orders"));
        JmsAdmin.main(new String[] {"unbind", "queue", "orders"});
        try
        {
            fileContext().lookup("orders");
            fail();
        }
        catch (NameNotFoundException expected)
        {
        }
    }

    /**
     * Writes config to a new file, points the shell's static writer at a StringWriter, feeds
     * script as standard input, and appends -cfg and the file path to the flags, so {-x, -t}
     * becomes {-x, -t, -cfg, path}. The writer is static, so each call must set it again.
     */
    private String shell(String config, String script, String... flags) throws Exception
    {
        File cfg = dir.newFile();
        Files.writeString(cfg.toPath(), config);
        StringWriter out = new StringWriter();
        JmsAdminShell.pw = new PrintWriter(out);
        System.setIn(new ByteArrayInputStream(script.getBytes()));
        String[] args = new String[flags.length + 2];
        System.arraycopy(flags, 0, args, 0, flags.length);
        args[flags.length] = "-cfg";
        args[flags.length + 1] = cfg.getPath();
        JmsAdminShell.main(args);
        return out.toString();
    }

    @Test(timeout = 60000)
    public void shellDefinesShowsCopiesMovesAndDeletesOnTheServersJndi() throws Exception
    {
        String config = "INITIAL_CONTEXT_FACTORY=pelbevia.jms.jndi.JmsContextFactory\nPROVIDER_URL=" + url() + "\n";
        // Besides the good commands, the script has a wrong type (T on a queue), a lookup after
        // delete, an unbalanced parenthesis and a bare DEF, each expected to print its own error
        // line.
        String out = shell(config,
                "DEF Q(orders) QUEUE(q.orders)\n"
                + "DEF Q(ord2) QUEUE(q.two)\n"
                + "DEF CF(cf) HOST(localhost) PORT(" + server.getPort() + ")\n"
                + "DEF XACF(xacf1) HOST(localhost) PORT(" + server.getPort() + ")\n"
                + "DIS Q(orders)\n"
                + "DIS Q(ord*)\n"

                + "CP Q(orders) Q(copy)\n"
                + "MV Q(copy) Q(moved)\n"
                + "DIS CTX\n"
                + "DIS QUEUE\n"
                + "DIS T(orders)\n"
                + "DEL Q(orders)\n"
                + "DIS Q(orders)\n"
                + "DEF Q(bad QUEUE(x)\n"
                + "DEF\n"
                + "END\n");
        assertTrue(out, out.contains("QUEUE(q.orders)"));
        String nl = System.lineSeparator();
        // A single display prints the name on its own line and each attribute indented by four
        // spaces, using the platform line separator.
        assertTrue(out, out.contains(nl + "orders" + nl + "    QUEUE(q.orders)" + nl));
        assertTrue(out, out.contains(nl + "ord2" + nl + "    QUEUE(q.two)" + nl));
        // The DIS CTX row for the moved object: queue name, the flag a, binding name and class, in
        // padded columns.
        assertTrue(out, out.contains("q.orders   " + " a  moved      pelbevia.jms.client.JmsQueue"));
        assertTrue(out, out.contains("cf         pelbevia.jms.client.JmsConnectionFactory"));
        assertFalse(out, out.contains(" copy "));
        assertTrue(out, out.contains("queue(s) for binding!"));
        assertTrue(out, out.contains("The object is not of the type given"));
        assertTrue(out, out.contains("Object not found"));
        assertTrue(out, out.contains("Lexical error in the command"));
        assertTrue(out, out.contains("Syntax error"));
        assertFalse(out, out.contains("null"));

        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "pelbevia.jms.jndi.JmsContextFactory");
        env.put(Context.PROVIDER_URL, url());
        Context ctx = new InitialContext(env);
        assertWorks(ctx.lookup("cf"), ctx.lookup("moved"));

        // a new shell reloads the XA factory from the server's JNDI as an XACF; the end of input
        // ends it as END does
        out = shell(config, "DIS XACF(xacf1)\nDEL XACF(xacf1)\n");
        // A fresh shell must read the XA factory back with its HOST attribute and treat it as an
        // XACF, not report a wrong type.
        assertTrue(out, out.contains("HOST(localhost)"));
        assertFalse(out, out.contains("The object is not of the type given"));
    }

    @Test
    public void shellSubclassRunsOnTheGivenSettingsServiceAndWriter() throws Exception
    {
        Properties props = new Properties();
        props.setProperty("INITIAL_CONTEXT_FACTORY", "pelbevia.jms.jndi.JmsContextFactory");
        props.setProperty("PROVIDER_URL", url());
        AdminService service = new AdminService("pelbevia.jms.jndi.JmsContextFactory", url(), "none", props);
        StringWriter out = new StringWriter();
        System.setIn(new ByteArrayInputStream("DEF Q(given) QUEUE(q.given)\nDIS Q(given)\nEND\n".getBytes()));
        // The anonymous subclass shows that the constructor alone runs the shell: it reads the
        // script from System.in and writes to the given writer, so the output is checked right
        // after construction.
        new JmsAdminShell(false, props, service, new PrintWriter(out)) {};
        assertTrue(out.toString(), out.toString().contains("QUEUE(q.given)"));
    }

    @Test
    public void shellMakesEntersAndRemovesContextsOfAFileContext() throws Exception
    {
        // Standard output is discarded so nothing the shell prints there reaches the test log.
        System.setOut(new PrintStream(new ByteArrayOutputStream(), true));
        // -x is an unknown flag that is reported without stopping the shell, and -t switches
        // tracing on; the script makes a subcontext, binds inside it, goes back up and tries two
        // failing context operations.
        String out = shell("INITIAL_CONTEXT_FACTORY=com.sun.jndi.fscontext.RefFSContextFactory\nPROVIDER_URL="
                + dir.getRoot().toURI() + "\n",
                "DEF CTX(sub)\n"
                + "CHG CTX(sub)\n"
                + "DEF Q(inner) QUEUE(q.inner)\n"
                + "DIS CTX\n"
                + "CHG CTX(..)\n"
                + "DEL CTX(sub)\n"
                + "CHG CTX(none)\n"
                + "DIS QUEUE\n"
                + "END\n", "-x", "-t");
        assertTrue(Trace.isOn);
        assertTrue(out, out.contains("Unknown flag: -x"));
        // The prompt shows the current context path, so after CHG CTX(sub) it reads initctx/sub.
        assertTrue(out, out.contains("initctx/sub> "));
        assertTrue(out, out.contains("q.inner     a  inner"));
        assertTrue(out, out.contains("Context is not empty"));
        assertTrue(out, out.contains("Unable to change to that context"));
        assertTrue(out, out.contains("Syntax error"));
        // The queue was stored under the subcontext, and the file context resolves the compound
        // name sub/inner.
        assertEquals("q.inner", ((JmsQueue) fileContext().lookup("sub/inner")).getQueueName());
    }

    @Test
    public void propBindBindsWhatAPropertiesFileLists() throws Exception
    {
        File props = dir.newFile("bind.properties");
        // The java.naming keys are the standard JNDI environment names; the class-name keys list
        // the names to bind for that class, comma separated, so Q1 and Q2 become two queues.
        Files.writeString(props.toPath(), "java.naming.factory.initial=com.sun.jndi.fscontext.RefFSContextFactory\n"
                + "java.naming.provider.url=" + dir.getRoot().toURI() + "\n"
                + "tonglinkq.provider.url=" + url() + "\n"
                + "pelbevia.jms.client.ConnectionFactory=qcf\n"
                + "pelbevia.jms.client.JmsQueue=Q1,Q2\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        JmsPropBind.main(new String[] {props.getPath()});
        assertEquals("serverUrl:" + url(), out.toString().trim());
        Context ctx = fileContext();
        assertWorks(ctx.lookup("qcf"), ctx.lookup("Q2"));
    }
}
