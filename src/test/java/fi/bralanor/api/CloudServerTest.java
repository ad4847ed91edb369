package fi.bralanor.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cloudserver.CloudServer;
import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.api.domain.Device;
import fi.bralanor.api.domain.EyeFiServerUpload;
import fi.bralanor.api.domain.User;
import fi.bralanor.api.json.JsonEyeFiService;
import fi.bralanor.api.responses.EyeFiUploadResponse;
import fi.bralanor.api.services.IUploadService;
import fi.bralanor.api.util.EyeFiApiConstants;
import fi.bralanor.api.util.EyeFiBufferedInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's API client, as EyeFiAndroid builds it, against the cloud replacement in stubs/cloudserver.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudServerTest {

    private static final String CARD = "00-18-56-0a-0b-0c";

    private CloudServer server;

    @Before
    public void startServer() throws Exception {
        server = CloudServer.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("eyefi", 0).edit()
                .putString(EyeFiApiConstants.EYEFI_API_URL, "http://127.0.0.1:" + server.port() + "/api/rest/manager/1.2/")
                .commit();
    }

    @After
    public void stopServer() {
        CloudServer.stop();
    }

    /** The app's client, pointed at the replacement by the api_url setting. */
    private JsonEyeFiService client(EyeFiCredential credential) {
        JsonEyeFiService api = EyeFiAndroid.allocateApiService();
        if (credential != null) {
            api.addCredential(credential, true);
        }
        return api;
    }

    private JsonEyeFiService signedIn() {
        assertNull(client(null).getUserService().createAccount("ann", "secret", "00-11-22-33-44-55").getError());
        return client(new EyeFiUserCredential("ann", "secret"));
    }

    /** Adds the card by its activation code and pairs it with this phone; returns its keys. */
    private Device pairCard(JsonEyeFiService api) {
        api.getDeviceService().addDevice(server.addCard(CARD));
        return api.getDeviceService().setDesktop(CARD, "phone", 7);
    }

    @Test
    public void addedUserSignsInAndListsAddedCardWithItsKeys() {
        String code = server.addCard("00:18:56:0A:0B:0C");
        User created = client(null).getUserService().createAccount("ann", "secret", "00-11-22-33-44-55");
        JsonEyeFiService api = client(new EyeFiUserCredential("ann", "secret"));

        User user = api.getAuthService().authorize("ann", "secret", 1);
        assertNull(user.getError());
        assertEquals(created.getId(), user.getId());
        assertEquals("ann", user.getLogin());

        assertEquals(CARD, api.getDeviceService().addDevice(code).getMac());
        Device card = api.getDeviceService().getDevices().get(CARD);
        assertTrue(card.isCard());
        Device keys = api.getDeviceService().setDesktop(CARD, "phone", 7);
        assertTrue(keys.getUploadKey().matches("[0-9a-f]{32}"));
        assertTrue(keys.getDownsyncKey().matches("[0-9a-f]{32}"));
        assertEquals(card.getSyncKey(), keys.getUploadKey());
        assertTrue(Device.hasAnyValidLocalDestination(api.getDeviceService().getSettings(CARD).transferMode));
        assertFalse(client(null).getAuthService().deviceAuth(CARD, keys.getDownsyncKey(), 1).hasError());
    }

    @Test
    public void wrongPasswordIsRefused() {
        signedIn();
        User user = client(null).getAuthService().authorize("ann", "wrong", 1);
        assertEquals(8, user.getError().getErrorCode());
        assertNull(user.getAuthToken());
    }

    @Test
    public void refusedTokenIsRenewedButRemovedCardIsRefused() {
        JsonEyeFiService api = signedIn();
        Device keys = pairCard(api);
        JsonEyeFiService card = client(new EyeFiDeviceCredential(CARD, keys.getDownsyncKey()));
        assertFalse(card.getDeviceService().getSettings(CARD).hasError());

        // after sign-out the old token is refused (code 6): the client signs in again and replays
        assertNull(api.getAuthService().deauthorize().getError());
        assertTrue(api.getDeviceService().getDevices().containsKey(CARD));

        // a removed card's downsync key is refused (code 32) and its client marked invalid
        assertNull(api.getDeviceService().deleteDevice(CARD).getError());
        assertEquals(32, card.getDeviceService().getSettings(CARD).getError().getErrorCode());
        assertFalse(card.isValid());
    }

    @Test
    public void uploadIsAssembledFromChunksCheckedAndDownsynced() throws Exception {
        JsonEyeFiService api = signedIn();
        Device keys = pairCard(api);
        byte[] photo = new byte[300000];
        new Random(7).nextBytes(photo);
        File file = File.createTempFile("photo", ".jpg");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write(photo);
        out.close();

        JsonEyeFiService card = client(new EyeFiDeviceCredential(CARD, keys.getDownsyncKey()));
        IUploadService uploads = card.getUploadService();
        EyeFiUploadResponse query = uploads.uploadQuery("photo.jpg", "signature", photo.length, CARD, "1000");
        EyeFiBufferedInputStream stream = new EyeFiBufferedInputStream(file, new FileInputStream(file), 65536);
        stream.setPosition(query.getOffset());
        long offset = query.getOffset();
        while (offset < photo.length) {
            stream.resetReadLength();
            stream.setMaxReadLength((int) Math.min(128 * 1024, photo.length - offset));
            offset = uploads.uploadChunk(query.getId(), offset, stream, "photo.jpg").getOffset();
        }
        stream.close();
        assertEquals(22, uploads.submitUpload(query.getId(), "0123", 0, 0).getError().getErrorCode());
        assertNull(uploads.submitUpload(query.getId(), stream.md5Hex(), 0, 0).getError());

        List<EyeFiServerUpload> pending = card.getDeviceService().getDownsyncFiles(CARD);
        assertEquals(query.getId(), pending.get(0).getId());
        assertEquals("photo.jpg", pending.get(0).getFileName());
        assertArrayEquals(photo, api.getPhotoService().download("" + query.getId(), 0).is.readAllBytes());
        assertTrue(api.getPhotoService().markDownsynced(CARD, "" + query.getId()));
        assertFalse(api.getDeviceService().getSettings(CARD).downsyncPending);
    }
}
