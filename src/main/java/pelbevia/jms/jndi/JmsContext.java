/*
 * Implements a flat JNDI Context whose contents are a local copy of the bindings a JMS server
 * reports. The constructor checks the provider URL and factory class in the environment, opens a
 * socket, lets DataProcess load the bindings and copies them into map; haveJndiData records
 * whether that worked. Lookups and listings read only map. The String forms of bind, rebind and
 * unbind go through DataProcess to the server, then refresh map from its alias table. The Name
 * forms of those three, rename, and the subcontext operations always throw
 * OperationNotSupportedException.
 */
package pelbevia.jms.jndi;

import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.CompoundName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

import pelbevia.jms.client.TlkqUrl;
import pelbevia.jms.main.JmsCheck;
import pelbevia.jms.main.ServerInfo;

public class JmsContext implements Context {

	/**
	 * Each instance owns its own socket and DataProcess, but the valid queue and topic name arrays
	 * are static and are replaced by every successful construction.
	 */
	public JmsContext(Hashtable environment) throws NamingException {
		env = null;
		map = new Hashtable();
		haveJndiData = false;
		hostname = null;
		hostport = 0;
		serverList = null;
		// The caller's table is cloned, so later changes on either side do not affect the other.
		env = (Hashtable)environment.clone();
		String sUrl = (String)env.get("java.naming.provider.url");
		// An invalid URL or factory name only prints a message and returns with haveJndiData
		// false, so lookup and listBindings later report that the server could not be reached.
		if (!TlkqUrl.isValid(sUrl)) {
			System.out.println("Not valid String url!");
			return;
		}
		String sFactory = (String)env.get("java.naming.factory.initial");
		if (!sFactory.trim().equals("pelbevia.jms.jndi.JmsContextFactory")) {
			System.out.println("Not valid Properties set!");
			return;
		}
		if (!haveJndiData) {
			try {
				TlkqUrl tlkqUrl = new TlkqUrl(sUrl);
				hostname = tlkqUrl.getHost();
				hostport = tlkqUrl.getPort();
				socket = new Socket(hostname, hostport);
				dataProc = new DataProcess(socket);
				// Loads every binding. Its JMS and I/O errors are printed inside DataProcess and
				// do not reach this catch, so the context can come up with an empty map.
				dataProc.setTlkqUrl(sUrl);
				map.clear();
				map.putAll(dataProc.getMap());
				validQueue = dataProc.getValidQueueName();
				validTopic = dataProc.getValidTopicName();
				haveJndiData = true;
			} catch (Exception exception) {
				exception.printStackTrace();
				haveJndiData = false;
				throw new NamingException(exception.getMessage());
			}
		}
	}

	/**
	 * Keeps servers sorted by ascending load: the new entry goes before the first listed entry
	 * with a higher load, so it lands after any with an equal load. With loads [1, 3], load 2 is
	 * inserted at index 1, while another 3 is appended after the existing 3.
	 */
	void insertServer(Vector servers, ServerInfo server) {
		for (int i = 0; i < servers.size(); i++) {
			ServerInfo listed = (ServerInfo)servers.elementAt(i);
			System.out.println("Comparing " + listed.addr.toString() + ":" + listed.port
				+ "," + listed.load + " vs " + server.addr + ":" + server.port
				+ "," + server.load);
			if (listed.load > server.load) {
				System.out.println("Inserting " + server.port + " element at " + i);
				servers.insertElementAt(server, i);
				return;
			}
		}
		System.out.println("Inserting " + server.port + " at end ");
		servers.addElement(server);
	}

	public final Object lookup(Name name) throws NamingException {
		return lookup(name.toString());
	}

	/**
	 * Answers from the local copy only and makes no server request, so map changes only through
	 * this context's own bind, rebind and unbind.
	 */
	public Object lookup(String name) throws NamingException {
		if (!haveJndiData) {
			throw new NamingException("Could not connect to JMS server");
		} else {
			Object obj = map.get(name);
			if (obj == null) {
				throw new NameNotFoundException();
			} else {
				return obj;
			}
		}
	}

