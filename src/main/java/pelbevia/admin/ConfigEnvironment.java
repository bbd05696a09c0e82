/*
 * Maps message keys to fixed English text held in a static table that is filled once, when the
 * class is first loaded, and read through getMessage(key). Two key families sit side by side, and
 * some texts appear under both. start flips the Trace.isOn flag, which is shared with the Trace
 * class.
 */
package pelbevia.admin;

import java.util.Hashtable;

public class ConfigEnvironment
{
	/**
	 * Raw Hashtable from key to String. Keys are exact and case-sensitive, so a lookup must match
	 * the spelling used below.
	 */
	static Hashtable hash = new Hashtable();

	static
	{
		// Keys with the TQJMS_ prefix; several of them repeat texts that are also stored under
		// MQJMS keys further down.
		hash.put("TQJMS_exit", "Stopping Tonglink/Q Java Message Service Administration");
		hash.put("TQJMS_greet", "Welcome to jmsadmin Shell!");
		hash.put("TQJMS_ctxNoEpt", "Context is not empty");
		hash.put("TQJMS_ivldName", "An invalid name was supplied");
		hash.put("TQJMS_date", "Date:");
		hash.put("TQJMS_username", "Input your Name");
		hash.put("TQJMS_passwd","Input your passwd");
		hash.put("TQJMS_config","Can\'t Find configuration file named");
		hash.put("TQJMS_verbose","The verbose Infomation :");
		hash.put("TQJMS_icf","ICF :");
		hash.put("TQJMS_purl","PURL :");
		hash.put("TQJMS_connjndierr","Can\'t Connect Jndi Server");
		hash.put("TQJMS_unknowncomm","Unknown command: ");
		// This key contains literal '$' and '|' characters, so a caller must pass it exactly as
		// written here.
		hash.put("TQJMS_need$icf|prul","Error in configing icf or purl,check it please!");
		hash.put("TQJMS_initctx","initctx");
		hash.put("TQJMS_content","Content:");
		hash.put("TQJMS_crterr","Unable to create context");
		hash.put("TQJMS_bnderr","Unable to bind object");
		hash.put("TQJMS_crtobjerr","Unable to create a valid object, please check the parameters supplied");
		hash.put("TQJMS_bndNoFound","Binding non-administerable or not found");
		
		hash.put("TQJMS_objs", "Object(s)");
		hash.put("TQJMS_ctxs", "Context(s)");
		hash.put("TQJMS_binds", "Binding(s)");
		hash.put("TQJMS_admins", "Administered");
		hash.put("TQJMS_synErr", "Syntax error");
		hash.put("TQJMS_invaProp", "Invalid property ");
		hash.put("TQJMS_jndiInitFailed", "JNDI initialisation failed, please check your JNDI settings and service");

		// The MQJMS keys duplicate some earlier texts, e.g. MQJMS1003 and TQJMS_greet both give
		// the greeting, so either key yields the same line.
		hash.put("MQJMS1003", "Welcome to jmsadmin Shell!");
		hash.put("MQJMS4000", "Starting the administration of JMS objects");
		hash.put("MQJMS4002", "The verbose Infomation :");
		hash.put("MQJMS4003", "JNDI initialised");
		hash.put("MQJMS4085", "Type HELP for the commands, END to stop");
		hash.put("MQJMS4094", "ICF");
		hash.put("MQJMS4095", "PURL");
		hash.put("MQJMS4096", "Object not found");
		hash.put("MQJMS4097", "Unable to change to that context");
		hash.put("MQJMS4113", "Unable to bind the object under the new name");
		hash.put("MQJMS4120", "Only a context can be changed to");
		hash.put("MQJMS4122", "Unable to unbind the object under the old name");
		hash.put("MQJMS4123", "Lexical error in the command");
		hash.put("MQJMS4127", "Invalid property value");
		hash.put("MQJMS4130", "Unable to delete the context");
		hash.put("MQJMS4131", "The object is not of the type given");
		hash.put("MQJMS4134", "Input your Name");
		hash.put("MQJMS4135", "Input your passwd");
		hash.put("MQJMS5003", "Unknown flag");
		
	}
	
 
  
	/**
	 * Returns the text stored under key, or null when no such key was put; a null key makes
	 * Hashtable.get throw NullPointerException. The cast is needed because the table is raw.
	 */
	static String getMessage(String key)
	{
		return (String)hash.get(key);
	}
	
	
	
	static String getMessage(String key, String defaultString)
	{
		return null;
	}
	
	
	static String getMessage(String key, String d1, String d2)
	{
		return null;
	}


	/**
	 * Starts tracing.
	 */
	static boolean start()
	{
		// Sets the shared static Trace flag; returns true on every call, whether or not tracing
		// was already on.
		Trace.isOn = true;
		return true;
	}

}
