/*
 * Sends a photo file from EyeFiCardSimulator to an EyeFiCardReceiver over a real loopback socket
 * on the card port, and also drives the receiver directly with hand-built SOAP requests. Host
 * provides all six callback interfaces at once: it answers one MAC with KEY, keeps its files in
 * the temporary folder and records what the receiver delivers, so the assertions can read back
 * what arrived. serve accepts a single connection and then closes its listener, which lets each
 * transfer call bind the port again. Tests that resume an upload run two transfers against the
 * same Host, so the second one finds the first upload through previous.
 */
package fi.bralanor.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fi.bralanor.card.receiver.EyeFiCardReceiver;
import fi.bralanor.card.receiver.FirmwareInfo;
import fi.bralanor.card.receiver.IEyeFiCardConfigProvider;
import fi.bralanor.card.receiver.IEyeFiCardConnection;
import fi.bralanor.card.receiver.IEyeFiCardDuplicateThreadResponder;
import fi.bralanor.card.receiver.IEyeFiCardMediaRecipient;
import fi.bralanor.card.receiver.IEyeFiCardUploadDao;
import fi.bralanor.card.receiver.IEyeFiFirmwareDownload;
import fi.bralanor.card.sender.EyeFiCardSimulator;
import fi.bralanor.commons.EyeFiDigestUtils;
import fi.bralanor.commons.utils.ExifInfo;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The card simulator sends a file to the card receiver over the card protocol on port 59278; this
 * test hosts the receiver the way MultiServerThread does.
 */
public class CardTransferTest {
	/**
	 * The card's MAC without separators, as the simulator sends it; Host looks it up in dashed
	 * form.
	 */
	static final String MAC = "0018562a3b4c";
	static final String KEY = "00112233445566778899aabbccddeeff";
	static final String WRONG_KEY = "ffeeddccbbaa99887766554433221100";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The thread serving the latest transfer; a test joins it to know that the receiver is done
	 * with the connection.
	 */
	private Thread server;

	@Test(timeout = 30000)
	public void uploadResumesAtTheOffsetTheReceiverHolds() throws Exception {
		// a dropped connection: the spool ends inside the tar's closing zero blocks (69120-70144)
		assertResumes(68600, 70000);
		// a failed delivery: the spool is whole (66560 bytes), only the digest is sent again
		assertResumes(65000, -1);
	}

	private void assertResumes(int size, int spoolLength) throws Exception {
		// The photo is written to photo.jpg so that the simulator sends it, and the bytes are kept
		// to compare with what is delivered.
		byte[] data = photo(size);
		Host host = new Host();
		host.refuse = true; // the first delivery fails and its spool file stays
		transfer(host, KEY);
		server.join(); // until the receiver has finished with the upload
		// A negative spool length leaves the spool of the failed delivery as it is, so only the
		// resend of the digest is tested.
		if (spoolLength > 0) {
			// The spool is named after the signature that addUpload kept in previous, matching
			// getSpoolFileForUpload.
			try (RandomAccessFile spool = new RandomAccessFile(new File(tmp.getRoot(), "spool-"
					+ host.previous.getSignature()), "rw")) {
				spool.setLength(spoolLength);
			}
		}
		host.refuse = false;
		// The second transfer uses the same Host, so getUpload returns the first upload and the
		// receiver can resume from the spool instead of starting over.
		assertTrue(transfer(host, KEY).isComplete());
		assertArrayEquals(data, Files.readAllBytes(host.delivered.toPath()));
	}

	@Test(timeout = 30000)
	public void uploadWhosePartHeadersComeInTwoReadsArrivesWhole() throws Exception {
		byte[] data = photo(20000);
		Host host = new Host();
		host.cutAfter = "name=\"FILENAME\""; // the blank line after the part's headers comes in the next read
		assertTrue(transfer(host, KEY).isComplete());
		assertArrayEquals(data, Files.readAllBytes(host.delivered.toPath()));
	}

