// Stand-in for the app's profile server (none can be had here): serves a data folder with one folder
// per tag. X-Tag-ID picks the folder; the reply is the first .ovpn file there, by name, whose ip (the
// host of its remote line) is not X-IP, as {"data":[{"ip":"...","ovpn":"<Base64 of the file>"}]}.
package profileserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

public class ProfileServer {

    public static HttpServer start(int port, File data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> reply(exchange, data));
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, File data) throws IOException {
        String tag = exchange.getRequestHeaders().getFirst("X-Tag-ID");
        String lastIp = exchange.getRequestHeaders().getFirst("X-IP");
        File[] profiles = tag == null ? null : new File(data, tag).listFiles((dir, name) -> name.endsWith(".ovpn"));
        String body = null;
        if (profiles != null) {
            Arrays.sort(profiles);
            for (File profile : profiles) {
                byte[] config = Files.readAllBytes(profile.toPath());
                String ip = remoteHost(new String(config, StandardCharsets.UTF_8));
                if (ip != null && !ip.equals(lastIp)) {
                    body = "{\"data\":[{\"ip\":\"" + ip + "\",\"ovpn\":\""
                            + Base64.getEncoder().encodeToString(config) + "\"}]}";
                    break;
                }
            }
        }
        byte[] bytes = (body == null ? "{}" : body).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String remoteHost(String config) {
        for (String line : config.split("\n")) {
            String[] words = line.trim().split("\\s+");
            if (words.length > 1 && words[0].equals("remote")) {
                return words[1];
            }
        }
        return null;
    }
}
