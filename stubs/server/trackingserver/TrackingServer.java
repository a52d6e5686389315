// Stand-in for the tracking server under http://203.0.113.10/tracking/: answers every endpoint that
// ServerRequests calls (and the logo loads) on a loopback port, from the state kept by TrackingData.
package trackingserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import trackingserver.TrackingData.Alert;
import trackingserver.TrackingData.Maintenance;
import trackingserver.TrackingData.Vehicle;

public class TrackingServer {
    private static final String API = "/tracking/api/mobile/v1/";
    private static final String BAD_CREDENTIALS = "Invalid Password";
    private static final Gson GSON = new Gson();
    private static final List<String> ENDPOINTS = List.of("login", "user", "maintenance_states",
            "maintenance_insurance_companies", "devices", "live", "alertSave", "getTrackingUrl", "map", "today/events",
            "alerts", "dailyReport", "maintenance_item_list", "fcm_register", "updateUserDisplayName", "reset_password",
            "maintenance_item_enable", "maintenance_item_edit", "maintenance_item_add", "alert_enable_disable",
            "whatsapp_enable_disable", "updateVehicleName", "lockUnlock", "startStop", "addEditDriver", "deleteDriver");

    private static HttpServer server;
    private static String host;
    private static TrackingData data;
    private static boolean down;

    /**
     * Starts the server once on a free loopback port, points the app's setting (system property
     * vehicletrack.server) at it and returns the host, "127.0.0.1:port".
     */
    public static synchronized String start() {
        if (server == null) {
            data = TrackingData.load();
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/", TrackingServer::handle);
            // Started from a daemon thread so that the server's own threads are daemons too and
            // never keep the JVM alive.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            host = "127.0.0.1:" + server.getAddress().getPort();
            System.setProperty("vehicletrack.server", host);
        }
        return host;
    }

    /** Puts every piece of state back as the data file has it, with times relative to now. */
    public static synchronized void reset() {
        data = TrackingData.load();
        down = false;
    }

    /** While down, every request is answered 503 Service Unavailable, as a server that is out of service does. */
    public static synchronized void setDown(boolean isDown) {
        down = isDown;
    }

    public static synchronized String host() {
        return host;
    }

    // ---- state a test can read ----

    public static synchronized TrackingData.Account account() {
        return data.account;
    }

    public static synchronized List<Vehicle> vehicles() {
        return data.vehicles;
    }

    public static synchronized Vehicle vehicle(String imei) {
        return data.vehicle(imei);
    }

    /** The vehicle as the devices and live replies show it now (status, position, today's km...). */
    public static synchronized Map<String, Object> device(String imei) {
        return data.device(data.vehicle(imei), TrackingData.now());
    }

    public static synchronized boolean isLocked(String imei) {
        return (data.vehicle(imei).featuresAllowed & 2048) != 0;
    }

    /** True after a "stop" command: the relay is disconnected (terminalInfo bit 16384). */
    public static synchronized boolean isRelayStopped(String imei) {
        return (data.vehicle(imei).terminalInfo & 16384) != 0;
    }

    public static synchronized List<Alert> alerts(String imei) {
        List<Alert> out = new ArrayList<>();
        for (Alert a : data.alerts) {
            if (a.imei.equals(imei)) {
                out.add(a);
            }
        }
        return out;
    }

    public static synchronized List<Maintenance> maintenanceItems() {
        return data.maintenance;
    }

    /** The last fcm_register call's parameters plus the fcm_server_id handed out; empty after logout. */
    public static synchronized Map<String, String> fcmRegistration() {
        return data.fcmRegistration;
    }

    /** One map per getTrackingUrl call: the request's parameters plus the "url" made for it. */
    public static synchronized List<Map<String, String>> trackingLinks() {
        return data.trackingLinks;
    }

    /** E-mail addresses for which a reset mail was "sent" by reset_user_password. */
    public static synchronized List<String> passwordResetRequests() {
        return data.passwordResetRequests;
    }

    public static synchronized boolean isLoggedIn() {
        return data.loggedIn;
    }

