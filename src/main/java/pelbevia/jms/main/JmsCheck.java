package pelbevia.jms.main;

/**
 * The check object that every JmsContext shares; it holds no state of its own.
 */
public class JmsCheck
{
}
