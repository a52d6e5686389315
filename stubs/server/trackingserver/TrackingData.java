// Stand-in for the tracking server's database: the account, vehicles, history, events, alerts and
// maintenance items, read from stubs/tracking-data.json and kept in memory; times in the file are
// relative to the moment of loading, so "today" always has data.
package trackingserver;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class TrackingData {
    static final String DATA_FILE = "stubs/tracking-data.json";
    static final String[] STATUS = {"", "Moving", "Idle", "Waiting", "No GPS", "Offline"};
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    public static class Account {
        public int id;
        public String email, password, token, name, mobile, brandName, description, brandWebsite;
        public int isAdmin, isSuperAdmin;
        public String managerId;
    }

    public static class Place {
        public String name;
        public double lat, lng;
    }

    public static class Vehicle {
        public String imei, vehicleName, equipmentType, deviceType, deviceModel, driverName, driverMobile,
                simPhoneNumber, relay_start_cmd, relay_stop_cmd, d1_name, d1_0_on_or_off, d1_1_on_or_off,
                d1_0_description, d1_1_description, temperatureUnit, temp1Label, temp2Label, temp3Label, temp4Label;
        public long featuresAllowed, terminalInfo;
        public double odometer;
        public int gsmSignal, isDeviceBatteryCharging, helpMeMinutesAgo;
        public float temperature1, temperature2, temperature3, temperature4;
        public boolean noGps;
        List<double[]> history;
        transient List<Point> points = new ArrayList<>();
        transient long lastHelpMeTime;
    }

    /** One history row with the values the replies need worked out. */
    public static class Point {
        public long time;
        public double lat, lng, odometer, distance;
        public float speed, heading;
        public int acc, d1;
        public String address;
    }

    public static class Event {
        public String imei, event_name;
        public int minutesAgo;
        transient long time;
    }

    public static class Alert {
        public int id;
        public String imei, isActive, alertTitle, shortName, notifyMobiles, notifyEmails, timeRange1, timeRange2;
        public int sms, email, push, call, whatsapp, mon, tue, wed, thu, fri, sat, sun, dataValue;
    }

    public static class Maintenance {
        public int id;
        public String imei, title, shortName, state, company, notifyMobiles;
        public int afterKms, startIgnitionHours, enabled;
        int startDays, endDays;
        public transient LocalDate start, end;
    }

    public static class Named {
        public String name, code;
    }

    String city;
    public Account account;
    List<Account> profiles;
    List<Place> places;
    public List<Vehicle> vehicles;
    List<Event> events;
    List<Alert> alertTemplates;
    public List<Maintenance> maintenance;
    List<Named> states, insuranceCompanies;

    // State the requests change, besides the fields above.
    public transient List<Alert> alerts = new ArrayList<>();
    public transient Map<String, String> fcmRegistration = new LinkedHashMap<>();
    public transient List<Map<String, String>> trackingLinks = new ArrayList<>();
    public transient List<String> passwordResetRequests = new ArrayList<>();
    public transient boolean loggedIn;
    transient int fcmServerIds;

    static TrackingData load() {
        Path file = Paths.get(DATA_FILE).toAbsolutePath();
        // Maven runs with the project root as working directory; elsewhere, look in the parents.
        for (Path dir = file.getParent().getParent(); !Files.exists(file) && dir.getParent() != null; ) {
            dir = dir.getParent();
            file = dir.resolve(DATA_FILE);
        }
        try {
            TrackingData data = new Gson().fromJson(Files.readString(file, StandardCharsets.UTF_8), TrackingData.class);
            data.prepare(now());
            return data;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + DATA_FILE, e);
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static ZoneId zone() {
        return ZoneId.systemDefault();
    }

    static LocalDate day(long time) {
        return Instant.ofEpochSecond(time).atZone(zone()).toLocalDate();
    }

    static long startOf(LocalDate day) {
        return day.atStartOfDay(zone()).toEpochSecond();
    }

    static String dateTime(long time) {
        return DATE_TIME.format(Instant.ofEpochSecond(time).atZone(zone()));
    }

    static String duration(long seconds) {
        long h = seconds / 3600, m = seconds % 3600 / 60;
        return h > 0 ? String.format(Locale.US, "%02d Hours %02d Minutes", h, m)
                : String.format(Locale.US, "%02d Minutes", m);
    }

    static String km(double km) {
        return String.format(Locale.US, "%.2f Kms", km);
    }

    static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    /** Turns the file's relative times into absolute ones and works out each point's derived values. */
    private void prepare(long t0) {
        for (Vehicle v : vehicles) {
            List<Point> pts = v.points;
            for (double[] row : v.history) {
                Point p = new Point();
                p.time = t0 - (long) row[0] * 60;
                p.lat = row[1];
                p.lng = row[2];
                p.speed = (float) row[3];
                p.acc = (int) row[4];
                p.d1 = (int) row[5];
                p.address = address(p.lat, p.lng);
                if (!pts.isEmpty()) {
                    Point prev = pts.get(pts.size() - 1);
                    p.distance = metres(prev.lat, prev.lng, p.lat, p.lng);
                    p.heading = p.distance > 0 ? bearing(prev.lat, prev.lng, p.lat, p.lng) : prev.heading;
                }
                pts.add(p);
            }
            if (pts.size() > 1) {
                pts.get(0).heading = pts.get(1).heading;
            }
            // The file gives the odometer at the last row; earlier rows are that minus what follows.
            double odo = v.odometer;
            for (int i = pts.size() - 1; i >= 0; i--) {
                pts.get(i).odometer = odo;
                odo -= pts.get(i).distance / 1000;
            }
            v.lastHelpMeTime = v.helpMeMinutesAgo >= 0 ? t0 - v.helpMeMinutesAgo * 60L : 0;
        }
        for (Event e : events) {
            e.time = t0 - e.minutesAgo * 60L;
        }
        int id = 0;
        Gson gson = new Gson();
        for (Vehicle v : vehicles) {
            for (Alert template : alertTemplates) {
                Alert a = gson.fromJson(gson.toJson(template), Alert.class);
                a.id = ++id;
                a.imei = v.imei;
                alerts.add(a);
            }
        }
        LocalDate today = day(t0);
        id = 0;
        for (Maintenance m : maintenance) {
            m.id = ++id;
            m.start = today.plusDays(m.startDays);
            m.end = today.plusDays(m.endDays);
        }
    }

    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    static float bearing(double lat1, double lng1, double lat2, double lng2) {
        double f1 = Math.toRadians(lat1), f2 = Math.toRadians(lat2), dl = Math.toRadians(lng2 - lng1);
        double y = Math.sin(dl) * Math.cos(f2);
        double x = Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl);
        return (float) ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
    }

    /** The nearest named place stands in for reverse geocoding. */
    String address(double lat, double lng) {
        Place best = null;
        for (Place p : places) {
            if (best == null || metres(lat, lng, p.lat, p.lng) < metres(lat, lng, best.lat, best.lng)) {
                best = p;
            }
        }
        return best.name + ", " + city;
    }

    Vehicle vehicle(String imei) {
        for (Vehicle v : vehicles) {
            if (v.imei.equals(imei)) {
                return v;
            }
        }
        return null;
    }

    Account profile(int id) {
        if (account.id == id) {
            return account;
        }
        for (Account a : profiles) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    /** The history up to now: rows after the load time become visible as time passes. */
    static List<Point> seen(Vehicle v, long now) {
        int n = 0;
        while (n < v.points.size() && v.points.get(n).time <= now) {
            n++;
        }
        return v.points.subList(0, n);
    }

    static Point last(Vehicle v, long now) {
        List<Point> pts = seen(v, now);
        return pts.isEmpty() ? null : pts.get(pts.size() - 1);
    }

    /** 1 moving, 2 idle, 3 waiting (ignition off), 4 no GPS, 5 offline (no report for a day). */
    static int statusIdx(Vehicle v, long now) {
        Point p = last(v, now);
        if (p == null || now - p.time > 86400) {
            return 5;
        }
        if (v.noGps) {
            return 4;
        }
        if (p.acc == 1) {
            return p.speed > 0 ? 1 : 2;
        }
        return 3;
    }

    /** Per-day totals from the history: km, AC (d1) km, ignition on and off seconds. */
    static class DayTotals {
        final Map<LocalDate, Double> km = new TreeMap<>(), acKm = new TreeMap<>();
        final Map<LocalDate, Long> on = new TreeMap<>(), off = new TreeMap<>();
        final TreeSet<LocalDate> days = new TreeSet<>();

        DayTotals(Vehicle v, long now) {
            List<Point> pts = seen(v, now);
            for (int i = 0; i < pts.size(); i++) {
                Point p = pts.get(i);
                // A point's ignition state lasts until the next point (the last one until now),
                // split at midnight.
                long until = i + 1 < pts.size() ? pts.get(i + 1).time : now;
                for (long t = p.time; t < until; ) {
                    LocalDate d = day(t);
                    long end = Math.min(until, startOf(d.plusDays(1)));
                    (p.acc == 1 ? on : off).merge(d, end - t, Long::sum);
                    days.add(d);
                    t = end;
                }
                if (i > 0) {
                    LocalDate d = day(p.time);
                    km.merge(d, p.distance / 1000, Double::sum);
                    acKm.merge(d, pts.get(i - 1).d1 == 1 ? p.distance / 1000 : 0, Double::sum);
                    days.add(d);
                }
            }
        }
    }

    /** The device object of the devices and live replies (field names as in the app's Device). */
    Map<String, Object> device(Vehicle v, long now) {
        List<Point> pts = seen(v, now);
        Point p = pts.isEmpty() ? new Point() : pts.get(pts.size() - 1);
        Point before = pts.size() > 1 ? pts.get(pts.size() - 2) : p;
        DayTotals totals = new DayTotals(v, now);
        LocalDate today = day(now);
        int status = statusIdx(v, now);
        int[] counts = new int[6];
        for (Vehicle other : vehicles) {
            counts[statusIdx(other, now)]++;
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("imei", v.imei);
        d.put("vehicleName", v.vehicleName);
        d.put("status", STATUS[status]);
        d.put("status_idx", status);
        d.put("address", p.address == null ? "" : p.address);
        d.put("lat", p.lat);
        d.put("lng", p.lng);
        d.put("lastLat", before.lat);
        d.put("lastLng", before.lng);
        d.put("speed", p.speed);
        d.put("heading", p.heading);
        d.put("acc_status", p.acc);
        d.put("unix_timestamp", p.time);
        d.put("timestamp", p.time > 0 ? dateTime(p.time) : "");
        d.put("todaysODO", round2(totals.km.getOrDefault(today, 0.0)));
        d.put("odometer", round2(p.odometer));
        d.put("todaysMovingTimeSeconds", totals.on.getOrDefault(today, 0L));
        d.put("todaysIdleTimeSeconds", totals.off.getOrDefault(today, 0L));
        d.put("featuresAllowed", v.featuresAllowed);
        d.put("terminalInfo", v.terminalInfo);
        d.put("lastHelpMeTime", v.lastHelpMeTime);
        d.put("gsmSignal", v.gsmSignal);
        d.put("isDeviceBatteryCharging", v.isDeviceBatteryCharging);
        d.put("equipmentType", v.equipmentType);
        d.put("deviceType", v.deviceType);
        d.put("deviceModel", v.deviceModel);
        d.put("driverName", v.driverName);
        d.put("driverMobile", v.driverMobile);
        d.put("simPhoneNumber", v.simPhoneNumber);
        d.put("relay_start_cmd", v.relay_start_cmd);
        d.put("relay_stop_cmd", v.relay_stop_cmd);
        d.put("d1_name", v.d1_name);
        d.put("d1_status", p.d1);
        d.put("d1_0_on_or_off", v.d1_0_on_or_off);
        d.put("d1_1_on_or_off", v.d1_1_on_or_off);
        d.put("d1_0_description", v.d1_0_description);
        d.put("d1_1_description", v.d1_1_description);
        d.put("d1_todays_on_odo", round2(totals.acKm.getOrDefault(today, 0.0)));
        d.put("temperatureUnit", v.temperatureUnit);
        d.put("temp1Label", v.temp1Label);
        d.put("temp2Label", v.temp2Label);
        d.put("temp3Label", v.temp3Label);
        d.put("temp4Label", v.temp4Label);
        d.put("temperature1", v.temperature1);
        d.put("temperature2", v.temperature2);
        d.put("temperature3", v.temperature3);
        d.put("temperature4", v.temperature4);
        d.put("moving_count", counts[1]);
        d.put("idle_count", counts[2]);
        d.put("waiting_count", counts[3]);
        d.put("nogps_count", counts[4]);
        d.put("inactive_count", counts[5]);
        return d;
    }

    /** The map reply: history points between from and to, at least interval seconds apart. */
    List<Map<String, Object>> history(Vehicle v, long from, long to, long interval) {
        List<Map<String, Object>> out = new ArrayList<>();
        long lastTime = 0;
        double distance = 0;
        for (Point p : seen(v, to)) {
            distance += p.distance;
            if (p.time < from || !out.isEmpty() && p.time - lastTime < interval) {
                continue;
            }
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("imei", v.imei);
            e.put("lat", p.lat);
            e.put("lng", p.lng);
            e.put("datetime", dateTime(p.time));
            e.put("timestamp", p.time);
            e.put("acc_status", p.acc);
            e.put("speed", p.speed);
            e.put("odometer", round2(p.odometer));
            e.put("distance", out.isEmpty() ? 0 : Math.round(distance * 10) / 10.0);
            e.put("icon_heading_idx", Math.round(p.heading / 45) % 8);
            e.put("d1_status", v.d1_name.isEmpty() ? "" : p.d1 == 1 ? v.d1_1_description : v.d1_0_description);
            e.put("address", p.address);
            out.add(e);
            lastTime = p.time;
            distance = 0;
        }
        return out;
    }

    /** Events of a day: ignition changes and over-speeding from the history, plus the seeded ones. */
    List<Map<String, Object>> events(Vehicle v, LocalDate day, long now) {
        List<Object[]> found = new ArrayList<>();
        List<Point> pts = seen(v, now);
        for (int i = 0; i < pts.size(); i++) {
            Point p = pts.get(i), prev = i > 0 ? pts.get(i - 1) : null;
            int prevAcc = prev == null ? 0 : prev.acc;
            if (p.acc != prevAcc) {
                found.add(new Object[]{p.time, p.acc == 1 ? "Ignition On" : "Ignition Off", p.address});
            }
            if (p.speed > 60 && (prev == null || prev.speed <= 60)) {
                found.add(new Object[]{p.time, "Over Speed " + Math.round(p.speed) + " Km/h", p.address});
            }
        }
        for (Event e : events) {
            if (e.imei.equals(v.imei) && e.time <= now) {
                Point at = pts.isEmpty() ? null : pts.get(0);
                for (Point p : pts) {
                    if (Math.abs(p.time - e.time) < Math.abs(at.time - e.time)) {
                        at = p;
                    }
                }
                found.add(new Object[]{e.time, e.event_name, at == null ? "" : at.address});
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object[] f : found) {
            if (day((Long) f[0]).equals(day)) {
                Map<String, Object> e = new LinkedHashMap<>();
                e.put("event_name", f[1]);
                e.put("address", f[2]);
                e.put("event_time", f[0]);
                e.put("vehicleName", v.vehicleName);
                out.add(e);
            }
        }
        return out;
    }

    /** dailyReport rows for todaysOdo, ac_kms, engineOn and engineOff: one per day with data. */
    List<Map<String, Object>> dailyReport(Vehicle v, String type, LocalDate from, LocalDate to, long now) {
        DayTotals totals = new DayTotals(v, now);
        List<Map<String, Object>> out = new ArrayList<>();
        for (LocalDate d : totals.days) {
            if (d.isBefore(from) || d.isAfter(to)) {
                continue;
            }
            String value;
            if (type.equals("todaysOdo")) {
                value = km(totals.km.getOrDefault(d, 0.0));
            } else if (type.equals("ac_kms")) {
                value = km(totals.acKm.getOrDefault(d, 0.0));
            } else if (type.equals("engineOn")) {
                value = duration(totals.on.getOrDefault(d, 0L));
            } else {
                value = duration(totals.off.getOrDefault(d, 0L));
            }
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("vehicleName", v.vehicleName);
            r.put("datetime", DAY.format(d));
            r.put("data_value", value);
            out.add(r);
        }
        return out;
    }

    /** Trips from ignition on to ignition off (the last one may still be running) starting in the range. */
    List<Map<String, Object>> trips(Vehicle v, LocalDate from, LocalDate to, long now) {
        List<Map<String, Object>> out = new ArrayList<>();
        List<Point> pts = seen(v, now);
        Point start = null;
        double metres = 0;
        for (int i = 0; i < pts.size(); i++) {
            Point p = pts.get(i);
            if (start == null) {
                if (p.acc == 1) {
                    start = p;
                    metres = 0;
                }
                continue;
            }
            metres += p.distance;
            if (p.acc == 0 || i == pts.size() - 1) {
                LocalDate d = day(start.time);
                if (!d.isBefore(from) && !d.isAfter(to)) {
                    Map<String, Object> t = new LinkedHashMap<>();
                    t.put("index", "Trip #" + (out.size() + 1));
                    t.put("vehicleName", v.vehicleName);
                    t.put("startTime", dateTime(start.time));
                    t.put("endTime", dateTime(p.time));
                    t.put("startAddress", start.address);
                    t.put("endAddress", p.address);
                    t.put("driveDistance", km(metres / 1000));
                    t.put("driveDuration", duration(p.time - start.time));
                    t.put("datetime", dateTime(start.time));
                    t.put("data_value", km(metres / 1000));
                    out.add(t);
                }
                start = null;
            }
        }
        return out;
    }

    Map<String, Object> maintenanceItem(Maintenance m) {
        Vehicle v = vehicle(m.imei);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", m.id);
        r.put("imei", m.imei);
        r.put("vehicleName", v == null ? "" : v.vehicleName);
        r.put("title", m.title);
        r.put("shortName", m.shortName);
        r.put("state", m.state);
        r.put("company", m.company);
        // dd-MMM-yyyy with English month names, which the app parses back with the same pattern.
        DateTimeFormatter format = DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.ENGLISH);
        r.put("startTimeDate", format.format(m.start));
        r.put("endTimeDate", format.format(m.end));
        r.put("afterKms", m.afterKms);
        r.put("startIgnitionHours", m.startIgnitionHours);
        r.put("notifyMobiles", m.notifyMobiles);
        r.put("enabled", m.enabled);
        return r;
    }

    String nextFcmServerId() {
        return "fcm-" + (1000 + ++fcmServerIds);
    }
}
