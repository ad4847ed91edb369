/*
 * Builds Eye-Fi REST URLs from parameter maps, adds authentication to them and runs them as GET,
 * multipart POST or raw file download. Before each authenticated call, prepareUrl runs
 * reauthentication and appends the current auth token. A reply counts only if it carries the
 * header X-Eye-Fi: Eye-Fi and status 200; otherwise the caller gets a three-character code such as
 * "500". A body that reports an invalid auth token makes the call strip the token and go through
 * prepareUrl again. All instances share one pooled connection manager, and serviceName and
 * apiVersion are parsed from the first URL built.
 */
package fi.bralanor.api.services.http;

import fi.bralanor.api.responses.EyeFiAuthResponse;
import fi.bralanor.api.services.AbstractService;
import fi.bralanor.api.util.EyeFiApiConstants;
import fi.bralanor.api.util.EyeFiBufferedInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.ClosedChannelException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for realizing functionality required to accessing the Eye-Fi Servers
 * using either the GET, POST or authenticated GET method.
 */
public abstract class HttpService extends AbstractService {

    /**
     * One pool for every instance, built lazily in createClient with double-checked locking;
     * volatile makes other threads see only a fully built manager.
     */
    private static volatile ThreadSafeClientConnManager connectionManager = null;
    private static Pattern uploadMethodPattern = Pattern
            .compile("photos.upload.query|photos.upload.submit|photos.upload"
            + ".finish|test.echo");
    /**
     * Written by prepareUrl. threadErrorCode holds the same code for the calling thread and is
     * read right after prepareUrl returns an empty URL, to build the auth failure response.
     */
    private int lastErrorCode;
    private final ThreadLocal<Integer> threadErrorCode = new ThreadLocal<Integer>();
    private final Logger logger =  LoggerFactory.getLogger(HttpService.class);
    /**
     * Empty means not yet parsed; createUrl fills both fields, and rewriteUploadUrl falls back to
     * "manager" and "1.2" while they are empty.
     */
    private String apiVersion = "";
    private String serviceName = "";

    public HttpService() {
    }


