/*
 * Stand-in for the message server, which is a separate program that cannot be had here. It speaks
 * the client's wire protocol (see pelbevia.jms.client.DealMessage and pelbevia.jms.jndi.DataProcess)
 * on a loopback port, and keeps queues, topics, durable subscriptions and JNDI bindings in memory
 * while it runs.
 *
 * Start: java -cp <classes> server.MessageServer [port]   (default port 10024)
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.activemq.artemis.selector.filter.BooleanExpression;
import org.apache.activemq.artemis.selector.filter.FilterException;
import org.apache.activemq.artemis.selector.impl.SelectorParser;

import pelbevia.jms.Utils;
import pelbevia.jms.client.Transporter;

public class MessageServer implements Runnable
{
    public static final int DEFAULT_PORT = 10024;

    private final ServerSocket serverSocket;
    private volatile boolean closed = false;
    /** Open client sockets, closed with the server. */
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<>());

    // All state below is guarded by the server itself.
    private final Map<String, Store> queues = new HashMap<>();
    /** Topic name to the stores of the subscriptions it feeds. */
    private final Map<String, List<Store>> topics = new HashMap<>();
    private final Map<String, Store> durables = new HashMap<>();
    private final Map<Integer, Consumer> consumers = new HashMap<>();
    private final List<Receive> receives = new ArrayList<>();
    /** JNDI aliases of queues, topics and factories, kinds 0, 1 and 2. */
    @SuppressWarnings("unchecked")
    private final Map<String, String>[] bindings = new Map[] {new LinkedHashMap<>(), new LinkedHashMap<>(), new LinkedHashMap<>()};
    private int lastSessionId, lastRegisterId, lastMessageId;
    private long arrivals;

    /** Messages of one queue or one subscription: highest priority first, then arrival order. */
    static class Store
    {
        final List<StoredMessage> messages = new ArrayList<>();

        void add(StoredMessage m)
        {
            int i = 0;
            while (i < messages.size() && (messages.get(i).priority > m.priority
                    || (messages.get(i).priority == m.priority && messages.get(i).seq < m.seq)))
                i++;
            messages.add(i, m);
        }
    }

    static class Consumer
    {
        int id;
        Session session;
        Store store;
        String topic;
        boolean durable, noLocal;
        BooleanExpression selector;
        /** A browser's snapshot of the queue, handed out in order. */
        List<StoredMessage> browsed;
    }

    /** A receive waiting for a message until its deadline. */
    static class Receive
    {
        Consumer consumer;
        long deadline;
    }

    /** One client socket: a messaging session, or a JNDI connection. */
    class Session
    {
        final Transporter trans;
        int id;
        /** Messages handed to this session and not yet settled, with the store each came from. */
        final List<Object[]> held = new ArrayList<>();

        Session(Socket socket)
        {
            trans = new Transporter(socket, null);
        }

        synchronized void send(Reply... frames) throws IOException
        {
            for (Reply frame : frames)
                trans.sendMessage(frame.bytes);
        }
    }

    /** One reply frame: the request's two bytes, then what follows. */
    static class Reply extends DataOutputStream
    {
        final ByteArrayOutputStream bytes;

        Reply(String key)
        {
            this(new ByteArrayOutputStream(), key);
        }

        private Reply(ByteArrayOutputStream bytes, String key)
        {
            super(bytes);
            this.bytes = bytes;
            this.bytes.write(key.charAt(0));
            this.bytes.write(key.charAt(1) - '0');
        }

        Reply code(int code)
        {
            try
            {
                writeInt(code);
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Reply text(String str)
        {
            try
            {
                StoredMessage.writeString(this, str);
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
            return this;
        }
    }

    public MessageServer(int port) throws IOException
    {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort()
    {
        return serverSocket.getLocalPort();
    }

    /** Serves in background threads. */
    public MessageServer start()
    {
        Thread accept = new Thread(this, "message-server");
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    /** Stops, and drops every client connection as a server that goes down does. */
    public void close() throws IOException
    {
        closed = true;
        serverSocket.close();
        synchronized (clients)
        {
            for (Socket client : clients)
                client.close();
        }
    }

    public void run()
    {
        Thread timer = new Thread(this::expireReceives, "message-server-timer");
        timer.setDaemon(true);
        timer.start();
        while (!closed)
        {
            try
            {
                Socket socket = serverSocket.accept();
                clients.add(socket);
                Thread t = new Thread(() -> serve(socket), "message-server-client");
                t.setDaemon(true);
                t.start();
            }
            catch (IOException e)
            {
                if (!closed)
                    e.printStackTrace();
            }
        }
    }

    public static void main(String[] args) throws IOException
    {
        MessageServer server = new MessageServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Message server stand-in listening on "
                + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort());
        server.run();
    }

    private static DataInputStream readFrame(Session session, byte[][] frame) throws IOException
    {
        int size = session.trans.receiveTotalSize();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        session.trans.receiveMessage(out, size);
        frame[0] = out.toByteArray();
        return new DataInputStream(new ByteArrayInputStream(frame[0]));
    }

    private void serve(Socket socket)
    {
        Session session = new Session(socket);
        byte[][] frame = new byte[1][];
        try
        {
            int kind = readFrame(session, frame).readInt();
            while (!closed)
            {
                DataInputStream in = readFrame(session, frame);
                if (frame[0].length < 2)
                    continue;
                String key = (char) in.readByte() + "" + in.readByte();
                synchronized (this)
                {
                    if (kind == 2)
                        jndi(session, key, in);
                    else
                        request(session, key, in, frame[0]);
                }
            }
        }
        catch (IOException e)
        {
            // the client went away
        }
        finally
        {
            synchronized (this)
            {
                endSession(session, false);
            }
            clients.remove(socket);
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    private void request(Session session, String key, DataInputStream in, byte[] frame) throws IOException
    {
        switch (key)
        {
            case "S0":
                in.readBoolean();
                in.readInt();
                session.id = ++lastSessionId;
                session.send(new Reply(key).code(0), new Reply(key).text(String.valueOf(session.id)));
                break;
            case "S1":
            case "A0":
                session.held.clear();
                session.send(new Reply(key).code(0));
                break;
            case "S2":
                giveBack(session);
                session.send(new Reply(key).code(0));
                break;
            case "S3":
                endSession(session, true);
                session.send(new Reply(key).code(0));
                break;
            case "R0":
                register(session, in);
                break;
            case "R1":
                unregister(consumers.remove(in.readInt()));
                session.send(new Reply(key).code(0));
                break;
            case "R2":
                String name = StoredMessage.readString(in);
                Store store = durables.remove(name);
                if (store == null)
                {
                    session.send(new Reply(key).code(-1).text("Unknown durable subscription: " + name));
                    break;
                }
                for (List<Store> stores : topics.values())
                    stores.remove(store);
                session.send(new Reply(key).code(0));
                break;
            case "M1":
                in.readInt();
                publish(session, StoredMessage.read(frame, in));
                break;
            case "M4":
                StoredMessage.readString(in);
                StoredMessage.readString(in);
                Receive receive = new Receive();
                receive.consumer = consumers.get(in.readInt());
                long timeout = in.readLong();
                receive.deadline = timeout >= Integer.MAX_VALUE ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
                if (receive.consumer == null || receive.consumer.session != session)
                    session.send(new Reply(key).code(-1).text("No Message"));
                else if (!tryDeliver(receive))
                {
                    if (timeout <= 0 || receive.consumer.browsed != null)
                        session.send(new Reply(key).code(-1).text("No Message"));
                    else
                        receives.add(receive);
                }
                break;
            default:
                session.send(new Reply(key).code(-1).text("Unknown request " + key));
        }
    }

    private void register(Session session, DataInputStream in) throws IOException
    {
        StoredMessage.readString(in);
        String name = StoredMessage.readString(in);
        byte type = in.readByte();
        boolean browse = in.readBoolean();
        String subscription = StoredMessage.readString(in);
        String selector = StoredMessage.readString(in);
        Consumer c = new Consumer();
        c.noLocal = in.readBoolean();
        c.session = session;
        if (selector.trim().length() > 0)
        {
            try
            {
                c.selector = SelectorParser.parse(selector);
            }
            catch (FilterException e)
            {
                session.send(new Reply("R0").code(-1).text("Invalid selector: " + selector));
                return;
            }
        }
        if (type == 1)
        {
            c.topic = name;
            c.durable = subscription.length() > 0;
            c.store = c.durable ? durables.get(subscription) : null;
            if (c.store == null)
            {
                c.store = new Store();
                topics.computeIfAbsent(name, k -> new ArrayList<>()).add(c.store);
                if (c.durable)
                    durables.put(subscription, c.store);
            }
        }
        else
            c.store = queues.computeIfAbsent(name, k -> new Store());
        if (browse)
        {
            c.browsed = new ArrayList<>();
            for (StoredMessage m : c.store.messages)
                if (matches(c, m))
                    c.browsed.add(m);
        }
        c.id = ++lastRegisterId;
        consumers.put(c.id, c);
        session.send(new Reply("R0").code(0), new Reply("R0").text(String.valueOf(c.id)));
    }

    private void unregister(Consumer c)
    {
        if (c == null)
            return;
        if (c.topic != null && !c.durable)
            topics.get(c.topic).remove(c.store);
        for (Iterator<Receive> it = receives.iterator(); it.hasNext();)
        {
            Receive r = it.next();
            if (r.consumer == c)
            {
                it.remove();
                sendQuietly(c.session, new Reply("M4").code(-1).text("No Message"));
            }
        }
    }

    /**
     * Stores the message under a new id: once for a queue, a copy for each subscription of a topic.
     */
    private void publish(Session session, StoredMessage m) throws IOException
    {
        int a = ++lastMessageId, b = session.id & 0x7fff, c = getPort() & 0x7fff;
        m.id = Utils.IntToJmsHexString_Spec(a, 8) + "," + Utils.IntToJmsHexString_Spec(b, 4) + ","
                + Utils.IntToJmsHexString_Spec(c, 4);
        m.origin = session;
        m.seq = ++arrivals;
        if (m.destType == 1)
        {
            for (Store store : topics.getOrDefault(m.destName, new ArrayList<>()))
                store.add(m.copy());
        }
        else
            queues.computeIfAbsent(m.destName, k -> new Store()).add(m);
        session.send(new Reply("M1").code(0), new Reply("M1").text(a + "," + b + "," + c));
        dispatch();
    }

    private boolean matches(Consumer c, StoredMessage m)
    {
        try
        {
            return (!c.noLocal || m.origin != c.session) && (c.selector == null || c.selector.matches(m));
        }
        catch (FilterException e)
        {
            return false;
        }
    }

    /**
     * Hands the consumer its next message, if one is there, and holds it for the session.
     */
    private boolean tryDeliver(Receive r)
    {
        Consumer c = r.consumer;
        StoredMessage found = null;
        if (c.browsed != null)
        {
            if (!c.browsed.isEmpty())
                found = c.browsed.remove(0);
        }
        else
        {
            long now = System.currentTimeMillis();
            for (Iterator<StoredMessage> it = c.store.messages.iterator(); it.hasNext() && found == null;)
            {
                StoredMessage m = it.next();
                if (m.expired(now))
                    it.remove();
                else if (matches(c, m))
                {
                    it.remove();
                    found = m;
                    c.session.held.add(new Object[] {m, c.store});
                }
            }
        }
        if (found == null)
            return false;
        try
        {
            Reply data = new Reply("M4");
            data.writeInt(c.id);
            found.write(data);
            c.session.send(new Reply("M4").code(0), data);
        }
        catch (IOException e)
        {
            // the session's socket is gone; its end gives the message back
        }
        return true;
    }

    private void dispatch()
    {
        for (Iterator<Receive> it = receives.iterator(); it.hasNext();)
            if (tryDeliver(it.next()))
                it.remove();
    }

    private void expireReceives()
    {
        while (!closed)
        {
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                return;
            }
            synchronized (this)
            {
                long now = System.currentTimeMillis();
                for (Iterator<Receive> it = receives.iterator(); it.hasNext();)
                {
                    Receive r = it.next();
                    if (r.deadline <= now)
                    {
                        it.remove();
                        sendQuietly(r.consumer.session, new Reply("M4").code(-1).text("No Message"));
                    }
                }
            }
        }
    }

    /**
     * Puts what the session holds back where it came from, marked as redelivered.
     */
    private void giveBack(Session session)
    {
        for (Object[] held : session.held)
        {
            StoredMessage m = (StoredMessage) held[0];
            m.redelivered = true;
            ((Store) held[1]).add(m);
        }
        session.held.clear();
        dispatch();
    }

    /**
     * On close, pending receives are answered first; then held messages go back and the
     * session's consumers end.
     */
    private void endSession(Session session, boolean answer)
    {
        for (Iterator<Receive> it = receives.iterator(); it.hasNext();)
        {
            Receive r = it.next();
            if (r.consumer.session == session)
            {
                it.remove();
                if (answer)
                    sendQuietly(session, new Reply("M4").code(-1).text("Session Close"));
            }
        }
        for (Iterator<Consumer> it = consumers.values().iterator(); it.hasNext();)
        {
            Consumer c = it.next();
            if (c.session == session)
            {
                it.remove();
                unregister(c);
            }
        }
        giveBack(session);
    }

    private static void sendQuietly(Session session, Reply reply)
    {
        try
        {
            session.send(reply);
        }
        catch (IOException e)
        {
        }
    }

    private void jndi(Session session, String key, DataInputStream in) throws IOException
    {
        if (key.equals("T1"))
        {
            Reply list = new Reply(key);
            for (int kind = 0; kind < 3; kind++)
            {
                list.writeInt(kind);
                list.writeInt(bindings[kind].size());
                for (Map.Entry<String, String> e : bindings[kind].entrySet())
                    list.text(e.getKey()).text(e.getValue());
            }
            session.send(new Reply(key).code(0), list);
            return;
        }
        int kind = in.readInt();
        String alias = StoredMessage.readString(in);
        String name = StoredMessage.readString(in);
        if (key.equals("T2"))
        {
            for (Map<String, String> bound : bindings)
                if (bound.containsKey(alias))
                {
                    session.send(new Reply(key).code(1).text(alias + " has already been bound"));
                    return;
                }
            bindings[kind].put(alias, name);
        }
        else if (bindings[kind].remove(alias) == null)
        {
            session.send(new Reply(key).code(1).text(alias + " is not bound"));
            return;
        }
        session.send(new Reply(key).code(0));
    }
}
