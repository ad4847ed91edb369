/*
 * Runs a command-line uploader that sends one media file to a receiver in the card's upload
 * protocol. main turns key=value arguments into a map and either prints usage when help is present
 * or passes path, mac, key, baseurl and transfermode on to upload. upload fills an EyeFiCardUpload
 * record, derives a signature and a tar-padded request length, opens a session through
 * EyeFiCardSender, asks for the photo's status and streams the file from the offset that status
 * reports. main then reads the returned record's complete, inProgress and percent fields to decide
 * whether the transfer succeeded.
 */
package fi.bralanor.card.sender;

import fi.bralanor.api.util.EyeFiBufferedInputStream;
import fi.bralanor.card.EyeFiCardUpload;
import fi.bralanor.commons.EyeFiDigestUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple client for transferring media to the EyeFiCardReceiver.
 */
public class EyeFiCardSimulator {

	private static Logger log = LoggerFactory.getLogger(EyeFiCardSimulator.class);

	public static void main(String[] args) {

		Map<String, String> params = new HashMap<String, String>();

		for (String arg : args) {
			// Keys are lowercased, so baseUrl=... and baseurl=... both end up under baseurl; an
			// argument with no '=' or with more than one '=' is stored with an empty value, e.g.
			// key=a=b gives key an empty value.
			String[] argParts = arg.split("=");
			if (argParts[0] != null) {
				String value = "";
				if (argParts.length == 2) value = argParts[1];
				params.put(argParts[0].toLowerCase(Locale.US), value);
			}

		}

		// Any argument named help, with or without a value, switches to printing usage and nothing
		// is uploaded.
		if (!params.containsKey("help")) {

			String transferMode = params.get("transfermode");
			if (transferMode == null) {
				throw new IllegalArgumentException("Specify a transfermode parameter. For example, a transfermode of 4 will " +
						"ensure that the media is sent to *just* a local destination.");
			}

			// Integer.parseInt throws NumberFormatException for a non-numeric or empty
			// transfermode; a missing path, mac, key or baseurl is rejected inside upload.
			EyeFiCardUpload upload = upload(params.get("path"),
					params.get("mac"),
					params.get("key"),
					params.get("baseurl"), Integer.parseInt(transferMode));

			// A session that does not start, or a status without an id, leaves percent at 0, so
			// those cases take the failure branch.
			if (upload.isComplete() && !upload.isInProgress() && upload.getPercent() == 100) {
				log.debug("EyeFiCardSimulator Successfully uploaded " + upload.getFileName());
			} else {
				log.debug("EyeFiCardSimulator Failed to upload file.");
			}
		} else {
			StringBuilder paramsBuilder = new StringBuilder();
			StringBuilder usageBuilder = new StringBuilder();
			System.out.println("\n");
			System.out.println("USAGE (This assumes that you are executing " +
					"this command from the directory in which you found eye-fi-card.jar)");
			usageBuilder.append("java -classpath eye-fi-card.jar:")
					.append("libs/compile/slf4j/slf4j-api-1.6.1.jar:")
					.append("libs/compile/slf4j/slf4j-log4j12-1.6.1.jar:")
					.append("libs/compile/commons-logging/commons-logging-1.1.1.jar:")
					.append("libs/compile/eye-fi-api/eye-fi-api.jar:")
					.append("libs/compile/eye-fi-commons/eye-fi-commons.jar:")
					.append("libs/compile/commons-http-client/httpclient-4.1.1.jar:")
					.append("libs/compile/commons-http-client/httpcore-4.1.jar:")
					.append("libs/compile/commons-http-client/httpmime-4.1.1.jar:")
					.append("libs/compile/xpp/xpp3-1.1.4.jar:")
					.append("libs/test/apache-log4j/log4j-1.2.16.jar:")
					.append(". ");

			paramsBuilder.append("EyeFiCardSimulator path=<path_to_the_media_you_want_to_upload>")
					.append("baseUrl=<address_where_the_eyefi_card_receiver_is_listening>")
					.append("mac=<mac_address_of_the_device_to_associate_with_the_upload>")
					.append("key=<agent_key_associated_with_the_mac>")
					.append("transfermode=<transfer_mode_for_the_upload>");


			System.out.println(usageBuilder.toString() + paramsBuilder.toString());
			System.out.println("\n");
			System.out.println("If you want logging from the EyeFiCardSimulator, drop an " +
					"log4j.xml file in the same directory as eye-fi-card.jar and configure accordingly.");
			System.out.println("\n");
		}
	}

