package pelbevia.jms.main;

/**
 * One message server as JmsContext orders them: its address, port and current load.
 */
public class ServerInfo
{
    public Object addr;
    public int port;
    public int load;
}
