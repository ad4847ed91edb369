package fi.bralanor.card.receiver;

import fi.bralanor.card.EyeFiCardUpload;
import fi.bralanor.card.EyeFiTarProcessor;
import fi.bralanor.card.HttpMultipart;
import fi.bralanor.card.utils.EyeFiReceiverConstants;
import fi.bralanor.commons.EyeFiDigestUtils;
import fi.bralanor.commons.EyeFiTarHeader;
import fi.bralanor.commons.FileMessageDigest;
import fi.bralanor.commons.utils.ExifInfo;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This class handles a single Eye-Fi Card connection.
 * 
 */
public class EyeFiCardReceiver implements IEyeFiCardReceiver {
    final Logger logger = LoggerFactory.getLogger(EyeFiCardReceiver.class);

    // Useful services
    private IEyeFiCardUploadDao                cardUploadDao;
    /**
     * Collaborators come from the constructor or the setters. createSpoolFile, validateUpload and
     * the thumbnail step all call cardMediaRecipient, and resetState sets it back to null.
     */
    private IEyeFiCardMediaRecipient           cardMediaRecipient;
    private IEyeFiCardConfigProvider           cardConfigProvider;
    private IEyeFiCardConnection               cardConnection;
    private IEyeFiCardDuplicateThreadResponder duplicateThreadResponder;
    private IEyeFiFirmwareDownload  firmwareDownload;

    // Client connection information
    private final Date            startDate   = Calendar.getInstance().getTime();
    /**
     * Formats the Date header of every response. The fixed US locale keeps day and month names in
     * English, and since startDate is the instant printed, all responses of this connection carry
     * the same date.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat(
                                                      "EEE, dd MMM yyyy HH:mm:ss z",
                                                      Locale.US);


    /**
     * Callback that parseSoapBody invokes with an element's local name and its text. The anonymous
     * implementations below map the name through tagIds and store the value into fields of this
     * receiver.
     */
    private static interface TagHandler {
        void onTag(String tagName, String tagData);
    }

    // Parse states; 0 means a new request is expected
    private static final int parseHeaders       = 0x01;
    /**
     * parseUpload waits for a whole SOAP body of Content-Length characters. parsePhotoUpl streams
     * data to processUploadBody without using inputBuffer, parseContent discards a body without
     * replying, and parseFwRequest serves a firmware GET.
     */
    private static final int parseUpload        = 0x02;
    private static final int parsePhotoUpl      = 0x03;
    private static final int parseContent       = 0x04;
    private static final int parseFwRequest     = 0x05;

    // Upload states
    private volatile int    uploadState        = 1;

    /**
     * uploadState starts at 1 and becomes UPLOAD_IN_PROGRESS when the file part begins,
     * EXTRACT_BODY when the spool reaches fileSize, EXTRACT_TAR once the digest matches and DONE
     * on success. A value of -1 marks an input overflow or a failed upload. The field is volatile
     * so getUploadState and rxState can read it from another thread.
     */
    private static final int UPLOAD_IN_PROGRESS = 0x10;
    private static final int EXTRACT_BODY       = 0x20;
    private static final int EXTRACT_TAR        = 0x40;
    private static final int DONE               = 0x80;

    /**
     * Holds 0 or one of the parse constants. processRawReceivedData sets it back to 0 once a
     * response is produced, so the next request on the keep-alive connection starts with fresh
     * per-request fields.
     */
    private int             parseState;

    // Received data buffers
    private final StringBuilder          inputBuffer          = new StringBuilder();
    /**
     * bodyBuffer is used in two phases. Before the file part begins it gathers text until the
     * FILENAME part header appears, and near the end of the file it gathers the tail until the
     * INTEGRITYDIGEST part is complete.
     */
    private final StringBuilder          bodyBuffer           = new StringBuilder();
    /**
     * Rebuilt for every request in state 0. A request line is stored under the key POST or GET
     * with the path as its value, and other headers under their names exactly as sent, so lookups
     * are case sensitive.
     */
    private Hashtable<String, String> headers;                      // Header map
    /**
     * Record of the file now being transferred. setUploadId creates it, and GetPhotoStatus
     * replaces it with the DAO copy for the same signature when one exists.
     */
    private EyeFiCardUpload            upload;

    /**
     * contentLength stays -1 when the header is missing or does not parse, and that value sends
     * the request to the upload branch. bodyStart stays -1 until the FILENAME part has been
     * located.
     */
    private int             contentLength;                   // value of the
                                                              // Content-Length
                                                              // header
    private int             bytesReceived;                   // How many bytes
                                                              // received for
                                                              // this upload
    private int             headerScanOffset;                // Offset where to
                                                              // continue header
                                                              // parsing
    private int             bodyStart;                       // Offset into
                                                              // bodyBuffer of
                                                              // start of
                                                              // the file data

    // Authentication information
    private String          uploadKey;
    /**
     * uploadKey is set only after a GetPhotoStatus credential check passes, and it keys the
     * integrity digest. serverNonce is made in StartSession and must exist for GetPhotoStatus to
     * compute the expected credential.
     */
    private String          serverNonce;

    // Collected SOAP data
    String clientNonce;
    /**
     * Filled by the TagHandler callbacks. Hex values that fail SIGNATURE_CNONCE_CREDENTIAL_PATTERN
     * and MACs that fail MAC_PATTERN are stored as null, so the later checks reject the request.
     */
    String credential;
    /**
     * Holds the first 32 characters of the INTEGRITYDIGEST part. validateUpload compares it with
     * the digest it computes, and a null value counts as a failed check.
     */
    private String          integrityDigest;
    String macAddress;
    String fileSignature;
    String fileName;
    long               fileSize;
    /**
     * Flags sent with GetPhotoStatus. For a resumed upload the bits already stored on the record
     * are cleared, and the bit with value 4 decides whether validateUpload passes the event log
     * path to takeDelivery.
     */
    int                    flags;
    /**
     * Passed to the duplicate thread responder so it can tell this connection apart from another
     * one sending the same file signature.
     */
    private int            threadId;

    // Upload parameters
    private String          boundary             = null;
    /**
     * The spool file and its append stream receive the raw tar data. bytesWritten counts every
     * byte the file holds, so for a resumed upload it starts at resumeOffset rather than 0.
     */
    private File            spoolFile            = null;
    private FileOutputStream           spoolStream          = null;
    private int             bytesWritten         = 0;
    /**
     * Session values the card reports in StartSession. finish sets them back to null.
     */
    String firmwareVersion       = null;
    Integer syncMode             = null;
    Integer                productFeatures      = null;
    private int             resumeOffset         = 0;   // To be added to the
                                                        // file offset of data
                                                        // coming in the request.
                                                        // resumeOffset represents
                                                        // the number of bytes
                                                        // already present in the
                                                        // spoolFile
    // Total byte size of the file as it is supposed to be in the spoolFile (thus
    // includes old and new bytes
    private int             expectedLength       = 0;
    // true once more than 128K of data was received and the thumbnail extraction was attempted
    private boolean         thumbnailExtracted   = false;

    /**
     * Set once the upload succeeded or was already complete. If it is still false, finish reports
     * a failed upload to the connection callback.
     */
    private boolean         uploadComplete       = false;

    // These are for status updates
    private int             percentComplete      = 0;
    /**
     * Wall-clock time before which unforced status updates are skipped. At 0 no update has been
     * sent yet, so the first one passes throttle.
     */
    private long            nextProgressTime     = 0;
    private static final int     PROGRESS_INTERVAL_MS = 500;

    /**
     * Maps SOAP element names to the ids the TagHandler switch statements use, and names missing
     * from the map are ignored. StartSession handles ids 1, 10, 16, 19, 22 and 23, and
     * GetPhotoStatus handles 2 and 5 to 8.
     */
    static Map<String, Integer> tagIds;

    static {
        // These numbers must agree with the case labels in the callbacks; changing one here
        // without its case makes that tag silently ignored.
        tagIds = new HashMap<String, Integer>();

        tagIds.put("cnonce", 1);
        tagIds.put("credential", 2);
        tagIds.put("encryption", 3);
        tagIds.put("fileid", 4);
        tagIds.put("filename", 5);
        tagIds.put("filesignature", 6);
        tagIds.put("filesize", 7);
        tagIds.put("flags", 8);
        tagIds.put("geotag", 9);
        tagIds.put("macaddress", 10);
        tagIds.put("mergedelta", 11);
        tagIds.put("mode", 12);
        tagIds.put("offset", 13);
        tagIds.put("snonce", 14);
        tagIds.put("success", 15); 
        tagIds.put("transfermode", 16);
        tagIds.put("transfermodetimestamp", 17);
        tagIds.put("upsyncallowed", 18); 
        tagIds.put("fwversion", 19); 
        tagIds.put("em_enable", 20);
        tagIds.put("em_limit", 21);
        tagIds.put("syncmode", 22); 
        tagIds.put("productfeatures", 23); 
    }

    /**
     * Empty constructor
     */
    public EyeFiCardReceiver() {
        // Leaves every collaborator null. They must be supplied through the setters before
        // processRawReceivedData handles a request that uses them.
        resetState();
    }

    /**
     * Setup the provided class as a new EyeFi Card receiver to handle a new Eye-Fi card connection.
     * 
     * @param cardConfigProvider the class that will provide config params (pin number, upload key,
     *            etc...) given a mac address
     * @param cardConnection callback to notify a photo
     * @param duplicateThreadResponder callback to notify when an upload requested
     *            is a duplicate
     * @param cardMediaRecipient callback for when an upload is complete, and photo jpg is ready
     * @param EyeFiCardUploadDao interface to Eye-Fi CardUpload DB access
     * @param firmwareDownload interface to firmware access
     */
    public EyeFiCardReceiver(IEyeFiCardConfigProvider cardConfigProvider,
            IEyeFiCardConnection cardConnection,
            IEyeFiCardDuplicateThreadResponder duplicateThreadResponder,
            IEyeFiCardMediaRecipient cardMediaRecipient, IEyeFiCardUploadDao EyeFiCardUploadDao, IEyeFiFirmwareDownload firmwareDownload) {

        // resetState nulls cardMediaRecipient, so it has to run before the setters, or the
        // recipient passed in would be thrown away.
        resetState();
        this.setCardConfigProvider(cardConfigProvider);
        this.setCardConnection(cardConnection);
        this.setDuplicateThreadResponder(duplicateThreadResponder);
        this.setCardMediaRecipient(cardMediaRecipient);
        this.setCardUploadDao(EyeFiCardUploadDao);
        this.setFirmwareDownload(firmwareDownload);
    }

