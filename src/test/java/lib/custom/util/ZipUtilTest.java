/*
 * Round-trips a folder tree through ZipUtil.zip and ZipUtil.unzip inside a JUnit temporary folder,
 * and checks two failures: zipping into a folder that does not exist, and an entry whose name
 * climbs out of the target folder.
 */
package lib.custom.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Creates the parent folders first, so nested paths such as 101/lib can be written in one
     * call.
     */
    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void zippedFolderUnzipsBackToTheSameTree() throws Exception {
        File source = temp.newFolder("source");
        // A name with a space and non-ASCII letters, under nested folders, checks that entry names
        // survive the round trip unchanged.
        write(new File(source, "101/lib/1 第一章/1.htm"), "题目一");
        write(new File(source, "101/guide/readme.txt"), "guide");
        write(new File(source, "top.txt"), "top");
        File zip = new File(temp.getRoot(), "data.zip");
        ZipUtil.zip(source.getPath(), zip.getPath());

        File target = new File(temp.getRoot(), "target");
        // Files are expected directly under target with no source prefix, so zip must store paths
        // relative to the folder it is given.
        ZipUtil.unzip(zip.getPath(), target.getPath());
        assertEquals("题目一", read(new File(target, "101/lib/1 第一章/1.htm")));
        assertEquals("guide", read(new File(target, "101/guide/readme.txt")));
        assertEquals("top", read(new File(target, "top.txt")));
    }

    @Test(expected = IOException.class)
    public void zipIntoAFolderThatIsMissingFails() throws Exception {
        File source = temp.newFolder("source");
        write(new File(source, "top.txt"), "top");
        // Nothing creates the missing folder for the output, so the call must throw IOException.
        ZipUtil.zip(source.getPath(), new File(temp.getRoot(), "missing/data.zip").getPath());
    }

    @Test
    public void unzipRefusesAnEntryOutsideItsFolder() throws Exception {
        File zip = temp.newFile("evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The entry name steps one level up, so unpacking it as given would write evil.txt
            // beside target.
            out.putNextEntry(new ZipEntry("../evil.txt"));
            out.write(1);
            out.closeEntry();
        }
        File target = temp.newFolder("target");
        try {
            ZipUtil.unzip(zip.getPath(), target.getPath());
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("无效的压缩条目"));
        }
        // The refusal must come before anything is written outside target.
        assertFalse(new File(temp.getRoot(), "evil.txt").exists());
    }
}
