/*
 * Checks that MautoStore returns stored events oldest first when their timestamps are a month
 * apart. It also checks that an event already in preferences that cannot be read is skipped
 * without failing the whole read.
 */
package selrevia.internal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MautoStoreTest {
    /** Timestamps more than about 24.8 days apart differ by more than an int holds; a stored gender that names no constant drops that event alone. */
    @Test
    public void storedEventsComeBackOldestFirstAcrossMonthsAndAnUnreadableOneIsDropped() {
        AccountConfig config = new AccountConfig();
        config.setContext(RuntimeEnvironment.getApplication());
        SelreVia.getInstance().init(config);
        // Seeds the EVENTS key of MAUTO_STORE with an entry whose gender has no matching constant.
        // commit writes it synchronously, before the store reads.
        RuntimeEnvironment.getApplication().getSharedPreferences("MAUTO_STORE", 0).edit()
                .putString("EVENTS", "{\"eventName\":\"legacy\",\"gender\":\"unknown\"}").commit();
        MautoStore store = SelreVia.getInstance().store;
        long now = System.currentTimeMillis();
        store.addEvent("recent", null, null, null, null, null, null, null, null, now);
        // Thirty days is 2,592,000,000 ms, which is above Integer.MAX_VALUE (2,147,483,647), so
        // the order must come from a long comparison.
        store.addEvent("old", null, null, null, null, null, null, null, null, now - 30L * 24 * 60 * 60 * 1000);
        List<?> events = store.getEvents();
        // Only the two added events remain; the seeded one is dropped.
        assertEquals(2, events.size());
        assertEquals("old", ((Event) events.get(0)).name);
    }
}
