/*
 * Supplies the initial JNDI context by building a new JmsContext from the given environment on
 * each request.
 */
package pelbevia.jms.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class JmsContextFactory implements InitialContextFactory {

	public JmsContextFactory() {
	}

	public Context getInitialContext(Hashtable environment) throws NamingException {
		return new JmsContext(environment);
	}
}
