// Stand-in for the home-automation server (not rebuilt): serves a site folder on 127.0.0.1.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

/**
 * Stand-in for the home-automation server that the app's projects point at; the real server is
 * not rebuilt. It serves a site folder on 127.0.0.1:
 * <ul>
 * <li>GET /smartdomuspad/modules/system/dpadaction.php?op=getConfigurationJSON: the folder's
 * configuration.json;</li>
 * <li>GET /smartdomuspad/modules/system/dpadaction.php?op=suiteDownload: the folder's suite/
 * directory, packed as a tar.gz on each request;</li>
 * <li>any other path: that file of the folder, or 404.</li>
 * </ul>
 * Run: IkonServer [port [site folder]]; by default port 8088 (the tutorial project's) and
 * stubs/server/site.
 */
public class IkonServer implements HttpHandler {

    static final String ACTION_PATH = "/smartdomuspad/modules/system/dpadaction.php";

    private final File site;
    private final HttpServer server;

    public IkonServer(int port, File site) throws IOException {
        this.site = site;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        byte[] body = null;
        if (ACTION_PATH.equals(path) && "op=getConfigurationJSON".equals(query)) {
            body = read(new File(site, "configuration.json"));
        } else if (ACTION_PATH.equals(path) && "op=suiteDownload".equals(query)) {
            body = packSuite(new File(site, "suite"));
        } else if (!path.contains("..")) {
            body = read(new File(site, path));
        }

        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    private static byte[] read(File file) throws IOException {
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    private static byte[] packSuite(File suite) throws IOException {
        if (!suite.isDirectory()) return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes));
        addFiles(tar, suite, "");
        tar.close();
        return bytes.toByteArray();
    }

    private static void addFiles(TarArchiveOutputStream tar, File dir, String prefix) throws IOException {
        for (File file : dir.listFiles()) {
            String name = prefix + file.getName();
            if (file.isDirectory()) {
                tar.putArchiveEntry(new TarArchiveEntry(file, name + "/"));
                tar.closeArchiveEntry();
                addFiles(tar, file, name + "/");
            } else {
                tar.putArchiveEntry(new TarArchiveEntry(file, name));
                tar.write(Files.readAllBytes(file.toPath()));
                tar.closeArchiveEntry();
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        File site = new File(args.length > 1 ? args[1] : "stubs/server/site");
        IkonServer server = new IkonServer(port, site);
        server.start();
        System.out.println("Serving " + site.getAbsolutePath() + " on http://127.0.0.1:" + server.getPort());
    }
}
