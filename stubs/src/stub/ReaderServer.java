/*
 * Answers the app's HTTP requests locally from a data folder. handle picks each response by
 * request path: a file, a zip built from a folder, or a refusal encrypted with the same SHA-256
 * and MD5 AES/CBC scheme as JSONEncrypt. start must run before any request and stop afterwards.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app's server, which can't be had here. It serves, from the files of a data
 * folder (stubs/data):
 * <ul>
 * <li>GET /glpt/registrationAction!registerSubject.action?software_type_value=NAME: the subject
 * catalogue of that software, subjects/NAME.json, or [] for another software;</li>
 * <li>GET /data/ID/ico/NAME[@Nx].png: the subject's icon, ID/ico/NAME.png, for every density;</li>
 * <li>GET /AppData/ID/data/ID.zip: the folder ID/package zipped on request, 404 without it;</li>
 * <li>GET /AppData/update/NAME.htm: the newest app version, update/NAME.htm; no update package
 * exists here, so NAME.zip is 404;</li>
 * <li>the licence server, register and registerSubjectByImeiStypeOs: always refuses, answering in
 * the app's JSONEncrypt cipher.</li>
 * </ul>
 * Start: java stubs/src/stub/ReaderServer.java [data folder] [port]. The app's hosts reach it
 * through stubs/hosts, given to the JVM as -Djdk.net.hosts.file.
 */
public class ReaderServer {
    public static final int PORT = 8080;
    /** The key that the app's JSONEncrypt shares with the server. */
    private static final String ENCRYPT_KEY = "ENCRYPT_KEY_PLACEHOLDER";
    /**
     * The key size is fixed at 32, so the AES key is the whole SHA-256 digest. JSONEncrypt instead
     * cuts the digest to the size its constructor receives. The app and this server therefore read
     * each other's data only when the app builds JSONEncrypt with size 32.
     */
    private static final int KEY_SIZE = 32;
    private static final Pattern ICON = Pattern.compile("/data/(\\d+)/ico/(.+?)(@[0-9.]+x)?\\.png");
    private static final Pattern PACKAGE = Pattern.compile("/AppData/(\\d+)/data/\\1\\.zip");
    private static final Pattern VERSION = Pattern.compile("/AppData/update/(\\w+)\\.htm");

    private final File _data;
    private HttpServer _server;

    public ReaderServer(File data) {
        _data = data;
    }

    public static void main(String[] args) throws IOException {
        File data = new File(args.length > 0 ? args[0] : "stubs/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
        new ReaderServer(data).start(port);
        System.out.println("Reader server stand-in on 127.0.0.1:" + port + ", data from " + data);
    }

    public void start(int port) throws IOException {
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        _server.createContext("/", this::handle);
        _server.start();
    }

    public void stop() {
        _server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Matcher m;
        try {
            if (path.equals("/glpt/registrationAction!registerSubject.action")) {
                File subjects = new File(_data, "subjects/" + query.getOrDefault("software_type_value", "") + ".json");
                boolean known = query.getOrDefault("software_type_value", "").matches("\\w+") && subjects.isFile();
                send(exchange, 200, known ? Files.readAllBytes(subjects.toPath()) : "[]".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/glpt/registrationAction!register.action")) {
                refuse(exchange, query, "注册码无效或已被使用，请核对后重试");
            } else if (path.equals("/glpt/registrationAction!registerSubjectByImeiStypeOs.action")) {
                refuse(exchange, query, "本设备没有注册记录");
            } else if ((m = ICON.matcher(path)).matches()) {
                sendFile(exchange, new File(_data, m.group(1) + "/ico/" + m.group(2) + ".png"));
            } else if ((m = PACKAGE.matcher(path)).matches()) {
                File folder = new File(_data, m.group(1) + "/package");
                if (folder.isDirectory()) {
                    send(exchange, 200, zip(folder, m.group(1)));
                } else {
                    send(exchange, 404, new byte[0]);
                }
            } else if ((m = VERSION.matcher(path)).matches()) {
                sendFile(exchange, new File(_data, "update/" + m.group(1) + ".htm"));
            } else {
                send(exchange, 404, new byte[0]);
            }
        } catch (GeneralSecurityException e) {
            send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The licence server never registers: it answers success false with a message. */
    private void refuse(HttpExchange exchange, Map<String, String> query, String message) throws IOException, GeneralSecurityException {
        String request = decode(query.getOrDefault("data", ""), query.getOrDefault("key", ""));
        if (request == null || !request.startsWith("{")) {
            message = "请求数据无效";
        }
        String key = randomKey(16);
        String answer = "{\"success\":false,\"msg\":\"" + message + "\"}";
        String body = "{\"data\":\"" + encode(answer, key) + "\",\"key\":\"" + key + "\"}";
        send(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }

    private static byte[] zip(File folder, String root) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            addToZip(out, folder, root);
        }
        return bytes.toByteArray();
    }

    private static void addToZip(ZipOutputStream out, File file, String name) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            Arrays.sort(children);
            for (File child : children) {
                addToZip(out, child, name + "/" + child.getName());
            }
        } else {
            out.putNextEntry(new ZipEntry(name));
            out.write(Files.readAllBytes(file.toPath()));
            out.closeEntry();
        }
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String randomKey(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    private static String encode(String text, String key) throws GeneralSecurityException {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Null when the data was not encrypted with the shared key and this random key. */
    private static String decode(String data, String key) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return null;
        }
    }

    /** AES/CBC: key from SHA-256 of the shared key and the random key, IV from MD5 of the random key. */
    private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
        byte[] secret = MessageDigest.getInstance("SHA-256").digest((ENCRYPT_KEY + key).getBytes(StandardCharsets.UTF_8));
        byte[] iv = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(secret, KEY_SIZE), "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
