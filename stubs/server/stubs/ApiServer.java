/*
 * Stand-in for the content server, which can't be had here. A small HTTP server on 127.0.0.1, at
 * the port its caller picks (0: any free one), that answers every path GarsaTroAPI builds under
 * <apiHost>/api/2/ from the data files in a folder (stubs/data), and records push subscriptions.
 *
 * The folder holds accounts.json (logins), shareLinks.json (link key to account, project and type)
 * and a folder per account and project with snapshot.txt (the current snapshot id), <snapshot>.json
 * (released data), wd.json (working data of the draft), icon.png and assets/. Project data lists
 * the device types it has layouts for in "deviceTypes"; other device types get 404.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class ApiServer {
    private static final String PREFIX = "/api/2/";
    private static final String JSON = "application/json";

    private final File mData;
    private final HttpServer mServer;
    private final List<String> mSubscriptions = Collections.synchronizedList(new ArrayList<String>());

    /** An answer: status, content type and body. */
    private static final class Answer {
        final int status;
        final String type;
        final byte[] body;

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    public ApiServer(File dataDir, int port) throws IOException {
        mData = dataDir;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    /** The apiHost that the app's session is pointed at. */
    public String getHost() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** Each subscription as account/project/package/registrationId/release/portal. */
    public List<String> getSubscriptions() {
        return new ArrayList<>(mSubscriptions);
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        Answer answer = null;
        if (path.startsWith(PREFIX)) {
            answer = answer(path.substring(PREFIX.length()).split("/"), query(uri));
        }
        if (answer == null) {
            answer = new Answer(404, JSON, "{\"success\":false}".getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", answer.type);
        exchange.sendResponseHeaders(answer.status, answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
    }

    private Answer answer(String[] s, Map<String, String> query) throws IOException {
        if (s.length == 1 && s[0].equals("login")) {
            return login(query.get("email"), query.get("pass"));
        }
        if (s.length == 3 && s[1].equals("apps")) {
            return projectList(s[0], s[2]);
        }
        if (s[0].equals("app") && s.length == 3) {
            String snapshot = snapshotId(project(s[1], s[2]));
            return snapshot == null ? null : new Answer(200, "text/plain", snapshot.getBytes(StandardCharsets.UTF_8));
        }
        if (s[0].equals("app") && s.length == 5) {
            return projectData(new File(project(s[1], s[2]), s[3] + ".json"), s[4]);
        }
        if (s[0].equals("app") && s.length == 6 && new File(project(s[1], s[2]), s[3] + ".json").isFile()) {
            return asset(s[1], s[2], s[4], s[5]);
        }
        if (s.length == 4 && s[2].equals("wd")) {
            return projectData(new File(project(s[0], s[1]), "wd.json"), s[3]);
        }
        if (s.length == 2 && s[0].equals("shareLink")) {
            return shareLink(s[1]);
        }
        if (s.length == 3 && s[2].equals("icon")) {
            return file(new File(project(s[0], s[1]), "icon.png"), "image/png");
        }
        if (s.length == 5 && s[2].equals("asset")) {
            return asset(s[0], s[1], s[3], s[4]);
        }
        if (s.length == 10 && s[0].equals("push") && s[1].equals("subscribe") && s[4].equals("android")) {
            return subscribe(s);
        }
        return null;
    }

    private Answer login(String email, String pass) throws IOException {
        for (JsonElement account : read(new File(mData, "accounts.json")).getAsJsonArray()) {
            JsonObject a = account.getAsJsonObject();
            if (a.get("email").getAsString().equals(email) && a.get("pass").getAsString().equals(pass)) {
                JsonObject body = new JsonObject();
                body.addProperty("success", true);
                body.addProperty("account", a.get("account").getAsString());
                return json(200, body);
            }
        }
        JsonObject refused = new JsonObject();
        refused.addProperty("success", false);
        return json(401, refused);
    }

    /** The "app" object of each of the account's projects whose working data has the device type. */
    private Answer projectList(String account, String deviceType) throws IOException {
        File[] projects = new File(mData, account).listFiles(File::isDirectory);
        if (projects == null) {
            return null;
        }
        JsonArray apps = new JsonArray();
        for (File project : projects) {
            File file = new File(project, "wd.json");
            JsonObject data = file.isFile() ? read(file).getAsJsonObject() : null;
            if (data != null && hasDeviceType(data, deviceType)) {
                apps.add(data.get("app"));
            }
        }
        JsonObject body = new JsonObject();
        body.add("apps", apps);
        return json(200, body);
    }

    private Answer projectData(File data, String deviceType) throws IOException {
        if (!data.isFile() || !hasDeviceType(read(data).getAsJsonObject(), deviceType)) {
            return null;
        }
        return file(data, JSON);
    }

    /**
     * The linked project's name and the layouts it has: each device type followed by "p" or "l"
     * where some page of that orientation has layers.
     */
    private Answer shareLink(String key) throws IOException {
        JsonObject link = read(new File(mData, "shareLinks.json")).getAsJsonObject().getAsJsonObject(key);
        if (link == null) {
            return null;
        }
        String account = link.get("account").getAsString();
        String app = link.get("app").getAsString();
        String type = link.get("type").getAsString();
        File project = project(account, app);
        File dataFile = new File(project, "wd.json");
        if (type.equals("live")) {
            dataFile = new File(project, snapshotId(project) + ".json");
        }
        JsonObject data = read(dataFile).getAsJsonObject();

        JsonObject layoutTypes = new JsonObject();
        for (String orientation : new String[]{"p", "l"}) {
            if (hasLayers(data, orientation)) {
                for (JsonElement deviceType : data.getAsJsonArray("deviceTypes")) {
                    layoutTypes.add(deviceType.getAsString() + orientation, new JsonObject());
                }
            }
        }
        JsonObject body = new JsonObject();
        body.addProperty("account", account);
        body.addProperty("app", app);
        body.addProperty("name", data.getAsJsonObject("app").get("name").getAsString());
        body.addProperty("type", type);
        body.add("layoutTypes", layoutTypes);
        return json(200, body);
    }

    private Answer asset(String account, String app, String scale, String name) throws IOException {
        if (!scale.equals("1x") && !scale.equals("2x")) {
            return null;
        }
        return file(new File(new File(project(account, app), "assets"), name), "image/png");
    }

    /** push/subscribe/account/project/android/package/registrationId/release/portal/0 */
    private Answer subscribe(String[] s) {
        if (!project(s[2], s[3]).isDirectory()) {
            return null;
        }
        mSubscriptions.add(String.join("/", s[2], s[3], s[5], s[6], s[7], s[8]));
        JsonObject body = new JsonObject();
        body.addProperty("success", true);
        return json(200, body);
    }

    private static boolean hasDeviceType(JsonObject data, String deviceType) {
        for (JsonElement type : data.getAsJsonArray("deviceTypes")) {
            if (type.getAsString().equals(deviceType)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasLayers(JsonObject data, String orientation) {
        for (JsonElement section : data.getAsJsonArray("sections")) {
            for (JsonElement page : section.getAsJsonObject().getAsJsonArray("pages")) {
                JsonObject layout = page.getAsJsonObject().getAsJsonObject("layout").getAsJsonObject(orientation);
                if (layout.getAsJsonArray("l").size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The current snapshot id of a released project, or null for a project never released. */
    private static String snapshotId(File project) throws IOException {
        File snapshot = new File(project, "snapshot.txt");
        return snapshot.isFile() ? new String(Files.readAllBytes(snapshot.toPath()), StandardCharsets.UTF_8).trim() : null;
    }

    private File project(String account, String app) {
        return new File(new File(mData, account), app);
    }

    private static JsonElement read(File file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static Answer file(File file, String type) throws IOException {
        return file.isFile() ? new Answer(200, type, Files.readAllBytes(file.toPath())) : null;
    }

    private static Answer json(int status, JsonElement body) {
        return new Answer(status, JSON, new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }
}
