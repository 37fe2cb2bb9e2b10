/*
 * Stand-in for the app's back-end (tests and runs only): not part of the app.
 * The REST API the app calls under /WebServiceMobileProductivoV1/webresources/webservice/v1/:
 * routing, token check, filters (filtro[column][op]=value) and JSON answers.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Api implements HttpHandler {

    static final String PREFIX = "/WebServiceMobileProductivoV1/webresources/webservice/v1/";
    /** Where the app loads uploaded media from (OrderMedia.PUBLIC_WEB_URL_PREFIX path). */
    static final String MEDIA_PREFIX = "/files/appmobile/";

    private static final Pattern FILTER = Pattern.compile("filtro\\[(\\w+)\\]\\[(\\w+)\\]");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private final Store store;
    private final Path mediaDir;

    Api(Store store, Path mediaDir) {
        this.store = store;
        this.mediaDir = mediaDir;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith(MEDIA_PREFIX)) {
                media(exchange, path.substring(MEDIA_PREFIX.length()));
                return;
            }
            if (!path.startsWith(PREFIX)) throw new ApiError(404, "Recurso inexistente: " + path);
            String[] segments = path.substring(PREFIX.length()).split("/");
            String method = exchange.getRequestMethod();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            JsonObject body = body(exchange);

            if (method.equals("POST") && route(segments, "autenticarUsuario")) {
                signIn(exchange);
                return;
            }
            JsonObject user = user(exchange);
            Answer answer = dispatch(method, segments, query, body, user);
            send(exchange, answer.code(), answer.body());
        } catch (ApiError e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", e.code);
            error.addProperty("description", e.getMessage());
            send(exchange, e.code, error);
        } catch (RuntimeException e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", 400);
            error.addProperty("description", "Solicitud inválida: " + e);
            send(exchange, 400, error);
        }
    }

    private Answer dispatch(String method, String[] s, Map<String, String> query, JsonObject body, JsonObject user) {
        switch (method + " " + s[0] + (s.length > 1 ? "/" + (isNumber(s[1]) ? "{id}" : s[1]) : "") + (s.length > 2 ? "/" + s[2] : "") + (s.length > 3 ? "/{id}" : "")) {
            case "POST usuario-ubicacion":
                return created(store.addLocation(user, body));
            case "POST usuario-fcm-token":
                return created(store.setFcmToken(user, body));
            case "GET costos-servicios":
                return ok(store.serviceCosts());
            case "GET self/incidentesid":
                return ok(assignedOrderIds(user, filters(query)));
            case "GET self/incidentesid-desasignados":
                return ok(unassignedOrderIds(user, query));
            case "GET self/reclamos-cartuchos":
                return ok(supplyRequests(user, filters(query)));
            case "POST reclamos-cartuchos":
                return created(store.addSupplyRequest(body, user));
            case "GET incidentesid":
                return ok(orderIds(filters(query)));
            case "POST incidentes":
                return created(store.createOrder(body, user));
            case "GET incidentes/{id}":
                return ok(store.orderView(id(s[1])));
            case "POST incidentes/{id}/instancias":
                return created(store.addHistory(id(s[1]), body, user));
            case "DELETE incidentes/{id}/instancias/{id}":
                return ok(store.deleteHistory(id(s[1]), id(s[3]), user));
            case "PATCH incidentes/{id}/instancias/{id}":
                return ok(store.updateHistory(id(s[1]), id(s[3]), body, user));
            case "POST incidentes/{id}/costos":
                return created(store.setCost(id(s[1]), body, user));
            case "POST incidentes/{id}/contenidos":
                return created(store.addMedia(id(s[1]), body, user));
            case "POST incidentes/{id}/repuestos":
                return created(store.addSpareRequest(id(s[1]), body, user));
            case "GET maquinas/{id}":
                return ok(store.assetView(id(s[1])));
            case "PATCH maquinas/{id}":
                return ok(store.changeAsset(id(s[1]), body, user));
            case "GET maquinasid-recupero-contadores":
                return ok(countersRecoveryAssetIds(query));
            case "GET sucursales/{id}":
                return ok(store.branchView(id(s[1])));
            case "GET sucursalesid-cercanas":
                return ok(closeBranchIds(query));
            default:
                throw new ApiError(404, "Recurso inexistente: " + method + " " + String.join("/", s));
        }
    }

    // ------------------------------------------------------------------ endpoints

    private void signIn(HttpExchange exchange) throws IOException {
        String username = exchange.getRequestHeaders().getFirst("username");
        String password = exchange.getRequestHeaders().getFirst("password");
        JsonObject user = username == null ? null : store.userByName(username);
        if (user == null || password == null || !password.equals(user.get("password").getAsString())) {
            throw new ApiError(404, "Usuario o contraseña incorrectos");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("token", Jwt.sign(Store.claims(user)));
        send(exchange, 200, answer);
    }

    /** The user's open orders; with a status filter, the user's orders in those statuses, closed ones too. */
    private JsonArray assignedOrderIds(JsonObject user, List<String[]> filters) {
        boolean byStatus = false;
        for (String[] filter : filters) byStatus |= filter[0].equals("idEstado");
        JsonArray ids = new JsonArray();
        for (JsonObject order : store.orders()) {
            boolean mine = byStatus ? order.has("idTecnico") && !order.get("idTecnico").isJsonNull()
                    && order.get("idTecnico").getAsInt() == user.get("id").getAsInt()
                    : Store.isAssigned(order, user.get("id").getAsInt());
            if (mine && matches(store.orderColumns(order), filters)) ids.add(order.get("id"));
        }
        return ids;
    }

    private JsonArray unassignedOrderIds(JsonObject user, Map<String, String> query) {
        String list = query.get("filtro[id][in]");
        if (list == null) throw new ApiError(400, "Falta el filtro filtro[id][in]");
        JsonArray ids = new JsonArray();
        for (String value : list.split(",")) {
            if (value.trim().isEmpty()) continue;
            int id = id(value.trim());
            boolean assigned = false;
            for (JsonObject order : store.orders()) {
                if (order.get("id").getAsInt() == id) assigned = Store.isAssigned(order, user.get("id").getAsInt());
            }
            if (!assigned) ids.add(id);
        }
        return ids;
    }

    private JsonArray orderIds(List<String[]> filters) {
        JsonArray ids = new JsonArray();
        for (JsonObject order : store.orders()) {
            if (matches(store.orderColumns(order), filters)) ids.add(order.get("id"));
        }
        return ids;
    }

    private JsonArray supplyRequests(JsonObject user, List<String[]> filters) {
        JsonArray result = new JsonArray();
        for (JsonObject request : store.supplyRequests()) {
            if (request.get("usuario").getAsInt() != user.get("id").getAsInt()) continue;
            Map<String, String> columns = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : request.entrySet()) columns.put(e.getKey(), Store.text(e.getValue()));
            if (!matches(columns, filters)) continue;
            JsonObject view = new JsonObject();
            for (String key : new String[]{"nroReclamo", "nroIdentificacion", "idMotivo", "observaciones", "fechaReclamo", "cantidad", "idEmpresa", "idSucursal", "idArtGen", "fechaMod"}) {
                view.add(key, request.get(key));
            }
            result.add(view);
        }
        return result;
    }

    private JsonArray countersRecoveryAssetIds(Map<String, String> query) {
        String branchId = query.get("filtro[idSucursal][eq]");
        if (branchId == null) throw new ApiError(400, "Falta el filtro filtro[idSucursal][eq]");
        JsonArray ids = new JsonArray();
        for (JsonObject asset : store.countersRecoveryAssets(id(branchId))) ids.add(asset.get("id"));
        return ids;
    }

    private JsonArray closeBranchIds(Map<String, String> query) {
        String latitude = query.get("filtro[latitud][eq]");
        String longitude = query.get("filtro[longitud][eq]");
        String distance = query.get("filtro[distancia][lte]");
        if (latitude == null || longitude == null || distance == null) {
            throw new ApiError(400, "Faltan los filtros filtro[latitud][eq], filtro[longitud][eq] y filtro[distancia][lte]");
        }
        return store.closeBranchIds(Double.parseDouble(latitude), Double.parseDouble(longitude), Double.parseDouble(distance));
    }

    private void media(HttpExchange exchange, String name) throws IOException {
        Path file = mediaDir.resolve(name).normalize();
        if (name.isEmpty() || !file.startsWith(mediaDir) || !Files.isRegularFile(file)) {
            throw new ApiError(404, "Archivo inexistente: " + name);
        }
        byte[] bytes = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ------------------------------------------------------------------ plumbing

    /** The user of the token header ("token: <jwt>" or "Authorization: Token token=<jwt>"). */
    private JsonObject user(HttpExchange exchange) {
        String token = exchange.getRequestHeaders().getFirst("token");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (token == null && authorization != null && authorization.startsWith("Token token=")) {
            token = authorization.substring("Token token=".length()).replace("\"", "");
        }
        if (token == null) throw new ApiError(401, "Falta el token de sesión");
        JsonObject claims = Jwt.verify(token);
        JsonObject user = claims == null || !claims.has("uid") ? null : store.user(claims.get("uid").getAsInt());
        if (user == null) throw new ApiError(401, "Token de sesión inválido");
        return user;
    }

    /** filtro[column][op]=value pairs of the query; other parameters are ignored. */
    private static List<String[]> filters(Map<String, String> query) {
        List<String[]> filters = new ArrayList<>();
        for (Map.Entry<String, String> e : query.entrySet()) {
            Matcher m = FILTER.matcher(e.getKey());
            if (m.matches()) filters.add(new String[]{m.group(1), m.group(2), e.getValue()});
        }
        return filters;
    }

    private static boolean matches(Map<String, String> columns, List<String[]> filters) {
        for (String[] filter : filters) {
            if (!columns.containsKey(filter[0])) throw new ApiError(400, "Filtro no soportado: " + filter[0]);
            String actual = columns.get(filter[0]);
            String op = filter[1];
            String expected = filter[2];
            boolean ok;
            if (op.equals("in")) {
                ok = false;
                for (String value : expected.split(",")) {
                    if (actual != null && !value.trim().isEmpty() && Store.compare(actual, value.trim()) == 0) ok = true;
                }
            } else if (actual == null) {
                ok = op.equals("neq");
            } else {
                int c = Store.compare(actual, expected);
                switch (op) {
                    case "eq": ok = c == 0; break;
                    case "neq": ok = c != 0; break;
                    case "lt": ok = c < 0; break;
                    case "lte": ok = c <= 0; break;
                    case "gt": ok = c > 0; break;
                    case "gte": ok = c >= 0; break;
                    default: throw new ApiError(400, "Operador de filtro desconocido: " + op);
                }
            }
            if (!ok) return false;
        }
        return true;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            query.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new JsonObject();
        try {
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiError(400, "El cuerpo no es un objeto JSON");
        }
    }

    private static boolean route(String[] segments, String name) {
        return segments.length == 1 && segments[0].equals(name);
    }

    private static boolean isNumber(String value) {
        return value.matches("-?\\d+");
    }

    private static int id(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ApiError(400, "Identificador inválido: " + value);
        }
    }

    private record Answer(int code, JsonObject body) {
    }

    private static Answer ok(JsonElement data) {
        return answer(200, data);
    }

    private static Answer created(JsonElement data) {
        return answer(201, data);
    }

    private static Answer answer(int code, JsonElement data) {
        JsonObject body = new JsonObject();
        body.add("data", data);
        return new Answer(code, body);
    }

    private static void send(HttpExchange exchange, int code, JsonObject body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
