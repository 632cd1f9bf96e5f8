/*
 * Robolectric test that uses the PlaylistDatabase made by AppConfig.init as the store and writes
 * real files under files/music so their sizes are known. Results are compared as ordered lists of
 * the nameColumn value, which comes back lower-cased, e.g. "Image.PNG" as "image.png". tearDown
 * calls AppTestSupport.reset.
 */
package com.app.db;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.config.AppConfig;
import ui.widget.AppTestSupport;

/** The picker's search: files indexed for one action, found by keyword pieces and sorted. */
@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {
    private AppDatabase store;
    private File root;

    @Before
    public void setUp() {
        AppConfig.init(RuntimeEnvironment.getApplication());
        store = AppConfig.PlaylistDatabase;
        root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "music");
        root.mkdirs();
    }

    @After
    public void tearDown() {
        AppTestSupport.reset();
    }

    /**
     * Writes size zero bytes, giving known lengths: doc2 1, Doc1 3, song 5, Image 10.
     */
    private String file(String name, int size) throws IOException {
        File f = new File(root, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f.getAbsolutePath();
    }

    private static List<String> names(List<Map<String, String>> rows) {
        List<String> names = new ArrayList<>();
        for (Map<String, String> row : rows) names.add(row.get(FileResultStore.nameColumn));
        return names;
    }

    @Test
    public void keywordPiecesFindOnlyTheActionsMatchingFilesInTheChosenOrder() throws IOException {
        // Two actions: only files added under action may appear in searches for action.
        long action = store.addFileAction(root.getAbsolutePath(), AppConfig.defaultSource);
        long other = store.addFileAction("/elsewhere", AppConfig.defaultSource);
        File sub = new File(root, "Docs");
        sub.mkdirs();
        store.addFile(action, file("song.mp3", 5));
        store.addFile(action, file("Doc1.txt", 3));
        store.addFile(action, sub.getAbsolutePath());
        store.addFile(action, file("Image.PNG", 10));
        store.addFile(other, file("doc2.txt", 1));

        // Pieces are OR-ed, case does not matter, directories come first; the other action's doc2 stays out.
        assertEquals(Arrays.asList("docs", "image.png", "doc1.txt"),
                names(store.searchFiles(100, null, action, " DOC; IMA ;", ";")));
        // A blank keyword lists the whole action.
        assertEquals(4, store.searchFiles(100, null, action, "  ", ";").size());

        // Listing by name puts the folder first in both directions. Only the files reverse: doc1,
        // image, song ascending and song, image, doc1 descending.
        assertEquals(Arrays.asList("docs", "doc1.txt", "image.png", "song.mp3"),
                names(store.listFilesByName(100, false, action, null, ";")));
        assertEquals(Arrays.asList("docs", "song.mp3", "image.png", "doc1.txt"),
                names(store.listFilesByName(100, true, action, "", ";")));
        // By size ascending, the folder comes first, then 3, 5 and 10 bytes.
        assertEquals(Arrays.asList("docs", "doc1.txt", "song.mp3", "image.png"),
                names(store.listFilesBySize(100, false, action, null, ";")));
        // Extension descending with a limit of 2 gives the folder, then txt, which sorts above png
        // and mp3 ignoring case.
        assertEquals(Arrays.asList("docs", "doc1.txt"),
                names(store.listFilesByExtension(2, true, action, null, ";")));
    }
}