    // ---- HTTP ----

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> p = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), p);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        Object reply; // what goes out as JSON, or the bytes of a PNG; null for "not found"
        synchronized (TrackingServer.class) {
            if (down) {
                send(exchange, 503, "text/plain", "Service Unavailable".getBytes(StandardCharsets.UTF_8));
                return;
            }
            try {
                String endpoint = path.startsWith(API) ? path.substring(API.length()).replaceAll("/$", "") : "";
                if (ENDPOINTS.contains(endpoint)) {
                    reply = api(endpoint, p);
                } else if (path.equals("/tracking/api/reset_user_password")) {
                    reply = resetUserPassword(p.getOrDefault("email", ""));
                } else if (path.startsWith("/tracking/storage/logos/") && path.endsWith(".png")) {
                    reply = logo(path.substring("/tracking/storage/logos/".length(), path.length() - 4));
                } else {
                    reply = null;
                }
            } catch (RuntimeException e) {
                reply = error("Server error: " + e);
            }
        }
        if (reply == null) {
            send(exchange, 404, "text/plain", ("No such page: " + path).getBytes(StandardCharsets.UTF_8));
        } else if (reply instanceof byte[]) {
            send(exchange, 200, "image/png", (byte[]) reply);
        } else {
            send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void parse(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Object api(String endpoint, Map<String, String> p) {
        long now = TrackingData.now();
        switch (endpoint) {
            case "login":
                return login(p);
            case "user":
                return user(p);
            case "maintenance_states":
                return data.states;
            case "maintenance_insurance_companies":
                return data.insuranceCompanies;
            case "devices":
                if (!signedIn(p, "email", "password_token", "id")) {
                    return List.of(error(BAD_CREDENTIALS));
                }
                List<Map<String, Object>> devices = new ArrayList<>();
                for (Vehicle v : data.vehicles) {
                    devices.add(data.device(v, now));
                }
                return devices;
            case "live": {
                if (!signedIn(p, "email", "password_token", "account_id")) {
                    return error(BAD_CREDENTIALS);
                }
                Vehicle v = data.vehicle(p.getOrDefault("imei", ""));
                return v == null ? error("Vehicle not found!") : data.device(v, now);
            }
            case "alertSave":
                return signedIn(p, "user_email", "password_token", "account_id") ? saveAlert(p) : error(BAD_CREDENTIALS);
            case "getTrackingUrl":
                return signedIn(p, "email", "password", "account_id") ? trackingUrl(p) : error(BAD_CREDENTIALS);
            case "map":
            case "today/events":
            case "alerts":
            case "dailyReport":
            case "maintenance_item_list":
                return signedIn(p, "email", "password_token", "account_id")
                        ? list(endpoint, p, now) : List.of(error(BAD_CREDENTIALS));
            default:
                return signedIn(p, "email", "password_token", "account_id") ? post(endpoint, p) : error(BAD_CREDENTIALS);
        }
    }

    private static boolean signedIn(Map<String, String> p, String emailKey, String tokenKey, String idKey) {
        TrackingData.Account a = data.account;
        return a.email.equalsIgnoreCase(p.getOrDefault(emailKey, ""))
                && a.token.equals(p.get(tokenKey))
                && (!p.containsKey(idKey) || String.valueOf(a.id).equals(p.get(idKey)));
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("error", true);
        r.put("message", message);
        return r;
    }

    private static Map<String, Object> ok(String message) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("error", false);
        r.put("message", message);
        return r;
    }

    private static Map<String, Object> profile(TrackingData.Account a, String message) {
        Map<String, Object> r = ok(message);
        r.put("id", a.id);
        r.put("email", a.email);
        r.put("name", a.name);
        r.put("mobile", a.mobile);
        r.put("brandName", a.brandName);
        r.put("description", a.description);
        r.put("brandWebsite", a.brandWebsite);
        r.put("isAdmin", a.isAdmin);
        r.put("isSuperAdmin", a.isSuperAdmin);
        r.put("managerId", a.managerId);
        return r;
    }

    /** Accepts the password, or the token the app keeps and sends when it is already signed in. */
    private static Object login(Map<String, String> p) {
        TrackingData.Account a = data.account;
        if (!a.email.equalsIgnoreCase(p.getOrDefault("email", ""))) {
            return error("Invalid Email");
        }
        String password = p.getOrDefault("password", "");
        if (!password.equals(a.password) && !password.equals(a.token)) {
            return error(BAD_CREDENTIALS);
        }
        if ("1".equals(p.get("isLogout"))) {
            data.loggedIn = false;
            data.fcmRegistration.clear();
            return ok("User has been logged out successfully!");
        }
        data.loggedIn = true;
        Map<String, Object> r = profile(a, "Login successful");
        // The app keeps this as the user's password and sends it back as password_token.
        r.put("password", a.token);
        return r;
    }

    private static Object user(Map<String, String> p) {
        TrackingData.Account a = data.profile(Integer.parseInt(p.getOrDefault("id", "0")));
        return a == null ? error("User not found!") : profile(a, "User details");
    }

    private static Object resetUserPassword(String email) {
        if (!data.account.email.equalsIgnoreCase(email)) {
            return error("Email address is not registered with us!");
        }
        data.passwordResetRequests.add(email);
        return ok("Reset Password email has been sent to you!");
    }

    /** The GET endpoints that answer an array; an error goes in element 0. */
    private static Object list(String endpoint, Map<String, String> p, long now) {
        String imei = p.getOrDefault("imei", "");
        if (endpoint.equals("alerts")) {
            List<Alert> out = new ArrayList<>();
            for (Alert a : data.alerts) {
                if (imei.isEmpty() || a.imei.equals(imei)) {
                    out.add(a);
                }
            }
            return out;
        }
        if (endpoint.equals("maintenance_item_list")) {
            // A startdate keeps the items whose period takes in that day.
            String day = p.getOrDefault("startdate", "").trim();
            List<Map<String, Object>> out = new ArrayList<>();
            for (Maintenance m : data.maintenance) {
                if ((imei.isEmpty() || m.imei.equals(imei)) && (day.isEmpty()
                        || !m.start.isAfter(LocalDate.parse(day)) && !m.end.isBefore(LocalDate.parse(day)))) {
                    out.add(data.maintenanceItem(m));
                }
            }
            return out;
        }
        List<Vehicle> vehicles = new ArrayList<>();
        for (Vehicle v : data.vehicles) {
            if (imei.isEmpty() || v.imei.equals(imei)) {
                vehicles.add(v);
            }
        }
        if (vehicles.isEmpty()) {
            return List.of(error("Vehicle not found!"));
        }
        String start = p.getOrDefault("startdate", "").trim();
        String end = p.getOrDefault("enddate", "").trim();
        LocalDate today = TrackingData.day(now);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Vehicle v : vehicles) {
            switch (endpoint) {
                case "map":
                    long from = start.isEmpty() ? TrackingData.startOf(today) : time(start, false);
                    long to = end.isEmpty() ? now : Math.min(now, time(end, true));
                    out.addAll(data.history(v, from, to, Long.parseLong(p.getOrDefault("interval", "0").trim())));
                    break;
                case "today/events":
                    out.addAll(data.events(v, start.isEmpty() ? today : LocalDate.parse(start), now));
                    break;
                default: // dailyReport
                    String type = p.getOrDefault("reportType", "");
                    boolean trips = type.equals("tripreport");
                    LocalDate first = start.isEmpty() ? today.minusDays(trips ? 0 : 6) : LocalDate.parse(start);
                    LocalDate last = end.isEmpty() ? today : LocalDate.parse(end);
                    if (trips) {
                        out.addAll(data.trips(v, first, last, now));
                    } else if (List.of("todaysOdo", "engineOn", "engineOff", "ac_kms").contains(type)) {
                        out.addAll(data.dailyReport(v, type, first, last, now));
                    } else {
                        return List.of(error("Unknown report type: " + type));
                    }
            }
        }
        if (endpoint.equals("today/events")) {
            out.sort((a, b) -> Long.compare((Long) b.get("event_time"), (Long) a.get("event_time")));
        }
        return out;
    }

    /** "yyyy-MM-dd", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd HH:mm:ss" as epoch seconds; an end takes the whole day or minute. */
    private static long time(String s, boolean end) {
        if (s.length() == 10) {
            LocalDate d = LocalDate.parse(s);
            return end ? TrackingData.startOf(d.plusDays(1)) - 1 : TrackingData.startOf(d);
        }
        boolean minutes = s.length() == 16;
        long t = LocalDateTime.parse(s.replace(' ', 'T') + (minutes ? ":00" : ""))
                .atZone(TrackingData.zone()).toEpochSecond();
        return end && minutes ? t + 59 : t;
    }

    /** The POST endpoints that answer {"error": .., "message": ..}. */
    private static Object post(String endpoint, Map<String, String> p) {
        String imei = p.getOrDefault("imei", "");
        Vehicle v = data.vehicle(imei);
        switch (endpoint) {
            case "fcm_register": {
                String id = p.getOrDefault("fcm_server_id", "");
                if (id.isEmpty() || !id.equals(data.fcmRegistration.get("fcm_server_id"))) {
                    id = data.nextFcmServerId();
                }
                data.fcmRegistration.clear();
                for (String key : new String[]{"fcmKey", "phone_type", "unique_phone_id", "device_details"}) {
                    data.fcmRegistration.put(key, p.getOrDefault(key, ""));
                }
                data.fcmRegistration.put("fcm_server_id", id);
                Map<String, Object> r = ok("Device registered for notifications");
                r.put("fcm_server_id", id);
                return r;
            }
            case "updateUserDisplayName":
                data.account.name = p.getOrDefault("displayName", "");
                return ok("Display name updated successfully!");
            case "reset_password": {
                String password = p.getOrDefault("new_password", "");
                if (password.isEmpty()) {
                    return error("Password can not be empty!");
                }
                data.account.password = password;
                // A new password makes a new token, so sessions holding the old one must sign in again.
                data.account.token = token(data.account.email + ":" + password);
                return ok("Password has been changed successfully!");
            }
            case "maintenance_item_enable":
            case "maintenance_item_edit": {
                Maintenance m = null;
                for (Maintenance candidate : data.maintenance) {
                    if (String.valueOf(candidate.id).equals(p.get("id"))) {
                        m = candidate;
                    }
                }
                if (m == null || v == null) {
                    return error(m == null ? "Maintenance alert not found!" : "Vehicle not found!");
                }
                m.enabled = flag(p, "enabled", m.enabled);
                if (endpoint.equals("maintenance_item_enable")) {
                    return ok(m.enabled == 1 ? "Maintenance alert enabled" : "Maintenance alert disabled");
                }
                return saveMaintenance(m, p, "Maintenance alert updated successfully!");
            }
            case "maintenance_item_add": {
                if (v == null) {
                    return error("Vehicle not found!");
                }
                Maintenance m = new Maintenance();
                for (Maintenance other : data.maintenance) {
                    m.id = Math.max(m.id, other.id);
                }
                m.id++;
                m.enabled = 1;
                data.maintenance.add(m);
                return saveMaintenance(m, p, "Maintenance alert added successfully!");
            }
            case "alert_enable_disable":
            case "whatsapp_enable_disable": {
                Alert a = alert(p);
                if (a == null) {
                    return error("Alert not found!");
                }
                if (endpoint.equals("alert_enable_disable")) {
                    a.isActive = p.getOrDefault("isActive", a.isActive);
                    return ok(a.alertTitle + " alert " + (a.isActive.equalsIgnoreCase("yes") ? "enabled" : "disabled"));
                }
                a.whatsapp = Integer.parseInt(p.getOrDefault("whatsapp", "0"));
                return ok("WhatsApp " + (a.whatsapp == 1 ? "enabled" : "disabled") + " for " + a.alertTitle + " alert");
            }
            default:
                break;
        }
        if (v == null) {
            return error("Vehicle not found!");
        }
        switch (endpoint) {
            case "updateVehicleName": {
                String name = p.getOrDefault("vehicleName", "").trim();
                if (name.isEmpty()) {
                    return error("Vehicle name can not be empty!");
                }
                v.vehicleName = name;
                return ok("Vehicle name updated successfully!");
            }
            case "lockUnlock":
                if ("1".equals(p.get("islocked"))) {
                    v.featuresAllowed |= 2048;
                    return ok(v.vehicleName + " is locked");
                }
                v.featuresAllowed &= ~2048L;
                return ok(v.vehicleName + " is unlocked");
            case "startStop": {
                if ((v.featuresAllowed & 64) == 0) {
                    return error("Relay Start/Stop not enabled for " + v.vehicleName + ". Please Contact Admin!");
                }
                String command = p.getOrDefault("command", "");
                if (command.equals("stop")) {
                    v.terminalInfo |= 16384;
                } else if (command.equals("start")) {
                    v.terminalInfo &= ~16384L;
                } else {
                    return error("Unknown command: " + command);
                }
                return ok("Vehicle " + command + " command sent to " + v.vehicleName);
            }
            case "addEditDriver":
                v.driverName = p.getOrDefault("displayName", "");
                v.driverMobile = p.getOrDefault("mobile", "");
                return ok("Driver details saved for " + v.vehicleName);
            default: // deleteDriver
                v.driverName = "";
                v.driverMobile = "";
                return ok("Driver removed from " + v.vehicleName);
        }
    }

    private static Alert alert(Map<String, String> p) {
        for (Alert a : data.alerts) {
            if (String.valueOf(a.id).equals(p.get("id")) && a.imei.equals(p.get("imei"))) {
                return a;
            }
        }
        return null;
    }

    private static Object saveAlert(Map<String, String> p) {
        Alert a = alert(p);
        if (a == null) {
            return error("Alert not found!");
        }
        a.isActive = p.getOrDefault("isActive", a.isActive);
        a.alertTitle = p.getOrDefault("alertTitle", a.alertTitle);
        a.notifyMobiles = p.getOrDefault("notifyMobiles", a.notifyMobiles);
        a.notifyEmails = p.getOrDefault("notifyEmails", a.notifyEmails);
        a.timeRange1 = p.getOrDefault("timeRange1", a.timeRange1);
        a.timeRange2 = p.getOrDefault("timeRange2", a.timeRange2);
        a.sms = flag(p, "sms", a.sms);
        a.email = flag(p, "email", a.email);
        a.push = flag(p, "push", a.push);
        a.call = flag(p, "call", a.call);
        a.whatsapp = flag(p, "whatsapp", a.whatsapp);
        a.mon = flag(p, "mon", a.mon);
        a.tue = flag(p, "tue", a.tue);
        a.wed = flag(p, "wed", a.wed);
        a.thu = flag(p, "thu", a.thu);
        a.fri = flag(p, "fri", a.fri);
        a.sat = flag(p, "sat", a.sat);
        a.sun = flag(p, "sun", a.sun);
        a.dataValue = flag(p, "dataValue", a.dataValue);
        return ok(a.alertTitle + " alert saved successfully!");
    }

    private static int flag(Map<String, String> p, String key, int current) {
        String value = p.getOrDefault(key, "").trim();
        return value.isEmpty() ? current : Integer.parseInt(value);
    }

    private static Object saveMaintenance(Maintenance m, Map<String, String> p, String message) {
        m.imei = p.get("imei");
        m.title = p.getOrDefault("title", "");
        m.shortName = p.getOrDefault("shortName", "");
        m.state = p.getOrDefault("state", "");
        m.company = p.getOrDefault("company", "");
        m.start = LocalDate.parse(p.getOrDefault("startdate", ""));
        m.end = LocalDate.parse(p.getOrDefault("enddate", ""));
        m.afterKms = flag(p, "afterKms", 0);
        m.startIgnitionHours = flag(p, "afterIgnitionHours", 0);
        m.notifyMobiles = p.getOrDefault("mobileList", "");
        return ok(message);
    }

    private static Object trackingUrl(Map<String, String> p) {
        if (data.vehicle(p.getOrDefault("imei", "")) == null) {
            return error("Vehicle not found!");
        }
        Map<String, String> link = new LinkedHashMap<>();
        for (String key : new String[]{"imei", "vehicleName", "starttime", "trackingSeconds", "trackingSecondsDesc",
                "title", "mobileList", "emailList"}) {
            link.put(key, p.getOrDefault(key, ""));
        }
        String url = "http://" + host + "/tracking/share/" + token(link.toString() + data.trackingLinks.size()).substring(0, 10);
        link.put("url", url);
        data.trackingLinks.add(link);
        Map<String, Object> r = ok("Tracking URL generated and shared for " + link.get("vehicleName"));
        r.put("url", url);
        return r;
    }

    private static String token(String seed) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.substring(0, 32);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The placeholder logo stubs/logo.png, for the ids that have a profile. */
    private static byte[] logo(String id) throws IOException {
        return id.matches("\\d+") && data.profile(Integer.parseInt(id)) != null
                ? Files.readAllBytes(Paths.get("stubs/logo.png")) : null;
    }
}
