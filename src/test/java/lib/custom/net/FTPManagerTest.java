/*
 * Runs FTPManager against an in-process Apache FtpServer on loopback. Each test gets a fresh
 * server whose single user's home is a temp folder holding a 3 MiB random file, an empty file and
 * a folder, plus an FTPManager already connected to it. Listener records the progress and
 * completion callbacks and can cancel part way, which the tests use to check listing, resuming,
 * restarting, cancelling and refusals. local is the same target for every download in a test, so a
 * second download finds whatever the first one left there.
 */
package lib.custom.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** FTPManager against a real FTP server (Apache FtpServer) on 127.0.0.1. */
public class FTPManagerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private FtpServer server;
    private int port;
    private byte[] data;
    private File local;
    private FTPManager ftp;

    /** Records what FTPManager reports, and cancels at a given percent. */
    private static final class Listener implements FTPManager.IProgress {
        /**
         * Tests compare the first reported size with a partial file's length to tell a resume from
         * a restart.
         */
        final List<Long> sizes = new ArrayList<>();
        long lastPercent;
        Exception exception;
        int completions;
        /**
         * -1 is the no-cancel default; only the cancel test sets a percent.
         */
        long cancelAt = -1;
        /**
         * Needed only when cancelAt is set. Listeners made without it stay null, which is harmless
         * while cancelAt is -1.
         */
        FTPManager manager;

        @Override
        public void downloadProgress(long percent, long size, FTPFile ftpFile) {
            sizes.add(size);
            lastPercent = percent;
            // Cancels from inside the progress callback, so the transfer that is running sees it.
            if (percent == cancelAt) {
                manager.cancel();
            }
        }

        @Override
        public void downloadComplete(FTPFile ftpFile, File localFile, Exception exception) {
            // completions counts calls, so a test can check that the callback came exactly once.
            this.exception = exception;
            completions++;
        }
    }

    @Before
    public void startServer() throws Exception {
        File root = temp.newFolder("ftp");
        // Seed 7 gives the same bytes on every run. 3 MiB is enough for over 50 progress calls and
        // for a 1,000,000-byte partial file.
        data = new byte[3 * 1024 * 1024];
        new Random(7).nextBytes(data);
        Files.write(new File(root, "pack.zip").toPath(), data);
        new File(root, "empty.txt").createNewFile();
        new File(root, "folder").mkdir();

        // Binding port 0 asks the OS for a free port. The socket is closed so the FTP listener can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        // A single in-memory user whose home is root, so "/" lists the three entries made above.
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("reader");
        user.setPassword("secret");
        user.setHomeDirectory(root.getAbsolutePath());
        users.save(user);
        factory.setUserManager(users);
        server = factory.createServer();
        server.start();

        local = new File(temp.getRoot(), "down/pack.zip");
        // Every test starts from a manager connected here; a failed connect fails the test in
        // setup.
        ftp = new FTPManager("127.0.0.1", port, "reader", "secret");
        assertTrue(ftp.connect());
    }

    @After
    public void stopServer() {
        // The client disconnects before the server stops.
        ftp.disconnect();
        server.stop();
    }

    /**
     * Finds an entry by name in the root listing, and throws an AssertionError if it is not there.
     */
    private FTPFile remote(String name) {
        for (FTPFile file : ftp.getListFiles("/")) {
            if (file.getName().equals(name)) {
                return file;
            }
        }
        throw new AssertionError(name);
    }

    /**
     * Sets manager so the listener could cancel, but cancelAt stays -1, so the download runs to
     * the end.
     */
    private Listener download() {
        Listener listener = new Listener();
        listener.manager = ftp;
        ftp.downloadFile("/", remote("pack.zip"), local, listener);
        return listener;
    }

    @Test
    public void connectFailureIsKeptInLastException() {
        // A wrong password makes connect return false and leaves the reason in lastException.
        FTPManager wrong = new FTPManager("127.0.0.1", port, "reader", "wrong");
        assertFalse(wrong.connect());
        assertTrue(wrong.lastException.getMessage().startsWith("ftp login fail"));
    }

    @Test
    public void downloadPathLogsInAgainAndDownloadsInBinary() throws Exception {
        // After downloadPath("/"), the random bytes still arrive unchanged, which a text-mode
        // transfer could alter.
        assertTrue(ftp.downloadPath("/"));
        Listener listener = download();
        assertNull(listener.exception);
        assertArrayEquals(data, Files.readAllBytes(local.toPath()));
    }

    @Test
    public void listsAndDownloadsWithProgress() throws Exception {
        // Sorted because the test does not rely on the server's listing order.
        String[] names = Arrays.stream(ftp.getListFiles("/")).map(FTPFile::getName).sorted().toArray(String[]::new);
        assertArrayEquals(new String[] {"empty.txt", "folder", "pack.zip"}, names);

        Listener listener = download();
        assertNull(listener.exception);
        assertEquals(1, listener.completions);
        assertEquals(100, listener.lastPercent);
        // 3 MiB gives many progress calls; over 50 is expected.
        assertTrue(listener.sizes.size() > 50);
        assertArrayEquals(data, Files.readAllBytes(local.toPath()));
    }

    @Test
    public void partialFileResumesAndALongerOneRestarts() throws Exception {
        // A 1,000,000-byte prefix is shorter than the remote file, so the download continues from
        // it and its first reported size is already past 1,000,000. A local file 10 bytes longer
        // than the remote one forces a restart: its first size is below 1,000,000 and the result
        // equals data exactly.
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), Arrays.copyOf(data, 1000000));
        Listener resumed = download();
        assertNull(resumed.exception);
        assertTrue(resumed.sizes.get(0) > 1000000);
        assertArrayEquals(data, Files.readAllBytes(local.toPath()));

        Files.write(local.toPath(), new byte[data.length + 10]);
        Listener restarted = download();
        assertNull(restarted.exception);
        assertTrue(restarted.sizes.get(0) < 1000000);
        assertArrayEquals(data, Files.readAllBytes(local.toPath()));
    }

    @Test
    public void cancelledDownloadStopsAndTheNextOneFinishesIt() throws Exception {
        // Cancelling at exactly 20 percent makes downloadFile return false and report an
        // exception. The local file is left short, and the next download completes it.
        Listener listener = new Listener();
        listener.manager = ftp;
        listener.cancelAt = 20;
        assertFalse(ftp.downloadFile("/", remote("pack.zip"), local, listener));
        assertNotNull(listener.exception);
        assertTrue(local.length() < data.length);

        Listener rest = download();
        assertNull(rest.exception);
        assertArrayEquals(data, Files.readAllBytes(local.toPath()));
    }

    @Test
    public void refusesAFolderAndAnEmptyFile() {
        // The folder and the zero-byte file are both refused with a fixed message. No manager is
        // set because no progress is expected.
        Listener folder = new Listener();
        assertFalse(ftp.downloadFile("/", remote("folder"), local, folder));
        assertEquals("目标路径不是文件", folder.exception.getMessage());

        Listener empty = new Listener();
        assertFalse(ftp.downloadFile("/", remote("empty.txt"), local, empty));
        assertEquals("目标文件大小为 0", empty.exception.getMessage());
    }
}
