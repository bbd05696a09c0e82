package pelbevia.admin;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.spi.NamingManager;

import pelbevia.jms.client.JmsConnectionFactory;
import pelbevia.jms.client.JmsQueue;
import pelbevia.jms.client.JmsTopic;
import pelbevia.jms.client.JmsXAConnectionFactory;
import pelbevia.jms.jndi.JmsContext;

/**
 * The JNDI side of JmsAdminShell: it opens the context that the config names and keeps the shell's
 * place in its tree, and turns bound objects into AdminObjects and back.
 */
public class AdminService
{
    private String icf;
    private String purl;
    private String auth;

    private Context root = null;
    private Context current = null;
    /**
     * Names of the contexts from the root down to the current one.
     */
    private Vector path = new Vector();
    private boolean active = false;

    public AdminService(String icf, String purl, String auth, Properties config)
            throws JMSSecurityException
    {
        this.icf = icf;
        this.purl = purl;
        this.auth = auth;
    }

    public String getICF()
    {
        return icf;
    }

    public String getPURL()
    {
        return purl;
    }

    /**
     * Any SECURITY_AUTHENTICATION but none asks for a user and password.
     */
    public boolean needsAuthorization()
    {
        return auth != null && !auth.equalsIgnoreCase("none");
    }

    /**
     * Opens the context itself, not an InitialContext over it, so that isTongp can tell which
     * provider answers.
     */
    public void initJNDI(String user, String password) throws NamingException
    {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, icf);
        env.put(Context.PROVIDER_URL, purl);
        if (needsAuthorization())
        {
            env.put(Context.SECURITY_AUTHENTICATION, auth);
            env.put(Context.SECURITY_PRINCIPAL, user);
            env.put(Context.SECURITY_CREDENTIALS, password);
        }
        root = NamingManager.getInitialContext(env);
        current = root;
        path.removeAllElements();
        active = true;
    }

    public void stopJNDI() throws NamingException
    {
        active = false;
        root.close();
    }

    public boolean isActive()
    {
        return active;
    }

    /**
     * The prompt: the root, named as ConfigEnvironment names it, and the contexts below it.
     */
    public String getPathString()
    {
        StringBuffer str = new StringBuffer(ConfigEnvironment.getMessage("TQJMS_initctx"));
        for (int i = 0; i < path.size(); i++)
            str.append('/').append(path.elementAt(i));
        return str.toString();
    }

    public String getNamePrefix()
    {
        StringBuffer str = new StringBuffer();
        for (int i = 0; i < path.size(); i++)
            str.append(path.elementAt(i)).append('/');
        return str.toString();
    }

    /**
     * ".." goes up one context; any other name must be a context below the current one.
     */
    public void chContext(String name) throws NamingException
    {
        if (name.equals(".."))
        {
            if (path.isEmpty())
                throw new NamingException("Already at the initial context");
            path.removeElementAt(path.size() - 1);
            current = root;
            for (int i = 0; i < path.size(); i++)
                current = (Context) current.lookup((String) path.elementAt(i));
            return;
        }
        Object obj = current.lookup(name);
        if (!(obj instanceof Context))
            throw new NamingException(name + " is not a context");
        current = (Context) obj;
        path.addElement(name);
    }

    public void mkContext(String name) throws NamingException
    {
        current.createSubcontext(name);
    }

    public void rmContext(String name) throws NamingException
    {
        current.destroySubcontext(name);
    }

    public void bind(String name, AdminObject obj) throws NamingException, JMSException
    {
        if (obj.getObject() == null)
            throw new JMSException(ConfigEnvironment.getMessage("TQJMS_crtobjerr"));
        current.bind(name, obj.getObject());
    }

    public void unbind(String name) throws NamingException
    {
        current.unbind(name);
    }

    /**
     * The object bound to name, as the type code and properties that AdminObject is built from.
     */
    public AdminObject get(String name) throws NamingException, JMSException
    {
        Object obj = current.lookup(name);
        Hashtable props = new Hashtable();
        int type;
        if (obj instanceof JmsConnectionFactory)
        {
            type = obj instanceof JmsXAConnectionFactory ? 4 : 0;
            props.put("HOST", ((JmsConnectionFactory) obj).getHostname());
            props.put("PORT", String.valueOf(((JmsConnectionFactory) obj).getHostport()));
        }
        else if (obj instanceof JmsQueue)
        {
            type = 1;
            props.put("QUEUE", ((JmsQueue) obj).getQueueName());
        }
        else if (obj instanceof JmsTopic)
        {
            type = 3;
            props.put("TOPIC", ((JmsTopic) obj).getTopicName());
        }
        else
            throw new JMSException(ConfigEnvironment.getMessage("TQJMS_bndNoFound"));
        return new AdminObject(type, props);
    }

    /**
     * Class name and bound name of each binding of the current context, one after the other.
     */
    public Vector getContents() throws NamingException
    {
        Vector contents = new Vector();
        NamingEnumeration names = current.list("");
        while (names.hasMore())
        {
            NameClassPair pair = (NameClassPair) names.next();
            contents.addElement(pair.getClassName());
            contents.addElement(pair.getName());
        }
        return contents;
    }

    /**
     * True when the context is this provider's own, which knows the server's queues and topics.
     */
    public boolean isTongp()
    {
        return root instanceof JmsContext;
    }

    public String[] getValidQueueNames()
    {
        return JmsContext.getValidQueueNames();
    }

    public String[] getValidTopicNames()
    {
        return JmsContext.getValidTopicNames();
    }
}
