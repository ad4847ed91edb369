package fi.bralanor.api.services.http;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Container for InputStream and the HTTP Connection
 */
public class EyeFiHTTPInput {
    private static final Logger log = LoggerFactory.getLogger(EyeFiHTTPInput.class);
    
     /**
      * The content length (-1 if not known)
      */
     public int contentLength;

    /**
     * Connection to remote host (must be kept open until stream is exhausted)
     */
    public HttpURLConnection ucon;

    /**
     * Input stream of remote resource
     */
    public InputStream is;




    /**
     * contentLength and ucon are left at 0 and null; the caller sets them.
     */
    public EyeFiHTTPInput(InputStream stream) {
        this.is = stream;
    }

    /**
     * HttpURLConnection reports the status line under a null key, so one entry is logged as
     * Key=null.
     */
    public static void dumpHeaders(HttpURLConnection from, String part) {
         Map<String, List<String>> map = from.getHeaderFields();

         if (log.isDebugEnabled()) log.debug("Noof headers " + map.size());
         for (Map.Entry<String, List<String>> entry : map.entrySet()) {
             List<String> values = entry.getValue();
             String key = entry.getKey();
             StringBuilder builder = new StringBuilder(100);
             builder.append("Key=");
             builder.append(key);
             builder.append(", value=");             
             for (String value: values) {
                builder.append("'"); builder.append(value); builder.append("' ");
             }
             if (log.isDebugEnabled()) log.debug("EyeFiHTTPInput " + builder.toString());
         }
    }
    
    /**
     * Get content length header
     * @param from Connection to get header from
     * @return The size of reply or -1
     */
    public static int getEyeFiContentLength(HttpURLConnection from) {
         Map<String, List<String>> map = from.getHeaderFields();
         List<String> length = map.get("X-Eye-Fi-Content-Length");
         if (length == null) return -1;
        // Only the first header value is used. A non-numeric value throws NumberFormatException.
        return Integer.parseInt(length.get(0));
    }


}
