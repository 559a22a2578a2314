// Stand-in for the theatre's ticket server, which can't be had here: a small working replacement that answers
// ControlActivity's "initialize" and "insert" requests from the data in stubs/tickets.json, keeping the scans
// in memory while it runs. Alone, on port 8080, from the project's root:
// mvn -B -q test-compile exec:java -Dexec.mainClass=ticketserver.TicketServer -Dexec.classpathScope=test -Dexec.arguments=8080
package ticketserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TicketServer {
    private static class Data {
        String key;
        String ticketKey;
        Map<Integer, String> shows;
        JsonArray sales;
    }

    private static class Scan {
        int sale;
        int ticket;
        String station;
        String timestamp;
        int sequence;
        transient int show;
    }

    private static class Request {
        String request;
        int show;
        String signature;
        List<Scan> scans;
        int lastScan;
    }

    private final Gson gson = new Gson();
    private final Data data;
    private final List<Scan> scans = new ArrayList<>();
    private final HttpServer server;

    public TicketServer(int port) throws IOException {
        data = gson.fromJson(Files.readString(Path.of("stubs/tickets.json")), Data.class);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = gson.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), Request.class);
        Map<String, Object> reply = new HashMap<>();
        if (request != null && "initialize".equals(request.request)) {
            if (!data.key.equals(request.signature)) {
                send(exchange, 403, "Onjuiste sleutel");
                return;
            }
            reply.put("sales", data.sales);
            reply.put("scans", scansAfter(request.show, 0));
            reply.put("ticketKey", data.ticketKey);
            reply.put("showName", data.shows.get(request.show));
        } else if (request != null && "insert".equals(request.request)) {
            List<Scan> errors = new ArrayList<>();
            for (Scan scan : request.scans) {
                Scan stored = find(scan);
                if (stored == null) {
                    scan.show = request.show;
                    scan.sequence = scans.size() + 1;
                    scans.add(scan);
                } else if (!stored.station.equals(scan.station) || !stored.timestamp.equals(scan.timestamp)) {
                    errors.add(stored); // the same scan sent again by its station is no error
                }
            }
            reply.put("reply", "ok");
            reply.put("scans", scansAfter(request.show, request.lastScan));
            reply.put("errors", errors);
        } else {
            send(exchange, 400, "Onbekend verzoek");
            return;
        }
        send(exchange, 200, gson.toJson(reply));
    }

    private Scan find(Scan scan) {
        for (Scan stored : scans) {
            if (stored.sale == scan.sale && stored.ticket == scan.ticket) {
                return stored;
            }
        }
        return null;
    }

    private List<Scan> scansAfter(int show, int lastScan) {
        List<Scan> result = new ArrayList<>();
        for (Scan scan : scans) {
            if (scan.show == show && scan.sequence > lastScan) {
                result.add(scan);
            }
        }
        return result;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Ticket server at " + new TicketServer(Integer.parseInt(args[0])).url());
    }
}
