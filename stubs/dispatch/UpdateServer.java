/*
 * Stand-in for the company's update server (the web address the dispatch server gives as
 * PDAUpdateUrl, which can't be had here). A plain HTTP server on 127.0.0.1 that serves, under the
 * address's path, the version text CmsAndroidLatestVersion.txt (the latest version name) and the
 * package CmsAndroidLatestVersion.apk, which it makes at start: a zip holding that version name.
 *
 * Started by DispatchServer.main from the data's PDAUpdateUrl and "updates" version; as a plain
 * program its arguments are PORT VERSION (path /updates).
 */
package dispatch;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateServer {

    private final HttpServer server;
    private final String path;

    public UpdateServer(int port, String path, String version) throws IOException {
        this.path = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        serve("/CmsAndroidLatestVersion.txt", (version + "\n").getBytes(StandardCharsets.UTF_8));
        serve("/CmsAndroidLatestVersion.apk", makePackage(version));
        server.start();
        DispatchServer.log("updates: version " + version + " at " + url());
    }

    /** Starts the update server the data's company address names, when it is on this machine. */
    public static UpdateServer startFor(JSONObject data) throws JSONException, IOException {
        URL address = new URL(data.getJSONObject("company").getString("PDAUpdateUrl"));
        if (!"127.0.0.1".equals(address.getHost())) {
            return null;
        }
        return new UpdateServer(address.getPort(), address.getPath(), data.getJSONObject("updates").getString("version"));
    }

    public static void main(String[] args) throws Exception {
        new UpdateServer(Integer.parseInt(args[0]), "/updates", args[1]);
    }

    /** The address to give as PDAUpdateUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(String name, byte[] body) {
        server.createContext(path + name, exchange -> {
            DispatchServer.log("updates: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private static byte[] makePackage(String version) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(version.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
