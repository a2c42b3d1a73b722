/*
 * Tests the remote config through LocalServer. updateConfig fetches the answer queued for
 * /config/app1, passes the parsed MRGSConfig to the update listeners and stores it in encoded form
 * in mrgs.remote_config.ini, from which a new RemoteConfigImpl reads it back. The second test
 * calls uploadFinished directly. It shows that answers without a usable response keep the old
 * config, and that a damaged file gives no latest config.
 */
package ru.pelraro.mrgservice.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.mrgservice.Await;
import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSDefine;
import ru.pelraro.mrgservice.MRGSFileManager;
import stub.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    /**
     * Both tests feed this answer; its bundleId game.one and hideHeader 1 are what the assertions
     * later expect in the parsed config and in the stored one.
     */
    private static final String ANSWER = "{\"action\":\"config\",\"response\":{\"bundleId\":\"game.one\",\"showcase\":{\"hideHeader\":1}}}";

    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        Await.start(server);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * The file where the fetched config is kept; the first test reads it back and the second
     * overwrites it.
     */
    private static File file() {
        return new File(MRGSFileManager.getWritableAppPath() + "mrgs.remote_config.ini");
    }

    @Test
    public void updateConfigFetchesKeepsAndTellsTheListeners() throws Exception {
        server.enqueue("/config/app1", 200, ANSWER);
        List<MRGSConfig> heard = new ArrayList<>();
        MRGSRemoteConfig.getInstance().addOnUpdateConfigListener(heard::add);
        MRGSRemoteConfig.getInstance().updateConfig();
        // The test polls until the listener has recorded a config before asserting.
        Await.until(() -> !heard.isEmpty());

        assertEquals("game.one", heard.get(0).getBundleId());
        assertTrue(heard.get(0).getShowcaseConfig().shouldHideHeader());
        // The fetch goes out as a POST.
        assertEquals("POST", server.requests().get(0).method);
        // Written encoded: Base64 of the JSON run through MRGS.encode with the project's key.
        byte[] written = Files.readAllBytes(file().toPath());
        // The stored bytes must not show the bundle id as plain text.
        assertFalse(new String(written, StandardCharsets.UTF_8).contains("game.one"));
        String json = new String(MRGS.decode(Base64.decode(written, 0),
                MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS.getBytes()), StandardCharsets.UTF_8);
        assertEquals(heard.get(0).getOriginalJson(), json);
        // A new RemoteConfigImpl gets the same config back as its latest one.
        assertEquals("game.one", new RemoteConfigImpl().getLatestConfig().getBundleId());
    }

    @Test
    public void emptyOrMalformedAnswersKeepTheOldConfig() throws Exception {
        RemoteConfigImpl config = new RemoteConfigImpl();
        config.uploadFinished(ANSWER, null);
        // An empty response, a missing response and cut-off JSON follow the good answer; none of
        // them may replace the config it set.
        config.uploadFinished("{\"action\":\"config\",\"response\":{}}", null);
        config.uploadFinished("{\"action\":\"config\"}", null);
        config.uploadFinished("{\"action\":", null);

        assertEquals("game.one", config.getConfig().getBundleId());
        assertEquals("game.one", new RemoteConfigImpl().getLatestConfig().getBundleId());

        // Bytes that don't decode make getLatestConfig give null.
        Files.write(file().toPath(), "damaged".getBytes());
        assertNull(new RemoteConfigImpl().getLatestConfig());
    }
}
