/*
 * Stand-in for mySend's messaging server, which cannot be had here. Written from what the client
 * sends and handles: it listens on 127.0.0.1 and keeps accounts and queued packets in memory.
 * Frames are a 2-byte big-endian length and a Packet, passed through the project's RC4 streams,
 * which are keyed with the x coordinate of the P-224 point agreed in packets 50 and 51. The licence
 * side (activation 32, validity 18) always refuses.
 *
 * Start: java -cp target/classes stubs/server/MessagingServer.java [port]   (port 6669 by default)
 * Operator lines on standard input: prop USER NAME, account USER on|off, register USER, drop USER.
 */
package server;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.CurvePoint;
import unnamed.DecodingInputStream;
import unnamed.EncryptingOutputStream;
import unnamed.Packet;

public final class MessagingServer {
    private final ServerSocket listener;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, List<Packet>> queues = new HashMap<>();
    private final Map<String, Client> online = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int requestCount;

    public MessagingServer(int port) throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptLoop, "accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 6669;
        MessagingServer server = new MessagingServer(port);
        System.out.println("mySend server stand-in on 127.0.0.1:" + port);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null;) {
            System.out.println(server.operate(line.trim()));
        }
    }

    public int port() {
        return listener.getLocalPort();
    }

    public void close() throws IOException {
        listener.close();
        for (Client client : new ArrayList<>(online.values())) {
            client.close();
        }
    }

    /** Carries out one operator line and says what it did. */
    public String operate(String line) {
        String[] words = line.split("\\s+");
        if (words.length == 3 && words[0].equals("prop")) {
            Packet request = new Packet(88);
            request.addText(String.valueOf(++requestCount));
            request.addText(words[2]);
            deliver(words[1], request);
        } else if (words.length == 3 && words[0].equals("account")) {
            deliver(words[1], new Packet(words[2].equals("on") ? 96 : 97));
        } else if (words.length == 2 && words[0].equals("register")) {
            deliver(words[1], new Packet(49));
        } else if (words.length == 2 && words[0].equals("drop")) {
            Client client;
            synchronized (this) {
                client = online.get(words[1]);
            }
            if (client == null) {
                return words[1] + " is not online";
            }
            client.close();
        } else {
            return "commands: prop USER NAME | account USER on|off | register USER | drop USER";
        }
        return "ok";
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Client client = new Client(listener.accept());
                Thread reader = new Thread(client, "client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Sends the packet to the user at once when online, else queues it for packet 8. */
    private synchronized void deliver(String userId, Packet packet) {
        Client client = online.get(userId);
        if (client != null) {
            client.send(packet);
        } else {
            queues.computeIfAbsent(userId, k -> new ArrayList<>()).add(packet);
        }
    }

    private synchronized boolean exists(String userId) {
        return passwords.containsKey(userId);
    }

    private static Packet reply(int kind, String... texts) {
        Packet packet = new Packet(kind);
        for (String text : texts) {
            packet.addText(text);
        }
        return packet;
    }

    private final class Client implements Runnable {
        private final Socket socket;
        private final DecodingInputStream in;
        private final EncryptingOutputStream out;
        private String userId;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            in = new DecodingInputStream(socket.getInputStream());
            out = new EncryptingOutputStream(socket.getOutputStream());
        }

        public void run() {
            try {
                DataInputStream frames = new DataInputStream(in);
                while (true) {
                    byte[] frame = new byte[frames.readUnsignedShort()];
                    frames.readFully(frame);
                    handle(new Packet(frame));
                }
            } catch (IOException | RuntimeException e) {
                close();
            }
        }

        synchronized void send(Packet packet) {
            byte[] data = packet.serialize();
            try {
                out.write(data.length >> 8);
                out.write(data.length & 0xFF);
                out.write(data, 0, data.length);
                out.flush();
            } catch (IOException e) {
                try {
                    socket.close(); // the reader thread ends and cleans up
                } catch (IOException ignored) {
                }
            }
        }

        void close() {
            synchronized (MessagingServer.this) {
                if (userId != null && online.get(userId) == this) {
                    online.remove(userId);
                }
            }
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        private void handle(Packet packet) throws IOException {
            switch (packet.kind) {
                case 50: {
                    byte[] scalar = new byte[28];
                    random.nextBytes(scalar);
                    byte[] shared = new CurvePoint(packet.getItem(0)).scalarMultiply(scalar).xToBytes();
                    Packet answer = new Packet(51);
                    answer.addItem(new CurvePoint().scalarMultiply(scalar).toBytes());
                    synchronized (this) {
                        send(answer);
                        in.setKey(shared);
                        out.setKey(shared);
                    }
                    break;
                }
                case 36: {
                    String id = packet.getText(0);
                    String status;
                    synchronized (MessagingServer.this) {
                        if (id.isEmpty()) {
                            status = "ERROR";
                        } else if (passwords.containsKey(id)) {
                            status = "EXISTING";
                        } else {
                            passwords.put(id, packet.getText(1));
                            status = "OK";
                        }
                    }
                    send(reply(37, status));
                    break;
                }
                case 65: {
                    String id = packet.getText(0);
                    List<Packet> queued;
                    synchronized (MessagingServer.this) {
                        if (!packet.getText(1).equals(passwords.get(id))) {
                            close();
                            return;
                        }
                        userId = id;
                        Client before = online.put(id, this);
                        if (before != null && before != this) {
                            before.close();
                        }
                        queued = queues.computeIfAbsent(id, k -> new ArrayList<>());
                    }
                    int count = queued.size();
                    long now = System.currentTimeMillis();
                    Packet answer = new Packet(66);
                    answer.addItem(new byte[] {(byte) (count >> 8), (byte) count});
                    byte[] time = new byte[8];
                    for (int i = 0; i < 8; i++) {
                        time[i] = (byte) (now >>> (56 - 8 * i));
                    }
                    answer.addItem(time);
                    send(answer);
                    break;
                }
                case 8: {
                    Packet next = null;
                    synchronized (MessagingServer.this) {
                        List<Packet> queued = queues.get(userId);
                        if (queued != null && !queued.isEmpty()) {
                            next = queued.remove(0);
                        }
                    }
                    if (next != null) {
                        send(next);
                    }
                    break;
                }
                case 57:
                    send(new Packet(64));
                    break;
                case 72: {
                    String to = packet.getText(0);
                    if (!exists(to)) {
                        send(reply(73, "NO SUCH USER"));
                        break;
                    }
                    Packet message = new Packet(34);
                    message.addItem(packet.getItem(1));
                    message.addText(userId);
                    boolean isOnline;
                    synchronized (MessagingServer.this) {
                        isOnline = online.containsKey(to);
                        deliver(to, message);
                    }
                    send(reply(73, isOnline ? "USER ONLINE" : "USER OFFLINE"));
                    break;
                }
                case 24: {
                    String to = packet.getText(0);
                    if (!exists(to)) {
                        send(new Packet(25));
                        break;
                    }
                    send(reply(25, to));
                    deliver(to, packet);
                    break;
                }
                case 22:
                    deliver(packet.getText(0), packet);
                    send(new Packet(23));
                    break;
                case 18:
                case 32:
                    send(reply(33, "REFUSED"));
                    break;
                case 89:
                    System.out.println("89 from " + userId + ": request " + packet.getText(0)
                            + " = " + packet.getText(1));
                    break;
                default:
                    // 73 acknowledges 34, 22 and 24: nothing to answer.
                    break;
            }
        }
    }
}
