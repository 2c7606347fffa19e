/*
 * Downloads files from an FTP server over one shared FTPClient built from the credentials given at
 * construction. connect or downloadPath must succeed before getListFiles or downloadFile, since
 * both use the client those calls create, and each of them first drops any existing session.
 * downloadFile resumes from the length of an existing local file, appends the rest, and reports
 * percent changes and the outcome through IProgress. cancel sets a volatile flag that the transfer
 * loop checks after each chunk, so it can be called from another thread; the transfer's finally
 * block clears it.
 */
package lib.custom.net;

import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FTPManager
{
    public interface IProgress
    {
        /**
         * percent is the bytes held locally over the remote size, rounded up, so a resumed
         * download starts above 0; size is that local byte count.
         */
        void downloadProgress(long percent, long size, FTPFile ftpFile);
        /**
         * Called at the end of each downloadFile call; exception is null only on success, and
         * localFile is null when the remote entry was rejected, or the parent directory when that
         * couldn't be created.
         */
        void downloadComplete(FTPFile ftpFile, File localFile, Exception exception);
    }

    public enum ExceptionType
    {
    }

    private String _user;
    private String _pass;
    private String _host;
    private int _port;
    private FTPClient _client;
    private volatile boolean _cancel = false;

    /**
     * Holds the IOException of the most recent failed connect or downloadPath; a later success
     * does not clear it.
     */
    public Exception lastException;

    public FTPManager(final String host, final int port, final String user, final String pass)
    {
        _user = user;
        _pass = pass;
        _host = host;
        _port = port;
    }

    /**
     * A failed logout is ignored so the socket is still closed, and _client is set to null even
     * when no session was open.
     */
    public void disconnect()
    {
        if (_client != null && _client.isConnected())
        {
            try
            {
                _client.logout();
            }
            catch (IOException e)
            {
                // 登出失败时仍然断开连接
            }
            finally
            {
                try
                {
                    _client.disconnect();
                }
                catch (IOException e)
                {
                    System.out.println("FTP disconnect error");
                }
            }
        }
        _client = null;
    }

    public boolean connect()
    {
        try
        {
            ftpConnect();
            return true;
        }
        catch (IOException e)
        {
            lastException = e;
            return false;
        }
    }

    private void ftpConnect() throws IOException
    {
        // Dropping the old session first keeps one client and connection per manager.
        disconnect();

        _client = new FTPClient();
        _client.setControlEncoding("UTF-8");
        // Timeouts in milliseconds: 15 s to open the control connection, 120 minutes for reads on
        // a data connection, 5 s as the default socket timeout.
        _client.setConnectTimeout(15 * 1000);
        _client.setDataTimeout(120 * 60 * 1000);
        _client.setDefaultTimeout(5 * 1000);

        _client.connect(_host, _port);

        // The reply after connect is the server's greeting; a non-2xx code means it refused the
        // session.
        int reply = _client.getReplyCode();

        // 服务器返回的状态检测，看是否连接成功  
        if (!FTPReply.isPositiveCompletion(reply))
        {
            throw new IOException("ftp connect fail : " + reply);
        }

        _client.login(_user, _pass);

        // 通过返回状态查看是否登陆成功  
        reply = _client.getReplyCode();
        if (!FTPReply.isPositiveCompletion(reply))
        {
            // A rejected login closes the socket here, since the session can't be used.
            _client.disconnect();
            throw new IOException("ftp login fail : " + reply);
        }

        // Makes the client open each data connection to the server rather than wait for the server
        // to connect back.
        _client.enterLocalPassiveMode();

        // 设置文件传送类型为二进制
        _client.setFileType(FTPClient.BINARY_FILE_TYPE);
    }

    // 重新连接并登录服务器
    public boolean downloadPath(final String ftpPath)
    {
        // Opens a fresh client and logs in as connect does; failures are printed and returned as
        // false with the cause in lastException.
        try
        {
            ftpConnect();
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            lastException = e;
            return false;
        }
    }

    // 获得指定路径的所有文件  
    public FTPFile[] getListFiles(final String path)
    {
        // Starts as an empty array so a failed listing returns no entries rather than null.
        FTPFile[] result = new FTPFile[] {};
        try
        {
            result = _client.listFiles(path);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return result;
    }

    // 取消下载  
    public void cancel()
    {
        _cancel = true;
    }

    // 进行文件的下载
    public boolean downloadFile(@NonNull final String ftpPath, @NonNull final FTPFile ftpFile, @NonNull final File localFile, @NonNull final IProgress listener)
    {
        boolean result = false;

        // 目标对象不是文件
        if(!ftpFile.isFile())
        {
            listener.downloadComplete(ftpFile, null, new Exception("目标路径不是文件"));
            return false;
        }

        long startPos = 0;
        long totalSize = ftpFile.getSize();
        // A size of 0 or less, including -1 for an unknown size, is rejected because the percent
        // math divides by it.
        if(totalSize <= 0)
        {
            listener.downloadComplete(ftpFile, null, new Exception("目标文件大小为 0"));
            return false;
        }

        // 创建本地文件的父目录
        if (localFile.getParentFile().exists() || localFile.getParentFile().mkdirs())
        {
            // 获取本地文件大小
            if (localFile.exists())
            {
                // Resume example: a 400-byte local file against a 1000-byte remote file gives
                // startPos 400, so the first 400 bytes are skipped and the rest appended; a local
                // file larger than the remote one can't be a prefix, so it is deleted and the
                // download restarts at 0.
                startPos = localFile.length();
                if (startPos > totalSize)
                {
                    if (!localFile.delete())
                    {
                        listener.downloadComplete(ftpFile, localFile, new Exception("无法删除文件" + localFile.getAbsolutePath()));
                        return false;
                    }
                    startPos = 0;
                }
            }

            // 打开本地文件的输出流
            OutputStream outputStream;
            try
            {
                outputStream = new FileOutputStream(localFile, true);
            }
            catch (FileNotFoundException e)
            {
                listener.downloadComplete(ftpFile, localFile, e);
                return false;
            }

            // 打开服务器文件的输入流
            InputStream inputStream;
            try
            {
                // The offset must be set before retrieveFileStream, which uses it; the remote path
                // joins ftpPath and the entry name with a slash.
                _client.setRestartOffset(startPos); // 设置偏移位置
                inputStream = _client.retrieveFileStream(ftpPath + "/" + ftpFile.getName());
            }
            catch (IOException e)
            {
                try
                {
                    outputStream.close();
                }
                catch (IOException closeException)
                {
                    closeException.printStackTrace();
                }
                listener.downloadComplete(ftpFile, localFile, e);
                return false;
            }

            // 读取服务器数据并保存到本地
            long downloadSize = startPos;
            byte[] b = new byte[4096];
            int nRead;
            // Example: totalSize 1000 gives 10 bytes per percent, so 405 bytes held makes
            // ceil(40.5) = 41; the listener is called only when this whole percent changes.
            final double bytesPerPercent = totalSize / 100.0;
            long oldPercent = 0;
            // A read or write error is reported once, by the finally block below.
            IOException transferException = null;
            try
            {
                while (inputStream != null && (nRead = inputStream.read(b)) != -1)
                {
                    outputStream.write(b, 0, nRead);
                    downloadSize += nRead;
                    double retPercent = (Math.ceil(downloadSize / bytesPerPercent));
                    if (retPercent != oldPercent)
                    {
                        oldPercent = (long) retPercent;
                        listener.downloadProgress(oldPercent, downloadSize, ftpFile);
                        System.out.println(downloadSize + "/" + totalSize);
                    }

                    // The chunk just read is already written, so a cancelled download leaves a
                    // partial local file that a later call resumes from.
                    if (_cancel)
                    {
                        break;
                    }
                }

                // True only when the stream opened and the loop reached end of stream; a cancel or
                // a null stream leaves it false.
                result = !_cancel && inputStream != null;
            }
            catch (IOException e)
            {
                transferException = e;
            }
            finally
            {
                System.out.println(downloadSize + "/" + totalSize + " over1");
                Exception workException = null;
                try
                {
                    outputStream.flush();
                    outputStream.close();
                    if (inputStream != null)
                    {
                        inputStream.close();
                    }
                    // completePendingCommand reads the server's transfer-complete reply and must
                    // follow closing the stream; false means the server did not confirm the
                    // transfer.
                    if (_client.completePendingCommand())
                    {
                        if (!result)
                        {
                            workException = new Exception("用户取消下载");
                        }
                    }
                    else
                    {
                        workException = new Exception("无法关闭下载流");
                    }
                }
                catch (IOException e)
                {
                    workException = e;
                }
                finally
                {
                    // A download whose loop finished is reported as successful even if closing or
                    // the final reply failed; otherwise an error from the loop takes precedence
                    // over one from closing.
                    if(result)
                    {
                        workException = null;
                    }
                    listener.downloadComplete(ftpFile, localFile, transferException != null ? transferException : workException);
                    // Resetting the flag here lets the next download start uncancelled.
                    _cancel = false;
                }
            }
        }
        else
        {
            // Here the parent directory, not the target file, is passed as the local file.
            listener.downloadComplete(ftpFile, localFile.getParentFile(), new Exception("无法创建目录" + localFile.getParentFile().getAbsolutePath()));
        }

        return result;
    }
}
