/*
 * Stand-in for the app's back-end (tests and runs only): not part of the app.
 * Starts, on 127.0.0.1, the REST API the app calls (JDK HttpServer, port mineren.ws.port, default 22010)
 * and the FTP server it sends media to (Apache FtpServer, port mineren.ftp.port, default 2121, files into
 * mineren.ftp.dir, default a new temp dir). Data: mineren.ws.seed (default stubs/server/seed.json).
 * Tests: start() / stop(), then read what arrived through the static accessors below.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public final class StandInServer {

    /** The FTP account of the app (WebserviceContractEnv.FTP_USER / FTP_PASS). */
    public static final String FTP_USER = "FTP_USER_PLACEHOLDER";
    public static final String FTP_PASS = "FTP_PASSWORD_PLACEHOLDER";

    private static HttpServer http;
    private static FtpServer ftp;
    private static Store store;
    private static Path ftpDir;

    private StandInServer() {
    }

    public static void main(String[] args) throws Exception {
        start();
        Runtime.getRuntime().addShutdownHook(new Thread(StandInServer::stop));
        System.out.println("Stand-in back-end: http://127.0.0.1:" + httpPort() + Api.PREFIX
                + " | ftp://127.0.0.1:" + ftpPort() + " -> " + ftpDir);
        new CountDownLatch(1).await();
    }

    /** Starts both servers with fresh data from the seed file. */
    public static synchronized void start() throws IOException {
        if (http != null) return;
        store = new Store(Paths.get(System.getProperty("mineren.ws.seed", "stubs/server/seed.json")));
        String dir = System.getProperty("mineren.ftp.dir");
        ftpDir = (dir != null ? Files.createDirectories(Paths.get(dir)) : Files.createTempDirectory("mineren-ftp"))
                .toAbsolutePath().normalize();

        FtpServerFactory ftpFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(ftpPort());
        ftpFactory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName(FTP_USER);
        user.setPassword(FTP_PASS);
        user.setHomeDirectory(ftpDir.toString());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        try {
            users.save(user);
            ftpFactory.setUserManager(users);
            ftp = ftpFactory.createServer();
            ftp.start();
        } catch (Exception e) {
            throw new IOException("FTP stand-in did not start", e);
        }

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort()), 0);
        http.createContext("/", new Api(store, ftpDir));
        http.start();
    }

    public static synchronized void stop() {
        if (http != null) http.stop(0);
        if (ftp != null) ftp.stop();
        http = null;
        ftp = null;
    }

    public static int httpPort() {
        return Integer.getInteger("mineren.ws.port", 22010);
    }

    public static int ftpPort() {
        return Integer.getInteger("mineren.ftp.port", 2121);
    }

    // ------------------------------------------------------------------ for tests

    /** A session token of a seed user, as autenticarUsuario hands out. */
    public static String token(String username) {
        return Jwt.sign(Store.claims(store.userByName(username)));
    }

    /** The order as GET incidentes/{id} serves it ({"data": this}). */
    public static JsonObject order(int id) {
        return store.orderView(id);
    }

    /** The order's histories ("instancias") as stored now. */
    public static JsonArray histories(int orderId) {
        return order(orderId).getAsJsonArray("instancias");
    }

    /** Back-office reassignment: the order goes to that user (null: to nobody), as later syncs see it. */
    public static void assign(int orderId, String username) {
        store.assign(orderId, username == null ? null : store.userByName(username));
    }

    /** The ids of every order held, seed and created. */
    public static List<Integer> orderIds() {
        List<Integer> ids = new ArrayList<>();
        for (JsonObject order : store.orders()) ids.add(order.get("id").getAsInt());
        return ids;
    }

    /** The asset as GET maquinas/{id} serves it. */
    public static JsonObject asset(int id) {
        return store.assetView(id);
    }

    /** Every supply request held (seed and posted), with "usuario" = uid of its author. */
    public static List<JsonObject> supplyRequests() {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject request : store.supplyRequests()) copy.add(request.deepCopy());
        return copy;
    }

    /** The seed user with what the app sent about it: "fcmToken", "ubicaciones" [{accuracy, fecha, latitud, longitud}]. */
    public static JsonObject user(String username) {
        JsonElement user = store.userByName(username);
        return user == null ? null : user.deepCopy().getAsJsonObject();
    }

    /** The files received by FTP, relative to the FTP root, as the app named them. */
    public static List<String> receivedFiles() throws IOException {
        try (Stream<Path> files = Files.walk(ftpDir)) {
            return files.filter(Files::isRegularFile).map(p -> ftpDir.relativize(p).toString().replace('\\', '/'))
                    .sorted().collect(Collectors.toList());
        }
    }
}
