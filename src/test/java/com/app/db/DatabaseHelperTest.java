/*
 * Rows go in as maps from column name to text through insertRow, and come back as maps through
 * queryFiltered, findRow and queryRecent. paths reduces each result to "PlayListId:FilePath" in a
 * sorted set, so row order does not matter. A filter is a list of column-to-value maps, plus a
 * separate list of the columns that take part.
 */
package com.app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.player.db.PlayListFileDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import app.config.AppConfig;
import ui.widget.AppTestSupport;

/** The where-clause, insert and update rules of the helper, on the app's own store (PlayListFile table). */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private static final String T = PlayListFileDao.tableName;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        AppConfig.init(RuntimeEnvironment.getApplication());
        db = AppConfig.PlaylistDatabase.database;
    }

    @After
    public void tearDown() {
        AppTestSupport.reset();
    }

    /** Inserts a track row; a null value leaves the column out (NULL). */
    private long add(String listId, String path, String title) {
        Map<String, String> row = new HashMap<>();
        if (listId != null) row.put("PlayListId", listId);
        row.put("FilePath", path);
        if (title != null) row.put("Title", title);
        return db.insertRow(T, row);
    }

    /**
     * Pairs up alternating name and value arguments. An odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Map<String, String> filter(String... pairs) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put(pairs[i], pairs[i + 1]);
        return m;
    }

    /**
     * Caps results at 100 rows and passes no ordering. A NULL column prints as "null", as in
     * "null:a" below.
     */
    private TreeSet<String> paths(List<Map<String, String>> filters, String... columns) {
        TreeSet<String> found = new TreeSet<>();
        for (Map<String, String> row : db.queryFiltered(T, filters, Arrays.asList(columns), 100, null)) {
            found.add(row.get("PlayListId") + ":" + row.get("FilePath"));
        }
        return found;
    }

    @Test
    public void whereClauseOrsAndGroupsMatchesAbsentKeysAsNullAndLikeColumnsPartially() {
        add("1", "a", "Rock Song");
        add("1", "b", null);
        add("2", "a", "Jazz");
        add("2", "c", "rocky");

        // Two AND groups OR-ed; an unknown column is dropped.
        List<Map<String, String>> groups = Arrays.asList(
                filter("PlayListId", "1", "FilePath", "a"), filter("PlayListId", "2", "FilePath", "a"));
        assertEquals(new TreeSet<>(Arrays.asList("1:a", "2:a")), paths(groups, "PlayListId", "FilePath", "Nope"));
        assertEquals(2, db.countWhere(T, groups, Arrays.asList("PlayListId", "FilePath")));
        Map<String, String[]> clause = db.buildWhereClause(T, groups, Arrays.asList("PlayListId", "FilePath"));
        // The clause map has one entry. Its value holds the bound arguments in group order, then
        // column order: 1, a, 2, a.
        assertEquals(Arrays.asList("1", "a", "2", "a"), Arrays.asList(clause.values().iterator().next()));

        // A column the group leaves out is IS NULL and binds nothing.
        assertEquals(new TreeSet<>(Arrays.asList("1:b")), paths(Arrays.asList(filter("PlayListId", "1")), "PlayListId", "Title"));

        // LIKE: matches partially (wildcards in the value); without the prefix the same value matches exactly.
        assertEquals(new TreeSet<>(Arrays.asList("1:a", "2:c")),
                paths(Arrays.asList(filter("Title", "%rock%")), "LIKE:Title"));
        // The LIKE case above matched both "Rock Song" and "rocky", since SQLite's LIKE ignores
        // ASCII case. Here no title equals the literal "%rock%".
        assertEquals(new TreeSet<>(), paths(Arrays.asList(filter("Title", "%rock%")), "Title"));

        // No usable filter: no clause, and deleteWhere/countWhere refuse to act on the whole table.
        assertNull(db.buildWhereClause(T, new ArrayList<>(Arrays.asList(new HashMap<>())), Arrays.asList("Title")));
        // -1 marks a refused count when the filters are null.
        assertEquals(-1, db.countWhere(T, null, Arrays.asList("Title")));
        // Deletes nothing: the check below still finds both rows of list 1 after the next line
        // removes list 2.
        db.deleteWhere(T, new ArrayList<>(), Arrays.asList("Title"));
        db.deleteWhere(T, Arrays.asList(filter("PlayListId", "2")), Arrays.asList("PlayListId"));
        // Null filters list the whole table.
        assertEquals(new TreeSet<>(Arrays.asList("1:a", "1:b")), paths(null, "PlayListId"));
        // A group of IS NULL conditions alone binds nothing, and still deletes.
        db.deleteWhere(T, Arrays.asList(filter("PlayListId", "1")), Arrays.asList("Title"));
        // Only Title takes part, so the group becomes Title IS NULL. 1:b is deleted and 1:a,
        // titled "Rock Song", stays.
        assertEquals(new TreeSet<>(Arrays.asList("1:a")), paths(null, "PlayListId"));
    }

    @Test
    public void referenceZeroAlsoMatchesNullButOnlyWithinItsOwnGroup() {
        add(null, "a", null);
        add("0", "a", null);
        add("0", "b", null);
        add("5", "a", null);

        // Value 0 also matches NULL: PlayListId 0 with FilePath a finds the null row and 0:a.
        // FilePath a still holds in that group, so 0:b is left out.
        assertEquals(new TreeSet<>(Arrays.asList("null:a", "0:a")),
                paths(Arrays.asList(filter("PlayListId", "0", "FilePath", "a")), "PlayListId", "FilePath"));
        // Any other value matches only itself: under 5 the null row is not found.
        assertEquals(new TreeSet<>(Arrays.asList("5:a")),
                paths(Arrays.asList(filter("PlayListId", "5", "FilePath", "a")), "PlayListId", "FilePath"));
    }

    @Test
    public void insertAndUpdateStoreEachColumnByItsSchemaType() {
        // Unknown is not a table column and is not stored.
        Map<String, String> row = filter("PlayListId", "7", "FilePath", "x", "PriIdx", "9", "Unknown", "y");
        long first = db.insertRow(T, row);
        // The same map is inserted twice, with PriIdx changed to 10, giving two rows.
        row.put("PriIdx", "10");
        long second = db.insertRow(T, row);

        // INTERGER is stored as a number: 10 sorts above 9.
        assertEquals(second + "", db.queryFiltered(T, null, null, 1, " PriIdx DESC ").get(0).get("rowid"));
        Map<String, String> read = db.findRow(T, first);
        assertEquals("9", read.get("PriIdx"));
        assertEquals("7", read.get("PlayListId"));
        assertFalse(read.containsKey("Unknown"));
        assertFalse(read.containsKey("Title"));   // NULL columns are left out

        try {
            // "seven" throws NumberFormatException out of insertRow. The count of 2 rows below
            // shows nothing was added.
            db.insertRow(T, filter("PlayListId", "seven"));
            fail("a numeric column takes only a number");
        } catch (NumberFormatException expected) {
        }
        assertEquals(2, db.queryRecent(T, 100, null).size());

        // An update writes only the named columns of that row.
        assertTrue(db.updateRow(T, filter("Title", "New", "PriIdx", "3"), first));
        assertEquals("New", db.findRow(T, first).get("Title"));
        assertEquals("3", db.findRow(T, first).get("PriIdx"));
        assertEquals("x", db.findRow(T, first).get("FilePath"));
        assertEquals("10", db.findRow(T, second).get("PriIdx"));

        // An unknown table gives -1 from insertRow and false from updateRow. findRow returns null
        // for a rowid that does not exist.
        assertEquals(-1, db.insertRow("NoTable", row));
        assertFalse(db.updateRow("NoTable", row, first));
        assertNull(db.findRow(T, 999));
    }
}