	public final void bind(Name name, Object obj) throws NamingException {
		throw new OperationNotSupportedException(bindingError);
	}

	/**
	 * putAll without clearing is enough here because a bind only adds an alias. A name already
	 * bound fails in DataProcess.bind, and that cause is rethrown with only its message.
	 */
	public final void bind(String name, Object obj) throws NamingException {
		try {
			dataProc.bind(name,obj);			
			map.putAll(dataProc.getMap());
		} catch (Exception exp) {
			throw new NamingException(exp.getMessage());
		}
	}

	public final void rebind(Name name, Object obj) throws NamingException {
		throw new OperationNotSupportedException(bindingError);
	}

	/**
	 * A bound name is unbound first, and that must succeed before bind is tried. Failures are
	 * thrown to the caller as a NamingException.
	 */
	public final void rebind(String name, Object obj) throws NamingException {
		try {
			if (map.containsKey(name))
				dataProc.unbind(name);
			dataProc.bind(name,obj);
			// Cleared before copying so the alias removed by unbind does not linger in map.
			map.clear();
			map.putAll(dataProc.getMap());
		} catch (Exception exp) {
			throw new NamingException(exp.getMessage());
		}
	}

	public final void unbind(Name name) throws NamingException {
		throw new OperationNotSupportedException(bindingError);
	}

	/**
	 * An alias missing from the DataProcess table fails there and surfaces here as a
	 * NamingException.
	 */
	public final void unbind(String name) throws NamingException {
		try {
			dataProc.unbind(name);
			map.clear();
			map.putAll(dataProc.getMap());
		} catch (Exception exp) {
			throw new NamingException(exp.getMessage());
		}
	}

	public final void rename(Name oldName, Name newName) throws NamingException {
		throw new OperationNotSupportedException(bindingError);
	}

	public final void rename(String oldName, String newName) throws NamingException {
		throw new OperationNotSupportedException(bindingError);
	}

	public final NamingEnumeration list(Name name) throws NamingException {
		return list(name.toString());
	}

	/**
	 * Only the root of this flat namespace can be listed. Unlike listBindings, this skips the
	 * connection check, so with no server data it enumerates an empty map.
	 */
	public final NamingEnumeration list(String name) throws NamingException {
		if (name == null || name.equals("")) {
			return new LocalNamingEnumeration(map.keys(), false);
		} else {
			throw new NamingException("Name must be empty");
		}
	}

	public final NamingEnumeration listBindings(Name name) throws NamingException {
		return listBindings(name.toString());
	}

	public final NamingEnumeration listBindings(String name) throws NamingException {
		if (name == null || name.equals("")) {
			if (!haveJndiData) {
				throw new NamingException("Could not connect to JMS server");
			} else {
				return new LocalNamingEnumeration(map.keys(), true);
			}
		} else {
			throw new NamingException("Name must be empty");
		}
	}

	public void destroySubcontext(Name name) throws NamingException {
		throw new OperationNotSupportedException(subContextError);
	}

	public void destroySubcontext(String name) throws NamingException {
		throw new OperationNotSupportedException(subContextError);
	}

	public Context createSubcontext(Name name) throws NamingException {
		throw new OperationNotSupportedException(subContextError);
	}

	public Context createSubcontext(String name) throws NamingException {
		throw new OperationNotSupportedException(subContextError);
	}

	public Object lookupLink(Name name) throws NamingException {
		return lookup(name.toString());
	}

	public Object lookupLink(String name) throws NamingException {
		return lookup(name);
	}

	/**
	 * Both overloads share one static parser, created on first use and kept for all contexts.
	 */
	public NameParser getNameParser(Name name) throws NamingException {
		if (parser == null) {
			parser = new LocalNameParser();
			return parser;
		} else {
			return parser;
		}
	}