    /**
     * Create a URL (without estabishing connection) from parameters Map
     * @param params The parameters map, must contain at least the "method"
     *        parameter
     * @return The url to use
     */
    @Override
    public String createUrl(Map<String, String> params) {
        // Runs before params is read, so any entries it puts into the map are encoded like the
        // caller's.
        addDefaultOptions(params);

        StringBuffer sb = new StringBuffer(250);
        String url = getEyeFiService().determineApiUrl();

        if ("".equals(serviceName) && "".equals(apiVersion)) {
            // 22 is the length of ".bralanor.fi/api/rest/". The URL must continue with
            // "<service>/<version>/", so ".../api/rest/manager/1.2/" yields "manager" and "1.2".
            // Without a slash after the version, substring throws. This is parsed only once, while
            // both fields are empty.
            int offset = url.indexOf(".bralanor.fi/api/rest/") + 22;
            int offendService = url.indexOf("/", offset);
            serviceName = url.substring(offset, offendService) ;
            int offsetVersion = url.indexOf("/", offendService) + 1 ;
            int offendVersion = url.indexOf("/", offsetVersion) ;
            apiVersion = url.substring(offsetVersion, offendVersion);
        }
        sb.append(url);
        // The method value goes first and unencoded, and the loop below skips the "method" key. A
        // map without "method" gives "?method=null".
        sb.append("?method=");
        sb.append(params.get("method"));

        // Pairs follow the map's iteration order. Entries with a null value are dropped. Keys and
        // values are form-encoded as UTF-8, so "a b" becomes "a+b".
        for (Map.Entry<String, String> entry: params.entrySet()) {
            String key = entry.getKey();
            if (!"method".equals(key)) {
                String value = entry.getValue();
                if (value == null) {
                    continue;
                }
                String encodedValue = null;
                String encodedKey = null;
                try {
                    // Every Java platform must support UTF-8, so these catches are not reached in
                    // practice.
                    encodedValue = URLEncoder.encode(value, "UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    //should not happen
                    if (logger.isTraceEnabled()) logger.trace("createUrl", ex);
                }
                try {
                    encodedKey = URLEncoder.encode(key, "UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    //should not happen
                    if (logger.isTraceEnabled()) logger.trace("createUrl", ex);
                }
                sb.append("&");
                sb.append(encodedKey);
                sb.append("=");
                sb.append(encodedValue);
            }
        }
        return sb.toString();
    }



    /**
     * Invoke service (optionally authenticated).
     * @param url The url to invoke
     * @return The response of the server
     */
    @Override
    public String doGet(String url) {
        // resultXML starts as "500" and is what the caught exceptions fall through to. It may
        // instead hold the body from an earlier pass if a later pass throws.
        HttpClient httpClient;
        String resultXML = "500";
        HttpGet httpGet;
        try {
            do {
                // Runs on every pass, so a retry gets a fresh reauthentication and token.
                url = prepareUrl(url);
                // An empty URL means reauthentication failed; threadErrorCode holds the reason.
                if ("".equals(url)) {
                    return generateAuthFailureResponse(threadErrorCode.get());
                }
                // A new client per pass, but all clients draw connections from the shared pool.
                httpClient = createClient(false);
                httpGet = new HttpGet(url);
                if (logger.isTraceEnabled()) {
                    logger.trace("API::out::doGet " + maskAuthToken(url));
                }
                // Echo calls get a 15-second socket timeout and a non-persistent connection.
                if (url.contains("test.echo")) {
                    httpClient.getParams().setParameter("http.socket.timeout",
                            15000);
                    httpGet.setHeader("Connection", "close");
                }
                HttpResponse response = httpClient.execute(httpGet);
                resultXML = readResponseBody(response);
                if (logger.isTraceEnabled()) {
                    logger.trace("API::in::doGet " + resultXML);
                }
                // A three-character result is a status code and is returned as is. Any other body
                // that reports an invalid token loops again. retryWithoutAuthToken removes
                // auth_token from the URL, so prepareUrl no longer skips authentication and
                // appends a new token. The loop has no pass limit.
                if (!isStatusCode(resultXML) && isInvalidAuthToken(resultXML)) {
                    //get new auth token without invalid auth_token ....
                    url = retryWithoutAuthToken(url);
                } else {
                    break;
                }
            } while (true);
            // Once the service is marked invalid, attemptReauth stops trying and returns 0, so
            // later calls are sent with whatever token the credential holds.
            if (isInvalidAuthKeyResponse(resultXML)) {
                if (logger.isWarnEnabled()) {
                    logger.warn("Credentials provided to API client are "
                            + "invalid " + getEyeFiService()
                            .getCurrentCredential());
                }
                getEyeFiService().setValid(false);
            }
            return resultXML;
        } catch (ClientProtocolException ex) {
            logger.debug("doGet", ex);
        } catch (IOException ex) {
            if (logger.isTraceEnabled()) {
                logger.trace("doGet", ex);
            }
        } catch (IllegalArgumentException ex) {
            if (logger.isTraceEnabled()) {
                logger.trace("doGet", ex);
            }
        }
        return resultXML;
    }

    /**
     * Invoke service (optionally authenticated) to upload a file.
     * @param url The URL to contact
     * @param fileData The bytes to post
     * @param fileName The filename that will be reported
     * @param partName The name of the multipart form field
     * @return The response of the server
     */
    @Override
    public String doPost(String url, byte[] fileData, String fileName,
                         String partName) {
        HttpClient httpClient;
        String resultXML = "500";
        // Created once and reused for every retry pass below.
        httpClient = createClient(true);




        // Every URL except devices.getGeo is moved from ".../api/rest/<service>/<version>/" to the
        // upload/1.0 path.
        if (!url.contains("devices.getGeo")) {
            url = rewriteUploadUrl(url);
        }

        try {
            do {
                url = prepareUrl(url);
                if ("".equals(url)) {
                    return generateAuthFailureResponse(threadErrorCode.get());
                }
                if (logger.isTraceEnabled()) {
                    logger.trace("API::out::doPost " + maskAuthToken(url));
                }
                // A new HttpPost and multipart entity are built on every pass.
                HttpResponse response = httpClient.execute(buildPostRequest(url,
                        null, fileData, partName, fileName));
                resultXML = readResponseBody(response);
                if (logger.isTraceEnabled()) {
                    logger.info("API::in::doPost " + resultXML);
                }
                if (!isStatusCode(resultXML) && isInvalidAuthToken(resultXML)) {
                    //get new auth token without invalid auth_token ....
                    url = retryWithoutAuthToken(url);
                } else {
                    break;
                }
            } while (true);
            if (isInvalidAuthKeyResponse(resultXML)) {
                if (logger.isWarnEnabled()) {
                    logger.warn("Credentials provided to API client are "
                            + "invalid " + getEyeFiService()
                            .getCurrentCredential());
                }
                getEyeFiService().setValid(false);
            }
            return resultXML;
        } catch (ClosedChannelException ex) {
            logger.debug("doPost disconnected");
            return "500";
        } catch (ClientProtocolException ex) {
            logger.debug("doPost", ex);
        } catch (IOException ex) {
            if (logger.isTraceEnabled()) {
                logger.trace("doPost", ex);
            }
        }
        return resultXML;
    }


    /**
     * Same flow as the byte-array doPost, but the part is streamed from fileData through
     * EyeFiFileBody.
     */
    @Override
    public String doPost(String url, EyeFiBufferedInputStream fileData, String fileName,
                         String partName) {
        HttpClient httpClient;
        String resultXML = "500";
        httpClient = createClient(true);




        if (!url.contains("devices.getGeo")) {
            url = rewriteUploadUrl(url);
        }

        try {
            do {
                url = prepareUrl(url);
                if ("".equals(url)) {
                    return generateAuthFailureResponse(threadErrorCode.get());
                }
                if (logger.isTraceEnabled()) {
                    logger.trace("API::out::doPost " + maskAuthToken(url));
                }
                HttpResponse response = httpClient.execute(buildPostRequest(url,
                        fileData, null, partName, fileName));
                resultXML = readResponseBody(response);
                if (logger.isTraceEnabled()) {
                    logger.info("API::in::doPost " + resultXML);
                }
                if (!isStatusCode(resultXML) && isInvalidAuthToken(resultXML)) {
                    //get new auth token without invalid auth_token ....
                    url = retryWithoutAuthToken(url);
                } else {
                    break;
                }
            } while (true);
            if (isInvalidAuthKeyResponse(resultXML)) {
                if (logger.isWarnEnabled()) {
                    logger.warn("Credentials provided to API client are "
                            + "invalid " + getEyeFiService()
                            .getCurrentCredential());
                }
                getEyeFiService().setValid(false);
            }
            return resultXML;
        } catch (ClosedChannelException ex) {
            logger.debug("doPost disconnected");
            return "500";
        } catch (ClientProtocolException ex) {
            logger.debug("doPost", ex);
        } catch (IOException ex) {
            if (logger.isTraceEnabled()) {
                logger.trace("doPost", ex);
            }
        }
        return resultXML;
    }





    /**
     * Downloads through a plain HttpURLConnection rather than the pooled client, with a single
     * attempt and no token retry. It returns null when reauthentication fails, when the reply
     * lacks status 200 or the X-Eye-Fi header, or on an I/O error.
     */
    @Override
    public EyeFiHTTPInput doGetFile(String url, long offset) {
        EyeFiHTTPInput result = null;
        try {
            // Unlike doPost, every URL is rewritten to the upload path here.
            url = rewriteUploadUrl(url);
            url = prepareUrl(url);
            if ("".equals(url)) {
                return null;
            }


            if (logger.isTraceEnabled()) {
                logger.trace("API::out::doGetFile " + maskAuthToken(url));
            }
            URL remoteURL = new URL(url);

            HttpURLConnection connection = (HttpURLConnection) remoteURL.openConnection();

            connection.setRequestProperty("User-Agent", buildUserAgent());
            connection.setConnectTimeout(EyeFiApiConstants.EYEFI_DEFAULT_CONNECT_TIMEOUT);
            connection.setReadTimeout(EyeFiApiConstants.EYEFI_DEFAULT_READ_TIMEOUT);
            //accept everything
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Http-version", "HTTP/1.1");
            connection.setRequestProperty("Cache-Control", "no-transform");
            // getResponseCode sends the request and reads the status line.
            int status = connection.getResponseCode();
            if (!isSuccessStatus(status) || !hasEyeFiHeader(connection)) {
                if (logger.isWarnEnabled())
                    logger.warn("doGetFile was expecting a 200 response code but received " + status);
            } else {
                 // -1 when the server sent no Content-Length; then X-Eye-Fi-Content-Length is
                 // tried, and the result stays -1 if that is missing too.
                 int length = connection.getContentLength();

                if (length == -1) {
                   //fall back to the Eye-Fi specific length header
                   int l2 = EyeFiHTTPInput.getEyeFiContentLength(connection);
                   if (l2 != -1) length = l2;
                }
                // The stream and connection are handed to the caller, who must close them; nothing
                // here disconnects.
                BufferedInputStream bufferedStream = new BufferedInputStream(connection.getInputStream(), 8192);
                EyeFiHTTPInput.dumpHeaders(connection, "doGetFile");
                result = new EyeFiHTTPInput(bufferedStream);
                result.contentLength = length;
                result.ucon = connection;
                if (logger.isTraceEnabled()) {
                    logger.info("API::in::doGetFile");
                }

            }
        } catch (MalformedURLException ex) {
            logger.debug("doGetFile", ex);
        } catch (IOException ex) {
            if (logger.isTraceEnabled()) {
                logger.trace("doGetFile", ex);
            }
        }
        return result;
    }

    /**
     * Creates a default HTTP client (can be used both for POST & GET).
     * @param postRequest Whether the client is creating the client for a POST
     *        request
     * @return The http client
     */
    private HttpClient createClient(boolean postRequest) {
        // Starts at the GET default and is replaced below by the POST default or an override
        // option.
        int timeout = EyeFiApiConstants.EYEFI_DEFAULT_GET_SOCKET_TIMEOUT;
        if (connectionManager == null) {
            synchronized (HttpService.class) {
                // The second null check inside the lock makes sure that when two threads race past
                // the first check, only one builds the manager.
                if (connectionManager == null) {
                HttpParams params = new BasicHttpParams();
                params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
                        15000);
                params.setParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK,
                        true);
                params.setParameter(CoreConnectionPNames.SO_TIMEOUT, EyeFiApiConstants.EYEFI_DEFAULT_GET_SOCKET_TIMEOUT);
                params.setParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024);

                // The pool waits up to 60000 ms for a free connection and holds at most 10 in
                // total.
                params.setParameter("http.conn-manager.timeout", 60000);
                //max 10 concurrent connections ...
                params.setParameter("http.conn-manager.max-total", 10);

                SchemeRegistry registry = new SchemeRegistry();
                registry.register(new Scheme("http",
                        PlainSocketFactory.getSocketFactory(), 80));
                registry.register(new Scheme("https",
                        SSLSocketFactory.getSocketFactory(), 443));
                connectionManager = new ThreadSafeClientConnManager(params,
                        registry);
                }
                
            }
        }
        // Each call gets its own client object over the shared pool, so the per-request settings
        // below don't leak between callers.
        HttpClient httpclient = new DefaultHttpClient(connectionManager, null);
        httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
                HttpVersion.HTTP_1_1);
        httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
                buildUserAgent());
        // TCP_NODELAY is set only for GET clients.
        if (!postRequest) {
            HttpConnectionParams.setTcpNoDelay(httpclient.getParams(), true);
        }
        HttpConnectionParams.setSocketBufferSize(httpclient.getParams(),
                8 * 1024);
        Map<String, String> opts = getEyeFiService().getApiOptions();
        if (postRequest) {
            timeout = EyeFiApiConstants.EYEFI_DEFAULT_POST_SOCKET_TIMEOUT;
            if (opts.containsKey("EYEFI_OVERRIDE_POST_SOCKET_TIMEOUT_KEY")) {
                // A non-numeric override throws NumberFormatException. doGet's
                // IllegalArgumentException catch covers it, but both doPost methods call
                // createClient outside their try.
                timeout = Integer.parseInt(
                    opts.get("EYEFI_OVERRIDE_POST_SOCKET_TIMEOUT_KEY"));
            }
        } else {
            if (opts.containsKey("EYEFI_OVERRIDE_GET_SOCKET_TIMEOUT_KEY")) {
                timeout = Integer.parseInt(
                     opts.get("EYEFI_OVERRIDE_GET_SOCKET_TIMEOUT_KEY"));
            }
        }
        // The chosen value becomes both the socket and the connect timeout of this client,
        // replacing the pool's 15000 ms connect timeout.
        HttpConnectionParams.setSoTimeout(httpclient.getParams(), timeout);
        HttpConnectionParams.setConnectionTimeout(httpclient.getParams(),
                timeout);


        return httpclient;
    }

    /**
     * With no EYEFI_CLIENT_VERSION option the result is "Eye-Fi Java Client/0.1".
     */
    private String buildUserAgent() {
        return new StringBuilder().append("Eye-Fi Java Client/")
                .append(getEyeFiService().getApiOptions()
                .containsKey("EYEFI_CLIENT_VERSION") ? getEyeFiService()
                .getApiOptions().get("EYEFI_CLIENT_VERSION") :"0.1")
                .toString();
    }

    /**
     * Read HTTP response body to string.
     * @param response The response returned by the upload REST API
     * @return The response body, the status code if it is not 200, or "500"
     */
    private String readResponseBody(HttpResponse response) throws IllegalStateException, IOException {
        // Only replies with an X-Eye-Fi header whose value is "Eye-Fi", in any case, are read.
        // Others are drained and reported as "500".
        boolean isEyeFi = false;

        Header[] srvHeaders = response.getHeaders("X-Eye-Fi");
        if (srvHeaders != null) {
            for (int i = 0; i < srvHeaders.length; i++) {
                if (srvHeaders[i].getValue().equalsIgnoreCase("Eye-Fi")) {
                    isEyeFi = true;
                    break;
                }
            }
        }

        if (!isEyeFi) {
            releaseEntity(response);
            return "500";
         }
        int status = response.getStatusLine().getStatusCode();
        if (!isSuccessStatus(status)) {
            // A non-200 reply returns its code as text, e.g. "404", and its body is discarded.
            releaseEntity(response);
            return String.valueOf(status);
        }
        HttpEntity entity = response.getEntity();
        // A 200 reply without an entity also yields "500".
        if (entity != null) {
            InputStream entityStream = entity.getContent();
            String resultXML = readStream(entityStream);
            entityStream.close();
            return resultXML;
        }
        return "500";
    }

    private static boolean isSuccessStatus(int code) {
        return (code == 200);
    }

    private static void releaseEntity(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        if (entity != null) {
            // Draining the body lets the pooled connection be reused.
            entity.consumeContent();
        }
    }

    /**
     * Walks the headers by index and stops at the first index where both key and value are null.
     * Entries with a null key, such as the status line, are skipped.
     */
    private static boolean hasEyeFiHeader(HttpURLConnection conn) {
        boolean foundEyeFi = false;
        for (int it = 0; ;it++) {
            String key   = conn.getHeaderFieldKey(it);
            String value = conn.getHeaderField(it);
            if (key == null && value == null) break;
            if (key != null && value != null && key.equalsIgnoreCase("X-Eye-Fi")) {
                if (value.equalsIgnoreCase("Eye-Fi")) {
                    foundEyeFi = true;
                    break;
                }
            }           
        }
        return foundEyeFi;
    }


    /**
     * Converts InputStream to a XML string record.
     *
     */
    private String readStream(InputStream stream) {

        // No charset is given, so the platform default decodes the body.
        BufferedReader scanner = new BufferedReader(new InputStreamReader(
                stream), 1024);
        StringBuilder resultXML = new StringBuilder(1024);
        String inputLine;
        try {
            // Each line ends with "\n", the last included. An empty body gives "", and a read
            // error gives "500".
            while ((inputLine = scanner.readLine()) != null) {
                resultXML.append(inputLine);
                resultXML.append("\n");
            }
        } catch (IOException ex) {
            if (logger.isDebugEnabled()) {
                logger.debug("convertStreamToString", ex);
            }
            return "500";
        } finally {
            try {
                stream.close();
            } catch (IOException ex) {
                if (logger.isTraceEnabled()) {
                    logger.trace("convertStreamToString", ex);
                }
            }
        }
        return resultXML.toString();
    }

    /**
     * Recalculate the Query string for an existing URL.
     * @param oldUrl the old url to process
     * @param skipEntries What parts of the querystring to skip
     *        (ie. _api_sig, remoteSi etc).
     * @return The new URL (without establishing connection)
     */
    private String recalculateUrl(String oldUrl, Map<String, String> skipEntries) {
        // Parameters are collected in a HashMap, so their order is not kept; a repeated key keeps
        // its last value.
        Map<String, String> params = new HashMap<String, String>();
        // Without "?", indexOf gives -1 and the whole URL is parsed as the query.
        String queryString = oldUrl.substring(oldUrl.indexOf("?") + 1);
        String[] keyValuePairs = queryString.split("&");
        for (String keyValuePair : keyValuePairs) {
            // The limit -1 keeps empty values, so "a=" gives key "a" and value "". With "a=b=c"
            // only "b" is kept.
            String[] keyAndValue = keyValuePair.split("=", -1);
            // A pair without "=" ends parsing and drops every later pair.
            if (keyAndValue.length >= 2) {
                String key;
                String value;
                try {
                    key = URLDecoder.decode(keyAndValue[0], "UTF-8");
                    value = URLDecoder.decode(keyAndValue[1], "UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    logger.error("recalculateUrl: {}", "unable to decode key/value pairs");
                    if (logger.isTraceEnabled()) {
                        logger.trace("recalculateUrl", ex);
                    }
                    break;
                }
                // _api_sig and call_id are always dropped, in addition to the keys in skipEntries.
                if (!"_api_sig".equals(key) && !"call_id".equals(key)
                    && !skipEntries.containsKey(key)) {
                    params.put(key, value);
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Invalid query string");
                }
                break;
            }
        }
        // createUrl re-adds the default options, re-encodes every pair and puts method first
        // again.
        return createUrl(params);
    }

    /**
     * Get a new authtoken without the previous one. Used when Eye-Fi API
     * server supplies an invalid token in the query string.
     * @param oldUrl The URL that the old token is in.
     * @return The url with a new auth token
     */
    private String retryWithoutAuthToken(String oldUrl) {
        // Clearing the stored token and dropping auth_token from the URL makes prepareUrl
        // authenticate again on the next pass.
        if (getEyeFiService().getCurrentCredential() != null) {
            getEyeFiService().getCurrentCredential().setAuthToken(null);
        }
        Map<String, String> skipPieces = new HashMap<String, String>();
        skipPieces.put("auth_token", "true");
        return recalculateUrl(oldUrl, skipPieces);
    }

    /**
     *
     * @return zero if no errors.
     */
    private synchronized int attemptReauth(String fromUrl) {
        // Synchronized per instance, so threads sharing a service reauthenticate one at a time.
        // prepareUrl calls this before every authenticated request. It returns 0 on success and
        // also when the service is already invalid, since no attempt is made then.
        int errCode = 0;
        if (getEyeFiService().isValid()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Attempting automatic reauthentication as "
                        + fromUrl + " caused an auth failure");
            }
            EyeFiAuthResponse response = getEyeFiService().checkForReauth();
            if (response != null && !response.hasError()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Successful automatic reauthentication. "
                            + "Will replay previous API call.");
                }
                getEyeFiService().setValid(true);
            } else {
                String respTxt = "";
                if (response != null) {
                    respTxt = response.getError().toString();
                    errCode = response.getError().getErrorCode();
                } else {
                    // No response at all is treated like an unreachable server.
                    errCode = 404;
                }
                if (logger.isWarnEnabled()) {
                    logger.warn("tryAuth failed " + respTxt);
                }
                // 404 and 500 leave the service valid, so the next call tries again. Error 6 and
                // API_KEY_DISABLED invalidate it. INVALID_DOWNSYNCKEY invalidates only
                // device-based credentials. Any other code is returned but leaves validity
                // unchanged.
                if (errCode == 404 || errCode == 500) {
                    if (logger.isWarnEnabled()) {
                        logger.warn("tryAuth failed because the API server"
                        + " did not respond");
                    }
                } else if (errCode == 6 || errCode == EyeFiApiConstants.API_KEY_DISABLED) {
                    if (logger.isWarnEnabled()) {
                        logger.warn("marking the API client as invalid as error"
                                + " code is " + errCode);
                    }
                    getEyeFiService().setValid(false);
                } else if (errCode == EyeFiApiConstants.INVALID_DOWNSYNCKEY) {
                    //only invalidates device based credentials
                    if (getEyeFiService() != null
                        && getEyeFiService().getCurrentCredential() != null
                        && getEyeFiService().getCurrentCredential()
                            .isDeviceBasedCredential()) {
                        if (logger.isWarnEnabled()) {
                            logger.warn("marking the API client as invalid as"
                                    + " error code is " + errCode);
                        }
                        getEyeFiService().setValid(false);
                    }
                }
            }
        } else if (logger.isWarnEnabled()) {
            logger.warn("tryAuth failed as previous attempt to reauthenticate"
                    +  " failed.");
        }
        return errCode;
    }

    /**
     * Prepare the URL to what upload service expects (auth token on URL etc).
     * @param url The URL to modify
     * @return The modified URL
     */
    private String prepareUrl(String url) {
        boolean isUnauthenticatedMethod = false;
        String methodName;
        // indexOf gives -1 when "method=" is absent, so 6 here means no method was found.
        int methodIndex = url.indexOf("method=") + 7;
        //without a method name the URL is used unchanged
        if (methodIndex != 6) {
            // The method name runs up to the next "&".
            int methodEnd = url.indexOf("&", methodIndex);
            methodName = url.substring(methodIndex, methodEnd);

            // Listed unauthenticated methods skip authentication, and so does any URL already
            // holding "auth_token". That is why a retry must first strip the token.
            if (getEyeFiService().getUnauthenticatedApiMethods()
                    .containsKey(methodName)
                    || url.indexOf("auth_token") != -1) {
                isUnauthenticatedMethod = true;
            }
        } else {
            isUnauthenticatedMethod = true;
        }
        // "...?method=photos.list&x=1" passes reauthentication, gets "&auth_token=T" appended and
        // is rebuilt by recalculateUrl without _api_sig or call_id. On an error code the URL
        // becomes "", which doGet and doPost turn into an auth failure response and doGetFile into
        // null.
        if (!isUnauthenticatedMethod) {
            int errCode = attemptReauth(url);
            lastErrorCode = errCode;
            threadErrorCode.set(errCode);
            if (errCode != 0) {
                url = "";
            } else {
                if (getEyeFiService().getCurrentCredential() != null) {
                    url += "&auth_token=" + getEyeFiService()
                            .getCurrentCredential().getAuthToken();
                }
                url = recalculateUrl(url, new HashMap<String, String>());
            }
        }
        return url;
    }

    /**
     * Hides the auth token value of a URL before it is logged.
     */
    private static String maskAuthToken(String url) {
        // "auth_token=abc&x=1" becomes "auth_token=***&x=1".
        return url.replaceAll("auth_token=[^&]*", "auth_token=***");
    }

    /**
     * Are we looking at a failure response.
     */
    private static boolean isStatusCode(String xml) {
        // Any three-character string counts, whether readResponseBody's "500", a status such as
        // "404", or a three-character body.
        return (xml != null && xml.length() == 3);
    }

    /**
     * Rewrite uploads to suitable URL.
     *
     */
    private String rewriteUploadUrl(String url) {
        // Before createUrl has parsed the base URL, the defaults "manager" and "1.2" are matched.
        String myServiceName = ("".equals(this.serviceName) ? "manager" : this.serviceName);
        String myApiVersion = ("".equals(this.apiVersion) ? "1.2" : this.apiVersion);
        // replaceAll treats the path as a regex, where "." matches any character.
        // "api/rest/manager/1.2/" becomes "api/rest/upload/1.0/", and URLs with another path stay
        // unchanged.
        url = url.replaceAll(
                new StringBuilder(100).append("api/rest/").append(myServiceName).append("/").append(myApiVersion).append("/").toString(),
                "api/rest/upload/1.0/");
        
        return url;
    }



    private static HttpPost buildPostRequest(String url, EyeFiBufferedInputStream fileDataStream, byte [] fileData, String partName, String fileName) {
        HttpPost post = new HttpPost(url);
        MultipartEntity entity = new MultipartEntity();

        // The stream body is used when a stream is given; otherwise fileData is sent as a
        // ByteArrayBody under the same part name.
        if (fileDataStream != null) {
            entity.addPart(partName, new EyeFiFileBody(fileDataStream, fileName));
        } else {
            entity.addPart(partName, new ByteArrayBody(fileData, fileName));
        }
        post.setEntity(entity);
        return post;
    }



}
