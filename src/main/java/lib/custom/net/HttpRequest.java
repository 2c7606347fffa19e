/*
 * Performs HTTP downloads and form requests on the calling thread or a new one, and hands each
 * outcome to the subclass through complete(Response), which downloadFile and sendRequest both call
 * from their finally blocks. downloadFile streams into a sibling .download file, resuming with a
 * Range header from its length, and renames it to the target only when the transfer ends
 * uncancelled. One volatile cancel flag is shared by both operations; it is checked between reads
 * and reset before complete is called, and a cancel with no call running applies to the next one.
 * With the async methods, complete runs on the background thread.
 */
package lib.custom.net;

import android.support.annotation.NonNull;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.CoreConnectionPNames;

public abstract class HttpRequest {
    public interface IProgress
    {
        /**
         * Called once with percent 0 and size 0 before any data, then after every chunk; percent
         * is rounded up and counts cached bytes, so a resumed download starts above 0.
         */
        void downloadProgress(int percent, long size, long total);
    }

    private volatile boolean _cancel = false;

    public void downloadFileAsync(@NonNull final String url, @NonNull final File file, @NonNull final IProgress listener)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                downloadFile(url, file, listener);
            }
        }).start();
    }

    public void downloadFile(@NonNull String url, @NonNull File file, @NonNull IProgress listener)
    {
        Response resultResponse = new Response(0);
        // Partial data lives beside the target with a .download suffix, so an interrupted download
        // leaves the target untouched and the next call resumes from the cache length.
        File cacheFile = new File(file.getAbsolutePath() + ".download");
        long cachedLength = 0;
        if(!cacheFile.exists())
        {
            File parentFile = cacheFile.getParentFile();
            if(!parentFile.exists())
            {
                parentFile.mkdirs();
            }
            try {
                cacheFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else
        {
            cachedLength = cacheFile.length();
        }

        HttpClient httpClient = new DefaultHttpClient();
        // Socket read timeout of 30 minutes, in milliseconds.
        httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30 * 60000);
        HttpGet get = new HttpGet(url);
        // Example: 400 cached bytes send Range: bytes=400-, asking for everything from offset 400
        // on.
        if(cachedLength > 0)
        {
            // 设置下载的开始点
            get.addHeader(new BasicHeader("Range", "bytes=" + cachedLength + "-"));
            get.addHeader(new BasicHeader("Content-Type", "application/octet-stream"));
        }

        OutputStream outputStream = null;
        try
        {
            HttpResponse response = httpClient.execute(get);
            resultResponse.state = response.getStatusLine().getStatusCode();

            // Any other status, such as 404 or 416, is passed on as state with empty content and
            // nothing written.
            if(resultResponse.state == 200 ||resultResponse.state == 206)
            {
                HttpEntity httpEntity = response.getEntity();
                long totalSize = httpEntity.getContentLength();
                // For a 206 the entity length covers only the remaining bytes, so the cached part
                // is added: 400 cached plus a 600-byte body gives a total of 1000.
                if(resultResponse.state == 206)
                {
                    totalSize += cachedLength;
                }
                // A 200 means the server ignored Range and is sending the whole file, so the cache
                // is dropped and rewritten from the start. A 206 of unknown length keeps it.
                if((httpEntity.getContentLength() >= 0 && cachedLength > totalSize) || resultResponse.state != 206)
                {
                    cachedLength = 0;
                    cacheFile.delete();
                }

                if(listener != null)
                {
                    listener.downloadProgress(0, 0, totalSize);
                }

                double bytesPerPercent = totalSize / 100.0d;
                InputStream inputStream = httpEntity.getContent();
                if(inputStream != null)
                {
                    // Appends only when resuming; after the cache was reset the file is written
                    // from the start.
                    outputStream = new FileOutputStream(cacheFile, cachedLength > 0);
                    byte[] b = new byte[1024];
                    int nRead;
                    long downloadSize = cachedLength;
                    double retPercent = 0;
                    // The cancel flag is tested after each read, so the chunk read at cancel time
                    // is dropped and the cache ends at the last written chunk, ready to resume.
                    while ((nRead = inputStream.read(b)) != -1 && !_cancel)
                    {
                        outputStream.write(b, 0, nRead);
                        downloadSize += nRead;
                        retPercent = (Math.ceil(downloadSize / bytesPerPercent));
                        if(listener != null)
                        {
                            listener.downloadProgress((int) retPercent, downloadSize, totalSize);
                        }
                    }
                    outputStream.flush();
                    outputStream.close();
                    if(!_cancel)
                    {
                        // Only an uncancelled transfer is moved to the target; state becomes 200
                        // even for a 206 response, and content holds the target path.
                        cacheFile.renameTo(file);
                        resultResponse.state = 200;
                        resultResponse.content = file.getAbsolutePath();
                    }
                }
            }
        }
        catch (IOException e)
        {
            // An I/O failure gives state -1 with the message as content, and the cache file is
            // kept for a later resume.
            resultResponse.state = -1;
            resultResponse.content = e.getMessage();
        }
        finally
        {
            // Closes the stream when an exception skipped the close above; after that close this
            // one has no further effect.
            if(outputStream != null)
            {
                try
                {
                    outputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            // Closes the connection and its response stream.
            httpClient.getConnectionManager().shutdown();
            resultResponse.cancel = _cancel;
            // A cancel overrides any other state with -2, and the flag is cleared before complete
            // so the next call starts uncancelled.
            if(_cancel)
            {
                resultResponse.state = -2;
            }

            _cancel = false;
            complete(resultResponse);
        }
    }

    /**
     * Receives each call's outcome on the thread that ran the call.
     */
    abstract public void complete(Response response);
    /**
     * Hook for sendRequest failures; by default it prints the stack trace.
     */
    public void error(Exception exception)
    {
        exception.printStackTrace();
    }

    /**
     * Outcome passed to complete: state is the HTTP status, 200 for a finished download, -1 for an
     * I/O error in a download or in reading a 200 body, -2 for a cancelled download, or 0 when
     * sendRequest failed before a response; content holds the body, the saved path or an error
     * message.
     */
    public static class Response
    {
        public int state;
        public String content;
        public boolean cancel = false;
        /**
         * Milliseconds from the response Date header, 0 when absent; only sendRequest sets it.
         */
        public long timestamp = 0;

        public Response(int state)
        {
            this.state = state;
            this.content = "";
        }

        @Override
        public String toString()
        {
            return content;
        }
    }

    public void sendAsyncRequest(final String url, final Map<String, String> postdata)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendRequest(url, postdata);
            }
        }).start();
    }

    public void sendRequest(String url, Map<String, String> post)
    {
        InputStreamReader rd = null;
        Response response = new Response(0);
        HttpURLConnection conn = null;
        try
        {
            URL uriAPI = new URL(url);
            conn = (HttpURLConnection) uriAPI.openConnection();
            // A null map leaves the connection at its default GET; any map, even an empty one,
            // makes it a POST.
            if(post != null)
            {
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Charset", "UTF-8");
                DataOutputStream dop = new DataOutputStream(conn.getOutputStream());
                boolean first = true;
                // Values are URL-encoded as UTF-8 but keys are written as given; for example {q:
                // "a b"} produces q=a+b.
                for(Map.Entry<String,String> entry : post.entrySet()) {
                    // 参数之间用 & 分隔
                    if(!first) {
                        dop.writeBytes("&");
                    }
                    first = false;
                    dop.writeBytes(entry.getKey() + "="+ URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
                dop.flush();
                dop.close();
            }

            // Reading the status code sends the request and waits for the response.
            response.state = conn.getResponseCode();
            response.timestamp = conn.getHeaderFieldDate("Date", 0);
            if(response.state == 200)
            {
                // The body is decoded with the platform default charset.
                rd = new InputStreamReader(conn.getInputStream());
                BufferedReader reader = new BufferedReader(rd);
                StringBuilder strBuilder = new StringBuilder();
                String line;
                // readLine strips line breaks, so lines are joined without separators; a cancel
                // stops reading and keeps what was read so far.
                while ((line = reader.readLine()) != null && !_cancel) {
                    strBuilder.append(line);
                }

                response.content = strBuilder.toString();
            }
        }
        catch (Exception e)
        {
            // The state keeps its last value, which is 0 if the failure came before a response. A
            // body that fails after a 200 is no success: -1 marks the I/O error, as in downloadFile.
            if(response.state == 200)
            {
                response.state = -1;
            }
            response.content = e.getLocalizedMessage();
            error(e);
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
            if (rd != null)
            {
                try
                {
                    rd.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            // Unlike downloadFile, a cancel here only sets the cancel field and leaves state as
            // the HTTP status.
            response.cancel = _cancel;
            _cancel = false;
            complete(response);
        }
    }

    public void cancel() {
        this._cancel = true;
    }
}
