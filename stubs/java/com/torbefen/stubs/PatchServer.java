package com.torbefen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the update server updates.example and the patch server patch.game.example, a
 * game's servers that are not rebuilt here. One HTTPS server on 127.0.0.1:443 serves a folder,
 * honours "Range: bytes=N-" with 206 and Content-Range, and answers a catalog request
 * /patch/mobile/client-PROFILE-channel.json with the signed document made from the payload file
 * at that path, signed with the stand-in publisher's key (stubs/publisher-key.der). The hosts
 * file stubs/hosts and the trust store stubs/truststore.p12 point the app at it.
 */
public final class PatchServer {
    private static final Pattern CATALOG = Pattern.compile("/patch/mobile/client-[a-z]+-channel\\.json");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static HttpsServer server;
    private static volatile Path root;

    private PatchServer() {}

    /** Serves the folder, starting the server if it is not up. */
    public static synchronized void serve(Path folder) throws Exception {
        root = folder.toAbsolutePath().normalize();
        if (server != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream("stubs/server.p12")) {
            keys.load(input, PASSWORD);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 8);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", PatchServer::answer);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** The catalog document for a payload: {"payload": base64, "signature": base64}. */
    public static byte[] signed(byte[] payload) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Files.readAllBytes(Paths.get("stubs/publisher-key.der")))));
        signer.update(payload);
        Base64.Encoder base64 = Base64.getEncoder();
        return ("{\"payload\":\"" + base64.encodeToString(payload) + "\",\"signature\":\""
                + base64.encodeToString(signer.sign()) + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            Path file = root.resolve(path.substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            if (CATALOG.matcher(path).matches()) {
                body = signed(body);
            }
            int status = 200;
            String range = exchange.getRequestHeaders().getFirst("Range");
            Matcher from = range == null ? null : RANGE.matcher(range);
            if (from != null && from.matches()) {
                int start = Integer.parseInt(from.group(1));
                if (start >= body.length) {
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + start + "-" + (body.length - 1) + "/" + body.length);
                body = Arrays.copyOfRange(body, start, body.length);
                status = 206;
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
