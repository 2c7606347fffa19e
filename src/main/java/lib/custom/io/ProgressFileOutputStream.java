/*
 * Writes to a file like FileOutputStream while counting the bytes passed to the two array write
 * methods, and after each such write reports the running count and a caller-supplied total to an
 * optional listener. In append mode the count starts at the file's existing length, so progress
 * covers the whole file rather than only this session.
 */
package lib.custom.io;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ProgressFileOutputStream extends FileOutputStream
{
    public interface ProgressListener
    {
        void completeProgress(long pos, long total);
    }

    private long _localSize = 0;
    private long _totalSize = 0;
    private ProgressListener mListener;

    public ProgressFileOutputStream(File file, boolean append, long totalSize, ProgressListener listener) throws FileNotFoundException
    {
        super(file, append);

        if(append)
        {
            // Example: appending to a 300-byte file with totalSize 1000 makes the first report 300
            // plus the bytes of that write.
            _localSize = file.length();
        }
        _totalSize = totalSize;
        mListener = listener;
    }

    @Override
    public void write(byte[] buffer, int offset, int byteCount) throws IOException
    {
        super.write(buffer, offset, byteCount);

        // progress update
        _localSize += byteCount;
        if(mListener != null)
        {
            mListener.completeProgress(_localSize, _totalSize);
        }
    }

    @Override
    public void write(byte[] buffer) throws IOException
    {
        super.write(buffer);

        // progress update
        _localSize += buffer.length;
        if(mListener != null)
        {
            mListener.completeProgress(_localSize, _totalSize);
        }
    }

    @Override
    protected void finalize() throws IOException
    {
        super.finalize();
        Log.e(getClass().getName(), "finalize:" + _localSize);
    }
}
