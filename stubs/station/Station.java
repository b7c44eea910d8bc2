/*
 * Stand-in for the command station (a device, not available here), run on this machine:
 * serves /config/*.cs2, /icons/ and function pictures from a folder over HTTP (port 80, or
 * -Dstation.http), /config/geraet.vrs with its serial, accepts TCP 15731 clients, sends every
 * frame it gets on UDP 15731 back to them as the station's answer (loco queries answered from its
 * state of speeds, directions and functions), answers the "lokstat" and
 * "magstat" config requests with a zlib stream of its state, and announces itself once a second
 * by a datagram to UDP 15730 on 127.0.0.1.
 *
 *     java -cp target/classes station.Station src/main/assets/demo
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.DeflaterOutputStream;

public class Station {
    public static final String SERIAL = "60001";

    final File folder;
    final List<Socket> clients = new ArrayList<Socket>();
    // loco uid -> name, from the folder's lokomotive.cs2
    final Map<Integer, String> locoNames = new HashMap<Integer, String>();
    final Map<Integer, Integer> speeds = new TreeMap<Integer, Integer>();
    final Map<Integer, Integer> directions = new TreeMap<Integer, Integer>();
    // loco uid << 8 | function number -> value
    final Map<Integer, Integer> functions = new HashMap<Integer, Integer>();
    // article number -> state
    final Map<Integer, Integer> articles = new TreeMap<Integer, Integer>();
    // every frame received, for whoever wants to look
    public final List<byte[]> received = new ArrayList<byte[]>();
    HttpServer http;
    ServerSocket tcp;
    DatagramSocket udp;
    volatile boolean running = true;

    public Station(File folder) throws IOException {
        this.folder = folder;
        String uid = null;
        for (String line : Files.readAllLines(new File(folder, "lokomotive.cs2").toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith(" .uid=")) uid = line.substring(6);
            if (line.startsWith(" .name=") && uid != null) locoNames.put(Integer.decode(uid), line.substring(7));
            if (line.compareTo("lokomotive") == 0) uid = null;
        }
        Integer id = null;
        for (String line : Files.readAllLines(new File(folder, "magnetartikel.cs2").toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith(" .id=")) articles.put(id = Integer.decode(line.substring(5)), 0);
            if (line.startsWith(" .stellung=") && id != null) articles.put(id, Integer.decode(line.substring(11)));
        }
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(Integer.getInteger("station.http", 80)), 0);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.start();
        tcp = new ServerSocket(15731);
        udp = new DatagramSocket(15731);
        thread(new Runnable() {
            public void run() {
                while (running) {
                    try {
                        Socket client = tcp.accept();
                        synchronized (clients) {
                            clients.add(client);
                        }
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
        thread(new Runnable() {
            public void run() {
                byte[] data = new byte[13];
                while (running) {
                    try {
                        DatagramPacket packet = new DatagramPacket(data, 13);
                        udp.receive(packet);
                        handleFrame(data.clone());
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
        thread(new Runnable() {
            public void run() {
                while (running) {
                    try (DatagramSocket socket = new DatagramSocket()) {
                        // The announcement goes only to UDP 15730 on this machine's loopback
                        // address, while a real station is a separate device on the network.
                        byte[] hello = {0, 0x31, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0};
                        socket.send(new DatagramPacket(hello, 13, InetAddress.getLoopbackAddress(), 15730));
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        });
    }

    public void stop() {
        running = false;
        http.stop(0);
        udp.close();
        try {
            tcp.close();
            synchronized (clients) {
                for (Socket client : clients) client.close();
            }
        } catch (IOException ignored) {
        }
    }

    static void thread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (path.compareTo("/config/geraet.vrs") == 0) {
            // The serial is always the fixed SERIAL constant, where a real station reports its own
            // serial number.
            body = ("[geraet]\nversion\n .minor=1\ngeraet\n .sernum=" + SERIAL + "\n").getBytes(StandardCharsets.UTF_8);
        } else if (!path.contains("..")) {
            // /config/X and the pictures under /icons/ or /images/cs2/fcticons/ come from the folder
            File file = new File(folder, path.replaceFirst("^/(config|icons|images/cs2/fcticons)/", ""));
            if (file.isFile()) body = Files.readAllBytes(file.toPath());
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    public static int toInt(byte[] frame, int from, int count) {
        int value = 0;
        for (int i = from; i < from + count; i++) value = (value << 8) | (frame[i] & 0xFF);
        return value;
    }

    synchronized void handleFrame(byte[] frame) throws IOException {
        received.add(frame.clone());
        int command = frame[1] & 0xFF;
        if (command == 64) {
            String request = new String(frame, 5, 8, StandardCharsets.US_ASCII).trim();
            if (request.startsWith("lokstat")) sendStream(lokstat());
            if (request.startsWith("magstat")) sendStream(magstat());
            return;
        }
        int uid = toInt(frame, 5, 4);
        // a loco command with parameters sets, one without them asks: the answer carries the state
        if (command == 8 && frame[4] >= 6) speeds.put(uid, toInt(frame, 9, 2));
        if (command == 8 && frame[4] == 4) {
            int speed = speeds.containsKey(uid) ? speeds.get(uid) : 0;
            frame[4] = 6;
            frame[9] = (byte) (speed >> 8);
            frame[10] = (byte) speed;
        }
        if (command == 10 && frame[4] >= 5) {
            directions.put(uid, frame[9] & 0xFF);
            speeds.put(uid, 0);
        }
        if (command == 10 && frame[4] == 4) {
            frame[4] = 5;
            frame[9] = (byte) (directions.containsKey(uid) ? directions.get(uid) : 1);
        }
        int function = (uid << 8) | (frame[9] & 0xFF);
        if (command == 12 && frame[4] >= 6) functions.put(function, frame[10] & 0xFF);
        if (command == 12 && frame[4] == 5) {
            frame[4] = 6;
            frame[10] = (byte) (functions.containsKey(function) ? functions.get(function) : 0);
        }
        if (command == 0x16) {
            int article = uid >= 14336 ? uid - 14336 + 1 : uid - 12288 + 1;
            if (frame[10] == 1) articles.put(article, frame[9] & 0xFF);
        }
        if (command == 0x60) frame[9] = 1;
        frame[1] = (byte) (command | 1);
        send(frame);
    }

    String lokstat() {
        StringBuilder text = new StringBuilder("[lokstatus]\n");
        for (Map.Entry<Integer, String> loco : locoNames.entrySet()) {
            text.append("lokomotive\n .name=").append(loco.getValue()).append('\n');
            Integer direction = directions.get(loco.getKey());
            if (direction != null) text.append(" .richtung=").append(direction).append('\n');
            Integer speed = speeds.get(loco.getKey());
            text.append(" .velocity=").append(speed == null ? 0 : speed).append('\n');
        }
        return text.toString();
    }

    String magstat() {
        StringBuilder text = new StringBuilder("[magnetartikel]\n");
        for (Map.Entry<Integer, Integer> article : articles.entrySet()) {
            text.append("artikel\n .id=").append(article.getKey()).append("\n .stellung=").append(article.getValue()).append('\n');
        }
        return text.toString();
    }

    /** Config data: a DLC 6 frame with the size, then DLC 8 frames of 4 length bytes and zlib data. */
    void sendStream(String text) throws IOException {
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
        data.write(new byte[] {(byte) (plain.length >> 24), (byte) (plain.length >> 16), (byte) (plain.length >> 8), (byte) plain.length});
        DeflaterOutputStream zip = new DeflaterOutputStream(data);
        zip.write(plain);
        zip.close();
        byte[] stream = data.toByteArray();
        int size = stream.length;
        send(new byte[] {0, 66, 0, 0, 6, (byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0, 0});
        for (int pos = 0; pos < size; pos += 8) {
            byte[] frame = {0, 66, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0};
            System.arraycopy(stream, pos, frame, 5, Math.min(8, size - pos));
            send(frame);
        }
    }

    void send(byte[] frame) {
        synchronized (clients) {
            for (Socket client : new ArrayList<Socket>(clients)) {
                try {
                    client.getOutputStream().write(frame);
                    client.getOutputStream().flush();
                } catch (IOException e) {
                    clients.remove(client);
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Station station = new Station(new File(args.length > 0 ? args[0] : "src/main/assets/demo"));
        station.start();
        System.out.println("Station stand-in on 127.0.0.1 (serial " + SERIAL + "), Ctrl-C to stop");
        Thread.currentThread().join();
    }
}