	public NameParser getNameParser(String name) throws NamingException {
		if (parser == null) {
			parser = new LocalNameParser();
			return parser;
		} else {
			return parser;
		}
	}

	public Name composeName(Name name, Name prefix) throws NamingException {
		// The prefix is cloned and name is appended to the clone, so neither argument
		// changes. Composing "b" with prefix "a" gives "a/b".
		Name composed = (Name)prefix.clone();
		composed.addAll(name);
		return composed;
	}

	/**
	 * Strings are parsed with CompositeName syntax, so slashes inside either argument split
	 * components before the two are joined.
	 */
	public String composeName(String name, String prefix) throws NamingException {
		Name composed = composeName(new CompositeName(name), new CompositeName(prefix));
		return composed.toString();
	}

	/**
	 * Changes apply to the cloned environment only; the connection and loaded bindings are not
	 * redone.
	 */
	public Object addToEnvironment(String name, Object obj)
		throws NamingException {
		return getEnvironment().put(name, obj);
	}

	public Object removeFromEnvironment(String propName) throws NamingException {
		return getEnvironment().remove(propName);
	}

	public Hashtable getEnvironment() throws NamingException {
		if (env == null) {
			env = new Hashtable();
			return env;
		} else {
			return env;
		}
	}

	public String getNameInNamespace() throws NamingException {
		return "";
	}

	/**
	 * Any error is ignored, including when the constructor returned before opening a socket.
	 */
	public void close() throws NamingException {
		try {
			socket.close();
		} catch (Exception exception) {
		}
	}

	public static String[] getValidQueueNames() {
		return validQueue;		
	}
	
	public static String[] getValidTopicNames() {
		return validTopic;
	}
	Hashtable env;
	public Hashtable map;
	public boolean haveJndiData;
	String hostname;
	int hostport;
	Socket socket;
	ServerInfo serverList[];
	static LocalNameParser parser = null;
	static final String bindingError = "Runtime modification of naming context is not permitted";
	static final String subContextError = "Runtime modification of naming context is not permitted";
	static JmsCheck jmsCheck = new JmsCheck();
	/**
	 * Static, so every context shares the arrays from the most recent successful connection; they
	 * stay null until one succeeds.
	 */
	static String[] validQueue = null;
	static String[] validTopic = null;
	public DataProcess dataProc = null;

	class LocalNameParser implements NameParser {

		public Name parse(String name) throws NamingException {
			return new CompoundName(name, nameParserProps);
		}

		Properties nameParserProps;

		public LocalNameParser() {
			nameParserProps = new Properties();
			// Flat syntax treats the whole string as one component, so no separator splits a name.
			nameParserProps.put("jndi.syntax.direction", "flat");
		}
	}

	/**
	 * Walks an enumeration of map keys and resolves each key through lookup only when it is
	 * requested.
	 */
	class LocalNamingEnumeration implements NamingEnumeration {

		public Object next() throws NamingException {
			return nextElement();
		}

		public boolean hasMore() throws NamingException {
			return names.hasMoreElements();
		}

		public void close() {
			while (names.hasMoreElements()) {
				names.nextElement();
			}
		}

		public boolean hasMoreElements() {
			return names.hasMoreElements();
		}

		/**
		 * A key that no longer resolves, or a failed lookup, yields null instead of an exception,
		 * so next can return null elements.
		 */
		public Object nextElement() {
			String name = (String)names.nextElement();
			if (name == null)
				return null;
			Object obj;
			try {
				obj = lookup(name);
			} catch (NamingException e) {
				obj = null;
			}
			if (obj == null)
				return null;
			if (bindings)
				return new Binding(name, obj);
			else
				return new NameClassPair(name, obj.getClass().getName());
		}

		Enumeration names;
		boolean bindings;

		public LocalNamingEnumeration(Enumeration names, boolean bindings) {
			this.names = names;
			this.bindings = bindings;
		}
	}

}
