/*
 * Checks ChapterAdapter against files made in a temporary folder: how a Chapter takes its name and
 * order from the leading number and title of a file or folder name, how the adapter lists numbered
 * folders as sections and their chapter files as children, and how getPosition turns a section and
 * a chapter into one flat index. Each test builds its own tree through the file helper, so no test
 * depends on another's files.
 */
package com.exam.reader.adapter;

import static org.junit.Assert.assertEquals;

import com.exam.reader.module.EReaderMode;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChapterAdapterTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Creates any missing parent folders first, so a single path with a folder part lays down both
     * a section folder and a chapter file inside it.
     */
    private File file(String path) throws Exception {
        File file = new File(temp.getRoot(), path);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    private static String name(File file) {
        return new ChapterAdapter.Chapter(file, EReaderMode.QUESTION).name;
    }

    @Test
    public void chaptersAreNamedByTheirNumberAndTitle() throws Exception {
        // "3 Intro.htm" gives the text after the number, without the extension, and order 3. A
        // bare "12.htm" gets a label built from its number, and a bare 0 gets a fixed label. "0
        // .htm" has an empty title and gives "", while the folder "0 " gets the same label as
        // "0.htm". Folder "2 a.b" keeps its dot, so only files lose an extension.
        assertEquals("Intro", name(file("3 Intro.htm")));
        assertEquals(3, new ChapterAdapter.Chapter(file("3 Intro.htm"), EReaderMode.BOOK).order);
        assertEquals("第12题", name(file("12.htm")));
        assertEquals("序言", name(file("0.htm")));
        assertEquals("", name(file("0 .htm")));
        File folder = temp.newFolder("2 a.b");
        assertEquals("a.b", name(folder));
        assertEquals("序言", name(temp.newFolder("0 ")));
    }

    @Test
    public void sectionsAndChaptersSortByNumberAndSkipWhatIsNoChapter() throws Exception {
        // Sorting is numeric, so section 2 comes before 10 and chapter 2 before 10. notes.txt, the
        // hidden folder and the chapterless "3 empty" are all skipped, which leaves 2 sections.
        // getAllCount is 3 + 1 = 4.
        file("10 第十章/2 b.htm");
        file("10 第十章/10 c.htm");
        file("10 第十章/1 a.htm");
        file("10 第十章/notes.txt");
        file("2 第二章/1.htm");
        file(".hidden/1.htm");
        temp.newFolder("3 empty");
        ChapterAdapter adapter = new ChapterAdapter(RuntimeEnvironment.getApplication(), temp.getRoot(), EReaderMode.QUESTION);

        assertEquals(2, adapter.getGroupCount());
        assertEquals("第二章", ((ChapterAdapter.Section) adapter.getGroup(0)).name);
        assertEquals("第十章", ((ChapterAdapter.Section) adapter.getGroup(1)).name);
        assertEquals(3, adapter.getChildrenCount(1));
        assertEquals("a", ((ChapterAdapter.Chapter) adapter.getChild(1, 0)).name);
        assertEquals("b", ((ChapterAdapter.Chapter) adapter.getChild(1, 1)).name);
        assertEquals("c", ((ChapterAdapter.Chapter) adapter.getChild(1, 2)).name);
        assertEquals(4, adapter.getAllCount());
    }

    @Test
    public void positionCountsTheChaptersOfEarlierSections() throws Exception {
        // Two sections of two chapters each. The second chapter of "2 y" is at 2 + 1 = 3. A
        // chapter from another section gives -1. Both arguments are new Chapter objects, so
        // matching does not rely on the adapter's own instances.
        file("1 x/1.htm");
        file("1 x/2.htm");
        file("2 y/1.htm");
        file("2 y/2.htm");
        ChapterAdapter adapter = new ChapterAdapter(RuntimeEnvironment.getApplication(), temp.getRoot(), EReaderMode.BOOK);
        File section = new File(temp.getRoot(), "2 y");
        assertEquals(3, adapter.getPosition(new ChapterAdapter.Chapter(section, EReaderMode.BOOK),
                new ChapterAdapter.Chapter(new File(section, "2.htm"), EReaderMode.BOOK)));
        assertEquals(-1, adapter.getPosition(new ChapterAdapter.Chapter(section, EReaderMode.BOOK),
                new ChapterAdapter.Chapter(new File(temp.getRoot(), "1 x/1.htm"), EReaderMode.BOOK)));
    }
}