	@Test
	public void wrongUploadKeyIsRefused() throws Exception {
		// the card side: the receiver's credential does not prove the card's key, no photo is sent
		photo(1000);
		Host host = new Host();
		// The simulator gives up before sending when the receiver's credential fails its check, so
		// nothing is delivered.
		assertFalse(transfer(host, WRONG_KEY).isComplete());
		assertNull(host.delivered);

		// the receiver side: a GetPhotoStatus credential made with another key
		EyeFiCardReceiver receiver = receiver(host = new Host());
		String session = post(receiver, "StartSession", "<macaddress>" + MAC + "</macaddress><cnonce>"
				+ KEY + "</cnonce><transfermode>0</transfermode>");
		Matcher snonce = Pattern.compile("<snonce>(\\w+)</snonce>").matcher(session);
		assertTrue(snonce.find());
		// The credential is the MD5 of the bytes of MAC, key and server nonce taken as one hex
		// string; using WRONG_KEY makes it differ from what the receiver computes with KEY.
		String credential = EyeFiDigestUtils.md5Hex(EyeFiDigestUtils.hexStringToByteArray(MAC + WRONG_KEY
				+ snonce.group(1)));
		String status = post(receiver, "GetPhotoStatus", "<credential>" + credential + "</credential><macaddress>"
				+ MAC + "</macaddress><filename>photo.jpg.tar</filename><filesize>2560</filesize><filesignature>"
				+ KEY + "</filesignature><flags>4</flags>");
		// The status text goes into the failure message, so the receiver's actual reply is visible
		// when the fault value differs.
		assertTrue(status, status.contains("<SOAP-ENV:Value>1002</SOAP-ENV:Value>"));
		assertTrue(host.credentialMismatch);
		assertEquals(0, host.added);
	}

	private byte[] photo(int size) throws Exception {
		byte[] data = new byte[size];
		// Seeding with the size makes the content depend only on the size, so each call with the
		// same size writes the same bytes.
		new Random(size).nextBytes(data);
		Files.write(new File(tmp.getRoot(), "photo.jpg").toPath(), data);
		return data;
	}

	/** The receiver delivers before it answers, so the host is up to date when this returns. */
	private EyeFiCardUpload transfer(Host host, String key) throws Exception {
		server = serve(host);
		return EyeFiCardSimulator.upload(new File(tmp.getRoot(), "photo.jpg").getPath(), MAC, key, "127.0.0.1", 4);
	}

	private static EyeFiCardReceiver receiver(Host host) {
		// Host serves as all six collaborators, so every callback the receiver makes lands on the
		// same object.
		EyeFiCardReceiver receiver = new EyeFiCardReceiver(host, host, host, host, host, host);
		receiver.setUploadId(0);
		return receiver;
	}

	private static String post(EyeFiCardReceiver receiver, String action, String body) throws Exception {
		// Content-Length is the character count of the XML, which equals its byte count because
		// the body is ASCII encoded as ISO-8859-1.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Envelope><Body><" + action + ">" + body + "</"
				+ action + "></Body></Envelope>";
		byte[] request = ("POST /api/soap/eyefilm/v1 HTTP/1.1\r\nSOAPAction: \"urn:" + action
				+ "\"\r\nUser-Agent: Eye-Fi Card/4.5022\r\nContent-Length: " + xml.length() + "\r\n\r\n" + xml)
				.getBytes("ISO-8859-1");
		// The whole request is handed over in one call, and the receiver's reply text is returned
		// for the caller to inspect.
		return receiver.processRawReceivedData(request, request.length);
	}

