/*
 * Checks FileManager's listing of one local folder. Each test creates empty files with set
 * modification times in a TemporaryFolder, calls listFolderItems on the folder's path and compares
 * the names, joined by spaces, with the expected order. FileManager comes from getInstance and
 * keeps its sort type between calls, so each test sets the type before listing.
 */
package com.zenlavik.fnmulticam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;

/** Local folder listing: hidden and unknown files are dropped, sub-folders flattened, the order follows the sort setting. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class FileListingTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Creates an empty file, with any parent folders such as sub/, and gives it the modification
     * time in milliseconds.
     */
    private File file(String name, long modified) throws Exception {
        File f = new File(dir.getRoot(), name);
        f.getParentFile().mkdirs();
        f.createNewFile();
        f.setLastModified(modified);
        return f;
    }

    private static String names(ArrayList<FileInfo> files) {
        StringBuilder sb = new StringBuilder();
        // Names joined by single spaces; trim drops the last space, and an empty list gives an
        // empty string.
        for (FileInfo f : files) sb.append(f.name).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void listsMediaOnlyAndSortsBySetting() throws Exception {
        // From old to new the times run a (1,000,000), c (2,000,000), b (3,000,000). notes.txt is
        // not media and .hidden.mp4 is hidden, so neither is listed despite being newer.
        file("a.mp4", 1_000_000L);
        file("b.jpg", 3_000_000L);
        file("sub/c.MOV", 2_000_000L);
        file("notes.txt", 4_000_000L);
        file(".hidden.mp4", 5_000_000L);
        FileManager manager = FileManager.getInstance();
        String root = dir.getRoot().getAbsolutePath();

        manager.setSortType(FileManager.SortType.TYPE_NEW_TO_OLD);
        // Newest first gives b, c, a. c.MOV from sub/ shows without its folder, and its upper-case
        // extension still counts as video.
        assertEquals("b.jpg c.MOV a.mp4", names(manager.listFolderItems(null, root, null, false, true, false)));

        manager.setSortType(FileManager.SortType.TYPE_OLD_TO_NEW);
        assertEquals(FileManager.SortType.TYPE_OLD_TO_NEW, manager.getSortType());
        assertEquals("a.mp4 c.MOV b.jpg", names(manager.listFolderItems(null, root, null, false, true, false)));
    }

    @Test
    public void equalTimesFallBackToNameAndMissingFolderGivesNull() throws Exception {
        // Both files have the same time, so the name decides. The expected a before B means the
        // name order ignores case, since a plain character order would put B (66) before a (97).
        file("B.mp4", 1_000_000L);
        file("a.mp4", 1_000_000L);
        FileManager manager = FileManager.getInstance();
        manager.setSortType(FileManager.SortType.TYPE_OLD_TO_NEW);
        assertEquals("a.mp4 B.mp4", names(manager.listFolderItems(null, dir.getRoot().getAbsolutePath(), null, false, false, false)));
        // A folder that does not exist yields null, not an empty list.
        assertNull(manager.listFolderItems(null, new File(dir.getRoot(), "gone").getAbsolutePath(), null, false, false, false));
    }
}
