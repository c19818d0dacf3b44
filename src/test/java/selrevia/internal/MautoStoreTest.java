package selrevia.internal;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import server.RecordingServer;

@RunWith(RobolectricTestRunner.class)
public class MautoStoreTest {
    private RecordingServer server;

    @Before
    public void start() throws Exception {
        server = new RecordingServer(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Timestamps more than about 24.8 days apart differ by more than an int holds; a stored gender that names no constant drops that event alone. */
    @Test
    public void storedEventsComeBackOldestFirstAcrossMonthsAndAnUnreadableOneIsDropped() {
        AccountConfig config = new AccountConfig();
        config.setContext(RuntimeEnvironment.getApplication());
        config.serverUrl = server.url();
        SelreVia.getInstance().init(config);
        RuntimeEnvironment.getApplication().getSharedPreferences("MAUTO_STORE", 0).edit()
                .putString("EVENTS", "{\"eventName\":\"legacy\",\"gender\":\"unknown\"}").commit();
        MautoStore store = SelreVia.getInstance().store;
        long now = System.currentTimeMillis();
        store.addEvent("recent", null, null, null, null, null, null, null, null, now);
        store.addEvent("old", null, null, null, null, null, null, null, null, now - 30L * 24 * 60 * 60 * 1000);
        List<?> events = store.getEvents();
        assertEquals(2, events.size());
        assertEquals("old", ((Event) events.get(0)).name);
    }
}
