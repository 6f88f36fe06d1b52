/* Stand-in for the outside HTTP servers the app calls: the app-version service and its APK download
 * (activity/start/UpdatePresenter), the upgrade packages named in assets local.xml
 * (wifi/VersionInfoActionActivity) and the open-source page (Configuration.json openSourceUrl). */
package standin.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * A plain file server on a loopback address. GET /a/b answers with the file root/a/b; a folder
 * answers with the only file it holds (local.xml names package folders, not files); anything
 * else is 404. Tests start it in-process; {@link #main} runs it on its own.
 */
public final class HttpStandIn {
    private final File root;
    private final HttpServer server;

    public HttpStandIn(File root, String host, int port) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The bound port (useful when started on port 0). */
    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        File file = resolve(exchange.getRequestURI().getPath());
        if (!"GET".equals(exchange.getRequestMethod()) || file == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /** The file a path names inside the root, or null (outside the root, missing, or an ambiguous folder). */
    private File resolve(String path) throws IOException {
        File file = new File(root, path).getCanonicalFile();
        if (!file.toPath().startsWith(root.toPath())) {
            return null;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles(File::isFile);
            if (files == null || files.length != 1) {
                return null;
            }
            file = files[0];
        }
        return file.isFile() ? file : null;
    }

    /** Arguments: [root folder (stubs/http)] [host (127.0.0.1)] [port (8080)]. */
    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 0 ? args[0] : "stubs/http");
        String host = args.length > 1 ? args[1] : "127.0.0.1";
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 8080;
        HttpStandIn standIn = new HttpStandIn(root, host, port);
        standIn.start();
        System.out.println("HTTP stand-in serving " + root + " on http://" + host + ":" + standIn.getPort() + "/");
    }
}
