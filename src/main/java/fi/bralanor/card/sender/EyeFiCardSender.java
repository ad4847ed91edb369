/*
 * Acts as a client for a SOAP upload service: a handshake, a status query for one file, a
 * multipart upload of that file, and parsing of the upload reply. The setters must run first,
 * because `mac`, `uploadKey` and `baseUrl` are read by every request. `startSession` sends a
 * client nonce and checks the server's MD5 credential. If that check passes, it stores a session
 * digest that `photoStatus` later sends as its credential. All requests share one lazily built
 * `HttpClient`, which `uploadPhoto` shuts down and clears after reading a reply. The anonymous
 * parsers write their results into instance fields, so one instance should not serve overlapping
 * calls.
 */
package fi.bralanor.card.sender;

import fi.bralanor.api.services.http.EyeFiFileBody;
import fi.bralanor.api.util.EyeFiBufferedInputStream;
import fi.bralanor.card.utils.EyeFiReceiverConstants;
import fi.bralanor.card.utils.SoapProcessing;
import fi.bralanor.commons.EyeFiDigestUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EyeFiCardSender {

    /**
     * Result of `photoStatus`, which fills only `value`, `text`, `id` and `offset`. The `id` and
     * `offset` fields stay null unless the reply carried both `fileid` and `offset` with
     * non-negative values.
     */
    public static class PhotoInfo {
        public Integer id;
        public Long offset;
        public Integer value;
        public String signature;
        public String text;
        public Integer transferMode;
        public String serverDigest;
    }

    /**
     * Static, so every sender instance parses replies through this one object.
     */
    private final static SoapProcessing soapProcessing = new SoapProcessing();
    /**
     * These codes are what the parsers switch on: 1 to 19 for protocol elements and 90 to 92 for
     * status fields. Changing a number means changing every matching case.
     */
    private static Map<String, Integer> tagCodes = new HashMap<String, Integer>(32);
    static {
        tagCodes.put("cnonce", 1);
        tagCodes.put("credential", 2);
        tagCodes.put("encryption", 3);
        tagCodes.put("fileid", 4);
        tagCodes.put("filename", 5);
        tagCodes.put("filesignature", 6);
        tagCodes.put("filesize", 7);
        tagCodes.put("flags", 8);
        tagCodes.put("geotag", 9);
        tagCodes.put("macaddress", 10);
        tagCodes.put("mergedelta", 11);
        tagCodes.put("mode", 12);
        tagCodes.put("offset", 13);
        tagCodes.put("snonce", 14);
        tagCodes.put("success", 15);
        tagCodes.put("transfermode", 16);
        tagCodes.put("transfermodetimestamp", 17);
        tagCodes.put("upsyncallowed", 18);
        tagCodes.put("fwversion", 19);

        tagCodes.put("Value", 90);
        tagCodes.put("Reason", 91);
        tagCodes.put("Text", 92);
    }

    /**
     * Feeds each tag name and its text from the reply body to `parser`, and returns whatever
     * `SoapProcessing` reports.
     */
    public boolean parseBodyAsSoapXml(String responseXml, SoapProcessing.SoapXmlTagParser parser) {
        return soapProcessing.parseBodyAsSoapXml(responseXml, parser);
    }


    /**
     * Stored lower-cased with hyphens removed by `setMac`, then hex-decoded into both MD5
     * computations and sent as text in every request.
     */
    private String mac;
    /**
     * Hex string, decoded to bytes for both digests in `startSession`, and passed as text to the
     * integrity part of the upload.
     */
    private String uploadKey;
    /**
     * Used as the host part of each URL, with port 59278 appended, so it must not carry a scheme
     * or a port.
     */
    private String baseUrl;
    /**
     * Set by the `startSession` parser, or set to null when the reply value fails the credential
     * pattern.
     */
    private String serverCredential;
    /**
     * Lower-case-normalised hex MD5 of MAC, upload key and server nonce. It keeps its earlier
     * value, or null before any session, when a handshake fails.
     */
    private String sessionDigest;
    private String serverNonce;
    /**
     * Scratch values for the `photoStatus` parser; -1 means the tag was not in the reply.
     */
    private int photoId;
    private long photoOffset;
    private HttpClient httpClient;
    /**
     * Set by `executeSoapRequest`: 0 at the start of each call, -1 when the reply had no entity,
     * and -500 on an `IOException`.
     */
    public int lastError;
    private String uploadSuccess;
    private final Logger log = LoggerFactory.getLogger(EyeFiCardSender.class);

    /**
     * Returns true only when the server proves it knows the upload key. The server's credential
     * must equal MD5(MAC bytes, client nonce, upload key bytes) in hex. On success, the session
     * digest is derived from the server nonce for later calls. It returns false if nonce
     * generation fails, if no reply arrives, if either value is missing or malformed, or if MD5 is
     * unavailable.
     */
    public boolean startSession(boolean isUploadPhotoFollowup) {
        boolean success = false;
        byte[] nonce = generateNonce();
        if (nonce != null) {
            String nHex = EyeFiDigestUtils.toHex(nonce);
            String body = String.format("<macaddress xsi:type=\"ef:macaddress\">%s</macaddress><cnonce xsi:type=\"ef:nonce\">%s</cnonce><transfermode xsi:type=\"xs:integer\">0</transfermode><transfermodetimestamp xsi:type=\"xs:integer\">0</transfermodetimestamp>", this.mac, nHex);
            // The same value is used as both the socket timeout and the connect timeout: 700 ms
            // for a follow-up handshake and 30 s otherwise.
            byte[] response = executeSoapRequest(this.baseUrl, "StartSession", body, isUploadPhotoFollowup ? 700 : 30000);
            if (response == null) {
                success = false;
            } else {
                SoapProcessing.SoapXmlTagParser parser = new SoapProcessing.SoapXmlTagParser() {
                    @Override
                    public final void parse(String fieldType, String fieldValue) {
                        String value;
                        // Every tag the parser reports must be a key of `tagCodes`, since the
                        // looked-up `Integer` is unboxed to `int` here.
                        int type = tagCodes.get(fieldType);
                        if (type == SoapProcessing.SOAP_XML_TOKEN_CREDENTIAL) {
                            // Trimming and lower-casing come before the pattern test. A value that
                            // fails the test is stored as null, which makes the check below fail.
                            value = fieldValue.trim().toLowerCase();
                            if (!EyeFiReceiverConstants.SIGNATURE_CNONCE_CREDENTIAL_PATTERN.matcher(value).matches())
                            {
                                value = null;
                            }
                            serverCredential = value;
                        } else {
                            if (type == SoapProcessing.SOAP_XML_TOKEN_SNONCE) {
                                value = fieldValue.trim().toLowerCase();
                                if (!EyeFiReceiverConstants.SIGNATURE_CNONCE_CREDENTIAL_PATTERN.matcher(value).matches()) {
                                    value = null;
                                }
                                serverNonce = value;
                            }
                        }
                    }
                };
                this.parseBodyAsSoapXml(new String(response), parser);
                // Both the server credential and the server nonce are needed: the first to
                // authenticate the server, the second to derive the session digest.
                if ((this.serverCredential != null) && (this.serverNonce != null)) {
                    String expectedCredential = null;
                    MessageDigest digest = getDigest();
                    if (digest != null) {
                        // The order of updates is part of the protocol: MAC, then the raw 16 nonce
                        // bytes, then the key. Any other order gives a different hash and a failed
                        // match.
                        digest.update(EyeFiDigestUtils.hexStringToByteArray(this.mac));
                        digest.update(nonce);
                        digest.update(EyeFiDigestUtils.hexStringToByteArray(this.uploadKey));
                        expectedCredential = EyeFiDigestUtils.toHex(digest.digest());
                        // This is compared with the lower-cased server value, so a match depends
                        // on `toHex` producing the same case.
                        success = expectedCredential.equals(this.serverCredential);
                    }
                    if (success) {
                        String sessionCredential = null;
                        MessageDigest sessionHash = getDigest();
                        if (sessionHash != null) {
                            // The order here differs from the check above: MAC, then upload key,
                            // then the server nonce decoded from hex.
                            sessionHash.update(EyeFiDigestUtils.hexStringToByteArray(this.mac));
                            sessionHash.update(EyeFiDigestUtils.hexStringToByteArray(this.uploadKey));
                            sessionHash.update(EyeFiDigestUtils.hexStringToByteArray(this.serverNonce));
                            sessionCredential = EyeFiDigestUtils.toHex(sessionHash.digest());
                        }
                        this.sessionDigest = sessionCredential;
                    }
                }
            }
        }
        return success;
    }

    /**
     * Sends the session digest as credential, the escaped file name with ".tar" appended, and
     * `transferMode` as flags. Returns null when no reply body arrives. A non-numeric `fileid`,
     * `offset` or `Value` makes the parse calls throw `NumberFormatException` out of this method.
     */
    public PhotoInfo photoStatus(String fileName, String signature, long fileSize, int transferMode) {
        String formattedBody = String.format("<credential xsi:type=\"ef:md5hmac\">%s</credential><macaddress xsi:type=\"ef:macaddress\">%s</macaddress><filename xsi:type=\"xs:string\">%s.tar</filename><filesize xsi:type=\"xs:integer\">%d</filesize><filesignature xsi:type=\"xs:string\">%s</filesignature><flags xsi:type=\"xs:integer\">%d</flags>", this.sessionDigest, this.mac, escapeXml(fileName), fileSize, signature, transferMode);
        PhotoInfo pi = new PhotoInfo();
        byte[] response = this.executeSoapRequest(this.baseUrl, "GetPhotoStatus", formattedBody, 30000);
        if (response == null) {
            pi = null;
        } else {
            // An anonymous class can capture only a final local, hence this copy of `pi`.
            final PhotoInfo finalPi = pi;
            SoapProcessing.SoapXmlTagParser parser = new SoapProcessing.SoapXmlTagParser() {
                @Override
                public final void parse(String fieldType, String fieldValue) {
                    switch (tagCodes.get(fieldType)) {
                        case SoapProcessing.SOAP_XML_TOKEN_FILEID:
                            photoId = Integer.parseInt(fieldValue.trim());
                            break;
                        case SoapProcessing.SOAP_XML_TOKEN_OFFSET:
                            photoOffset = Long.parseLong(fieldValue.trim());
                            break;
                        case SoapProcessing.SOAP_XML_TOKEN_VALUE:
                            finalPi.value = Integer.valueOf(fieldValue.trim());
                            break;
                        case SoapProcessing.SOAP_XML_TOKEN_TEXT:
                            finalPi.text = fieldValue.trim();
                            break;
                        default:
                            break;
                    }
                }
            };
            // Resetting before parsing stops values from an earlier call from being taken as this
            // reply's. -1 marks a tag that was not seen.
            this.photoOffset = -1;
            this.photoId = -1;
            soapProcessing.parseBodyAsSoapXml(new String(response), parser);
            // For example, `fileid` 5 with `offset` 0 yields `id` 5 and `offset` 0. If `offset` is
            // absent, `photoOffset` stays -1 and both fields remain null.
            if ((this.photoOffset >= 0) && (this.photoId >= 0)) {
                pi.id = Integer.valueOf(photoId);
                pi.offset = Long.valueOf(photoOffset);
            }
        }
        return pi;
    }

    /**
     * Builds the full envelope itself instead of using `executeSoapRequest`, because the request
     * is multipart: envelope, then tar data, then integrity digest, in that order. The `photoId`
     * parameter, not the field of the same name, goes into `fileid`. The file name is escaped, but
     * ".tar" is not appended here. Returns the reply's lines joined without separators, or null on
     * a charset error, a transport error or an empty reply.
     */
    public String uploadPhoto(EyeFiBufferedInputStream buffer, int photoId, String uploadFileName, long fileSize, String uploadFileSignature, int uploadTransferMode) {
        String result = null;
        String body = String.format("%s%s<soap:Body><ef:%s><fileid xsi:type=\"xs:integer\">%d</fileid><macaddress xsi:type=\"ef:macaddress\">%s</macaddress><filename xsi:type=\"xs:string\">%s</filename><filesize xsi:type=\"xs:integer\">%d</filesize><filesignature xsi:type=\"xs:string\">%s</filesignature><encryption xsi:type=\"xs:string\" /><flags xsi:type=\"xs:integer\">%d</flags></ef:%s></soap:Body>%s", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "<soap:Envelope soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:ef=\"http://upload.bralanor.fi/api/soap/eyefilm/v1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">", "UploadPhoto", photoId, this.mac, escapeXml(uploadFileName), fileSize, uploadFileSignature, uploadTransferMode, "UploadPhoto", "</soap:Envelope>");
        // This posts to the `/upload` endpoint, unlike the other SOAP calls, which post to the
        // base path on the same host and port.
        String url = String.format("http://%s:%s/api/soap/eyefilm/v1/upload", this.baseUrl, 59278);
        HttpClient httpClient = this.getHttpClient();
        HttpPost httppost = new HttpPost(url);
        MultipartEntity reqEntity = new MultipartEntity();
        StringBody sb;
        try {
            sb = new StringBody(body, Charset.forName("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            log.error("uploadFile UnsupportedEncodingException", e);
            return result;
        }
        httppost.setHeader("Accept", "text/xml, application/soap");
        httppost.setHeader("SOAPAction", "\"urn:UploadPhoto\"");
        // Asks the server to close the connection after this reply, so the shared client is not
        // left holding a half-used socket.
        httppost.setHeader("Connection", "Close");
        EyeFiFileBody efb = new EyeFiFileBody(buffer, "application/x-tar", uploadFileName);
        // Receives the same stream as the file part, together with the upload key.
        IntegrityDigestBody idb = new IntegrityDigestBody(buffer, this.uploadKey);
        reqEntity.addPart("SOAPENVELOPE", sb);
        reqEntity.addPart("FILENAME", efb);
        reqEntity.addPart("INTEGRITYDIGEST", idb);
        httppost.setEntity(reqEntity);
        try {
            // These settings change the shared client's parameters. `executeSoapRequest` sets its
            // own timeout and buffer size on each call, so it does not inherit the 64 KiB buffer.
            httpClient.getParams().setParameter("http.socket.timeout", 30000);
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 30000);
            HttpConnectionParams.setSocketBufferSize(httpClient.getParams(), 65536);
            HttpResponse response = httpClient.execute(httppost);
            if (response.getEntity() != null) {
                StringBuilder builder = new StringBuilder(512);
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                } finally {
                    try {
                        reader.close();
                    } finally {
                        // After a response body is read or reading fails, the shared client is
                        // shut down and cleared, so the next request builds a fresh one through
                        // getHttpClient.
                        this.httpClient.getConnectionManager().shutdown();
                        this.httpClient = null;
                    }
                }
                // `readLine` drops line terminators, so multi-line XML comes back as one string.
                // This is harmless for tag parsing.
                result = builder.toString();
            }
        } catch (ClientProtocolException e) {
            log.error("uploadFile ClientProtocolException", e);
        } catch (IOException e) {
            log.error("uploadFile IOException", e);
        }
        return result;
    }

    /**
     * Returns the trimmed text of the `success` tag, or null when `response` is null or has no
     * such tag. The result of `parseBodyAsSoapXml` is not consulted.
     */
    public String parseUploadResponse(String response) {
        String status = null;
        if (response != null) {
            SoapProcessing.SoapXmlTagParser parser = new SoapProcessing.SoapXmlTagParser() {
                @Override
                public final void parse(String fieldType, String fieldValue) {
                    switch (tagCodes.get(fieldType)) {
                        case SoapProcessing.SOAP_XML_TOKEN_SUCCESS:
                            uploadSuccess = fieldValue.trim();
                            break;
                        default:
                            break;
                    }
                }
            };
            // Cleared first so that a `success` value from an earlier reply cannot be returned for
            // this one.
            this.uploadSuccess = null;
            this.parseBodyAsSoapXml(response, parser);
            status = this.uploadSuccess;
        }
        return status;
    }

    /**
     * Returns 16 random bytes, or null only when the SHA1PRNG algorithm is unavailable.
     */
    private byte[] generateNonce() {
        byte[] nonce = null;
        try {
            nonce = new byte[16];
            SecureRandom ng = SecureRandom.getInstance("SHA1PRNG");
            byte[] seed = ng.generateSeed(10);
            ng.setSeed(seed);
            ng.setSeed(seed);
            ng.nextBytes(nonce);
        } catch (NoSuchAlgorithmException e) {
            log.error("generateNonce NoSuchAlgorithmException", e);
            nonce = null;
        }
        return nonce;
    }

    /**
     * Wraps `actionBody` in an envelope whose body element is `ef:<action>`, and posts it with
     * SOAPAction `"urn:<action>"`. It returns the reply text as bytes, or null on any failure,
     * recording the failure kind in `lastError`.
     */
    private byte[] executeSoapRequest(String hostName, String action, String actionBody, int timeout) {
        byte[] result = null;
        this.lastError = 0;
        String url = String.format("http://%s:%s/api/soap/eyefilm/v1", hostName, 59278);
        String content = String.format("%s%s<soap:Body><ef:%s>%s</ef:%s></soap:Body>%s", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "<soap:Envelope soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:ef=\"http://upload.bralanor.fi/api/soap/eyefilm/v1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">", action, actionBody, action, "</soap:Envelope>");
        HttpClient httpClient = this.getHttpClient();
        HttpPost httpPost = new HttpPost(url);
        if (log.isDebugEnabled()) {
            log.debug("EyeFiCardSender::out {}", url);
        }
        StringEntity entity;
        try {
            entity = new StringEntity(content, "UTF-8");
        } catch (UnsupportedCharsetException e) {
            log.error("executeSOAPRequest UnsupportedEncodingException", e);
            return result;
        }
        httpPost.setHeader("Accept", "text/xml, application/soap");
        httpPost.setHeader("Content-Type", "text/xml; charset=\"utf-8\"");
        httpPost.setHeader("SOAPAction", String.format("\"urn:%s\"", action));
        entity.setContentType("text/xml");
        httpPost.setEntity(entity);
        try {
            // Applied on every call, so each request gets its own timeout on the shared client
            // whatever an earlier call set.
            httpClient.getParams().setParameter("http.socket.timeout", timeout);
            httpClient.getParams().setParameter("http.tcp.nodelay", true);
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeout);
            HttpConnectionParams.setSocketBufferSize(httpClient.getParams(), 2048);
            HttpResponse response = httpClient.execute(httpPost);
            if (response.getEntity() != null) {
                StringBuilder builder = new StringBuilder(512);
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("EyeFiCardSender::in {}", builder.toString());
                    }
                } finally {
                    reader.close();
                }
                // Encoded with the platform default charset. Callers decode with `new
                // String(bytes)` using that same default, so the text round-trips.
                result = builder.toString().getBytes();
            } else {
                this.lastError = -1;
            }
        } catch (ClientProtocolException e) {
            log.error("executeSOAPRequest ClientProtocolException", e);
        } catch (IOException e) {
            log.error("executeSOAPRequest IOException", e);
            this.lastError = -500;
        }
        return result;
    }

    /**
     * Returns a fresh MD5 instance on each call, or null when MD5 is unavailable. Callers treat
     * null as failure.
     */
    private MessageDigest getDigest() {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.reset();
        } catch (NoSuchAlgorithmException e) {
            log.error("getDigest UnsupportedEncodingException", e);
        }
        return digest;
    }

    /**
     * `&` is replaced first so that the `&` inside entities added by later replacements is not
     * escaped again. Example: `a<b&c` becomes `a&amp;b&lt;...`, that is, `a&lt;b&amp;c`. A null
     * input comes back as null, which `String.format` prints as "null".
     */
    private static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Builds the client on first use and reuses it until `uploadPhoto` shuts it down and clears
     * the field. The next call then builds a new one.
     */
    private HttpClient getHttpClient() {
        if (this.httpClient == null) {
            HttpParams params = new BasicHttpParams();
            params.setParameter("http.socket.buffer-size", 4096);
            params.setParameter("http.connection.timeout", 30000);
            params.setParameter("http.conn-manager.max-total", 10);
            params.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
            params.setParameter("http.useragent", "Eye-Fi Emulator/2.0000");
            params.setParameter("http.socket.timeout", 30000);
            this.httpClient = new DefaultHttpClient(params);
        }
        return this.httpClient;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setUploadKey(String uploadKey) {
        this.uploadKey = uploadKey;
    }

    /**
     * Example: "00-18-56-AB-CD-EF" becomes "001856abcdef", the form both the hex decoding and the
     * request bodies use. A null argument throws `NullPointerException`.
     */
    public void setMac(String mac) {
        this.mac = mac.toLowerCase().replaceAll("\\-", "");
    }
}
