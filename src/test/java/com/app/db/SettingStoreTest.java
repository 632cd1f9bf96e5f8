/*
 * Robolectric tests of settings kept in SettingStore's table through AppDatabase. A global setting
 * is a row whose RefObject and RefId are NULL. Settings are written by insertIfAbsent and
 * setSetting, and read back as string, int, long or boolean, each with its own fallback.
 */
package com.app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import app.config.AppConfig;
import ui.widget.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class SettingStoreTest {
    private AppDatabase store;
    private SettingStore settings;

    @Before
    public void setUp() {
        AppConfig.init(RuntimeEnvironment.getApplication());
        store = AppConfig.PlaylistDatabase;
        // Built over the store's own DatabaseHelper, so its writes are seen by the store's
        // getters.
        settings = new SettingStore(store.database);
    }

    @After
    public void tearDown() {
        AppTestSupport.reset();
    }

    /**
     * Counts rows with this Name whose RefObject and RefId are NULL. Those two columns are absent
     * from the filter map, so they match IS NULL.
     */
    private int globalRows(String name) {
        return (int) store.database.countWhere(SettingStore.tableName,
                java.util.Collections.singletonList(Map.of("Name", name)),
                java.util.Arrays.asList("Name", "RefObject", "RefId"));
    }

    @Test
    public void insertIfAbsentKeepsOneGlobalRowAndPutUpdatesIt() {
        // A row of the same name tied to an object is not a global setting.
        Map<String, String> scoped = new HashMap<>(Map.of("Name", "k", "Value", "scoped", "RefObject", "PlayList"));
        store.database.insertRow(SettingStore.tableName, scoped);
        // The scoped row has RefObject set, so the global read finds nothing.
        assertNull(store.getStringSetting("k"));

        settings.insertIfAbsent("k", "first");
        // Ignored, since a global k already exists.
        settings.insertIfAbsent("k", "second");
        assertEquals("first", store.getStringSetting("k"));
        assertEquals(1, globalRows("k"));

        // setSetting updates the existing global row in place, so the count stays at 1.
        store.setSetting("k", "third");
        store.setSetting("other", "x");   // absent: put inserts it
        assertEquals("third", store.getStringSetting("k"));
        assertEquals("x", store.getStringSetting("other"));
        assertEquals(1, globalRows("k"));
    }

    @Test
    public void typedReadsParseTheStoredTextAndFallBackWhenItDoesNot() {
        store.setSetting("int", "42");
        store.setSetting("big", "5000000000");
        store.setSetting("word", "abc");
        store.setSetting("on", "TRUE");
        store.setSetting("yes", "yes");
        store.setSetting("empty", "");

        assertEquals(42, store.getIntSetting("int"));
        assertEquals(5000000000L, store.getLongSetting("big"));
        // 5000000000 exceeds int range, so the int read falls back to -1 while the long read
        // returns the value.
        assertEquals(-1, store.getIntSetting("big"));      // out of int range
        assertEquals(-1, store.getIntSetting("word"));
        assertEquals(-1, store.getLongSetting("missing"));
        assertEquals(-1, store.getIntSetting("empty"));
        // "TRUE" reads as true, while "yes" and a missing setting both give false.
        assertTrue(store.getBooleanSetting("on"));
        assertFalse(store.getBooleanSetting("yes"));
        assertFalse(store.getBooleanSetting("missing"));
        // An empty value is kept and read back as empty text, unlike a missing setting, which
        // reads as null.
        assertEquals("", store.getStringSetting("empty"));
        assertNull(store.getStringSetting("missing"));
    }
}
