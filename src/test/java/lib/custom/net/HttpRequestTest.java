/*
 * Checks that HttpRequest.downloadFile resumes into a ".download" file next to the target. When
 * the server answers 206 without a content length, the cached bytes are kept and the new ones
 * follow them in the target, and complete reports state 200.
 */
package lib.custom.net;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpRequestTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void resumedDownloadOfUnknownLengthKeepsTheCachedStart() throws Exception {
        // Port 0 picks a free port. The handler ignores the request and always answers 206 with
        // "world".
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(206, 0); // chunked: no content length
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("world".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        File file = new File(temp.getRoot(), "data.zip");
        // "hello " is the cached start that downloadFile finds beside the target.
        Files.write(new File(file.getPath() + ".download").toPath(), "hello ".getBytes(StandardCharsets.UTF_8));
        // The array lets the anonymous subclass hand back the response. The asserts read it right
        // after downloadFile returns, so the test relies on complete being called within that
        // call.
        HttpRequest.Response[] result = new HttpRequest.Response[1];
        try {
            new HttpRequest() {
                @Override
                public void complete(Response response) {
                    result[0] = response;
                }
            }.downloadFile("http://127.0.0.1:" + server.getAddress().getPort() + "/data.zip", file, null);
        } finally {
            // finally stops the server even if the download throws.
            server.stop(0);
        }
        // The state is 200 although the server sent 206.
        assertEquals(200, result[0].state);
        assertEquals("hello world", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
