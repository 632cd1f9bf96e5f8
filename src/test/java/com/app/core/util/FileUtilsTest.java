/*
 * Robolectric tests of FileUtils copy, move, rename, delete, zip and unzip, run on real files
 * under the app's files directory. Each test starts with AppConfig.init and ends with
 * AppTestSupport.reset. Outcomes are checked through the integer codes or booleans the methods
 * return, and by reading file contents back.
 */
package com.app.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.config.AppConfig;
import ui.widget.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    private File root;

    @Before
    public void setUp() {
        // init also sets FileUtils.appContext and the shared logger before any FileUtils call.
        AppConfig.init(RuntimeEnvironment.getApplication());
        root = RuntimeEnvironment.getApplication().getFilesDir();
    }

    @After
    public void tearDown() {
        AppTestSupport.reset();
    }

    /**
     * Creates any missing parent folders, then writes the text as UTF-8, replacing an existing
     * file's content.
     */
    private File write(String path, String text) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Absolute path of a name under root. The file need not exist.
     */
    private String at(String path) {
        return new File(root, path).getAbsolutePath();
    }

    @Test
    public void copyAndMoveReturnTheirCodesAndTransferWholeTrees() throws IOException {
        File song = write("src/a.mp3", "A");
        write("src/sub/b.mp3", "B");
        write("plain.txt", "P");

        // Refusal codes checked here: -1 for a missing source, -2 when source and target are the
        // same file, -7 for a target inside the source folder, and -6 for a folder copied onto a
        // file.
        assertEquals(-1, FileUtils.copyFile(at("none"), at("x"), true, null));
        assertEquals(-2, FileUtils.copyFile(song.getAbsolutePath(), song.getAbsolutePath(), true, null));
        assertEquals(-7, FileUtils.copyFile(at("src"), at("src/inner"), true, null));
        assertEquals(-6, FileUtils.copyFile(at("src"), at("plain.txt"), true, null));

        // 0 means success. The copy is recursive, so sub/b.mp3 arrives, and the source stays in
        // place.
        assertEquals(0, FileUtils.copyFile(at("src"), at("copy"), true, new StringBuilder()));
        assertEquals("B", read(new File(root, "copy/sub/b.mp3")));
        assertTrue(song.exists());

        // A move onto an existing file is refused unless overwrite is set.
        assertEquals(1, FileUtils.moveFile(at("copy/a.mp3"), at("plain.txt"), false, null));
        assertEquals("P", read(new File(root, "plain.txt")));
        assertEquals(0, FileUtils.moveFile(at("copy/a.mp3"), at("plain.txt"), true, null));
        assertEquals("A", read(new File(root, "plain.txt")));

        // A folder moves whole when the target does not exist yet, and the source folder is gone
        // afterwards.
        assertEquals(0, FileUtils.moveFile(at("src"), at("moved"), false, new StringBuilder()));
        assertFalse(new File(root, "src").exists());
        assertEquals("B", read(new File(root, "moved/sub/b.mp3")));
        assertEquals("A", read(new File(root, "moved/a.mp3")));
    }

    @Test
    public void aMoveKeepsWhatItCouldNotMoveAndACopyReplacesOnlyWhenAsked() throws IOException {
        write("src/c.mp3", "C");
        write("src/sub/b.mp3", "B");
        write("dest/c.mp3/inside.txt", "I"); // a folder in c.mp3's way: its rename fails
        // A partly failed move returns -3. The files that did move stay moved, like sub/b.mp3, and
        // the ones that failed stay in src.
        assertEquals(-3, FileUtils.moveFile(at("src"), at("dest"), true, new StringBuilder()));
        assertEquals("C", read(new File(root, "src/c.mp3")));
        assertEquals("B", read(new File(root, "dest/sub/b.mp3")));

        write("src/sub/b.mp3", "B2"); // taken in the target, and this move doesn't overwrite
        // Without overwrite, an existing target is a failure too, so the code is -3 again and the
        // new b.mp3 stays in src.
        assertEquals(-3, FileUtils.moveFile(at("src"), at("dest"), false, new StringBuilder()));
        assertEquals("B2", read(new File(root, "src/sub/b.mp3")));

        write("plain.txt", "P");
        // For copyFile, 1 means the target exists and overwrite is off. The target is then left as
        // it was.
        assertEquals(1, FileUtils.copyFile(at("src/c.mp3"), at("plain.txt"), false, null));
        assertEquals("P", read(new File(root, "plain.txt")));
        assertEquals(0, FileUtils.copyFile(at("src/c.mp3"), at("plain.txt"), true, null));
        assertEquals("C", read(new File(root, "plain.txt")));
    }

    @Test
    public void renameAndDeleteReturnTheirCodes() throws IOException {
        File song = write("dir/Song.mp3", "S");
        write("dir/taken.mp3", "T");

        // Codes: -1 for a missing source, -2 for a new name that differs only by letter case, and
        // 1 for a taken target without overwrite. A successful rename returns 0 and leaves no file
        // under the old name.
        assertEquals(-1, FileUtils.renameFile(at("dir/none.mp3"), at("dir/x.mp3"), true));
        assertEquals(-2, FileUtils.renameFile(song.getAbsolutePath(), at("dir/SONG.mp3"), true));
        assertEquals(1, FileUtils.renameFile(song.getAbsolutePath(), at("dir/taken.mp3"), false));
        assertEquals(0, FileUtils.renameFile(song.getAbsolutePath(), at("dir/new.mp3"), false));
        assertEquals("S", read(new File(root, "dir/new.mp3")));
        assertFalse(song.exists());

        // deleteFile removes a folder that still holds files and returns 0.
        assertEquals(0, FileUtils.deleteFile(new File(root, "dir"), new StringBuilder()));
        assertFalse(new File(root, "dir").exists());
    }

    @Test
    public void zippedFilesAndFoldersUnzipToTheSameTree() throws IOException {
        write("in/one.txt", "1");
        write("in/d/two.txt", "2");
        String zip = at("all.zip");

        // The list includes in/none, which does not exist. Unzipping still yields one.txt and
        // d/two.txt, named relative to their parent folder in.
        FileUtils.zipFiles(zip, Arrays.asList(at("in/one.txt"), at("in/d"), at("in/none")), new StringBuilder());
        assertTrue(FileUtils.unzipFile(zip, at("out"), new StringBuilder()));
        assertEquals("1", read(new File(root, "out/one.txt")));
        assertEquals("2", read(new File(root, "out/d/two.txt")));

        assertTrue(FileUtils.zipSingleFile(at("in/one.txt"), at("one.zip"), null));
        assertTrue(FileUtils.zipSingleFile(at("in/d"), at("d.zip"), null));
        assertTrue(FileUtils.unzipFile(at("one.zip"), at("out1"), null));
        // A second archive unzipped into the same folder adds to it, so out1 ends with exactly d
        // and one.txt.
        assertTrue(FileUtils.unzipFile(at("d.zip"), at("out1"), null));
        assertEquals(Arrays.asList("d", "one.txt"), Arrays.asList(new File(root, "out1").list()).stream().sorted().toList());
        assertEquals("2", read(new File(root, "out1/d/two.txt")));
        assertFalse(FileUtils.zipSingleFile(at("in/none"), at("none.zip"), new StringBuilder()));
    }

    /**
     * An entry whose name climbs out of the target with ../ must make unzipFile return false.
     * Nothing may be written outside the target, and the message must name the entry.
     */
    @Test
    public void anEntryOutsideTheTargetIsRefused() throws IOException {
        File zip = new File(root, "evil.zip");
        // ZipOutputStream stores the ../ name as given, so the archive is built by hand.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("../x.txt"));
            out.write("bad".getBytes(StandardCharsets.UTF_8));
        }
        StringBuilder message = new StringBuilder();

        assertFalse(FileUtils.unzipFile(zip.getAbsolutePath(), at("target"), message));
        assertFalse(new File(root, "x.txt").exists());
        assertTrue(message.toString().contains("../x.txt"));
    }
}
