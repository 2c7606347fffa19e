/*
 * Packs a file or directory tree into a zip archive and extracts an archive into a directory. zip
 * opens one ZipOutputStream and hands each top-level item to zipFileOrDirectory, which recurses
 * through directories, building '/'-joined entry names and copying file bytes in 4 KB chunks.
 * unzip walks the entries, creating directories and copying files, and uses isInside to reject any
 * entry whose resolved path falls outside the target directory. IO errors are printed and
 * rethrown, and streams are closed in finally blocks.
 */
package lib.custom.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
    /**
     * 压缩文件和文件夹
     *
     * @param srcFileString 要压缩的文件或文件夹
     * @param zipFileString 压缩完成的zip路径
     */
    public static void zip(String srcFileString, String zipFileString) throws IOException {
        // Declared outside the try so the finally block can close whatever was opened.
        ZipOutputStream outZip = null;
        try {

            File zipFile = new File(zipFileString);

            File fileOrDirectory = new File(srcFileString);

            outZip = new ZipOutputStream(new FileOutputStream(zipFile));

            // A single file is stored at the archive root under its own name; for a directory only
            // its children are added, so the directory name is not part of any entry. Zipping
            // "docs" holding a.txt and sub/b.txt yields "a.txt" and "sub/b.txt".
            if (fileOrDirectory.isFile())
                zipFileOrDirectory(outZip, fileOrDirectory, "");
            else {
                File[] entries = fileOrDirectory.listFiles();
                for (int i = 0; i < entries.length; i++) {
                    zipFileOrDirectory(outZip, entries[i], "");
                }
            }
        } catch (IOException ex) {
            // Failures are printed and rethrown, so callers never go on with a broken archive.
            ex.printStackTrace();
            throw ex;
        } finally {
            // 关闭流
            try {
                if (null != outZip) {
                    // Closing the zip stream also writes the archive's central directory; a
                    // failure here is only printed.
                    outZip.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 递归压缩文件夹
     *
     * @param out           压缩流
     * @param fileOrDirectory 要压缩的文件或文件夹
     * @param curPath       当前文件夹的路径
     */
    private static void zipFileOrDirectory(ZipOutputStream out, File fileOrDirectory,
                                           String curPath) throws IOException {
        // 从文件中读取字节的输入流
        FileInputStream in = null;
        try {
            // 如果是目录
            if (fileOrDirectory.isDirectory()) {
                // 压缩目录
                File[] entries = fileOrDirectory.listFiles();
                // A directory gets no entry of its own; only its files appear, so an empty
                // directory leaves nothing in the archive.
                for (int i = 0; i < entries.length; i++) {
                    // 递归压缩，更新curPaths
                    zipFileOrDirectory(out, entries[i], curPath + fileOrDirectory.getName()
                            + "/");
                }
            } else {
                // 压缩文件
                int length = 0;
                byte[] buffer = new byte[1024 * 4];

                in = new FileInputStream(fileOrDirectory);

//一个ZipEntry是一个压缩文件或者目录
                ZipEntry entry = new ZipEntry(curPath + fileOrDirectory.getName());
                // 定位到该压缩条目的位置，开始写入文件到压缩包中
                out.putNextEntry(entry);

                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
                // Each entry is closed before the next putNextEntry begins a new one.
                out.closeEntry();
            }

        } catch (IOException ex) {
            // An error in one entry is printed and rethrown, which ends the walk.
            ex.printStackTrace();
            throw ex;
        } finally {
            // 关闭流
            try {
                // The input file is closed even when copying fails, before the exception moves up.
                if (null != in) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /***
     * @param ZipFileName 压缩包文件名
     * @param TargetDir   解压到的文件夹
     * @throws IOException
     */
    public static void unzip(String ZipFileName, String TargetDir) throws IOException {

        ZipFile zipFile = null;
        //开始解压
        try {
            // ZipFile reads the archive's central directory, giving access to each entry by name
            // and stream.
            zipFile = new ZipFile(ZipFileName);
            Enumeration<?> enu = zipFile.entries();
            File tdir = new File(TargetDir);
            tdir.mkdirs();
            String path;
            while (enu.hasMoreElements()) {
                ZipEntry zipElement = (ZipEntry) enu.nextElement();
                path = zipElement.getName();

//如果是目录直接进行建立，否则获取ZipEntry的内容
                if (zipElement.isDirectory()) {
                    // Directory entry names end with a separator, so the last character is cut,
                    // e.g. "sub/" becomes "sub".
                    path = path.substring(0, path.length() - 1);
                    // Backslashes become the platform separator, so names written with '\' still
                    // nest into directories.
                    path = path.replaceAll("\\\\", File.separator);
                    File to = new File(TargetDir + File.separator + path);
                    // The check uses canonical paths, so a name such as "../x" that resolves above
                    // the target is refused before anything is created.
                    if (!isInside(new File(TargetDir + File.separator), to))
                        throw new IOException("无效的压缩条目：" + zipElement.getName());
                    to.mkdirs();

                } else {
                    InputStream in = null;
                    FileOutputStream out = null;
                    try {
                        path = zipElement.getName().replaceAll("\\\\", File.separator);

                        File to = new File(TargetDir + File.separator + path);
                        if (!isInside(new File(TargetDir + File.separator), to))
                            throw new IOException("无效的压缩条目：" + zipElement.getName());

                        // Parents are created here because a file entry can come before, or
                        // without, its directory entry.
                        if (!to.getParentFile().exists())
                            to.getParentFile().mkdirs();

                        in = zipFile.getInputStream(zipElement);
                        out = new FileOutputStream(to);
                        int size = 0;
                        byte[] buf = new byte[1024];
                        while ((size = in.read(buf)) != -1) {
                            out.write(buf, 0, size);
                        }
                        out.flush();

                    } catch (IOException e) {
                        e.printStackTrace();
                        // This wrapped exception is caught again by the outer handler, which
                        // prints it and wraps it a second time.
                        throw new IOException("解压失败：" + e.toString());
                    } finally {
                        // 关闭流
                        try {
                            // Close failures on either stream are ignored so the other one still
                            // gets closed.
                            if (null != in) {
                                in.close();
                            }
                        } catch (IOException e) {
                        }
                        try {
                            if (null != out) {
                                out.close();
                            }
                        } catch (IOException e) {
                        }
                    }
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new IOException("解压失败：" + ex.toString());
        } finally {
            // 关闭流
            try {
                if (null != zipFile) {
                    zipFile.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Canonical paths resolve ".." and links before comparing. With base "/t", an entry resolving
     * to "/evil" fails.
     */
    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (!basePath.endsWith(File.separator))
            basePath += File.separator;
        // Adding the separator stops "/t2/x" from matching base "/t"; the second test accepts the
        // base directory itself.
        return filePath.startsWith(basePath) || (filePath + File.separator).equals(basePath);
    }

}
