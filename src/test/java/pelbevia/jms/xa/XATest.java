/*
 * Drives an XA session's XAResource by hand, as a transaction manager would: start and end a
 * branch, then prepare and commit it or roll it back. A separate non-transacted consumer checks
 * which messages actually became visible. The first test covers a rolled-back send, a prepared and
 * committed send, and a rolled-back receive that comes back marked redelivered. It also covers the
 * errors for an unknown Xid and for calling commit on the session itself. The second test covers a
 * resource refusing a second branch while one is unsettled, one-phase commit, and isSameRM.
 */
package pelbevia.jms.xa;

import static org.junit.Assert.*;

import javax.jms.*;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.Test;

import pelbevia.jms.ServerTestBase;

/**
 * An XA session's work settled through its XAResource, as a transaction manager does it.
 */
public class XATest extends ServerTestBase
{
    /**
     * Only the global transaction id varies, and it is n cast to a byte, so only the low eight
     * bits count: xid(1) and xid(257) would be equal in content. Each call returns a new object.
     */
    static Xid xid(int n)
    {
        return new Xid()
        {
            public int getFormatId() { return 1; }
            public byte[] getGlobalTransactionId() { return new byte[] {(byte) n}; }
            public byte[] getBranchQualifier() { return new byte[] {0}; }
        };
    }

    @Test
    public void sendsAndReceivesAreSettledByTheResource() throws Exception
    {
        XAQueueConnection xc = new JmsXAQueueConnectionFactory("localhost", server.getPort()).createXAQueueConnection();
        try
        {
            xc.start();
            XAQueueSession xs = xc.createXAQueueSession();
            // An XA session must report itself transacted even though it was created without a
            // transacted flag.
            assertTrue(xs.getTransacted());
            XAResource resource = xs.getXAResource();
            QueueSession work = xs.getQueueSession();
            Queue queue = work.createQueue("q.xa");
            // This consumer sits outside any branch, so it sees only what a branch has actually
            // committed.
            MessageConsumer plain = session(false, Session.AUTO_ACKNOWLEDGE).createConsumer(queue);

            // The branch is ended and rolled back, so its message must never reach the queue, and
            // the plain receive returns null after 300 ms.
            Xid rolledBack = xid(1);
            resource.start(rolledBack, XAResource.TMNOFLAGS);
            work.createSender(queue).send(work.createTextMessage("no"));
            resource.end(rolledBack, XAResource.TMSUCCESS);
            resource.rollback(rolledBack);
            assertNull(plain.receive(300));

            Xid committed = xid(2);
            resource.start(committed, XAResource.TMNOFLAGS);
            work.createSender(queue).send(work.createTextMessage("yes"));
            resource.end(committed, XAResource.TMSUCCESS);
            // Two-phase path: prepare must vote XA_OK before commit with onePhase false makes the
            // message visible.
            assertEquals(XAResource.XA_OK, resource.prepare(committed));
            resource.commit(committed, false);
            assertEquals("yes", ((TextMessage) plain.receive(2000)).getText());
            plain.close();

            // A message queued outside any branch is received inside branch 3. Rolling that branch
            // back must return the message, so the next receive gets it again with JMSRedelivered
            // set, where the first delivery had it clear.
            session(false, Session.AUTO_ACKNOWLEDGE).createProducer(queue).send(work.createTextMessage("again"));
            QueueReceiver receiver = work.createReceiver(queue);
            Xid receive = xid(3);
            resource.start(receive, XAResource.TMNOFLAGS);
            assertFalse(receiver.receive(2000).getJMSRedelivered());
            resource.end(receive, XAResource.TMSUCCESS);
            resource.rollback(receive);
            assertTrue(receiver.receive(2000).getJMSRedelivered());

            try
            {
                // Committing a Xid that this resource never started must fail with XAER_NOTA, the
                // code for an unknown branch.
                resource.commit(xid(9), true);
                fail();
            }
            catch (XAException e)
            {
                assertEquals(XAException.XAER_NOTA, e.errorCode);
            }
            try
            {
                // The session's own commit is refused with TransactionInProgressException, since
                // its work is settled through the resource.
                xs.commit();
                fail();
            }
            catch (TransactionInProgressException expected)
            {
            }
        }
        finally
        {
            xc.close();
        }
        // without a url the factory takes the address of the factory built last
        new pelbevia.jms.client.JmsXAConnectionFactory().createXAConnection().close();
    }

    @Test
    public void aResourceSettlesOnlyTheOneXidOfItsOwnSession() throws Exception
    {
        // Two XA sessions on one connection each hand out their own resource.
        XAQueueConnection xc = new JmsXAQueueConnectionFactory("localhost", server.getPort()).createXAQueueConnection();
        try
        {
            xc.start();
            XAQueueSession xs1 = xc.createXAQueueSession();
            XAQueueSession xs2 = xc.createXAQueueSession();
            XAResource xr1 = xs1.getXAResource();
            XAResource xr2 = xs2.getXAResource();
            Queue queue = xs1.createQueue("q.xa.one");
            MessageConsumer plain = session(false, Session.AUTO_ACKNOWLEDGE).createConsumer(queue);

            Xid first = xid(5);
            xr1.start(first, XAResource.TMNOFLAGS);
            xs1.createProducer(queue).send(xs1.createTextMessage("branch-A"));
            xr1.end(first, XAResource.TMSUCCESS);
            // Branch 5 is ended but not yet settled, so starting another Xid on the same resource
            // must fail with XAER_PROTO.
            try
            {
                xr1.start(xid(6), XAResource.TMNOFLAGS);
                fail();
            }
            catch (XAException e)
            {
                assertEquals(XAException.XAER_PROTO, e.errorCode);
            }
            // A one-phase commit settles the branch without prepare and delivers its message;
            // after that the resource holds no branch.
            xr1.commit(first, true);
            assertEquals("branch-A", ((TextMessage) plain.receive(2000)).getText());

            // The test expects isSameRM to hold only for the identical resource, so two sessions
            // on one connection count as different resource managers.
            assertTrue(xr1.isSameRM(xr1));
            assertFalse(xr2.isSameRM(xr1));
        }
        finally
        {
            xc.close();
        }
    }
}
