/*
 * Loads JNDI settings from a properties file named by the first argument, or else from the 'jndi'
 * resource bundle, then opens an initial context. It binds one connection factory per
 * comma-separated name and then one queue per name. The constructor does all of this work. Errors
 * are printed rather than thrown, so a failed setup can leave ctx null or only some names bound.
 * main then looks up 'qcf' and prints it to show the outcome.
 */
package pelbevia.admin;

import java.io.FileInputStream;
import java.net.ConnectException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import pelbevia.jms.client.JmsConnectionFactory;
import pelbevia.jms.client.JmsQueue;

public class JmsPropBind {

	/**
	 * Filled by init from one of the two sources; both bind methods read their name lists from
	 * here.
	 */
	Properties jndiProperties = null;
	/**
	 * Assigned in init; stays null if loading the settings or creating the context throws.
	 */
	Context ctx = null;

	public JmsPropBind(String[] args) {
		init(args);
	}

	private void init(String[] args) {
		jndiProperties = new Properties();

		try {
			// Only args[0] is used; any further arguments are ignored.
			if (args.length > 0) {
				loadFromFile(args[0]);
			} else {
				loadFromResourceBundle();
			}
			
			Hashtable env  = new Hashtable();

			// Uses the file-system context factory when the property is absent; trimming drops the
			// trailing spaces that Properties.load keeps in values.
			String namingInt = jndiProperties.getProperty(
					Context.INITIAL_CONTEXT_FACTORY,
					"com.sun.jndi.fscontext.RefFSContextFactory").trim();

			String provUrl = jndiProperties.getProperty(Context.PROVIDER_URL,
					"file://f|/eclipse/workspace/tlclient/bin/").trim();

			env.put(Context.INITIAL_CONTEXT_FACTORY,namingInt);

			env.put(Context.PROVIDER_URL,provUrl);

			ctx = new InitialContext(env);

			// Factories bind before queues; an exception in bindConFactory also skips bindQueue.
			bindConFactory();
			bindQueue();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	/*
	 * 为每个逗号分隔的名称创建连接工厂并在上下文中绑定
	 */
	private void bindConFactory() throws ConnectException, NamingException {
		// Every factory is built with this one provider URL. A missing key throws
		// NullPointerException at trim, which init catches and prints.
		String tlkqurl = ((String) jndiProperties.get("tonglinkq.provider.url")).trim();
		String names = ((String)jndiProperties.get("pelbevia.jms.client.ConnectionFactory")).trim();
		// Tokens are trimmed, so spaces around commas are not part of the bound names.
		StringTokenizer stoken = new StringTokenizer(names,",");
		String name = null;
		
		while(stoken.hasMoreTokens()){
			name = ((String)stoken.nextElement()).trim();
			// rebind replaces any existing binding, so a rerun overwrites instead of failing; e.g.
			// 'qcf, cf2' binds 'qcf' and 'cf2'.
			ctx.rebind(name,new JmsConnectionFactory(tlkqurl));		
		} 

	}

	/**
	 * Binds a queue for each comma separated queue name.
	 */
	private void bindQueue() throws NamingException {
		// Each name is trimmed, so spaces around commas and at the end are dropped.
		String names = (String) jndiProperties.get("pelbevia.jms.client.JmsQueue");
		StringTokenizer stoken = new StringTokenizer(names,",");
		String name = null;		
		while(stoken.hasMoreTokens()){
			name = ((String)stoken.nextElement()).trim();
			// The queue is constructed from the same name it is bound under, so each JNDI name
			// equals its queue name.
			ctx.rebind(name,new JmsQueue(name));		
		} 
	}

	private void loadFromFile(String fileName) throws Exception {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(fileName);
			jndiProperties.load(fis);
		} finally {
			try {
				fis.close();
			} catch (Exception ignored) {
			}
		}
	}

	private void loadFromResourceBundle() throws Exception {
		String key = null;
		String value = null;

		// Resolves a bundle named 'jndi' for the default locale; MissingResourceException
		// propagates to init.
		ResourceBundle rb = ResourceBundle.getBundle("jndi");

		for (Enumeration keys = rb.getKeys(); keys.hasMoreElements();) {
			key = keys.nextElement().toString();
			value = rb.getString(key).trim();
			jndiProperties.put(key, value);
		}

	}

	public static void main(String[] args) {
		JmsPropBind pm = new JmsPropBind(args);
		try {
			// Finds something only if 'qcf' was in the factory list; if init failed, ctx is null
			// and the resulting exception is printed.
			Object obj = pm.ctx.lookup("qcf");
			System.out.println(obj);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
