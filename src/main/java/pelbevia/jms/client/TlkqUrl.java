package pelbevia.jms.client;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class TlkqUrl implements Serializable {
    private static final String PROTO = "tlkq";
    private static final String SEP = "/";

    private String host;
    private int port;

    public TlkqUrl(String host, int port ) {
        this.host = host;
        this.port = port;
    }

    public TlkqUrl(String surl) throws MalformedURLException {
        int i = surl.indexOf("://");

        if(-1 == i)
          throw new MalformedURLException(surl);

        String url = surl.substring(i + 3);

        StringTokenizer sT = new StringTokenizer(url,":/",false);

        host = sT.nextToken();
        port = Integer.valueOf(sT.nextToken()).intValue();
    }

    public String toString() {
        return new StringBuffer(PROTO).append("://").append(host)
            .append(":").append(port).toString();
    }

    public String getProtocol() {
        return PROTO;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public TlkqUrl getTlkqUrl() {
        return new TlkqUrl(host, port);
    }

    public boolean equals(Object obj){
	if(obj instanceof TlkqUrl)
	    return obj.toString().equals(toString());
	return false;
    }

    /**
     * Runs the same parsing as the string constructor but returns false instead of throwing; a
     * null string still throws NullPointerException.
     */
    public static boolean isValid(String surl) {
        try {
           int i = surl.indexOf("://");

        if(-1 == i)
          return false;

        String url = surl.substring(i + 3);

        StringTokenizer sT = new StringTokenizer(url,":/",false);

        sT.nextToken();
        Integer.valueOf(sT.nextToken()).intValue();
        } catch(NumberFormatException | NoSuchElementException e) {
            return false;
        }
        return true;
    }
}
