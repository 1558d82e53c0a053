// Stand-in for the app's update server, which is not in this repository. On loopback it answers the
// status and update calls from a JSON data file, read again on every request, and serves the files of
// the folder "files" beside that data file.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class UpdateServer {

    private final HttpServer server;
    private final File dataFile;

    public UpdateServer(File dataFile, int port) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/app/status", exchange -> answer(exchange, "apps", "appKey"));
        server.createContext("/app/update", exchange -> answer(exchange, "releases", "mchId"));
        server.createContext("/files/", this::sendFile);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Sends the answer that the data file keeps in the section under the request's parameter, or
     * 404 when it has none. A path in the answer's datas that starts with "/" goes out as a URL on
     * this server.
     */
    private void answer(HttpExchange exchange, String section, String parameter) throws IOException {
        JsonObject data;
        try (Reader reader = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            data = new JsonParser().parse(reader).getAsJsonObject();
        }
        JsonElement answer = data.getAsJsonObject(section).get(query(exchange, parameter));
        if (answer == null) {
            send(exchange, 404, new byte[0]);
            return;
        }
        JsonObject datas = answer.getAsJsonObject().getAsJsonObject("datas");
        if (datas != null && datas.has("path") && datas.get("path").getAsString().startsWith("/")) {
            datas.addProperty("path", "http://" + exchange.getRequestHeaders().getFirst("Host") + datas.get("path").getAsString());
        }
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void sendFile(HttpExchange exchange) throws IOException {
        File file = new File(new File(dataFile.getParentFile(), "files"), new File(exchange.getRequestURI().getPath()).getName());
        if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static String query(HttpExchange exchange, String name) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2 && parts[0].equals(name)) {
                return URLDecoder.decode(parts[1], "UTF-8");
            }
        }
        return "";
    }

    /**
     * Sends the body with its Content-Length.
     */
    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
