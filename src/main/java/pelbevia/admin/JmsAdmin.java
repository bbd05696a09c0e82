package pelbevia.admin;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;

import pelbevia.jms.client.JmsConnectionFactory;
import pelbevia.jms.client.JmsQueue;

/**
 * Command line tool that binds, unbinds and lists JMS administered objects in a JNDI context.
 *
 */
public class JmsAdmin
{ 
	//-----------------------------------------------------------------------
	// Member Data
	//-----------------------------------------------------------------------
	private Context ictx = null;
    /**
     * Address given to every connection factory this tool binds. The RNAME system property
     * replaces it in the constructor.
     */
    private String rname = "tlkq://127.0.0.1:10024";
	public static String sClassVersion = "$Name:  $ - $Revision: 1.1.1.1 $";
	public JmsAdmin()
	{
		String s = System.getProperty("RNAME");
		if ( s != null )
			rname = s;
	}

	/**
	 * Exits the JVM with status 1, so no caller continues after calling it.
	 */
	private static void usage()
	{
		System.out.println("java -DRNAME [-DPRINCIPAL] [-DPASSWORD] -DCONTEXT_FACTORY -DPROVIDER_URL JMSAdmin bind|unbind|list connectionFactory|queue|topic name/alias");
		System.exit(1);
	}