	/** Accepts one connection on the card port and feeds it to a receiver, as MultiServerThread does. */
	private static Thread serve(final Host host) throws Exception {
		// A backlog of 1 on loopback is enough for the one simulator connection.
		final ServerSocket listener = new ServerSocket(59278, 1, InetAddress.getLoopbackAddress());
		Thread thread = new Thread() {
			@Override
			public void run() {
				// accept closes the listener as soon as one connection arrives, which frees port
				// 59278 for the next serve call.
				try (Socket socket = accept(listener)) {
					// A sender that stops talking raises a timeout after 10 s, which the catch
					// below ends quietly.
					socket.setSoTimeout(10000);
					InputStream in = socket.getInputStream();
					DataOutputStream out = new DataOutputStream(socket.getOutputStream());
					EyeFiCardReceiver receiver = receiver(host);
					byte[] buffer = new byte[4096];
					int read;
					while ((read = in.read(buffer)) != -1) {
						// The search runs over the bytes of this read only, so the split happens
						// only if the marker lies wholly inside one read.
						int cut = host.cutAfter == null ? -1 : new String(buffer, 0, read, "ISO-8859-1").indexOf(host.cutAfter);
						if (cut >= 0) {
							cut += host.cutAfter.length();
							// The bytes up to and including the marker go in as a read of their
							// own, and the rest is shifted to the front and passed on as the next
							// read, as if the socket had delivered them separately.
							receiver.processRawReceivedData(buffer, cut);
							read -= cut;
							System.arraycopy(buffer, cut, buffer, 0, read);
						}
						// A null result ends the connection; an empty one means the receiver needs
						// more bytes; any other text is a reply to write before the next request.
						String result = receiver.processRawReceivedData(buffer, read);
						if (result == null) {
							break;
						} else if (!result.equals("")) {
							out.writeBytes(result);
							out.flush();
							// Reply state is cleared after each reply so the same receiver can
							// parse the next request on this connection.
							receiver.cleanup();
						}
						// The loop also stops when the upload state reaches 128 or -1, without
						// waiting for the sender to close.
						if (receiver.getUploadState() == 128 || receiver.getUploadState() == -1) {
							break;
						}
					}
					// finish runs after any normal exit from the loop, but not if an exception
					// ends it.
					receiver.finish();
				} catch (Exception e) {
					// the sender closed or stopped talking
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	private static Socket accept(ServerSocket listener) throws Exception {
		try (ServerSocket l = listener) {
			return l.accept();
		}
	}

	/** The app's side of the receiver: one card with KEY, files kept in the temporary folder. */
	class Host implements IEyeFiCardConfigProvider, IEyeFiCardConnection, IEyeFiCardDuplicateThreadResponder,
			IEyeFiCardMediaRecipient, IEyeFiCardUploadDao, IEyeFiFirmwareDownload {
		boolean credentialMismatch;
		int added;
		File delivered;
		boolean refuse;
		EyeFiCardUpload previous;
		String cutAfter;

		public String getUploadKey(String mac) {
			// Only the dashed lower-case form of MAC gets KEY; any other MAC has no key.
			return "00-18-56-2a-3b-4c".equals(mac) ? KEY : null;
		}

		public Integer getTransferMode(String mac) {
			return 0;
		}

		public Long getTransferModeTimestamp(String mac) {
			return 0L;
		}

		public void setProcessingTime(long processingTime) {
		}

		public void onStartUpload(EyeFiCardUpload upload) {
		}

		public void onUpdateUpload(EyeFiCardUpload upload) {
		}

		public void onStartUploadBody(EyeFiCardUpload upload) {
		}

		public void onFinishUpload(EyeFiCardUpload upload, boolean b) {
		}

		public void credentialMismatch(String mac) {
			credentialMismatch = true;
		}

		public void onErrorFromStartSession(int errorCode) {
		}

		/**
		 * Returning the signature unchanged lets each transfer go on as the only thread for its
		 * file.
		 */
		public String checkForDuplicateThreads(int threadId, String signature) {
			return signature;
		}

		public File getOutputFileForUpload(String mac, String name) {
			return new File(tmp.getRoot(), "out-" + name);
		}

		public File getSpoolFileForUpload(String mac, String name) {
			return new File(tmp.getRoot(), "spool-" + name);
		}

		public boolean takeDelivery(EyeFiCardUpload upload, String path, int offset) {
			return false;
		}

		/**
		 * Records the path even when refusing, so a test can read the delivered file after the
		 * last attempt.
		 */
		public boolean takeDelivery(EyeFiCardUpload upload, String path, String logPath, int flags) {
			delivered = new File(path);
			return !refuse;
		}

		public ExifInfo extractEXIFThumbnail(String path) {
			return null;
		}

		public boolean addUpload(EyeFiCardUpload upload) {
			// File ids count up from 1, and added shows how many uploads the receiver registered.
			upload.setFileId(++added);
			previous = upload;
			return true;
		}

		public void updateUpload(EyeFiCardUpload upload) {
		}

		public boolean spaceAvailable(long size) {
			return true;
		}

		public EyeFiCardUpload getUpload(String signature) {
			// Whatever signature is asked for, the last registered upload is returned, which is
			// how the second transfer resumes the first.
			return previous;
		}

		public String getFirmwareVersion(String mac, String version) {
			return version;
		}

		public FirmwareInfo getFirmware(String mac) {
			return null;
		}

		public void onFirmwareDownloadComplete(String mac) {
		}

		public DataOutputStream getOutputStream() {
			return null;
		}
	}
}
