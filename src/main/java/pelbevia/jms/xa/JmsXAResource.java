package pelbevia.jms.xa;

import java.util.Vector;

import javax.jms.JMSException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The XAResource of one XA session. The session's transacted work belongs to the Xid it was
 * started for; prepare always votes XA_OK, and commit or rollback settles the session's
 * transaction on the server.
 */
public class JmsXAResource implements XAResource
{
    JmsXASession session;
    /**
     * Xids started on this resource and not yet committed or rolled back.
     */
    Vector xids = new Vector();
    int timeout = 0;

    public JmsXAResource(JmsXASession session)
    {
        this.session = session;
    }

    public void start(Xid xid, int flags) throws XAException
    {
        if (!xids.contains(xid))
        {
            // one resource holds the one transaction of its session
            if (!xids.isEmpty())
                throw new XAException(XAException.XAER_PROTO);
            xids.addElement(xid);
        }
    }

    public void end(Xid xid, int flags) throws XAException
    {
        known(xid);
    }

    public int prepare(Xid xid) throws XAException
    {
        known(xid);
        return XA_OK;
    }

    public void commit(Xid xid, boolean onePhase) throws XAException
    {
        settle(xid, true);
    }

    public void rollback(Xid xid) throws XAException
    {
        settle(xid, false);
    }

    /**
     * Commits or rolls back the session's transaction, then forgets the Xid.
     */
    private void settle(Xid xid, boolean commit) throws XAException
    {
        known(xid);
        try
        {
            if (commit)
                session.session.commit();
            else
                session.session.rollback();
        }
        catch (JMSException e)
        {
            XAException xe = new XAException(XAException.XAER_RMERR);
            xe.initCause(e);
            throw xe;
        }
        xids.removeElement(xid);
    }

    public void forget(Xid xid) throws XAException
    {
        known(xid);
        xids.removeElement(xid);
    }

    /**
     * Each resource settles only its own session's transaction.
     */
    public boolean isSameRM(XAResource xares) throws XAException
    {
        return xares == this;
    }

    /**
     * Nothing is left prepared on the server, so there is nothing to recover.
     */
    public Xid[] recover(int flag) throws XAException
    {
        return new Xid[0];
    }

    public int getTransactionTimeout() throws XAException
    {
        return timeout;
    }

    public boolean setTransactionTimeout(int seconds) throws XAException
    {
        timeout = seconds;
        return true;
    }

    private void known(Xid xid) throws XAException
    {
        if (!xids.contains(xid))
            throw new XAException(XAException.XAER_NOTA);
    }
}