	public static void main(String[] args)
	{
		JmsAdmin jmsAdmin = new JmsAdmin();

		// Accepts one to three arguments. Only a three-argument call sets the object type and
		// name; with one or two, both stay null, which only list accepts.
		if ( args.length < 1)
			usage();
		if ( args.length > 3)
			usage();
		
		String ctype = args[0];

		String wtype = null;
		String uname = null;

		if ( args.length == 3)
		{
			wtype = args[1];
			uname = args[2];
		}
		else if ( !ctype.equalsIgnoreCase("list") )
			usage();
		
		try
		{
			jmsAdmin.doIt(ctype, wtype, uname);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void doUnBind(String wtype, String uname) throws Exception
	{
		// Type names are matched case-insensitively. All three factory kinds and "queue" simply
		// unbind the name, and "topic" only prints a message.
		if ( wtype.equalsIgnoreCase("topicFactory") )
		{
			deleteTopicConnectionFactory(uname);
		}
		else if ( wtype.equalsIgnoreCase("connectionFactory") )
		{
			deleteConnectionFactory(uname);
		}
		else if ( wtype.equalsIgnoreCase("queueFactory") )
		{
			deleteQueueConnectionFactory(uname);
		}
		else if ( wtype.equalsIgnoreCase("topic") )
		{
			deleteTopic(uname);
    	}
    	else if ( wtype.equalsIgnoreCase("queue") )	
		{
			deleteQueue(uname);
		}
		else
		{
			usage();
		}
	}

	private void doBind(String wtype, String uname) throws Exception
	{
		if ( wtype.equalsIgnoreCase("topicFactory") )
		{
			createTopicConnectionFactory(uname);
		}
		else if ( wtype.equalsIgnoreCase("queueFactory") )
		{
			createQueueConnectionFactory(uname);
		}
		else if ( wtype.equalsIgnoreCase("connectionFactory") )
		{
			createConnectionFactory(uname);
		}
		else if ( wtype.equalsIgnoreCase("topic") )
		{
			createTopic(uname);
    	}
    	else if ( wtype.equalsIgnoreCase("queue") )	
		{
			createQueue(uname);
		}
		else
		{
			usage();
		}
	}

	public void doIt(String ctype, String wtype, String uname) throws Exception
	{
		// With no CONTEXT_FACTORY or PROVIDER_URL property, this uses a file-system context rooted
		// in the current directory.
		Hashtable env = new Hashtable();
		
		env.put(Context.INITIAL_CONTEXT_FACTORY, 
				 System.getProperty("CONTEXT_FACTORY"
				                  , "com.sun.jndi.fscontext.RefFSContextFactory"));
		env.put(Context.PROVIDER_URL,
				 System.getProperty("PROVIDER_URL", "file:."));
				 
		ictx = new InitialContext(env);

		if (ctype.equalsIgnoreCase("bind"))
		{
			doBind(wtype, uname);
		}
		else if (ctype.equalsIgnoreCase("unbind"))
		{
			doUnBind(wtype, uname);
		}
		else if (ctype.equalsIgnoreCase("list"))
		{
			// Lists the root of the context and prints each entry found there.
			NamingEnumeration ne = ictx.list("");

			while (ne.hasMoreElements())
			{
				System.out.println(ne.nextElement());
			}
		}
		else
		{
			usage();
		}

		// Reached only if no exception escapes and usage() did not exit. The create and delete
		// methods print their errors rather than throw, so their failures still reach this close.
		ictx.close();
	}

/**
* Creates a new <CODE>QueueConnectionFactory</CODE> object using the
* specified connection factory alias name.
*
* @param name   the name of the alias name of the connection factory
*/
	public void createQueueConnectionFactory(String name)
	{
		// Binds the same JmsConnectionFactory as createConnectionFactory; no queue-specific object
		// is made.
		createConnectionFactory(name);
	}

/**
* Creates a new <CODE>TopicConnectionFactory</CODE> object using the
* specified connection factory alias name.
*
* @param name   the name of the alias name of the connection factory
*/
	public void createTopicConnectionFactory(String name)
	{
		createConnectionFactory(name);
	}

/**
* Creates a new <CODE>ConnectionFactory</CODE> object and binds it
* to the specified connection factory alias name.
*
* @param name   the name of the alias name of the connection factory
*/
	public void createConnectionFactory(String name)
	{
		try
		{
			JmsConnectionFactory cf = new JmsConnectionFactory(rname);
			// rebind replaces any object already bound under this name instead of failing.
			ictx.rebind(name, cf);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

/**
* Creates a new <CODE>Queue</CODE> object and binds it
* to the specified queue alias name.
*
* @param name   the name of the alias name of the queue
*/
	public void createQueue(String name)
	{
		try
		{
			// The queue is named after its JNDI name, so both are always the same.
			JmsQueue queue = new JmsQueue(name);
			ictx.rebind(name, queue);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

/**
* Creating a <CODE>Topic</CODE> object is not supported.
*
* @param name   the name of the alias name of the topic
*/
	public void createTopic(String name)
	{
		error();
	}

/**
* Deletes the <CODE>Queue</CODE> object bound  to the
* specified queue alias name.
*
* @param name   the name of the alias name of the queue
*/
	public void deleteQueue(String name)
	{
		try
		{
			// Removes whatever is bound under the name, whatever its type.
			ictx.unbind(name);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

/**
* Deleting a <CODE>Topic</CODE> object is not supported.
*
* @param name   the name of the alias name of the topic
*/
	public void deleteTopic(String name)
	{
		error();
	}

/**
* Deletes the <CODE>TopicConnectionFactory</CODE> object bound  to the
* specified topicfactory alias name.
*
* @param name   the name of the alias name of the topicfactory
*/
	public void deleteTopicConnectionFactory(String name)
	{
		try
		{
			ictx.unbind(name);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

/**
* Deletes the <CODE>ConnectionFactory</CODE> object bound  to the
* specified connection factory alias name.
*
* @param name   the name of the alias name of the connection factory
*/
	public void deleteConnectionFactory(String name)
	{
		try
		{
			ictx.unbind(name);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

/**
* Deletes the <CODE>QueueConnectionFactory</CODE> object bound  to the
* specified queuefactory alias name.
*
* @param name   the name of the alias name of the queuefactory
*/
	public void deleteQueueConnectionFactory(String name)
	{
		try
		{
			ictx.unbind(name);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void error()
	{
		System.out.println("Not sopported now!!!");
	}
}
