package pelbevia.jms.client;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;

/**
 * Rebuilds a connection factory or a destination from the Reference that its getReference gave,
 * when a JNDI context looks it up.
 */
public class ObjectFactory implements javax.naming.spi.ObjectFactory
{
    /**
     * A factory is rebuilt from its url and gets its timers back; a destination from its name.
     * Any other object gives null, so the context tries another factory.
     */
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment)
            throws Exception
    {
        if (!(obj instanceof Reference))
            return null;
        Reference ref = (Reference) obj;
        RefAddr url = ref.get("cFactory.url");
        RefAddr addr = url != null ? url : ref.get("dest.name");
        if (addr == null)
            return null;
        Object rebuilt = Class.forName(ref.getClassName()).getConstructor(String.class)
                .newInstance(addr.getContent());
        if (url != null)
        {
            JmsConnectionFactory factory = (JmsConnectionFactory) rebuilt;
            factory.setCnxTimer(Integer.parseInt((String) ref.get("cFactory.cnxT").getContent()));
            factory.setTxTimer(Integer.parseInt((String) ref.get("cFactory.txT").getContent()));
        }
        return rebuilt;
    }
}
