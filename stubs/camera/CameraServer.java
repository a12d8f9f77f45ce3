// Stand-in for the Wi-Fi camera (a device, not rebuilt): serves the three endpoints of its HTTP API
// that the app calls from a folder. Each subfolder is a dir, its image files are the photos, served
// as they are for both sizes. A missing folder is a camera without a card: it answers errCode 500.
// Run: java stubs/camera/CameraServer.java PORT FOLDER [MODEL]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class CameraServer {

    public static HttpServer start(int port, File folder, String model) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/props", ex -> answer(ex, folder, ",\"model\":\"" + model + "\""));
        server.createContext("/_gr/objs", ex -> answer(ex, folder, ",\"dirs\":" + listDirs(folder)));
        server.createContext("/v1/photos/", ex -> {
            File photo = new File(folder, ex.getRequestURI().getPath().substring("/v1/photos/".length()));
            if (photo.isFile()) {
                send(ex, "image/jpeg", Files.readAllBytes(photo.toPath()));
            } else {
                ex.sendResponseHeaders(404, -1);
                ex.close();
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange ex, File folder, String fields) throws IOException {
        String json = folder.isDirectory()
                ? "{\"errCode\":200,\"errMsg\":\"OK\"" + fields + "}"
                : "{\"errCode\":500,\"errMsg\":\"No card\"}";
        send(ex, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static String listDirs(File folder) {
        StringBuilder json = new StringBuilder("[");
        for (File dir : sorted(folder.listFiles(File::isDirectory))) {
            if (json.length() > 1) json.append(',');
            json.append("{\"name\":\"").append(dir.getName()).append("\",\"files\":[");
            File[] photos = sorted(dir.listFiles(f -> f.isFile() && f.getName().matches("(?i).+\\.(jpe?g|png|dng)")));
            for (int i = 0; i < photos.length; i++) {
                json.append(i > 0 ? "," : "").append("{\"n\":\"").append(photos[i].getName()).append("\"}");
            }
            json.append("]}");
        }
        return json.append(']').toString();
    }

    private static File[] sorted(File[] files) {
        File[] list = files == null ? new File[0] : files;
        Arrays.sort(list);
        return list;
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? args[2] : "Stand-in camera");
        System.out.println("Camera stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
