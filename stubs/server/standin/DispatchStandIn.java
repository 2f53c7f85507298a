// Stand-in for the taxi dispatch server, which cannot be had here. Plain Java, loopback only.
// It speaks the client's protocol (one JSON object per line over TCP, plus the HTTP server list,
// /GetPicture and the statistics POST), answers from what the client sends and from
// stubs/server/dispatch-data.json, and plays the dispatcher through its own small API
// (assignDriver, setTimeToClient, closeOrder, rejectOrder, pushAds).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DispatchStandIn {
    public static final String DATA_FILE = "stubs/server/dispatch-data.json";
    private static DispatchStandIn instance;

    private final JSONObject data;
    private final int httpPort;
    private final int[] tcpPorts;
    private HttpServer http;
    private final ServerSocket[] listeners;
    private final List<Session> sessions = new ArrayList<>();
    private final List<String> received = new ArrayList<>();
    private final List<String> statistics = new ArrayList<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> signedIn = new HashMap<>();
    private final Map<Integer, Order> orders = new LinkedHashMap<>();
    private final Map<String, JSONObject> drivers = new LinkedHashMap<>();
    private final JSONArray ads = new JSONArray();
    private final SecureRandom random = new SecureRandom();
    private int nextOrderKey = 101;
    private int nextAdKey = 100;
    private boolean serverListAvailable = true;
    private long replyDelay = 0;

    static class Session {
        final Socket socket;
        final int port;
        String login = "";

        Session(Socket socket, int port) {
            this.socket = socket;
            this.port = port;
        }

        synchronized void send(String line) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                // the client has gone; its reader ends the session
            }
        }
    }

    static class Order {
        int key;
        String login;
        JSONArray address = new JSONArray();
        JSONArray reqi = new JSONArray();
        String rate = "0";
        String price = "0";
        String predv = "0", predvDate = "", predvTime = "";
        String comment = "";
        String created;
        String state = "Accepted";
        String driverKey = "";
        int timeToClient = 0;
        boolean closed, rejected;
        String reviewText = "", reviewRating = "0";
    }

    public DispatchStandIn(String dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        httpPort = data.getInt("HTTP_PORT");
        JSONArray ports = data.getJSONArray("TCP_PORTS");
        tcpPorts = new int[ports.length()];
        for (int i = 0; i < ports.length(); i++) tcpPorts[i] = ports.getInt(i);
        listeners = new ServerSocket[tcpPorts.length];
        loadDynamicData();
    }

    /** The one stand-in of this JVM, started on first use. */
    public static synchronized DispatchStandIn get() throws Exception {
        if (instance == null) {
            instance = new DispatchStandIn(DATA_FILE);
            instance.start();
        }
        return instance;
    }

    private void loadDynamicData() throws JSONException {
        drivers.clear();
        JSONArray list = data.getJSONArray("DRIVERS");
        for (int i = 0; i < list.length(); i++) {
            JSONObject d = new JSONObject(list.getJSONObject(i).toString());
            drivers.put(d.getString("KEY"), d);
        }
        while (ads.length() > 0) ads.remove(0);
        JSONArray a = data.getJSONArray("ADS");
        for (int i = 0; i < a.length(); i++) ads.put(a.getJSONObject(i));
    }

    public synchronized void start() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/servers", this::serveServerList);
        http.createContext("/statistics", this::serveStatistics);
        http.createContext("/GetPicture", this::servePicture);
        http.start();
        for (int i = 0; i < tcpPorts.length; i++) openPort(i);
    }

    private void openPort(int index) throws IOException {
        final ServerSocket listener = new ServerSocket();
        listener.setReuseAddress(true);
        // A port closed a moment ago is freed only when its accept thread has left.
        for (int tries = 0; ; tries++) {
            try {
                listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), tcpPorts[index]));
                break;
            } catch (IOException e) {
                if (tries == 100) throw e;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
        listeners[index] = listener;
        final int port = tcpPorts[index];
        Thread t = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket s = listener.accept();
                    Session session = new Session(s, port);
                    synchronized (DispatchStandIn.this) {
                        sessions.add(session);
                    }
                    Thread reader = new Thread(() -> read(session), "stand-in session " + port);
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stand-in tcp " + port);
        t.setDaemon(true);
        t.start();
    }

    public synchronized void stop() {
        http.stop(0);
        for (int i = 0; i < listeners.length; i++) closePort(i);
    }

    /** Back to the data file: no codes, orders or records; every port listening; the server list served. */
    public synchronized void reset() throws Exception {
        for (Session s : new ArrayList<>(sessions)) s.socket.close();
        sessions.clear();
        for (int i = 0; i < listeners.length; i++)
            if (listeners[i].isClosed()) openPort(i);
        codes.clear();
        signedIn.clear();
        orders.clear();
        received.clear();
        statistics.clear();
        serverListAvailable = true;
        replyDelay = 0;
        loadDynamicData();
    }

    // ---- the dispatcher's part ----

    public synchronized String accessCode(String phone) {
        return codes.get(phone);
    }

    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    /** The last command of that name the client sent, or null. */
    public synchronized JSONObject lastReceived(String cmd) throws JSONException {
        for (int i = received.size() - 1; i >= 0; i--) {
            JSONObject o = new JSONObject(received.get(i));
            if (cmd.equals(o.optString("CMD"))) return o;
        }
        return null;
    }

    public synchronized List<String> statistics() {
        return new ArrayList<>(statistics);
    }

    public synchronized int lastOrderKey() {
        return nextOrderKey - 1;
    }

    /** The port of the newest client connection, 0 when none is open. */
    public synchronized int connectedPort() {
        for (int i = sessions.size() - 1; i >= 0; i--)
            if (!sessions.get(i).socket.isClosed()) return sessions.get(i).port;
        return 0;
    }

    /** Answers come this many milliseconds late, as over a slow mobile network. */
    public synchronized void setReplyDelay(long ms) {
        replyDelay = ms;
    }

    public synchronized void setServerListAvailable(boolean available) {
        serverListAvailable = available;
    }

    /** Takes one TCP port down: its listener closes and its clients are dropped. */
    public synchronized void closePort(int index) {
        try {
            if (listeners[index] != null) listeners[index].close();
        } catch (IOException e) {
        }
        for (Session s : new ArrayList<>(sessions)) {
            if (s.port == tcpPorts[index]) {
                try {
                    s.socket.close();
                } catch (IOException e) {
                }
                sessions.remove(s);
            }
        }
    }

    /** Assigns a driver to the order (null or "" takes the car away) and pushes the update. */
    public synchronized void assignDriver(int orderKey, String driverKey) throws JSONException {
        Order o = orders.get(orderKey);
        if (o.driverKey.length() > 0) drivers.get(o.driverKey).put("FREE", "1");
        o.driverKey = driverKey == null ? "" : driverKey;
        JSONObject d = driverOf(o);
        if (d != null) d.put("FREE", "0");
        o.state = d == null ? "Looking for a car" : "Car assigned";
        JSONObject up = orup(o);
        up.put("GOV_NUMBER", d == null ? "" : d.getString("INFO"));
        up.put("DriverPhone", d == null ? "" : d.getString("PHONE"));
        up.put("PHOTOKEY", d == null ? "0" : d.getString("PHOTOKEY"));
        up.put("OrderStateWEBName", o.state);
        up.put("ISWTC", "1");
        up.put("ACI", d == null ? "0" : "1");
        push(o.login, up.toString());
    }

    public synchronized void setTimeToClient(int orderKey, int minutes) throws JSONException {
        Order o = orders.get(orderKey);
        o.timeToClient = minutes;
        push(o.login, orup(o).put("TIMETOCLIENT", Integer.toString(minutes)).toString());
    }

    public synchronized void closeOrder(int orderKey) throws JSONException {
        finish(orders.get(orderKey), false);
    }

    public synchronized void rejectOrder(int orderKey) throws JSONException {
        finish(orders.get(orderKey), true);
    }

    /** Adds an ad and pushes it to every client (ADSS). */
    public synchronized void pushAds(String name, String text) throws JSONException {
        JSONObject ad = new JSONObject().put("KEY", Integer.toString(nextAdKey++)).put("SN", name).put("AT", text.replace("\"", "^"));
        ads.put(ad);
        for (Session s : sessions) s.send(new JSONObject().put("CMD", "ADSS").put("ADS", new JSONArray().put(ad)).toString());
    }

    private void finish(Order o, boolean rejected) throws JSONException {
        o.closed = true;
        o.rejected = rejected;
        o.state = rejected ? "Cancelled" : "Done";
        if (o.driverKey.length() > 0) drivers.get(o.driverKey).put("FREE", "1");
        push(o.login, orup(o).put("isClosed", "1").put("isReject", rejected ? "1" : "0").put("OrderStateWEBName", o.state).toString());
    }

    private JSONObject orup(Order o) throws JSONException {
        return new JSONObject().put("CMD", "ORUP").put("UniKeyWEB", Integer.toString(o.key));
    }

    private void push(String login, String line) {
        for (Session s : sessions)
            if (s.login.equals(login)) s.send(line);
    }

    // ---- TCP ----

    private void read(Session session) {
        try {
            InputStream in = session.socket.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1) {
                if (c == '\n') {
                    String text = new String(line.toByteArray(), StandardCharsets.UTF_8).trim();
                    line.reset();
                    if (text.length() > 0) handle(session, text);
                } else {
                    line.write(c);
                }
            }
        } catch (IOException e) {
            // dropped
        } finally {
            synchronized (this) {
                sessions.remove(session);
            }
        }
    }

    synchronized void handle(Session s, String line) {
        received.add(line);
        JSONObject in;
        try {
            in = new JSONObject(line);
            String cmd = in.optString("CMD");
            String reply = answer(s, cmd, in);
            if (reply != null && replyDelay > 0) {
                final long delay = replyDelay;
                new Thread(() -> {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                    }
                    s.send(reply);
                }).start();
            } else if (reply != null) s.send(reply);
            if ((cmd.equals("NEWORDER") || cmd.equals("ORDERDRIVER")) && s.login.length() > 0) s.send(ordersReply(s.login, "GETORDERS", false));
        } catch (JSONException e) {
            System.out.println("stand-in: unreadable line " + line);
        }
    }

    private String answer(Session s, String cmd, JSONObject in) throws JSONException {
        switch (cmd) {
            case "PROP":
                return data.getJSONObject("PROP").toString();
            case "GETCITY":
                return cities();
            case "GETCODE": {
                // A promo code given with the request must be one of a signed-in account.
                String promo = in.optString("PROMOCODE");
                if (promo.length() > 0 && signedIn.keySet().stream().noneMatch(p -> promo.equals(promoCodeOf(p))))
                    return reply(cmd, "RES", "1").toString();
                String code = Integer.toString(1000 + random.nextInt(9000));
                codes.put(in.optString("ACC"), code);
                System.out.println("stand-in: access code for " + in.optString("ACC") + " is " + code);
                return reply(cmd, "RES", "0").toString();
            }
            case "AUTH": {
                String phone = in.optString("ACC"), pwd = in.optString("PWD");
                String res = pwd.length() == 0 ? "1" : !codes.containsKey(phone) ? "2" : codes.get(phone).equals(pwd) ? "0" : "3";
                if (res.equals("0")) {
                    s.login = phone;
                    signedIn.put(phone, pwd);
                }
                return reply(cmd, "RES", res).put("RESSTR", "").toString();
            }
            case "GPSS": case "GPSD": case "NOOP": case "CALLDRIVER": case "CALLOPERATOR": case "DRIVERCALL": case "CANNOTSEECAR":
                return null;
        }
        if (s.login.length() == 0) return reply("ERROR", "CMDDESC", cmd).put("MSG", "not signed in").toString();
        switch (cmd) {
            case "GETINFO": {
                int count = 0, fail = 0;
                for (Order o : orders.values())
                    if (o.login.equals(s.login)) {
                        count++;
                        if (o.rejected) fail++;
                    }
                return reply(cmd, "POINTS", "120").put("PHONE", s.login).put("ORDERCOUNT", Integer.toString(count))
                        .put("ORDERCOUNTFAIL", Integer.toString(fail)).put("PROMOCODE", promoCodeOf(s.login)).toString();
            }
            case "GETREQI":
                return reply(cmd, "REQI", data.getJSONArray("REQI")).toString();
            case "GETRATES":
                return reply(cmd, "RATES", data.getJSONArray("RATES")).toString();
            case "GETROUTES":
                return reply(cmd, "LIST", data.getJSONArray("ROUTES")).toString();
            case "ADS":
                return reply(cmd, "ADS", ads).toString();
            case "GETORDERS":
                return ordersReply(s.login, cmd, false);
            case "PREV":
                return ordersReply(s.login, cmd, true);
            case "GETS":
                return reply(cmd, "STREETS", data.getJSONArray("STREETS")).toString();
            case "GETOBJ": case "GET_ADDR_BY_COORD":
                return reply(cmd, "OBJ", nearestObjects(num(in, "LAT"), num(in, "LON"), in.optInt("COUNT", 5))).toString();
            case "NEWORDER": {
                Order o = newOrder(s.login, in);
                return reply(cmd, "RES", "0").put("ORDERKEY", Integer.toString(o.key)).toString();
            }
            case "ORDERDRIVER": {
                JSONObject d = drivers.get(in.optString("DRIVER"));
                if (d == null || !d.optString("FREE").equals("1"))
                    return reply(cmd, "RES", "0").put("RESSTR", "The driver is busy").toString();
                Order o = newOrder(s.login, in);
                o.driverKey = d.getString("KEY");
                o.state = "Car assigned";
                d.put("FREE", "0");
                return reply(cmd, "RES", "1").put("RESSTR", "").toString();
            }
            case "GETPRICE":
                return reply(cmd, "RES", "0").put("PRICE", money(price(in.optString("RATE", "0"), in.optJSONArray("Address")))).toString();
            case "REJECT": {
                Order o = orders.get(in.optInt("UniKeyWEB"));
                if (o == null || !o.login.equals(s.login) || o.closed || o.driverKey.length() > 0)
                    return reply(cmd, "RES", "1").put("UniKeyWEB", in.optString("UniKeyWEB")).toString();
                o.closed = true;
                o.rejected = true;
                o.state = "Cancelled";
                return reply(cmd, "RES", "0").put("UniKeyWEB", Integer.toString(o.key)).toString();
            }
            case "SETPRICE": {
                Order o = orders.get(in.optInt("UniKeyWEB"));
                double p = num(in, "PRICE");
                if (o == null || o.closed || p <= 0) return reply(cmd, "RES", "0").put("RESSTR", "The price cannot be changed").toString();
                o.price = money(p);
                push(o.login, orup(o).put("Price", o.price).toString());
                return reply(cmd, "RES", "1").toString();
            }
            case "ISCA":
                return reply(cmd, "RES", "1").toString();
            case "GETDRV": {
                JSONObject d = driverOf(orders.get(in.optInt("UniKeyWEB")));
                if (d == null) return reply(cmd, "RES", "1").toString();
                return reply(cmd, "RES", "0").put("LAT", d.getString("LAT")).put("LON", d.getString("LON")).toString();
            }
            case "GETDRIVERPOS": {
                double top = num(in, "LAT_TOP"), bottom = num(in, "LAT_BOT"), left = num(in, "LON_TOP"), right = num(in, "LON_BOT");
                JSONArray list = new JSONArray();
                for (JSONObject d : drivers.values()) {
                    double lat = Double.parseDouble(d.getString("LAT")), lon = Double.parseDouble(d.getString("LON"));
                    if (lat <= Math.max(top, bottom) && lat >= Math.min(top, bottom) && lon <= Math.max(left, right) && lon >= Math.min(left, right))
                        list.put(new JSONObject().put("KEY", d.getString("KEY")).put("INFO", d.getString("INFO")).put("LAT", d.getString("LAT"))
                                .put("LON", d.getString("LON")).put("FREE", d.getString("FREE")).put("PHOTOKEY", d.getString("PHOTOKEY")));
                }
                return reply(cmd, "DRIVERS", list).toString();
            }
            case "GETDETAIL": {
                Order o = orders.get(in.optInt("UniKeyWEB"));
                if (o == null) return null;
                JSONObject rate = rate(o.rate);
                double km = km(o.address);
                JSONArray details = new JSONArray()
                        .put(new JSONObject().put("Name", "Base fare, " + rate.getString("RNW")).put("Price", money(rate.getDouble("BASE"))))
                        .put(new JSONObject().put("Name", String.format("%.1f km", km)).put("Price", money(km * rate.getDouble("PERKM"))));
                return reply(cmd, "UniKeyWEB", Integer.toString(o.key)).put("DETAILS", details).toString();
            }
            case "ADDREVIEW": {
                Order o = orders.get(in.optInt("UniKeyWEB"));
                if (o == null) return reply(cmd, "RES", "1").toString();
                o.reviewRating = in.optString("REVIEWRATING", "0");
                o.reviewText = in.optString("REVIEWTEXT", "");
                return reply(cmd, "RES", "0").toString();
            }
            case "SPCR": {
                Order o = orders.get(in.optInt("UniKeyWEB"));
                if (o == null) return null;
                double km = km(o.address);
                return reply(cmd, "OK", Integer.toString(o.key)).put("PRECISION", "6").put("LENGTH", String.format("%.3f", km))
                        .put("DURATION", Long.toString(Math.round(km * 120))).put("GEOMETRY", encode(o.address)).toString();
            }
        }
        return null;
    }

    private JSONObject reply(String cmd, String key, Object value) throws JSONException {
        return new JSONObject().put("CMD", cmd).put(key, value);
    }

    private String cities() throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray cities = data.getJSONArray("CITIES");
        for (int i = 0; i < cities.length(); i++) {
            JSONObject c = cities.getJSONObject(i);
            list.put(new JSONObject().put("KEY", c.getString("SERVERKEY")).put("NAME", c.getString("NAME")).put("LAT", c.getString("LAT"))
                    .put("LON", c.getString("LON")).put("LPSrc", c.getJSONArray("LPSrc")));
        }
        return reply("GETCITY", "CITIESX", list).toString();
    }

    private Order newOrder(String login, JSONObject in) throws JSONException {
        Order o = new Order();
        o.key = nextOrderKey++;
        o.login = login;
        o.created = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date());
        if (in.optJSONArray("Address") != null) o.address = in.getJSONArray("Address");
        if (in.optJSONArray("REQI") != null) o.reqi = in.getJSONArray("REQI");
        o.rate = in.optString("RATE", "0");
        o.predv = in.optString("isPredvZakaz", "0");
        o.predvDate = in.optString("PredvDate", "");
        o.predvTime = in.optString("PredvTime", "");
        o.comment = in.optString("Comment", "");
        double asked = num(in, "PRICE");
        o.price = money(asked > 0 ? asked : price(o.rate, o.address));
        orders.put(o.key, o);
        return o;
    }

    private String ordersReply(String login, String cmd, boolean closedOnly) throws JSONException {
        JSONArray list = new JSONArray();
        for (Order o : orders.values()) {
            if (!o.login.equals(login) || (closedOnly && !o.closed)) continue;
            JSONObject d = driverOf(o);
            StringBuilder trace = new StringBuilder();
            JSONArray address = new JSONArray();
            for (int i = 0; i < o.address.length(); i++) {
                JSONObject a = o.address.getJSONObject(i);
                if (trace.length() > 0) trace.append(" - ");
                trace.append(a.optString("Address")).append(' ').append(a.optString("House"));
                address.put(new JSONObject().put("Address", a.optString("Address")).put("House", a.optString("House"))
                        .put("ENTRANCE", a.optString("ENTRANCE")).put("LAT", a.optString("LAT", "0")).put("LON", a.optString("LON", "0")));
            }
            list.put(new JSONObject().put("UniKeyWEB", Integer.toString(o.key)).put("FullTrace", trace.toString()).put("isPredvZakaz", o.predv)
                    .put("PredvDate", o.predvDate).put("PredvTime", o.predvTime).put("DateCreate", o.created)
                    .put("isClosed", o.closed ? "1" : "0").put("isReject", o.rejected ? "1" : "0").put("Price", o.price)
                    .put("TIMETOCLIENT", Integer.toString(o.timeToClient)).put("GOV_NUMBER", d == null ? "" : d.getString("INFO"))
                    .put("DriverPhone", d == null ? "" : d.getString("PHONE")).put("OrderStateWEBName", o.state).put("Comment", o.comment)
                    .put("ReviewText", o.reviewText).put("ReviewRating", o.reviewRating).put("RATE", o.rate).put("ISWTC", "1")
                    .put("CH_PRICE_STEP", "10").put("Address", address).put("REQI", o.reqi));
        }
        return reply(cmd, "ORDERS", list).toString();
    }

    private static String promoCodeOf(String login) {
        return "P" + login.substring(Math.max(0, login.length() - 4));
    }

    private JSONObject driverOf(Order o) {
        return (o == null || o.driverKey.length() == 0) ? null : drivers.get(o.driverKey);
    }

    private JSONObject rate(String key) throws JSONException {
        JSONArray rates = data.getJSONArray("RATES");
        for (int i = 0; i < rates.length(); i++)
            if (rates.getJSONObject(i).getString("KEY").equals(key)) return rates.getJSONObject(i);
        return rates.getJSONObject(0);
    }

    /** The fare of the rate for the distance from the first to the last address. */
    private double price(String rateKey, JSONArray address) throws JSONException {
        JSONObject rate = rate(rateKey);
        return rate.getDouble("BASE") + rate.getDouble("PERKM") * km(address);
    }

    private static String money(double value) {
        return Long.toString(Math.round(value));
    }

    private static double num(JSONObject o, String key) {
        try {
            return Double.parseDouble(o.optString(key, "0").replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static double km(JSONArray address) throws JSONException {
        double total = 0;
        JSONObject prev = null;
        for (int i = 0; address != null && i < address.length(); i++) {
            JSONObject a = address.getJSONObject(i);
            if (num(a, "LAT") == 0) continue;
            if (prev != null) total += distanceKm(num(prev, "LAT"), num(prev, "LON"), num(a, "LAT"), num(a, "LON"));
            prev = a;
        }
        return total;
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    private JSONArray nearestObjects(double lat, double lon, int count) throws JSONException {
        List<JSONObject> all = new ArrayList<>();
        JSONArray objects = data.getJSONArray("OBJ");
        for (int i = 0; i < objects.length(); i++) all.add(objects.getJSONObject(i));
        all.sort((a, b) -> Double.compare(distanceKm(lat, lon, num(a, "LAT"), num(a, "LON")), distanceKm(lat, lon, num(b, "LAT"), num(b, "LON"))));
        JSONArray out = new JSONArray();
        for (int i = 0; i < Math.min(count, all.size()); i++) out.put(all.get(i));
        return out;
    }

    /** Encoded polyline (6 decimal digits) through the addresses that have coordinates. */
    static String encode(JSONArray address) throws JSONException {
        StringBuilder out = new StringBuilder();
        long prevLat = 0, prevLon = 0;
        for (int i = 0; i < address.length(); i++) {
            JSONObject a = address.getJSONObject(i);
            if (num(a, "LAT") == 0) continue;
            long lat = Math.round(num(a, "LAT") * 1e6), lon = Math.round(num(a, "LON") * 1e6);
            encodeValue(lat - prevLat, out);
            encodeValue(lon - prevLon, out);
            prevLat = lat;
            prevLon = lon;
        }
        return out.toString();
    }

    private static void encodeValue(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : (value << 1);
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    // ---- HTTP ----

    private void serveServerList(HttpExchange ex) throws IOException {
        String body = "";
        synchronized (this) {
            if (serverListAvailable) {
                try {
                    JSONArray servers = new JSONArray();
                    for (int port : tcpPorts) servers.put(new JSONObject().put("SERVER", "127.0.0.1").put("PORT", Integer.toString(port)));
                    JSONArray orgCities = new JSONArray();
                    JSONArray cities = new JSONArray();
                    JSONArray list = data.getJSONArray("CITIES");
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject c = list.getJSONObject(i);
                        orgCities.put(c.getInt("KEY"));
                        cities.put(new JSONObject().put("KEY", c.getString("KEY")).put("NAME", c.getString("NAME")).put("LAT", c.getString("LAT")).put("LON", c.getString("LON")));
                    }
                    String self = "http://127.0.0.1:" + httpPort;
                    body = new JSONObject().put("ORG", new JSONArray().put(new JSONObject().put("KEY", "1").put("CITIES", orgCities).put("SERVERS", servers)))
                            .put("CITIES", cities).put("STATSERVERURL", self + "/statistics").put("RECOMMENDSERVERURL", self + "/app")
                            .put("INFOSERVERURL", new JSONArray().put(self + "/servers")).toString();
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        }
        if (body.length() > 0) respond(ex, 200, (body + "\n").getBytes(StandardCharsets.UTF_8), "application/json");
        else respond(ex, 503, "Service unavailable\n".getBytes(StandardCharsets.UTF_8), "text/plain");
    }

    private void serveStatistics(HttpExchange ex) throws IOException {
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        synchronized (this) {
            statistics.add(body);
        }
        respond(ex, 200, new byte[0], "text/plain");
    }

    private void servePicture(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
        boolean allowed = false;
        if (auth != null && auth.startsWith("Basic ")) {
            String[] user = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            synchronized (this) {
                allowed = user.length == 2 && user[1].equals(signedIn.get(user[0]));
            }
        }
        int key = partValue(body, "KEY");
        if (!allowed || key <= 0) {
            respond(ex, allowed ? 404 : 401, new byte[0], "text/plain");
            return;
        }
        int size = partValue(body, "THUMBNAIL") == 1 ? 32 : 96;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((key % 12) / 12f, 0.6f, 0.9f)));
        g.fillRect(0, 0, size, size);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        respond(ex, 200, jpeg.toByteArray(), "image/jpeg");
    }

    /** The value of a multipart form field, or 0. */
    private static int partValue(String body, String name) {
        int at = body.indexOf("name=\"" + name + "\"");
        if (at < 0) return 0;
        int start = body.indexOf("\r\n\r\n", at);
        int end = body.indexOf("\r\n", start + 4);
        try {
            return Integer.parseInt(body.substring(start + 4, end).trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void respond(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
        ex.close();
    }
}