	/**
	 * The record is returned even when the session does not start or the status has no id; it is
	 * then simply not marked complete. A transferMode of 0 counts as missing, because an int
	 * cannot be null.
	 */
	public static EyeFiCardUpload upload(String uploadPath,
										 String mac,
										 String uploadKey,
										 String baseUrl,
										 int transferMode) {
		// Checked exceptions from the sender and the streams are passed on without being declared.
		try {
			FileInputStream fis = null;
			EyeFiBufferedInputStream input = null;

			if (uploadPath == null) throw new IllegalArgumentException("Specify a path to a valid photo or video.");
			if (mac == null) throw new IllegalArgumentException("Specify a mac for the upload.");
			if (uploadKey == null) throw new IllegalArgumentException("Specify an upload key for the upload.");
			if (baseUrl == null)
				throw new IllegalArgumentException("Specify a baseUrl parameter for the upload. " +
						"The baseUrl should point at the host where the EyeFiCardReceiver is listening.");
			if (transferMode == 0)
				throw new IllegalArgumentException("Specify a transferMode parameter for the upload.");

			EyeFiCardUpload upload = new EyeFiCardUpload();
			// The name is everything after the last File.separator, e.g. /media/IMG_1.JPG gives
			// IMG_1.JPG; a path with no separator keeps the whole string, because lastIndexOf
			// returns -1.
			String filename = uploadPath.substring(uploadPath.lastIndexOf(File.separator) + 1, uploadPath.length());
			upload.setPath(uploadPath);
			upload.setMac(mac);
			upload.setFileName(filename);
			upload.setComplete(false);
			upload.setPercent(0);
			upload.setFlags(transferMode);
			// Both fields carry the raw transfer mode, and the flags value is what is later sent
			// with the status query.
			upload.setQueuedDestinations(transferMode);

			EyeFiCardSender sender = new EyeFiCardSender();

			File sourceFile = new File(upload.getPath());
			String targetFilename = upload.getFileName() + ".tar";

			// The signature is an MD5 hex over a prefix of the name, the last-modified time and
			// the byte length, so a change to the file's time or size gives a new signature; a
			// name with no '.' makes the end index negative and substring throws.
			String signature = EyeFiDigestUtils.md5Hex(
					upload.getFileName().substring(0, upload.getFileName().lastIndexOf(".") - 1) +
							sourceFile.lastModified() +
							sourceFile.length()
			);

			upload.setSignature(signature);
			upload.setFileSize((int) sourceFile.length());

			sender.setBaseUrl(baseUrl);
			sender.setUploadKey(uploadKey);

			sender.setMac(upload.getMac());

			long size = upload.getFileSize();

			// Tar requires the length be divisible by 512. The extra two added chunks are for
			// a 512 byte tar-header and the eofChunk for the tar archive.
			long padding = 511;
			// Addition binds tighter than &, so this is (size + 511) & ~511, which rounds size up
			// to a multiple of 512; e.g. 1000 bytes rounds to 1024, and the request length becomes
			// 512 + 1024 + 1024 = 2560.
			long requestLength = 512 + 1024 + ((size == -1 ? sourceFile.length() : size) + padding & (~padding));

			try {
				// When startSession returns false, the status query and the upload are skipped and
				// the record stays incomplete.
				if (sender.startSession(false)) {
					// Check if there's a photo partially uploaded for this signature.
					EyeFiCardSender.PhotoInfo photoStatus = sender.photoStatus(upload.getFileName(), signature, requestLength, upload.getFlags());
					// An id means the server knows the file and the upload resumes from its
					// offset; otherwise any error value and text in the status are only logged.
					if (photoStatus != null && photoStatus.id != null) {
						int fileId = photoStatus.id;
						// If the request length has already reached the file size, then the upload has been
						// completed.
						if (photoStatus.offset >= requestLength) {
							upload.setComplete(true);
						}

						// By setting the offset we can avoid re-uploading the file in its entirety.
						try {
							fis = new FileInputStream(sourceFile);
							input = new EyeFiBufferedInputStream(sourceFile, fis, 65536);
							input.setAgentMode(true);
							input.setFileName(upload.getFileName());
							input.setUpsync(true);
							// The read stops at the request length, so only the bytes after the
							// reported offset are sent. It is set first so that the chunk
							// setPosition loads and digests ends there too.
							input.setMaxReadLength((int) (requestLength - photoStatus.offset));
							input.setPosition(photoStatus.offset);

							long percentFinished = photoStatus.offset * 100L;
							// Progress is the share of the request length already on the server,
							// e.g. an offset of 1280 out of 2560 gives 50.
							upload.setPercent((int) ((double) percentFinished / (int) requestLength));

							String uploadResponse = sender.uploadPhoto(input, fileId, targetFilename, requestLength, signature, 0);
							// Only a parsed response equal to the string true marks the record
							// complete at 100 percent.
							if ("true".equals(sender.parseUploadResponse(uploadResponse))) {
								upload.setComplete(true);
								upload.setPercent(100);
								upload.setInProgress(false);
							}
						} catch (FileNotFoundException fnfe) {
							log.error("upload FileNotFoundException", fnfe);
						} catch (NoSuchAlgorithmException nsae) {
							log.error("upload NoSuchAlgorithmException", nsae);
						}

					} else if (photoStatus != null && photoStatus.text != null && photoStatus.value != null) {
						log.error("EyeFiCardSimulator PhotoStatus failure {} {}", photoStatus.value, photoStatus.text);
					} else {
						log.error("EyeFiCardSimulator PhotoStatus failure");
					}
				}
			} finally {
				// The buffered stream is closed before the file stream, and an IOException from
				// its close is not caught here but reaches the outer handler.
				if (input != null) input.close();
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException ioe) {
						log.error("upload FileNotFoundException", ioe);
					}
				}
			}
			return upload;
		} catch (Throwable t) {
			// Every throwable, checked or not, is rethrown as it is, so callers see the original
			// IllegalArgumentException or IOException with no wrapper.
			throw sneakyThrow(t);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