    /**
     * Returns the parser to waiting for a new request and clears the media recipient. The other
     * collaborators and the session fields keep their values.
     */
    private void resetState() 	{
    	this.parseState = 0;

        this.cardMediaRecipient = null;
    }

    @Override
    public void setUploadId(int id) {
        // Creates the upload record if none exists, so an id can be set before GetPhotoStatus.
        // That handler copies the id onto whichever record it ends up using.
        ensureUpload();
        this.upload.setId(id);
    }

    /**
     * Creates an empty upload record only when none exists; an existing record is left untouched.
     */
    private boolean ensureUpload() {

        if (this.upload == null) {
            this.upload = new EyeFiCardUpload();
            return false;
        }
        return false;
    }

    /**
     * Returns the same value as getUploadState.
     */
    public final int rxState() {
        return this.uploadState;
    }

    /**
     * The main entry point to the EyeFiCardReceiver.
     * 
     * @param rawData the byte array of input received from the Eye-Fi card.
     * @param l the number of bytes in the rawData byte array
     * @return a complete HTTP response packet to be sent to the Eye-Fi card
     */
    @Override
    public String processRawReceivedData(byte[] rawData, int l) {
        // An empty string tells the caller to keep reading from the card. Null comes back on
        // buffer overflow and for firmware requests, whose reply is written directly to a stream.
        String packetToReturn = "";

        // Any text left over from the previous request is dropped before the new chunk is
        // appended.
        if (parseState == 0) {
            // We have nothing so we need to reset the buffer or we might get
            // unwanted output in the HTTP header.
            inputBuffer.setLength(0);
        }

        // we fill the buffer until the processing, if it happens, will flush it.
        if (parseState != parsePhotoUpl) {
            // Upload chunks skip inputBuffer, so only headers, SOAP bodies and discarded content
            // count toward the 16384-character cap. Going over it sets uploadState to -1 and
            // returns null.
            if (inputBuffer.length() + l > 16384) {
                logger.error("HTTP input buffer overflow!");
                uploadState = -1;
                return null;
            }

            // appendBytes maps each byte to one ISO-8859-1 character, so character offsets in
            // inputBuffer equal byte offsets in the received stream.
            appendBytes(inputBuffer, rawData, l);
        }

        // Main state machine: we keep going until we actually return a packet to
        // be sent to the card or incomplete data has been received
        //
        while (true) {

            // Each pass either returns a packet or, through continue, runs the switch again in the
            // new state with data already buffered. One call can therefore parse the headers and
            // then a complete body.
            switch (parseState) {
            // After resetting the per-request fields this case falls through into header parsing,
            // so data that arrived with the connection is parsed straight away.
            case 0:
                // Received connection, wait for headers
                headerScanOffset = 0;
                contentLength = -1;
                bytesReceived = 0;
                headers = new Hashtable<String, String>();
                bodyBuffer.setLength(0);
                bodyStart = -1; // -1 as in not received yet
                parseState = parseHeaders;
                // don't return here, drop thru to the header parsing, or the rest is discarded

            case parseHeaders:
                // Still waiting for headers?
                int headerEndOffset = inputBuffer.indexOf("\r\n\r\n", headerScanOffset);
                // Moves the search start forward by l - 3 characters per chunk. After a first
                // chunk of 100 bytes the next search starts at 97, so a blank line split across
                // the chunk boundary is still found.
                headerScanOffset += l - 3;    // don't rescan these bytes
                // With no blank line yet, the text stays in inputBuffer and an empty packet is
                // returned so the next chunk is appended to it.
                if (headerEndOffset < 0) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("offset too small (no headers) ");
                    }
                    break;
                }

                // Extract the header portion into a String
                String[] headerTokens;
                // Everything before the blank line is the request line plus the headers. Splitting
                // on CRLF gives one token per line.
                String headerString = inputBuffer.substring(0, headerEndOffset);
                headerTokens = headerString.split("\r\n");
                // Get all the headers into a convenient structure indexed by header
                // name
                parseHeaders(headerTokens);

                // Eat the header block
                inputBuffer.delete(0, headerEndOffset + 4);
                // From here l is the number of body characters already buffered after the headers,
                // which the states below add to bytesReceived.
                l = inputBuffer.length();

                // A value that does not parse is only logged and leaves contentLength at -1.
                if (headers.containsKey("Content-Length")) {
                    try {
                        contentLength = Integer.parseInt(headers.get("Content-Length").trim());
                    } catch (NumberFormatException e) {
                        logger.error("processRawReceivedDate NumberFormatException when parsing the Content-Length header",
                                e);
                    }
                }

                // Routing order matters. A GET whose path contains /api/firmware is served first;
                // then the upload path, or a missing length, selects multipart upload; then the
                // SOAP path; anything else is drained as opaque content.
                if (headers.containsKey("POST") || headers.containsKey("GET")) {
                    if (headers.get("GET") != null && headers.get("GET").indexOf("/api/firmware") != -1) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("GET request - start processing");
                        }
                        parseState = parseFwRequest;
                        continue;
                    } else if ("/api/soap/eyefilm/v1/upload".equals(headers.get("POST"))
                            || contentLength < 0) {
                        // Without a Content-Length header the body is treated
                        // as an upload as well
                        // look for the multipart headers
                        HttpMultipart multipart = new HttpMultipart();
                        // processUploadBody needs this boundary from the headers to find the
                        // FILENAME and INTEGRITYDIGEST parts.
                        boundary = multipart.getBoundaryString(headers);
                        parseState = parsePhotoUpl;

                        // Submit data beyond the headers... if any to the body
                        // processor
                        if (l > 0) {
                            // Body text that came with the headers moves to bodyBuffer and l is
                            // set to zero, so the parsePhotoUpl pass appends no second copy of
                            // rawData.
                            bodyBuffer.append(inputBuffer.toString());
                            bytesReceived += l;
                            l = 0;
                            continue;
                        }
                    } else if ("/api/soap/eyefilm/v1".equals(headers.get("POST"))) {
                        parseState = parseUpload;
                        // We can't break because there might be enough
                        // cached data to process.
                        continue;
                    } else {
                        // Another POST path: consume its content
                        parseState = parseContent;
                        continue;
                    }
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Wasn't a post or a get, skip");
                    }
                    // A request that is neither POST nor GET is drained up to Content-Length
                    // without any reply.
                    parseState = parseContent;

                    // Take another swing at the parsing loop, as there might
                    // still be data to parse.
                    continue;
                }

                // Reached only by an upload request whose headers came without any body; the empty
                // packet asks for more data.
                break;

            case parseUpload:
                // Have we read enough content yet?
                bytesReceived += l;
                // inputBuffer now holds only body text, so its length is compared with
                // Content-Length. A shorter buffer returns an empty packet and waits.
                if (inputBuffer.length() >= contentLength) {

                    // Without a SOAPAction header the request gets no reply, and the parser is
                    // reset.
                    String upCallName = headers.get("SOAPAction");
                    if (upCallName == null) {
                        parseState = 0;
                        return "";
                    }
                    if (logger.isDebugEnabled()) {
                        logger.debug("SoapAction == " + upCallName);
                    }

                    // StartSession collects the card's nonce and MAC, checks them against the
                    // configured upload key, and answers with a credential plus a fresh server
                    // nonce.
                    if ("\"urn:StartSession\"".equals(upCallName)) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("EyeFiCardReceiver::in " + this.inputBuffer.toString());
                        }
                        // Parse out the SOAP envelope and body
                        if (parseSoapBody(this.inputBuffer.toString(), new TagHandler() {
                            // Called once per element text. The switch stores only what
                            // StartSession needs and ignores every other id.
                            public final void onTag(String tagName, String tagData) {
                                Integer tagNameId = tagIds.get(tagName);
                                if (tagNameId != null) {
                                    switch (tagNameId) {
                                    case 1:
                                        if (logger.isDebugEnabled()) {
                                            logger.debug("StartSession tag: name = \"" + tagName
                                                    + "\"  text = \"" + tagData + "\"");
                                        }
                                        // A value that does not match the hex pattern becomes
                                        // null. That produces fault 1005 if the key and MAC checks
                                        // passed.
                                        clientNonce = tagData.trim().toLowerCase();
                                        Matcher m = EyeFiReceiverConstants.SIGNATURE_CNONCE_CREDENTIAL_PATTERN
                                                .matcher(clientNonce);
                                        if (!m.matches()) {
                                            clientNonce = null;
                                        }

                                        break;

                                    case 10:
                                        if (logger.isDebugEnabled()) {
                                            logger.debug("StartSession tag: name = \"" + tagName
                                                    + "\"  text = \"" + tagData + "\"");
                                        }

                                        // The MAC is lower-cased before matching and rebuilt from
                                        // the six captured groups, so it is kept in one
                                        // dash-separated form. For example, groups 00, 11, 22, 33,
                                        // 44 and 55 give 00-11-22-33-44-55.
                                        macAddress = tagData.trim().toLowerCase();
                                        Matcher m0 = EyeFiReceiverConstants.MAC_PATTERN.matcher(macAddress);

                                        if (!m0.matches()) {
                                            macAddress = null;
                                        } else {
                                            // Store a dash-separated mac
                                            macAddress = m0.group(1) + '-' + m0.group(2) + '-'
                                                    + m0.group(3) + '-' + m0.group(4) + '-'
                                                    + m0.group(5) + '-' + m0.group(6);
                                        }

                                        break;

                                    case 16:
                                        try {
                                            // The card's transfer mode is only parsed and logged.
                                            // The reply takes its transfer mode from the config
                                            // provider.
                                            Integer mode = Integer.parseInt(tagData);
                                            if (logger.isDebugEnabled()) {
                                                logger.debug("StartSession tag: name = \"" + tagName
                                                        + "\"  text = \"" + Integer.toHexString(mode)
                                                        + "\"");
                                            }

                                            break;
                                        } catch (Exception e) {
                                            logger.error("StartSession tag: name = \"" + tagName
                                                    + "\"  text = \"" + tagData + "\"");
                                            logger.error("parseStartSessionRequest", e);
                                        }
                                        break;

                                    case 19:
                                        if (logger.isDebugEnabled()) {
                                            logger.debug("StartSession tag: name = \"" + tagName
                                                    + "\"  text = \"" + tagData + "\"");
                                        }
                                        firmwareVersion = tagData.trim().toLowerCase();

                                        break;

                                    case 22 :
                                        if (logger.isDebugEnabled()) {
                                            logger.debug("StartSession tag: name = \"" + tagName
                                                    + "\"  text = \"" + tagData +"\"");
                                        }
                                        try {
                                            // A non-numeric value leaves syncMode unchanged and
                                            // prints the stack trace; StartSession goes on anyway.
                                            syncMode = Integer.parseInt(tagData.trim());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;

                                    case 23:
                                        if (logger.isDebugEnabled()) {
                                            logger.debug("StartSession tag: name = \"" + tagName
                                                    + "\"  text = \"" + tagData +"\"");
                                        }
                                        
                                        try {
                                            productFeatures = Integer.parseInt(tagData.trim());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    }
                                }
                            }
                        })) {
                            // This local uploadKey hides the field of the same name. The field is
                            // assigned only after GetPhotoStatus verifies a credential.
                            String uploadKey = cardConfigProvider.getUploadKey(macAddress);
                            String startSessionError = null;
                            int retVal = 0;
                            String credential = null;

                            // The checks run in a fixed order, so the first failure picks the
                            // code: 1001 when there is no upload key for the MAC, 1004 when there
                            // is no valid MAC, 1005 when there is no valid client nonce.
                            if (uploadKey == null) {
                                // We are not authorized to receive pictures from
                                // this card!
                                retVal = 1001;
                                startSessionError = "EyeFiCardReceiver is not authorized to receive pictures";
                            } else if (macAddress == null) {
                                retVal = 1004;
                                startSessionError = "No mac address provided in StartSession";
                            } else if (clientNonce == null) {
                                retVal = 1005;
                                startSessionError = "No cnonce provided in StartSession";
                            } else {
                                // Compute credentials (MD5 hash) - we want to create the
                                // credentials as binary by first
                                // converting the hexadecimal macAddress, clientNonce, and
                                // uploadKey to binary
                                String materials = getMacDigits() + clientNonce
                                        + uploadKey;
                                // All three parts are hex strings. They are joined and decoded so
                                // the MD5 covers the binary values; for example, MAC digits
                                // 001122334455 become the six leading bytes 00 11 22 33 44 55.
                                byte[] materialBytes = hexToBytes(materials);
                                credential = EyeFiDigestUtils.md5Hex(materialBytes);
                            }

                            // The firmware name is the text after the first slash of User-Agent; a
                            // value X/1.0 gives 1.0. Without a slash it stays null and is passed
                            // to getFirmwareVersion as null.
                            String[] firmTokens = headers.get("User-Agent").split("/");
                            String firmName = null;
                            if (firmTokens.length < 2) {
                                firmName = null;
                            } else {
                                firmName = firmTokens[1].trim();
                            }
                            // Send the results
                            StringBuilder xml = new StringBuilder();

                            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                            xml.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">");

                            // Only a passing check makes a new server nonce. A fault reply leaves
                            // any earlier nonce in place.
                            if (retVal == 0) {
                                Integer transferMode = this.cardConfigProvider
                                        .getTransferMode(macAddress);
                                Long transferModeTimestamp = this.cardConfigProvider
                                        .getTransferModeTimestamp(macAddress);

                                // The server nonce is the MD5 hex of 16 seed bytes. It is kept for
                                // the credential check in GetPhotoStatus.
                                serverNonce = EyeFiDigestUtils.md5Hex(SecureRandom.getSeed(16));

                                xml.append(String.format(
                                        "<SOAP-ENV:Body><%s xmlns=\"EyeFi/SOAP/EyeFilmService\">",
                                        "StartSessionResponse"));
                                xml.append("<credential>" + credential + "</credential>");
                                xml.append("<snonce>" + serverNonce + "</snonce>");
                                xml.append("<transfermode>");
                                xml.append(transferMode.toString());
                                xml.append("</transfermode>");
                                xml.append("<transfermodetimestamp>");
                                xml.append(transferModeTimestamp.toString());
                                xml.append("</transfermodetimestamp>");
                                xml.append("<upsyncallowed>1</upsyncallowed>");

                                // The advertised firmware version comes from the firmware provider
                                // for this MAC and firmware name, not from the version the card
                                // reported.
                                xml.append("<fwversion>"+ firmwareDownload.getFirmwareVersion(macAddress, firmName) +"</fwversion>");

                                xml.append(String.format("</%s></SOAP-ENV:Body></SOAP-ENV:Envelope>",
                                        "StartSessionResponse"));
                            } else {
                                logger.error(startSessionError);

                                // A failed StartSession is still sent with HTTP 200, with the
                                // error code inside a SOAP fault, and the connection callback is
                                // told the same code.
                                xml.append("<SOAP-ENV:Body><SOAP-ENV:Fault>");
                                xml.append("<SOAP-ENV:Code><SOAP-ENV:Value>" + retVal
                                        + "</SOAP-ENV:Value></SOAP-ENV:Code>");
                                xml.append("<SOAP-ENV:Reason><SOAP-ENV:Text xml:lang=\"en-US\">");
                                xml.append(startSessionError);
                                xml.append("</SOAP-ENV:Text></SOAP-ENV:Reason></SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>");
                                cardConnection.onErrorFromStartSession(retVal);
                            }

                            // Content-Length is taken from the character count of the XML text.
                            StringBuilder httpHdrs = buildHttpHeaders(startDate, xml.toString().length(), null);

                            StringBuilder sb = new StringBuilder();
                            sb.append("HTTP/1.1 200 OK\r\n");
                            sb.append(httpHdrs);
                            sb.append(xml);

                            if (logger.isDebugEnabled()) {
                                logger.debug("startSessionResponse: " + sb.toString());
                            }

                            packetToReturn = sb.toString();

                        } else {
                            // parseSoapXml failed, wait for more data
                            packetToReturn = "";
                        }
                    }

                    else if ("\"urn:GetPhotoStatus\"".equals(upCallName)) {
                        // GetPhotoStatus: the card names the file and proves its session, and the
                        // reply gives the file id and the byte offset from which the card should
                        // send data.
                        if (logger.isDebugEnabled()) {
                            logger.debug("EyeFiCardReceiver::in " + this.inputBuffer.toString());
                        }

                        // Find and verify identity, get the fileid
                        if (parseSoapBody(this.inputBuffer.toString(), new TagHandler() {
                            // Logs every tag before mapping it. Ids without a case go to the
                            // default branch, and names missing from tagIds are skipped entirely.
                            public final void onTag(String tagName, String tagData) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("GetPhotoStatus tag: name = \"" + tagName
                                            + "\"  text = \"" + tagData + "\"");
                                }

                                Integer tagNameId = tagIds.get(tagName);
                                if (tagNameId != null) {
                                    switch (tagNameId) {
                                    case 2:
                                        credential = tagData.trim().toLowerCase();
                                        Matcher cm = EyeFiReceiverConstants.SIGNATURE_CNONCE_CREDENTIAL_PATTERN
                                                .matcher(credential);

                                        if (!cm.matches()) {
                                            credential = null;
                                        }

                                        break;

                                    case 5:
                                        // Keeps only the first two dot-separated parts of the base
                                        // name, so DCIM/IMG_0001.JPG.tar becomes IMG_0001.JPG. It
                                        // writes straight to the current upload record, so one
                                        // must exist before GetPhotoStatus is parsed.
                                        String[] sep = new File(tagData).getName().split("\\.");
                                        fileName = sep[0] + '.' + sep[1];
                                        upload.setFileName(fileName);
                                        break;

                                    case 6:
                                        fileSignature = tagData.trim().toLowerCase();
                                        Matcher sm = EyeFiReceiverConstants.SIGNATURE_CNONCE_CREDENTIAL_PATTERN
                                                .matcher(fileSignature);

                                        if (!sm.matches()) {
                                            fileSignature = null;
                                        }
                                        break;

                                    case 7:
                                        // fileSize marks where spooling ends: processUploadBody
                                        // stops and validates once bytesWritten reaches it.
                                        fileSize = Integer.parseInt(tagData.trim());
                                        upload.setFileSize((int) fileSize);
                                        break;

                                    case 8:
                                        flags = Integer.parseInt(tagData.trim());
                                        break;
                                    default:
                                        if (logger.isDebugEnabled()) {
                                            logger.debug("No match for tag " + tagName
                                                    + " when parsing soap. Skipping to the next tag");
                                        }
                                        break;
                                    }
                                }
                            }
                        })) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("PhotoStatus: fileName = " + fileName + ", size = "
                                        + fileSize + ", flags = " + flags + ", sig = "
                                        + fileSignature);
                            }

                            // check for duplicate post and that is not same thread
                            // for post
                            String sig = this.duplicateThreadResponder.checkForDuplicateThreads(this.threadId,
                                    this.fileSignature);
                            // An empty signature from the responder means another thread already
                            // handles this file, so this request gets no reply and the parser
                            // resets. Otherwise the returned signature replaces the parsed one.
                            if ("".equals(sig)) { // if duplicate halt upload of
                                // this request
                                parseState = 0;
                                return "";
                            } else {
                                this.fileSignature = sig;
                            }
                            upload.setStatusMessage("Received file info");
                            long fileId = -1;
                            // Every status request starts from offset 0. Only a partly spooled
                            // earlier upload raises it.
                            resumeOffset = 0;

                            // Verify credential
                            String serverCredential;

                            // Again a local that hides the field; the key is looked up fresh for
                            // the MAC accepted in StartSession.
                            String uploadKey = this.cardConfigProvider.getUploadKey(macAddress);
                            if (uploadKey == null || serverNonce == null) {
                                serverCredential = null;
                            } else {
                                // The expected credential is the MD5 of MAC digits, upload key and
                                // server nonce, all decoded from hex. If the key or the nonce is
                                // missing it stays null, and any card credential fails to match
                                // it.
                                String m = getMacDigits() + uploadKey + serverNonce;
                                byte[] materialBytes = hexToBytes(m);
                                serverCredential = EyeFiDigestUtils.md5Hex(materialBytes);
                            }

                            // A mismatch is reported to the connection callback here, but the
                            // decision to reject is made separately below from the same values.
                            if (credential == null || !credential.equals(serverCredential)) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Credential mismatch");
                                }

                                // Tell the card delegate what happened
                                cardConnection.credentialMismatch(this.macAddress);
                            }
                            // Repeats the credential test and adds the case of a missing upload
                            // key.
                            boolean rejectUpload = uploadKey == null || credential == null || !credential.equals(serverCredential);

                            StringBuilder xml = new StringBuilder();

                            if (!rejectUpload) {
                                // Remember the upload key for the integrity check
                                this.uploadKey = uploadKey;

                                // the stored or new upload keeps the notification id that setUploadId gave
                                long notifyId = upload.getId();
                                // The id set through setUploadId is read before the lookup and
                                // copied onto whatever record the DAO returns.
                                upload = cardUploadDao.getUpload(fileSignature);

                                if (upload != null) {
                                    upload.setId(notifyId);
                                    // flag bits 2 or 4 not yet received for this upload
                                    boolean newFlags = ((flags & (~upload.getFlags()) & 6) != 0);
                                    // Example: card flags 6 and stored flags 2 give 6 & ~2 & 6 =
                                    // 4, so there is something new to receive. Card flags 2 with
                                    // stored flags 2 give 0, and the file counts as already
                                    // uploaded.
                                    if (newFlags) {
                                        // File partially uploaded?
                                        spoolFile = createSpoolFile();

                                        // The spool file for this MAC and signature may already
                                        // hold data from an interrupted transfer. Its length
                                        // becomes the offset the card resumes from.
                                        this.resumeOffset = (int) spoolFile.length(); // Here
                                        // we
                                        // need
                                        // file
                                        // length

                                        if (logger.isDebugEnabled()) {
                                            logger.debug("In-progress upload. Have " + resumeOffset
                                                    + ". Need " + upload.getFileSize());
                                        }
                                        if (resumeOffset != upload.getFileSize()) {

                                            // Truncate to previous flush boundary to
                                            // avoid
                                            // potential corruption
                                            int fixedResumeOffset = resumeOffset & 0xfffff000;

                                            // Rounding down to a multiple of 4096 drops a possibly
                                            // partial last block. For example, 10000 bytes becomes
                                            // 8192, and the file is cut to that length.
                                            if (resumeOffset != fixedResumeOffset) {
                                                resumeOffset = truncateFile(spoolFile.getPath(),
                                                        fixedResumeOffset);

                                                // truncateFile returns the new length, 0 when it
                                                // deleted the file instead or could not open it, and
                                                // -1 when neither truncation nor deletion worked.
                                                // Only a non-negative result refreshes the File
                                                // object.
                                                if (resumeOffset >= 0) {
                                                    // resumeOffset is the new file
                                                    // length
                                                    spoolFile = new File(spoolFile.getPath());
                                                }
                                            }
                                        }

                                        // Bits 2 and 4 already stored on the record are cleared
                                        // from the card's flags, so only newly requested parts
                                        // stay set. In the example above, 6 becomes 4.
                                        this.flags &= ~(upload.getFlags() & 6);
                                        upload.setComplete(false);
                                        // The record is marked incomplete and pointed at the spool
                                        // file before it is saved, so a later lookup finds the
                                        // resume point again.
                                        upload.setPath(spoolFile.getPath());
                                        cardUploadDao.updateUpload(upload);
                                    } else {
                                        // already uploaded, we want the same fileid
                                        // and the full size as offset.
                                        if (logger.isDebugEnabled()) {
                                            logger.debug("Upload was completed already");
                                        }
                                        // An offset equal to the whole size tells the card nothing
                                        // is left to send. The complete flag then makes
                                        // processUploadBody answer success without writing
                                        // anything.
                                        resumeOffset = (int) fileSize;
                                        flags = 0;
                                        upload.setComplete(true);
                                    }
                                    fileId = upload.getFileId();
                                    // bytesWritten starts at the data already in the spool file,
                                    // so the end-of-file test against fileSize counts old and new
                                    // bytes together.
                                    this.bytesWritten = resumeOffset;
                                }
                                // The lookup found nothing and left upload null. A fresh record is
                                // created and filled with this file's details before it is stored.
                                if (upload == null) {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("New upload " + fileName);
                                    }
                                    // No previous upload found for this signature
                                    this.ensureUpload();
                                    upload.setId(notifyId);
                                    boolean isAdded = false;
                                    if (upload.getMac() == null) {
                                        // this must be first upload for the file
                                        upload.setMac(macAddress);
                                        upload.setFileName(fileName);
                                        upload.setSignature(fileSignature);
                                        upload.setFileSize((int) fileSize);
                                        upload.setFlags(0); 

                                        upload.setSyncStatus(1);
                                        upload.setTransferStartTime(startDate.getTime());
                                        upload.setInProgress(true);

                                        // onStartUpload is called only when the DAO reports that
                                        // the record was added.
                                        boolean addNoNewRows = cardUploadDao.addUpload(upload);
                                        isAdded = addNoNewRows;
                                    }

                                    if (isAdded) {
                                        // Notify interested parties
                                        cardConnection.onStartUpload(upload);
                                    }
                                    fileId = upload.getFileId();
                                    resumeOffset = 0; // set previous copied file zero
                                    this.bytesWritten = 0;
                                }

                                xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                                xml.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">");
                                xml.append(String.format(
                                        "<SOAP-ENV:Body><%s xmlns=\"EyeFi/SOAP/EyeFilmService\">",
                                        "GetPhotoStatusResponse"));
                                // fileid comes from the upload record and offset is the resume
                                // point computed above; mode is sent as the literal 0.
                                xml.append("<fileid>" + fileId + "</fileid><offset>"
                                        + resumeOffset + "</offset><mode>0</mode>");
                                xml.append(String.format(
                                        "</%s></SOAP-ENV:Body></SOAP-ENV:Envelope>",
                                        "GetPhotoStatusResponse"));

                                StringBuilder httpHdrs = buildHttpHeaders(startDate, xml.length(), null);

                                StringBuilder sb = new StringBuilder();
                                sb.append("HTTP/1.1 200 OK\r\n");
                                sb.append(httpHdrs);
                                sb.append(xml);

                                if (logger.isDebugEnabled()) {
                                    logger.debug("EyeFiCardReceiver::out " + sb.toString());
                                }

                                packetToReturn = sb.toString();
                            } else {
                                // mark as rejected
                                xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                                xml.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">");

                                xml.append("<SOAP-ENV:Body><SOAP-ENV:Fault>");
                                // The fault code depends on storage. With space available the
                                // rejection is reported as 1002, authentication failure; without
                                // it, as 1003, no space available.
                                boolean spaceAvailable = cardUploadDao
                                        .spaceAvailable(fileSize);
                                if (spaceAvailable) {
                                    // Credential mismatch
                                    xml.append(String
                                            .format("<SOAP-ENV:Code><SOAP-ENV:Value>%s</SOAP-ENV:Value></SOAP-ENV:Code>"
                                                    + "<SOAP-ENV:Reason><SOAP-ENV:Text xml:lang=\"en-US\">%s</SOAP-ENV:Text>"
                                                    + "</SOAP-ENV:Reason>", "1002", "Authentication failure"));
                                } else {
                                    // Server memory full or DB full
                                    xml.append(String
                                            .format("<SOAP-ENV:Code><SOAP-ENV:Value>%s</SOAP-ENV:Value></SOAP-ENV:Code>"
                                                    + "<SOAP-ENV:Reason><SOAP-ENV:Text xml:lang=\"en-US\">%s</SOAP-ENV:Text>"
                                                    + "</SOAP-ENV:Reason>", "1003", "No space available"));
                                }

                                xml.append("</SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>");

                                StringBuilder httpHdrs = buildHttpHeaders(startDate, xml.length(), null);

                                StringBuilder sb = new StringBuilder();
                                sb.append("HTTP/1.1 200 OK\r\n");
                                sb.append(httpHdrs);
                                sb.append(xml);

                                packetToReturn = sb.toString();
                            }
                        } else {
                            if (logger.isDebugEnabled()) {
                                logger.debug("PhotoStatus not complete");
                            }
                            // parseSoapXml failed - Return empty => wait for more data
                            packetToReturn = "";
                        }
                    } else {
                        // An unknown SOAPAction gets no reply, but the parser still returns to
                        // state 0.
                        logger.error("NO IDEA what kind of call this is.");
                        packetToReturn = "";
                    }

                    // go back to neutral state
                    parseState = 0;
                } else {
                    // Not enough content yet
                    packetToReturn = "";
                }
                break;

            case parsePhotoUpl:
                // In this state each chunk goes straight to processUploadBody. An empty result
                // keeps the request open, and any other result ends it.
                bytesReceived += l;
                packetToReturn = processUploadBody(rawData, l);
                if (packetToReturn.matches("")) {
                    // CONTINUE to keep connection alive, still in process of
                    // getting
                    // content
                } else {
                    // STOP now we got a response
                    parseState = 0;
                }

                break;

            case parseContent:
                // just read everything till content-length
                bytesReceived += l;
                // Discarded content is counted until Content-Length is reached, including the
                // bytes that arrived with the headers.
                if (bytesReceived >= contentLength) {
                    parseState = 0;
                }

                packetToReturn = ""; // keep connection open
                break;

            case parseFwRequest:
                // this is a GET request for firmware
                bytesReceived += l;
                // A firmware GET usually has a Content-Length of 0 or none (-1), so it is served
                // at once. handleFirmwareDownload writes the reply itself and returns null, and
                // that null is passed on to the caller.
                if (inputBuffer.length() >= contentLength) {
                    packetToReturn = handleFirmwareDownload();
                    parseState = 0;
                }

                break;

            default:
                continue;
            }

            return packetToReturn;
        } // End while(true)
    }

    /**
     * Each line is first split on spaces to catch the request line; POST /some/path HTTP/1.1
     * stores POST mapped to the path. Other lines are split on colon-space, so Host: x maps Host
     * to x. A value holding another colon-space keeps only the text before it, and lines without a
     * separator are ignored.
     */
    private void parseHeaders(String[] headerTokens) {
        for (int i = 0; i < headerTokens.length; ++i) {
            String[] nameAndValue = headerTokens[i].split(" ");

            // to get the get or the post param
            if (nameAndValue.length >= 2 && (nameAndValue[0].matches("POST") || nameAndValue[0].matches("GET"))) {
                // Store the request method and URL path.
                headers.put(nameAndValue[0], nameAndValue[1]);
                continue;
            }

            // for the other headers parts
            nameAndValue = headerTokens[i].split(": ");
            if (nameAndValue.length >= 2) {
                headers.put(nameAndValue[0], nameAndValue[1]);
            }
        }
    }

    /**
     * Builds the UploadPhotoResponse packet with success written as true or false. The card gets
     * HTTP 200 either way.
     */
    private String buildUploadResponse(boolean uploadedSuccess) {
        StringBuilder xml = new StringBuilder(300);
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        xml
                .append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">");

        xml.append(String.format("<SOAP-ENV:Body><%s xmlns=\"EyeFi/SOAP/EyeFilmService\">",
                "UploadPhotoResponse"));
        xml.append("<success>" + uploadedSuccess + "</success>");
        xml.append(String.format("</%s></SOAP-ENV:Body></SOAP-ENV:Envelope>", "UploadPhotoResponse"));

        StringBuilder httpHdrs = buildHttpHeaders(startDate, xml.toString().length(), null);

        StringBuilder sb = new StringBuilder(300);
        sb.append("HTTP/1.1 200 OK\r\n");
        sb.append(httpHdrs);
        sb.append(xml);

        if (logger.isDebugEnabled()) {
            logger.debug("EyeFiCardReceiver::out " + sb.toString());
        }

        return sb.toString();
    }

    /**
     * Asks the media recipient for the spool location for this MAC and file signature.
     * GetPhotoStatus measures that file's length to find how much an earlier transfer already
     * stored.
     */
    private File createSpoolFile() {
        return cardMediaRecipient.getSpoolFileForUpload(macAddress,
                fileSignature);
    }

    /**
     * Converts a string of hexadecimal digit pairs to bytes.
     */
    private static byte[] hexToBytes(String hex) {
        // Each pair of digits becomes one byte, so "0a1b" gives {0x0a, 0x1b}. An odd number of
        // digits makes the last substring call throw.
        int length = hex.length();
        byte[] bytes = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            bytes[i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return bytes;
    }

    /**
     * Interprets HTTP content from the card as an upload.
     * 
     * @param data the byte array with the data to process
     * @param size number of bytes in the data array
     * @return the response packet, or an empty string while more data is expected
     */
    private String processUploadBody(final byte[] data, int size) {
        String s, packetToReturn = "";
        byte[] b = data;
        // Phase one, while bodyStart is unknown: raw chunks pile up as text until the FILENAME
        // part header has been seen.
        if (bodyStart < 0) {
            // Accumulate request body until start of the file data found
            appendBytes(bodyBuffer, data, size);

            // Try to find the start of the file data
            bodyStart = -1; // file data not yet found
            int pos = -1;
            String marker = "--" + boundary + "\r\n";
            while ((pos = bodyBuffer.indexOf(marker, pos + 1)) >= 0) {
                // A marker counts only at the start of the buffer or right after CRLF, so
                // boundary-like text elsewhere is skipped.
                if (pos != 0 && (bodyBuffer.charAt(pos - 2) != '\r' || bodyBuffer.charAt(pos - 1) != '\n')) {
                    continue;
                }

                // Found beginning of a POST data block. Is this the Eye-Fi
                // "FILENAME" block?
                String disposition = "Content-Disposition: form-data; name=\"FILENAME\"";
                // The part header must begin right after the marker, which is the boundary plus
                // four characters: two dashes and CRLF.
                if (bodyBuffer.indexOf(disposition, pos) == pos + boundary.length() + 4) {
                    // Yes, it is. Skip over the headers (this section is
                    // empty).
                    bodyStart = bodyBuffer.indexOf("\r\n\r\n", pos);
                    // If the blank line after the part header has not arrived yet, bodyStart stays
                    // -1 and the next chunk rescans the buffer from its start.
                    if (bodyStart >= 0) {
                        bodyStart += 4;
                    }
                    break;
                }
            }

            if (bodyStart < 0) {
                // Not enough data received yet
                return packetToReturn;
            }

            // Purge extracted started marker from the bodyBuffer
            bodyBuffer.delete(0, bodyStart);

            // Prepare body extraction
            uploadState = UPLOAD_IN_PROGRESS;

            // The connection callback learns that the file body started. expectedLength then adds
            // the resumed bytes to the body length that follows the part header.
            cardConnection.onStartUploadBody(this.upload);

            // Example: resumeOffset 8192, contentLength 50000 and file data starting 300
            // characters into the body give 57892 as the length the spool file should reach.
            expectedLength = resumeOffset + contentLength - bodyStart;

            // body reception will be attempted now, so we convert body buffer
            // into byte[]
            try {
                // The rest of the buffer is file data that came with the part header. ISO-8859-1
                // turns it back into the original byte values, and it becomes the data for the
                // write below.
                s = bodyBuffer.toString();
                b = s.getBytes("ISO-8859-1");
                size = bodyBuffer.length();
            } catch (UnsupportedEncodingException e) {
                logger.error("UnsupportedEncodingException", e);
            }
            bodyBuffer.setLength(0); // flush
        }
        if (upload == null) {
            logger.error("Unable to setup a new upload");
        } else if (!upload.isComplete()) {
            // Dump data to file, to process later
            try {
                // The spool file and its stream are opened lazily on the first file data. Append
                // mode keeps bytes from a resumed transfer.
                if (spoolFile == null) {
                    spoolFile = createSpoolFile();
                    upload.setPath(spoolFile.getPath());                            
                    cardUploadDao.updateUpload(upload);
                }
                if (spoolStream == null) {
                    spoolStream = new FileOutputStream(spoolFile, true);
                }
            } catch (IOException e) {
                logger.error("processInputAsUpload IOException", e);
                return packetToReturn;
            }

            // If this data block is so big as to overfill the file, then we need
            // to crop and extract the MD5
            if (bytesWritten + size >= fileSize || bodyBuffer.length() > 0) {

                // Append to bodyBuffer... look for bodyBuffer end
                appendBytes(bodyBuffer, b, size);

                // Reached when this chunk would reach fileSize, or when an earlier chunk already
                // began collecting the tail. The data is held in bodyBuffer until the
                // INTEGRITYDIGEST part is complete, so no digest text is written to the spool
                // file.
                int pos = -1;
                String marker = "--" + boundary + "\r\n";
                while ((pos = bodyBuffer.indexOf(marker, pos + 1)) >= 0) {
                    if (bodyBuffer.charAt(pos - 2) != '\r' || bodyBuffer.charAt(pos - 1) != '\n') {
                        continue;
                    }

                    String disposition = "Content-Disposition: form-data; name=\"INTEGRITYDIGEST\"";
                    // Same position test as for FILENAME: the disposition line must follow the
                    // marker directly.
                    if (bodyBuffer.indexOf(disposition, pos) == pos + boundary.length() + 4) {
                        break;
                    }
                }

                // pos should point to the start of the MD5 block
                if (pos < 0) {
                    // Until the digest part's marker arrives, an empty packet is returned and the
                    // tail stays in bodyBuffer for the next call.
                    return "";
                }

                // should have at least 32 chars
                if (!(boundary.length() + 2 + 2 + 54 + 4 + pos + 32 <= bodyBuffer.length())) {
                    // The digest is complete only once the buffer reaches past 2 dashes, the
                    // boundary, CRLF, the 54-character disposition line, the 4 blank-line
                    // characters and 32 hex digits. With a 20-character boundary and the marker at
                    // 1000, that is 1114 characters.
                    return "";
                }

                String[] tmp;
                try {
                    // Splitting at the first blank line separates the part header from the digest
                    // text, so tmp[1] begins with the 32 digest characters.
                    tmp = bodyBuffer.substring(pos).split("\r\n\r\n");
                } catch (Exception e) {
                    logger.error("processInputAsUpload Exception", e);
                    return "";
                }
                if (tmp.length <= 1) {
                    return "";
                }

                int skip = tmp[0].length() + 4;
                integrityDigest = tmp[1].substring(0, 32);
                if (logger.isDebugEnabled()) {
                    logger.debug("Skip = " + skip + ", integrityDigest = " + integrityDigest);
                }
                // Trim accordingly
                bodyBuffer.setLength(pos - 2);
                // Cutting the buffer at pos - 2 removes the CRLF before the digest marker and
                // everything after it, leaving only file bytes. Those are turned back into bytes
                // with ISO-8859-1 for the write.
                try {
                    s = bodyBuffer.toString();
                    b = s.getBytes("ISO-8859-1");
                    size = bodyBuffer.length();
                } catch (UnsupportedEncodingException e) {
                    logger.error("processInputAsUpload UnsupportedEncodingException", e);
                }

                bodyBuffer.setLength(0);
            }
            try {
                // The stream is flushed after every chunk, so a later GetPhotoStatus can measure
                // the received length from the file.
                if (size > 0) {
                    // Dump data to file
                    spoolStream.write(b, 0, size);
                    spoolStream.flush();
                    bytesWritten += size;
                }

                // We have a thumbnail yet?
                if (!thumbnailExtracted && bytesWritten > 128 * 1024) {
                    if (cardMediaRecipient != null) {
                        ExifInfo exifinfo = cardMediaRecipient.extractEXIFThumbnail(spoolFile.getPath());
                        if (exifinfo != null) {
                            if (exifinfo.getThumbpath() != null) {
                                Map<String, String> thumbinfo = new HashMap<String, String>();
                                thumbinfo.put("tiny", exifinfo.getThumbpath());

                                upload.setThumbnails(thumbinfo);
                            }

                            if (exifinfo.getOrientation() != null) {
                                upload.setOrientation(exifinfo.getOrientation().shortValue());
                            }
                        }
                    }

                    thumbnailExtracted = true;
                }
            } catch (IOException e) {
                logger.error("processInputAsUpload UnsupportedEncodingException", e);
                return packetToReturn;
            }

            // Reaching fileSize ends spooling. The stream is closed before validation reads the
            // file, and a result of 0 marks the upload complete, merges the flags and answers
            // success.
            if (bytesWritten >= fileSize) {
                int result = -1;
                // All done?!
                try {
                    spoolStream.close();
                    spoolStream = null;
                    uploadState = EXTRACT_BODY;
                    result = validateUpload();
                    if (result == 0) {
                        uploadComplete = true;
                        upload.setComplete(true);
                        // OR-ing keeps bits from earlier partial uploads; stored 2 and new 4 give
                        // 6.
                        upload.setFlags((upload.getFlags()|flags)); // merging
                        // old
                        // and
                        // new
                        // flags
                        upload.setPercent(100);
                        upload.setStatusCode(0);

                        if (logger.isDebugEnabled()) {
                            logger.debug("Upload completed: fileLength = " + bytesWritten + " expected length = " + expectedLength);
                        }
                        uploadState = DONE;
                        upload.setTransferEndTime((new Date()).getTime());
                        cardUploadDao.updateUpload(upload);
                        updateStatus("", false);
                        packetToReturn = buildUploadResponse(true);
                    }
                } catch (IOException e) {
                    logger.error("processInputAsUpload IOException when closing the writer", e);
                }
                // if result is != 0
                if (result != 0) {
                    // Any non-zero result, including -1 when closing the stream failed, is stored
                    // as the status code, reported to the connection callback and answered with
                    // success false.
                    upload.setStatusCode(result); // set error code
                    logger.error("Upload failed(" + result + ")");
                    cardConnection.onFinishUpload(upload, false);
                    upload.setTransferEndTime(0);
                    uploadState = -1;
                    cardUploadDao.updateUpload(upload);
                    packetToReturn = buildUploadResponse(false);
                }
            } else {
                // Compute the percent complete (accounting for resume; we might
                // have started from an offset > 0)
                percentComplete = ((int) ((float) bytesWritten / expectedLength * 100));
                // write update to DB
                upload.setPercent((int) percentComplete);

                // Percent is measured against expectedLength, so resumed bytes count too; in the
                // example above, 28946 of 57892 bytes gives 50. A status message goes out at most
                // once per PROGRESS_INTERVAL_MS.
                int fileLen = bytesWritten;
                if (!throttle(false)) {
                    updateStatus("received bytes: " + fileLen, false);
                }
                packetToReturn = ""; // NOP
            }

        } else {
            // The upload was already complete, so nothing is written. The card is told success at
            // once, and the connection callback gets a successful finish.
            if (logger.isDebugEnabled()) {
                logger.debug("Re-upload completed. fileLength = " + bytesWritten);
            }

            // we mark it complete and tell the card delegate of the completion
            upload.setPercent(100);
            upload.setComplete(true);
            upload.setStatusCode(0);
            cardConnection.onFinishUpload(this.upload, true);
            upload.setTransferEndTime((new Date()).getTime());
            uploadState = DONE;
            uploadComplete = true;

            packetToReturn = buildUploadResponse(true);
        }
        return packetToReturn;
    }

    /**
     * Validate that the data in {@link #spoolFile} (and the corresponding MD5 digest we just read)
     * matches. On success, will extract {@link #upload} into its folder.
     * 
     * @return 0 for success, negative error code for failure.
     */
    private int validateUpload() {
        FileInputStream inputStream;
        FileChannel inputChannel = null;
        int result;

        result = 0;
        inputStream = null;
        long headerPos = 0L;
        EyeFiTarHeader tarHdr = null;
        FileOutputStream outputStream = null;
        File outFile = null;

        // Launch interval checkup
        updateStatus("File received, validating...", true);

        // This labelled block lets any step leave with a result code and still reach the shared
        // cleanup below. The codes are -1 for I/O errors, -3 when no output file can be made, -5
        // and -6 for positioning or tar header problems, and -10 for a missing or wrong digest.
        validation: {
            try {
                inputStream = new FileInputStream(spoolFile);
                inputChannel = inputStream.getChannel();
            } catch (IOException e) {
                logger.error("extractPhotoBostBody IOException when retrieving an inputChannel from the inputStream", e);

                result = -1;
                break validation;
            }

            // First, check the data integrity MD5
            if (integrityDigest != null) {
                String digest = integrityDigest;
                String mpassword = uploadKey;
                long fileLength = fileSize;

                FileMessageDigest messageDigest = new FileMessageDigest();
                boolean valid = false;

                // calcIntegrityDigest gets the stream, start 0 and fileSize as the length, then
                // the upload key decoded from hex is added, and the hex result is compared with
                // the card's value. Files over 16 MiB first ask the connection for 10 minutes of
                // processing time.
                if (messageDigest.setDigestType("MD5")) {
                    // this could be big file, so we increase timeout
                    if (fileLength > 1024 * 1024 * 16) {
                        // Increase the timeout- we're about to do an extended
                        // block of processing
                        cardConnection.setProcessingTime(1000 * 60 * 10); // 10 minutes
                    }

                    messageDigest.setMaxLength(fileLength);
                    messageDigest.reset();
                    EyeFiDigestUtils.calcIntegrityDigest(inputStream, 0, fileLength, messageDigest); // digestion from index 0 with max length the file size

                    byte[] keyBytes = EyeFiDigestUtils.hexStringToByteArray(mpassword);
                    messageDigest.update(keyBytes);

                    String digestHex = messageDigest.getDigestHex();
                    if (digestHex.equals(digest)) {
                        valid = true;

                        if (logger.isDebugEnabled()) {
                            logger.debug("Integrity digest calculated from the input file matches the integrity digest received from the Eye-Fi card.");
                        }
                    } else {
                        logger.error("Integrity test failed: " + digestHex + " vs " + digest);
                        valid = false;
                    }
                } else {
                    logger.error("Unable to get MD5 digest instance");
                    valid = false;
                }

                // A valid digest leaves through break validation at the end of this branch and so
                // skips the -10 handling below.
                if (valid) {
                    // It's time to crack open that tar...
                    uploadState = EXTRACT_TAR;

                    // Gotta start chomping at the tar
                    try {
                        // The digest pass read the stream, so it must be rewound. The channel came
                        // from inputStream, so moving it moves the stream too, and headerPos then
                        // records where the photo data starts.
                        inputChannel.position(0L);
                    } catch (IOException e) {
                        logger.error("extractPhotoBostBody IOException when positioning the inputChannel to 0", e);
                        result = -5;
                        break validation;
                    }
                    byte[] photoHeader = EyeFiTarProcessor.getTarBytes(inputStream, 0); // gets the first tar header block
                    headerPos += ((null == photoHeader) ? 0 : photoHeader.length);
                    if (null == photoHeader) {
                        // no tar header found
                        result = -6;
                        break validation;
                    } else {
                        // parse the primary tar header
                        try {
                            tarHdr = new EyeFiTarHeader(photoHeader);
                        } catch (IllegalArgumentException e) {
                            logger.error("extractPhotoBostBody IllegalArgumentException when creating the EyeFiTarHeader",
                                    e);
                            result = -6;
                            break validation;
                        }

                        tarHdr.debugPrint();

                        // The output file is named after the file name from GetPhotoStatus, not
                        // the name in the tar header.
                        String imgName = fileName;

                        // create an outfile with the same name that resides in the
                        // upload folder
                        outFile = cardMediaRecipient.getOutputFileForUpload(macAddress,
                                imgName);

                        // create an output stream with the same name that resides in the
                        // upload folder
                        try {
                            if (outFile == null) {
                                logger.error("Output file creation error");
                                result = -3;
                                break validation;
                            }
                            outputStream = new FileOutputStream(outFile);
                        } catch (FileNotFoundException e) {
                            logger.error("extractPhotoBostBody FileNotFoundException when creating the outputStream",
                                    e);
                            result = -3;
                            break validation;
                        }

                        try {
                            FileChannel outputChannel = outputStream.getChannel();
                            
                            // Copy in chunks of at most 2 MB
                            long transferAmount = 2097152L;
                            // Copies the tar entry's size from the current position in chunks of
                            // at most 2 MiB, moving on by what transferTo reports. For example,
                            // 5000000 bytes go as 2097152, 2097152 and 805696.
                            long amountTransferred = 0L;

                            long size = tarHdr.getSize();
                            long startPt = inputChannel.position();
                            long endPt = startPt + size;

                            // Loop through inputChannel and output the data to outputChannel
                            for (long i = startPt; i < endPt; i += amountTransferred) {

                                // shrink the last chunk to the remaining size
                                if ((endPt - i) < transferAmount) {
                                    transferAmount = (endPt - i);
                                }

                                amountTransferred = inputChannel.transferTo((long) i, transferAmount,
                                        outputChannel);
                            }

                        } catch (IOException e) {
                            logger.error("extractPhotoBostBody IOException when transferring the inputChannel to the outputChannel",
                                    e);
                            deleteFile(outFile);

                            result = -1;
                            break validation;
                        }

                        // push data
                        try {
                            outputStream.flush();
                        } catch (IOException e) {
                            logger.error("extractPhotoBostBody IOException when flushing the outputStream",
                                    e);
                            result = -1;
                            break validation;
                        }

                        // Set the timestamp (account for time zone)
                        Calendar c = Calendar.getInstance();
                        // The tar mtime is scaled by 1000 to milliseconds, and the local zone
                        // offset is subtracted. An mtime of 7200 in a zone 3600000 ms ahead gives
                        // 3600000.
                        setFileTimestamp(outFile, (tarHdr.getMtime() * 1000L) - c.getTimeZone().getOffset(System.currentTimeMillis()));
                    }
                    // Success leaves the labelled block here and skips the failure handling that
                    // follows.
                    break validation;
                }
            }

            // Missing digest or corrupt upload
            result = -10;
            // Reached when no digest arrived or it did not match. The input is closed and the
            // spool file is deleted and forgotten.
            logger.error("Integrity digest check failed. Removing the upload");
            try {
                inputStream.close();
                inputStream = null;
            } catch (IOException e) {
                logger.error("extractPhotoBostBody IOException when closing the inputStream", e);
            }

            deleteFile(spoolFile);
            spoolFile = null;
        }

        // Clean up the forked file resources
        if (outputStream != null) {
            try {
                outputStream.close();
                outputStream = null;
            } catch (IOException e) {
                logger.error("extractPhotoBostBody IOException when closing the outputStream", e);
                result = -1;
            }
        }

        // On failure the input stream is closed here and the method returns. On success it stays
        // open, because the event log is read from the same file.
        if (result != 0) {
            // Closing the inputStream here so we only do it if an error has
            // occured
            // otherwise we have to do it later to peek into the file
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.error("extractPhotoBostBody IOException when closing the inputStream", e);
                    result = -1;
                }
            }
            return result;
        }

        // Extract the event log
        File eventLogFile = null;

        // the log header follows the photo data, padded to 512 byte blocks
        long logHeaderPos = headerPos + (((tarHdr.getSize() + 511L) >> 9) << 9);

        // The log header comes after the photo data rounded up to 512-byte blocks. With a 512-byte
        // photo header and a 1000-byte photo, (1000 + 511) >> 9 << 9 = 1024, so it is read at
        // 1536.
        logExtraction: {
            try {
                inputChannel.position(logHeaderPos);
            } catch (IOException e) {
                logger.error("extractPhotoBostBody IOException when positioning the inputChannel to the appropriate offset",
                        e, logHeaderPos);
                break logExtraction;
            }

            // Failures from here on only lose the log. The result stays 0 and the photo is still
            // delivered.
            byte[] logData = EyeFiTarProcessor.getTarBytes(inputStream, -1);
            if (null == logData) {
                logger.error("No log file or invalid");
            } else {
                // Skip leading zeros; an all-zero block means there is no log
                int ptr = 0;
                // A block of nothing but zeros yields no log file.
                while (ptr < logData.length && logData[ptr] == 0) {
                    ++ptr;
                }

                if (ptr < logData.length) {
                    // there was something other than zeros in the tar
                    EyeFiTarHeader logTarHdr = null;
                    try {
                        logTarHdr = new EyeFiTarHeader(logData);
                    } catch (IllegalArgumentException e) {
                        logger.error("extractPhotoBostBody IllegalArgumentException when creating the EyeFiTarHeader",
                                e);
                        break logExtraction;
                    }

                    logTarHdr.debugPrint();

                    // copy the event log into a new file with the same name
                    // as the photo with .log appended to the end.
                    String eventLogName = fileName + ".log";

                    // The log goes to a spool file named after the photo with .log added. Its
                    // stream reuses outputStream, which the photo no longer needs because its
                    // stream was closed above.
                    eventLogFile = cardMediaRecipient.getSpoolFileForUpload(macAddress,eventLogName);

                    try {
                        outputStream = new FileOutputStream(eventLogFile);
                    } catch (FileNotFoundException e) {
                        logger.error("extractPhotoBostBody FileNotFoundException when creating the output stream",
                                e);
                        break logExtraction;
                    }

                    // transferTo copies, from the position just past the log header, as many bytes
                    // as the log header states.
                    try {
                        FileChannel outputChannel = outputStream.getChannel();
                        // third argument here is the number of bytes we're copying
                        // we give the packet size from the tar header.
                        inputChannel.transferTo(inputChannel.position(), logTarHdr
                                .getSize(), outputChannel);
                    } catch (IOException e) {
                        logger.error("extractPhotoBostBody IOException when transferring the inputChannel to the outputChannel",
                                e);
                        deleteFile(eventLogFile);
                        eventLogFile = null;
                        break logExtraction;
                    }

                    // push data
                    try {
                        outputStream.flush();
                    } catch (IOException e) {
                        logger.error("extractPhotoBostBody IOException when flushing the output stream",
                                e);
                        break logExtraction;
                    }

                    // The log is given the photo entry's mtime, not its own, with the same time
                    // zone adjustment.
                    setFileTimestamp(eventLogFile, tarHdr.getMtime() * 1000L - TimeZone.getDefault().getOffset(System.currentTimeMillis())); 
                    upload.setEventLogPath(eventLogFile.getAbsolutePath());
                }
            }
        }

        // Closes the log's stream if one was opened.
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                logger.error("extractPhotoBostBody IOException when closing the output stream", e);
            }
        }

        try {
            inputStream.close();
        } catch (IOException e) {
            logger.error("extractPhotoBostBody IOException when closing the input stream", e);
        }

        // Do we want it?
        if (result == 0) {
            // The event log path is passed only when the flag bit with value 4 is set. A refused
            // delivery deletes the photo and the log and turns the result into -7.
            boolean success = false;
            if (cardMediaRecipient != null) {
                if ((this.flags & 4) != 0) {
                    success = cardMediaRecipient.takeDelivery(this.upload, outFile.getAbsolutePath(), ((eventLogFile != null) ? eventLogFile.getAbsolutePath() : null), this.flags);                              
                } else {
                    success = cardMediaRecipient.takeDelivery(this.upload, outFile.getAbsolutePath(), null, this.flags);          
                }
            }

            if (!success) {
                // remove the picture
                deleteFile(outFile);
                if (eventLogFile != null) {
                    deleteFile(eventLogFile);
                }
                if (cardMediaRecipient != null) {
                    result = -7;
                } else {
                    // Without a media recipient the result stays 0 and the upload counts as
                    // complete, even though the extracted files were deleted just above.
                    uploadComplete = true;
                }
            }
        }

        return result;
    }

    /**
     * Only logs whether setLastModified worked; the caller is not told about a failure.
     */
    private void setFileTimestamp(File file, long timestamp) {
        if (file.setLastModified(timestamp)) {
            if (logger.isDebugEnabled()){
                logger.debug("Altered the last modified timestamp on "+file.getName());
            }
        } else {
            if (logger.isDebugEnabled()){
                logger.debug("Failed to alter the last modified timestamp on " + file.getName());
            }
        }
    }
    /**
     * A failed delete is only logged at debug level; callers go on either way.
     */
    private void deleteFile(File file) {
        if (file.delete()) {
            if (logger.isDebugEnabled()){
                logger.debug("Successfully deleted " + file.getName());
            }
        } else {
            if (logger.isDebugEnabled()){
                logger.debug("Failed to delete " + file.getName());
            }
        }
    }

    /**
     * Sets the file length to ny and returns it. If that fails, the file is deleted and 0 is
     * returned, or -1 if the delete fails too; a file that cannot be opened returns 0 and is left
     * unchanged.
     */
    private int truncateFile(String filePath, int ny) {
        int nx = 0;

        File fl = new File(filePath);

        try {
            RandomAccessFile r = null;
            try {
                r = new RandomAccessFile(fl, "rw");

                try {
                    r.setLength(ny);
                    nx = ny;
                } catch (IOException e2) {
                    logger.error("truncateFile IOException. Truncate failed, delete file " + filePath, e2);
                    // truncate failed for some reason, just delete and re-open
                    if (fl.delete()) {
                        nx = 0;
                    } else {
                        nx = -1;
                    }
                }

                r.close();
                r = null;
            } catch (FileNotFoundException e) {
                logger.error("truncateFile FileNotFoundException", e);
                
            }

        } catch (IOException e2) {
            logger.error("truncateFile FileNotFoundException", e2);
        }

        return nx;
    }

    /**
     * Serves a firmware download request from the card.
     */
    private String handleFirmwareDownload() {
        FirmwareInfo fwInfo = null;
        String macString = null;
        DataOutputStream out = null;
        BufferedInputStream fin = null;
        if (logger.isDebugEnabled()) {
            logger.debug("firmware download ");
        }
        // The mac address is the fourth part of the request path
        String[] firmTokens0 = headers.get("GET").split("/");
        // The MAC is the fourth token of the path split on slashes:
        // /api/firmware/00-11-22-33-44-55 gives an empty token, api, firmware and the MAC. Shorter
        // paths, or MACs under 17 characters, get no reply at all.
        if (firmTokens0.length < 4) {
            logger.error("fw request mac param missing ");
            return null;
        } else {
            macString = firmTokens0[3];
            if (macString.length() < 17) {
                // Format should have 6 delimited elements
                logger.error("invalid mac addr: " + macString);
                return null;
            }
        }

        try {
            // The reply goes straight to the provider's stream, not through the return value. It
            // is a 404 header when there is no firmware for the MAC, otherwise a 200 header with
            // the firmware length followed by the data in 4 KiB reads.
            out = firmwareDownload.getOutputStream();
            if (out == null) {
                return null;
            }
            fwInfo = firmwareDownload.getFirmware(macString.toLowerCase());
            if (fwInfo == null) { // not available
                out.writeBytes(buildFirmwareHeader(false, 0));
                out.flush();
                return null;
            }

            InputStream fin0 = fwInfo.getFirmware();
            fin = new BufferedInputStream(fin0);

            out.writeBytes(buildFirmwareHeader(true, fwInfo.getLength()));

            byte[] fwBytes = new byte[1024 * 4];
            // Loop through until we're done with the firmware
            int nRead;

            while ((nRead = fin.read(fwBytes)) != -1) {
                out.write(fwBytes, 0, nRead);
            }
            // The provider is told the download completed only after the whole firmware was
            // written and flushed.
            out.flush();
            // notify the firmware provider
            firmwareDownload.onFirmwareDownloadComplete(macString.toLowerCase());

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            // Both streams are closed in every case, and errors while closing are ignored.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception ex) {
            }
            try {
                if (fin != null) {
                    fin.close();
                }
            } catch (Exception ex) {
            }

        }
        return null;
    }

    // -----------------------------------------------------------
    // Utility methods

    private String buildFirmwareHeader(boolean fileFound, int contentLength) {
        // The custom content type carries its own CRLF, because buildHttpHeaders appends it as
        // given.
        StringBuilder httpHeaders = buildHttpHeaders(startDate, contentLength,
                "Content-Type: application/octet-stream; \r\n");
        StringBuilder packet = new StringBuilder(300);
        // -- Not found = 404; else OK
        if (!fileFound) {
            // The 404 variant still sends the given Content-Length, which handleFirmwareDownload
            // passes as 0.
            packet.append("HTTP/1.1 404 File not found\r\n");
            packet.append(httpHeaders);
        } else {
            packet.append("HTTP/1.1 200 OK\r\n");
            packet.append(httpHeaders);

        }
        if (logger.isDebugEnabled()) {
            logger.debug("EyeFiCardReceiver::out " + packet.toString());
        }
        return packet.toString();
    }

    /**
     * Pull-parses the whole text and calls the handler with the local name and text of each
     * element whose text follows its start tag. Whitespace before a first child is passed under
     * the parent's name, and the handlers skip names missing from tagIds. Malformed or truncated
     * XML returns false, which the callers treat as a reason to wait for more data.
     */
    private boolean parseSoapBody(String data, TagHandler tagHandler) {
        boolean parsed = true;
        XmlPullParserFactory factory;
        try {
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(data));
            int eventType = xpp.getEventType();
            // foundTag is cleared at each end tag, so text between a closing tag and the next
            // opening tag is never passed on.
            Boolean foundTag = false;
            String tag = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    foundTag = true;
                    tag = xpp.getName();
                } else if (eventType == XmlPullParser.END_TAG) {
                    foundTag = false;
                    tag = null;
                } else if (eventType == XmlPullParser.TEXT) {
                    if (foundTag) {
                        tagHandler.onTag(tag, xpp.getText());
                    }
                }
                eventType = xpp.next();
            }

        } catch (XmlPullParserException e1) {
            logger.error("parseBodyAsSoapXml: XmlPullParserException", e1);
            parsed = false;
        } catch (IOException e) {
            logger.error("parseBodyAsSoapXml: IOException", e);
            parsed = false;
        }
        return parsed;
    }

    /**
     * Removes colons and dashes, turning 00-11-22-33-44-55 into 001122334455 for the hex
     * credential material. Returns null when no MAC was accepted.
     */
    private String getMacDigits() {
        return macAddress == null ? null : macAddress.replaceAll(":", "").replaceAll("-", "");
    }
    /**
     * Produces the response headers ending in the blank line, so callers add only the status line
     * before and the body after. A null contentType selects text/xml in UTF-8.
     */
    private StringBuilder buildHttpHeaders(Date date, int contentLength, String contentType) {
        StringBuilder httpHdrs = new StringBuilder();
        httpHdrs.append("Connection: Keep-Alive\r\n");
        httpHdrs.append("Date: " + dateFormat.format(date) + "\r\n");

        httpHdrs.append("Pragma: no-cache\r\n");
        httpHdrs.append("Server: Eye-Fi Android/0.0.0.0.1 \r\n");
        httpHdrs.append("Content-Length: " + contentLength + "\r\n");
        if (contentType == null) {
            httpHdrs.append("Content-Type: text/xml; charset=\"utf-8\"\r\n");
        } else {
            httpHdrs.append(contentType);
        }

        httpHdrs.append("\r\n");
        return httpHdrs;
    }


    /**
     * Appends the bytes to the builder as ISO-8859-1 characters.
     * 
     * @param builderAppender
     * @param data
     * @param dataLength
     */
    private void appendBytes(StringBuilder builderAppender, byte[] data, int dataLength) {
        // ISO-8859-1 maps bytes 0 to 255 one-to-one onto characters. Binary data therefore
        // survives the round trip through StringBuilder and back through getBytes("ISO-8859-1").
        try {
            builderAppender.append(new String(data, 0, dataLength, "ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            logger.error("UnsupportedEncodingException while appending to inputBuffer", e);
        }
    }

    @Override
    public IEyeFiCardUploadDao getCardUploadDao() {
        return cardUploadDao;
    }

    @Override
    public void setCardUploadDao(IEyeFiCardUploadDao cardUploadDao) {
        this.cardUploadDao = cardUploadDao;
    }

    @Override
    public IEyeFiCardMediaRecipient getCardMediaRecipient() {
        return cardMediaRecipient;
    }

    @Override
    public void setCardMediaRecipient(IEyeFiCardMediaRecipient cardMediaRecipient) {
        this.cardMediaRecipient = cardMediaRecipient;
    }

    @Override
    public IEyeFiCardConfigProvider getCardConfigProvider() {
        return cardConfigProvider;
    }

    @Override
    public void setCardConfigProvider(IEyeFiCardConfigProvider cardConfigProvider) {
        this.cardConfigProvider = cardConfigProvider;
    }

    @Override
    public IEyeFiCardConnection getCardConnection() {
        return cardConnection;
    }

    @Override
    public void setCardConnection(IEyeFiCardConnection cardConnection) {
        this.cardConnection = cardConnection;
    }

    @Override
    public IEyeFiCardDuplicateThreadResponder getDuplicateThreadResponder() {
        return this.duplicateThreadResponder;
    }

    @Override
    public void setDuplicateThreadResponder(IEyeFiCardDuplicateThreadResponder duplicateThreadResponder) {
        this.duplicateThreadResponder = duplicateThreadResponder;
    }

    public void setFirmwareDownload(IEyeFiFirmwareDownload firmwareDownload) {
        this.firmwareDownload = firmwareDownload;
    }

    public String getFileSignature() {
        return fileSignature;
    }

    @Override
    public int getUploadState() {
        return this.uploadState;
    }

    public void setUploadState(int uploadState) {
        this.uploadState = uploadState;
    }

    /**
     * Call when the underlying connection is about to be closed
     */
    @Override
    public synchronized void finish() {

        // The spool stream is flushed and closed before the record is saved. The spool reference
        // is dropped only when a stream was open.
        if (spoolStream != null) {
            try {
                spoolStream.flush();
            } catch (IOException e) {
                logger.error("finish IOException when flushing the writer", e);
            }
            try {
                spoolStream.close();
            } catch (IOException e) {
                logger.error("finish IOException when closing the writer", e);
            }
            spoolStream = null;
            spoolFile = null;
        }

        // Notify the card connection that we're closing (if we haven't done so
        // already)
        if (!uploadComplete) {
            // An upload not marked complete by now is stored with status -100 and reported as
            // failed. This step uses upload directly, so a record must exist when finish runs.
            upload.setStatusCode(-100);
            upload.setComplete(true);
            cardConnection.onFinishUpload(upload, false);
        }

        if (upload != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Update CardUploadDao with a completed upload");
            }
            // Saving with inProgress false keeps the DAO record after the connection ends. The
            // session values below are cleared so they cannot carry over into another session.
            upload.setInProgress(false);
            cardUploadDao.updateUpload(upload);
        }

        clientNonce = null;
        serverNonce = null;
        macAddress = null;
        firmwareVersion = null;
        syncMode = null;
        productFeatures = null;
    }

    /**
     * When transfer is complete, or can be canceled for some reason
     */
    @Override
    public void cleanup() {
        // Clears buffered input and forgets the spool file. The file is deleted from disk only
        // when the upload reached DONE, so an interrupted transfer leaves it in place for a
        // resume.
        inputBuffer.setLength(0);

        if (spoolFile != null) {
            if (uploadState == DONE) {
                // Delete original upload
                deleteFile(spoolFile);
            }

            spoolFile = null;
        }
    }

    /**
     * Determine whether it's time to notify status of the media upload
     * 
     * @param isComplete whether the operation is complete; in this case it always happens
     * @return if it is too soon (throttle) to update status
     */
    private boolean throttle(boolean isComplete) {
        // A true result means too soon. An update at 1000 ms sets nextProgressTime to 1500, so a
        // call at 1200 is throttled and one at 1500 passes; with isComplete true it never
        // throttles.
        long now = System.currentTimeMillis();
        return (!isComplete && nextProgressTime > 0 && nextProgressTime > now);
    }

    /**
     * Will update the upload status in the CardUpload and notify of change
     * 
     * @param msg messaage of the status to appear as notify in the status bar
     * @param force if we should update progress, or check if the interval is allowed by throttle
     */
    private void updateStatus(String msg, boolean force) {
        // A forced update bypasses throttle. Every update sent moves nextProgressTime 500 ms
        // ahead, which also delays the next unforced one.
        if (!throttle(force)) {
            // Save latest message
            upload.setStatusMessage(msg);

            // Notify status
            cardConnection.onUpdateUpload(upload);

            // And set the next time to send an update (only now)
            nextProgressTime = System.currentTimeMillis() + PROGRESS_INTERVAL_MS;
        }
    }

    @Override
    public void initialize() {
       
    }

    /**
     * used for thread responder
     */
    public int getThreadId() {
        return this.threadId;
    }

    /**
     * used for thread responder
     */
    public void setThreadId(int threadId) {
        this.threadId = threadId;
    }
}
