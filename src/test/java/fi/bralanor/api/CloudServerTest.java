/*
 * Runs the API client that EyeFiAndroid allocates against a CloudServer started on a free local
 * port, and covers account creation, sign-in, card registration, key issue, token renewal and card
 * removal. Before each test the api_url preference is pointed at that port, so each client
 * allocated afterwards talks to it. Clients with a user credential act for the account, and a
 * client with a card credential acts for one card using the downsync key that setDesktop returned.
 */
package fi.bralanor.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cloudserver.CloudServer;
import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.api.domain.Device;
import fi.bralanor.api.json.JsonEyeFiService;
import fi.bralanor.api.util.EyeFiApiConstants;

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

    /**
     * The card's MAC in lower case; one test looks it up in upper case to check that lookups
     * ignore case.
     */
    private static final String CARD = "00-18-56-0a-0b-0c";

    private CloudServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which server.port() then reports for the
        // api_url setting.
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
        // The client is allocated after the preference is written, so it takes the replacement
        // server's URL.
        JsonEyeFiService api = EyeFiAndroid.allocateApiService();
        if (credential != null) {
            api.addCredential(credential, true);
        }
        return api;
    }

    @Test
    public void addedUserSignsInAndListsAddedCardWithItsKeysButAWrongPasswordIsRefused() {
        assertNull(client(null).getUserService().createAccount("ann", "secret", "00-11-22-33-44-55").getError());
        // A wrong password must be refused with error code 8 and not give a login.
        assertEquals(8, client(null).getAuthService().authorize("ann", "wrong", 1).getError().getErrorCode());

        JsonEyeFiService api = client(new EyeFiUserCredential("ann", "secret"));
        assertEquals("ann", api.getAuthService().authorize("ann", "secret", 1).getLogin());
        // server.addCard registers the MAC with the server so that the account can claim it; the
        // reply must carry the same MAC.
        assertEquals(CARD, api.getDeviceService().addDevice(server.addCard(CARD)).getMac());
        Device card = api.getDeviceService().getDevices().get(CARD);
        Device keys = api.getDeviceService().setDesktop(CARD, "phone", 7);
        // Both keys must be 32 lower-case hex characters, that is 16 bytes each.
        assertTrue(keys.getUploadKey().matches("[0-9a-f]{32}"));
        assertTrue(keys.getDownsyncKey().matches("[0-9a-f]{32}"));
        // The sync key listed for the card must equal the upload key that setDesktop returns.
        assertEquals(card.getSyncKey(), keys.getUploadKey());
        // a MAC in capitals finds the card too
        assertEquals(CARD, api.getDeviceService().getDevice(CARD.toUpperCase()).getMac());
    }

    @Test
    public void refusedTokenIsRenewedButRemovedCardIsRefused() {
        assertNull(client(null).getUserService().createAccount("ann", "secret", "00-11-22-33-44-55").getError());
        JsonEyeFiService api = client(new EyeFiUserCredential("ann", "secret"));
        api.getDeviceService().addDevice(server.addCard(CARD));
        Device keys = api.getDeviceService().setDesktop(CARD, "phone", 7);
        // This client signs in as the card itself, using the downsync key as its secret.
        JsonEyeFiService card = client(new EyeFiDeviceCredential(CARD, keys.getDownsyncKey()));
        assertFalse(card.getDeviceService().getSettings(CARD).hasError());

        // after sign-out the old token is refused (code 6): the client signs in again and replays
        assertNull(api.getAuthService().deauthorize().getError());
        assertTrue(api.getDeviceService().getDevices().containsKey(CARD));

        // a removed card's downsync key is refused (code 32) and its client marked invalid
        assertNull(api.getDeviceService().deleteDevice(CARD).getError());
        assertEquals(32, card.getDeviceService().getSettings(CARD).getError().getErrorCode());
        // Once refused with code 32, the card client is expected to report itself invalid.
        assertFalse(card.isValid());
    }
}
