/*
 * Stand-in for the app's back-end (tests and runs only): not part of the app.
 * In-memory data of the stand-in: starts from seed.json, keeps what the app uploads and builds
 * every answer (ORDER, ASSET, BRANCH shapes, id lists) from what it holds.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {

    static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter JAVA_DATE = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
    /** Seed dates relative to the day the server starts: "@-3d 10:00:00", "@+1d", "@0d 08:30:00". */
    private static final Pattern RELATIVE_DATE = Pattern.compile("@([+-]?\\d+)d( \\d{2}:\\d{2}:\\d{2})?");
    private static final int FINISHED = 500;
    private static final int CLOSED = 600;

    private final JsonObject db;

    Store(Path seedFile) throws IOException {
        db = JsonParser.parseString(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8)).getAsJsonObject();
        resolveDates(db);
    }

    // ------------------------------------------------------------------ users

    synchronized JsonObject user(int uid) {
        return find("usuarios", uid);
    }

    synchronized JsonObject userByName(String username) {
        for (JsonElement e : table("usuarios")) {
            if (e.getAsJsonObject().get("username").getAsString().equalsIgnoreCase(username)) return e.getAsJsonObject();
        }
        return null;
    }

    /** Claims of the session token: uid, user name, company type and user type, and the user's company if any. */
    static JsonObject claims(JsonObject user) {
        JsonObject claims = new JsonObject();
        claims.addProperty("uid", user.get("id").getAsInt());
        claims.addProperty("username", user.get("username").getAsString());
        claims.addProperty("name", user.get("nombre").getAsString());
        claims.addProperty("idTipoEmpresa", user.get("idTipoEmpresa").getAsInt());
        claims.addProperty("idTipoUsuario", user.get("idTipoUsuario").getAsInt());
        if (user.has("idEmpresa")) claims.add("idEmpresa", user.get("idEmpresa"));
        JsonObject nested = new JsonObject();
        nested.addProperty("idTipoEmpresa", user.get("idTipoEmpresa").getAsInt());
        nested.addProperty("idTipoUsuario", user.get("idTipoUsuario").getAsInt());
        claims.add("claims", nested);
        claims.addProperty("iat", System.currentTimeMillis() / 1000);
        return claims;
    }

    synchronized JsonObject addLocation(JsonObject user, JsonObject body) {
        JsonObject location = new JsonObject();
        location.add("accuracy", required(body, "accuracy"));
        location.addProperty("fecha", date(body, "fecha"));
        location.add("latitud", required(body, "latitud"));
        location.add("longitud", required(body, "longitud"));
        array(user, "ubicaciones").add(location);
        return location;
    }

    synchronized JsonObject setFcmToken(JsonObject user, JsonObject body) {
        user.add("fcmToken", required(body, "fcmToken"));
        JsonObject result = new JsonObject();
        result.add("fcmToken", user.get("fcmToken"));
        return result;
    }

    // ------------------------------------------------------------------ master data

    synchronized JsonArray serviceCosts() {
        return table("costosServicios").deepCopy();
    }

    synchronized JsonObject branchView(int id) {
        JsonObject branch = find("sucursales", id);
        if (branch == null) throw new ApiError(404, "Sucursal inexistente: " + id);
        JsonObject city = find("ciudades", branch.get("idCiudad").getAsInt());
        JsonObject view = new JsonObject();
        view.add("id", branch.get("id"));
        view.add("descripcion", branch.get("descripcion"));
        view.add("domicilio", branch.get("domicilio"));
        view.add("telefono", branch.get("telefono"));
        view.add("latitud", branch.get("latitud"));
        view.add("longitud", branch.get("longitud"));
        view.add("ciudad", pick(city, "id", "descripcion"));
        view.add("empresa", pick(find("empresas", branch.get("idEmpresa").getAsInt()), "id", "denComercial"));
        view.addProperty("recupero", countersRecoveryAssets(id).size());
        if (branch.has("costo_servicio_id")) view.add("costo_servicio_id", branch.get("costo_servicio_id"));
        if (branch.has("idPrestador")) view.add("idPrestador", branch.get("idPrestador"));
        return view;
    }

    /** Ids of the branches within distanceKm of the given point (haversine). */
    synchronized JsonArray closeBranchIds(double latitude, double longitude, double distanceKm) {
        JsonArray ids = new JsonArray();
        for (JsonElement e : table("sucursales")) {
            JsonObject branch = e.getAsJsonObject();
            double lat1 = Math.toRadians(latitude), lat2 = Math.toRadians(branch.get("latitud").getAsDouble());
            double dLat = lat2 - lat1, dLon = Math.toRadians(branch.get("longitud").getAsDouble() - longitude);
            double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
            if (2 * 6371.0 * Math.asin(Math.sqrt(a)) <= distanceKm) ids.add(branch.get("id"));
        }
        return ids;
    }

    // ------------------------------------------------------------------ assets

    synchronized JsonObject assetView(int id) {
        JsonObject asset = find("maquinas", id);
        if (asset == null) throw new ApiError(404, "Máquina inexistente: " + id);
        JsonObject article = find("articulos", asset.get("idArticulo").getAsInt());
        JsonObject articleView = pick(article, "id", "idArtGen", "idMarca", "descripcion");
        articleView.add("marca", find("marcas", article.get("idMarca").getAsInt()).get("descripcion"));
        JsonObject branch = find("sucursales", asset.get("idSucursal").getAsInt());

        JsonObject view = new JsonObject();
        view.add("id", asset.get("id"));
        view.add("nroSerie", asset.get("nroSerie"));
        view.add("tipoConexionId", asset.get("tipoConexionId"));
        view.add("articulo", articleView);
        view.add("artGen", pick(find("articulosGenericos", article.get("idArtGen").getAsInt()), "id", "codArtGen", "descripcion", "idTecnologia"));
        view.add("empresa", pick(find("empresas", branch.get("idEmpresa").getAsInt()), "id", "denComercial"));
        view.add("sucursal", branchView(branch.get("id").getAsInt()));
        view.add("sector", pick(find("sectores", asset.get("idSector").getAsInt()), "id", "idSucursal", "descripcion"));
        view.add("claseContador", asset.getAsJsonArray("claseContador").deepCopy());
        view.add("contadores", lastCounters(asset));
        view.add("fechaMod", asset.get("fechaMod"));
        return view;
    }

    /** Latest reading of every counter class of the asset. */
    private static JsonArray lastCounters(JsonObject asset) {
        Map<Integer, JsonObject> last = new TreeMap<>();
        for (JsonElement e : array(asset, "contadores")) {
            JsonObject counter = e.getAsJsonObject();
            JsonObject previous = last.get(counter.get("idClaseContador").getAsInt());
            if (previous == null || compare(previous.get("fechaTomaContador").getAsString(), counter.get("fechaTomaContador").getAsString()) <= 0) {
                last.put(counter.get("idClaseContador").getAsInt(), counter);
            }
        }
        JsonArray result = new JsonArray();
        for (JsonObject counter : last.values()) {
            result.add(pick(counter, "idClaseContador", "contador", "fechaTomaContador", "idTipoToma"));
        }
        return result;
    }

    /** Assets of the branch still waiting for a counter reading. */
    synchronized List<JsonObject> countersRecoveryAssets(int branchId) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement e : table("maquinas")) {
            JsonObject asset = e.getAsJsonObject();
            if (asset.get("idSucursal").getAsInt() == branchId && asset.has("recuperoContadores")
                    && asset.get("recuperoContadores").getAsBoolean()) {
                result.add(asset);
            }
        }
        return result;
    }

    /** PATCH maquinas/{id}: a new sector (by name, within the asset's branch) and/or connection type. */
    synchronized JsonObject changeAsset(int id, JsonObject body, JsonObject user) {
        JsonObject asset = find("maquinas", id);
        if (asset == null) throw new ApiError(404, "Máquina inexistente: " + id);
        if (body.has("sector")) {
            JsonObject sectorData = body.getAsJsonObject("sector");
            String name = required(sectorData, "descripcion").getAsString();
            int branchId = sectorData.has("idSucursal") ? sectorData.get("idSucursal").getAsInt() : asset.get("idSucursal").getAsInt();
            JsonObject sector = null;
            for (JsonElement e : table("sectores")) {
                JsonObject s = e.getAsJsonObject();
                if (s.get("idSucursal").getAsInt() == branchId && s.get("descripcion").getAsString().equalsIgnoreCase(name)) sector = s;
            }
            if (sector == null) {
                sector = new JsonObject();
                sector.addProperty("id", nextId("sectores", "id"));
                sector.addProperty("idSucursal", branchId);
                sector.addProperty("descripcion", name);
                sector.addProperty("usuarioMod", user.get("username").getAsString());
                table("sectores").add(sector);
            }
            asset.add("idSector", sector.get("id"));
        }
        if (body.has("tipoConexionId")) asset.add("tipoConexionId", body.get("tipoConexionId"));
        asset.addProperty("fechaMod", now());
        return assetView(id);
    }

    // ------------------------------------------------------------------ orders

    synchronized JsonObject order(int id) {
        JsonObject order = find("incidentes", id);
        if (order == null) throw new ApiError(404, "Incidente inexistente: " + id);
        return order;
    }

    synchronized List<JsonObject> orders() {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement e : table("incidentes")) result.add(e.getAsJsonObject());
        return result;
    }

    /** Back-office (re)assignment of an order: user null leaves it unassigned. */
    synchronized void assign(int orderId, JsonObject user) {
        JsonObject order = order(orderId);
        order.add("idTecnico", user == null ? JsonNull.INSTANCE : user.get("id"));
        order.addProperty("fechaMod", now());
        order.addProperty("usuarioMod", "mesa.ayuda");
    }

    /** Assigned = the user is the order's technician and the order is neither finished nor closed. */
    static boolean isAssigned(JsonObject order, int uid) {
        int status = order.get("estado").getAsInt();
        return order.has("idTecnico") && !order.get("idTecnico").isJsonNull() && order.get("idTecnico").getAsInt() == uid
                && status != FINISHED && status != CLOSED;
    }

    /** Values an order can be filtered by (filtro[column][op]=value). */
    synchronized Map<String, String> orderColumns(JsonObject order) {
        Map<String, String> columns = new TreeMap<>();
        for (String key : new String[]{"id", "fechaMod", "fechaIngreso", "fechaVto", "idMaquina", "idTecnico"}) {
            columns.put(key, text(order.get(key)));
        }
        columns.put("idEstado", text(order.get("estado")));
        columns.put("idTipoIncidente", text(order.get("idTipoIncidente")));
        JsonObject asset = find("maquinas", order.get("idMaquina").getAsInt());
        columns.put("idEmpresa", text(find("sucursales", asset.get("idSucursal").getAsInt()).get("idEmpresa")));
        columns.put("idSucursal", text(asset.get("idSucursal")));
        columns.put("idSector", text(asset.get("idSector")));
        columns.put("nroSerie", text(asset.get("nroSerie")));
        return columns;
    }

    synchronized JsonObject orderView(int id) {
        JsonObject order = order(id);
        JsonObject asset = assetView(order.get("idMaquina").getAsInt());
        JsonObject view = new JsonObject();
        view.add("id", order.get("id"));
        view.add("digitoVerificador", order.get("digitoVerificador"));
        view.add("idtipoIncidente", order.get("idTipoIncidente"));
        view.add("estado", order.get("estado"));
        view.add("empresa", asset.get("empresa"));
        view.add("sucursal", asset.get("sucursal"));
        view.add("sector", asset.get("sector"));
        view.add("maquina", asset);
        view.add("usuarioMod", order.get("usuarioMod"));
        view.add("solicitante", order.get("solicitante"));
        view.add("visita_a", order.get("visita_a"));
        view.add("idMaquinaBk", order.has("idMaquinaBk") ? order.get("idMaquinaBk") : new JsonPrimitive(0));
        view.add("fechaIngreso", order.get("fechaIngreso"));
        view.add("fechaVto", order.has("fechaVto") ? order.get("fechaVto") : JsonNull.INSTANCE);
        view.add("fechaMod", order.get("fechaMod"));
        for (String key : new String[]{"email", "conformeNom", "conformeApe", "conformeLeg", "costo"}) {
            if (order.has(key)) view.add(key, order.get(key).deepCopy());
        }
        if (order.has("idCausa")) {
            view.add("causa", pick(find("causas", order.get("idCausa").getAsInt()), "id", "descripcion"));
        }
        view.add("instancias", array(order, "instancias").deepCopy());
        view.add("bitacora", array(order, "bitacora").deepCopy());
        view.add("contenidos", array(order, "contenidos").deepCopy());
        view.add("repuestos", array(order, "repuestos").deepCopy());
        return view;
    }

    /** POST incidentes: a new order (OrderTemp JSON) of the user, with its first history and counters. */
    synchronized JsonObject createOrder(JsonObject body, JsonObject user) {
        int assetId = required(body, "idMaquina").getAsInt();
        if (find("maquinas", assetId) == null) throw new ApiError(404, "Máquina inexistente: " + assetId);
        checkCounters(body);
        int id = nextId("incidentes", "id");
        String entry = date(body, "fechaIngreso");

        JsonObject order = new JsonObject();
        order.addProperty("id", id);
        order.addProperty("digitoVerificador", checkDigit(id));
        order.add("idTipoIncidente", required(body, "idTipoIncidente"));
        order.add("estado", required(body, "idEstadoIncidente"));
        order.addProperty("idMaquina", assetId);
        order.add("idTecnico", user.get("id"));
        order.addProperty("solicitante", user.get("nombre").getAsString());
        order.addProperty("visita_a", "");
        order.addProperty("idMaquinaBk", 0);
        order.addProperty("fechaIngreso", entry);
        order.add("fechaVto", JsonNull.INSTANCE);
        order.addProperty("usuarioMod", user.get("username").getAsString());

        JsonObject history = new JsonObject();
        history.addProperty("id", 1);
        history.add("idEstadoInstancia", body.get("idEstadoIncidente"));
        history.addProperty("fecha", entry);
        history.addProperty("fechaMod", body.has("fechaMod") ? date(body, "fechaMod") : entry);
        history.addProperty("observaciones", body.has("observaciones") ? body.get("observaciones").getAsString() : "");
        history.addProperty("tareas", body.has("tareas") ? body.get("tareas").getAsString() : "");
        history.addProperty("impresoraOperativa", !body.has("impresoraOperativa") || body.get("impresoraOperativa").getAsBoolean());
        JsonArray histories = new JsonArray();
        histories.add(history);
        order.add("instancias", histories);
        order.addProperty("ultimaInstancia", 1);
        order.add("bitacora", new JsonArray());
        order.add("contenidos", new JsonArray());
        order.add("repuestos", new JsonArray());
        table("incidentes").add(order);

        addCounters(body);
        touch(order, user);
        return orderView(id);
    }

    /** POST incidentes/{id}/instancias: the history joins the order and sets its status. 409 when already there. */
    synchronized JsonObject addHistory(int orderId, JsonObject body, JsonObject user) {
        JsonObject order = order(orderId);
        int status = required(body, "idEstadoInstancia").getAsInt();
        String date = date(body, "fecha");
        for (JsonElement e : array(order, "instancias")) {
            JsonObject h = e.getAsJsonObject();
            if ((body.has("id") && h.get("id").getAsInt() == body.get("id").getAsInt())
                    || (h.get("idEstadoInstancia").getAsInt() == status && text(h.get("fecha")).equals(date))) {
                throw new ApiError(409, "La instancia ya fue registrada en el incidente " + orderId);
            }
        }
        if (body.has("causa") && find("causas", body.get("causa").getAsInt()) == null) {
            throw new ApiError(404, "Causa inexistente: " + body.get("causa"));
        }
        checkCounters(body);

        // History ids run per order and are never reused, as on the device (last id + 1).
        int last = order.has("ultimaInstancia") ? order.get("ultimaInstancia").getAsInt() : 0;
        for (JsonElement e : array(order, "instancias")) last = Math.max(last, e.getAsJsonObject().get("id").getAsInt());
        int id = body.has("id") ? body.get("id").getAsInt() : last + 1;
        order.addProperty("ultimaInstancia", Math.max(last, id));

        JsonObject history = new JsonObject();
        history.addProperty("id", id);
        history.addProperty("idEstadoInstancia", status);
        history.addProperty("fecha", date);
        history.addProperty("fechaMod", body.has("fechaMod") ? date(body, "fechaMod") : now());
        history.addProperty("observaciones", body.has("observaciones") ? body.get("observaciones").getAsString() : "");
        history.addProperty("tareas", body.has("tareas") ? body.get("tareas").getAsString() : "");
        history.addProperty("impresoraOperativa", body.has("impresoraOperativa") && body.get("impresoraOperativa").getAsBoolean());
        history.addProperty("cambioPlacaContador", body.has("cambioPlacaContador") && body.get("cambioPlacaContador").getAsBoolean());
        array(order, "instancias").add(history);
        order.addProperty("estado", status);

        if (body.has("idMaquinaBk")) {
            order.add("idMaquinaBk", body.get("idMaquinaBk"));
        } else if (body.has("nroSerie")) {
            JsonObject backup = assetBySerial(body.get("nroSerie").getAsString());
            if (backup != null) order.add("idMaquinaBk", backup.get("id"));
        }
        for (String key : new String[]{"conformeNom", "conformeApe", "conformeLeg"}) {
            if (body.has(key)) order.add(key, body.get(key));
        }
        if (body.has("causa")) order.add("idCausa", body.get("causa"));
        addCounters(body);
        touch(order, user);
        return history.deepCopy();
    }

    /** DELETE incidentes/{id}/instancias/{historyId}: the order goes back to the status of its last remaining history. */
    synchronized JsonObject deleteHistory(int orderId, int historyId, JsonObject user) {
        JsonObject order = order(orderId);
        JsonArray histories = array(order, "instancias");
        JsonObject history = history(order, historyId);
        histories.remove(history);
        if (histories.size() > 0) {
            order.add("estado", histories.get(histories.size() - 1).getAsJsonObject().get("idEstadoInstancia"));
        }
        touch(order, user);
        return history;
    }

    /** PATCH incidentes/{id}/instancias/{historyId}: notes, tasks, operative flag and cause. */
    synchronized JsonObject updateHistory(int orderId, int historyId, JsonObject body, JsonObject user) {
        JsonObject order = order(orderId);
        JsonObject history = history(order, historyId);
        if (body.has("causa") && find("causas", body.get("causa").getAsInt()) == null) {
            throw new ApiError(404, "Causa inexistente: " + body.get("causa"));
        }
        for (String key : new String[]{"observaciones", "tareas", "impresoraOperativa"}) {
            if (body.has(key)) history.add(key, body.get(key));
        }
        if (body.has("fechaMod")) history.addProperty("fechaMod", date(body, "fechaMod"));
        if (body.has("causa")) order.add("idCausa", body.get("causa"));
        touch(order, user);
        return history.deepCopy();
    }

    /** POST incidentes/{id}/costos: the order's cost (one per order). */
    synchronized JsonObject setCost(int orderId, JsonObject body, JsonObject user) {
        JsonObject order = order(orderId);
        JsonObject cost = new JsonObject();
        cost.add("costoServicio", required(body, "costoServicio"));
        if (body.has("costoKm")) cost.add("costoKm", body.get("costoKm"));
        if (body.has("cantidadKm")) cost.add("cantidadKm", body.get("cantidadKm"));
        cost.addProperty("fechaMod", body.has("fechaMod") ? date(body, "fechaMod") : now());
        order.add("costo", cost);
        touch(order, user);
        return cost.deepCopy();
    }

    /** POST incidentes/{id}/contenidos: a media file already sent by FTP. 409 when the path is already there. */
    synchronized JsonObject addMedia(int orderId, JsonObject body, JsonObject user) {
        JsonObject order = order(orderId);
        String path = required(body, "ruta").getAsString();
        String type = required(body, "tipo").getAsString();
        if (type.isEmpty()) throw new ApiError(400, "Tipo de contenido vacío");
        for (JsonElement e : array(order, "contenidos")) {
            if (e.getAsJsonObject().get("ruta").getAsString().equals(path)) {
                throw new ApiError(409, "El contenido " + path + " ya fue registrado en el incidente " + orderId);
            }
        }
        JsonObject media = new JsonObject();
        media.addProperty("ruta", path);
        media.addProperty("tipo", type);
        array(order, "contenidos").add(media);
        touch(order, user);
        return media.deepCopy();
    }

    /** POST incidentes/{id}/repuestos: a spare part request. 409 when the same one was already received. */
    synchronized JsonObject addSpareRequest(int orderId, JsonObject body, JsonObject user) {
        JsonObject order = order(orderId);
        JsonElement barcode = required(body, "codigoBarras");
        String date = body.has("fechaMod") ? date(body, "fechaMod") : now();
        for (JsonElement e : array(order, "repuestos")) {
            JsonObject s = e.getAsJsonObject();
            if (text(s.get("codigoBarras")).equals(text(barcode)) && text(s.get("fechaMod")).equals(date)) {
                throw new ApiError(409, "El repuesto ya fue solicitado en el incidente " + orderId);
            }
        }
        JsonObject spare = new JsonObject();
        spare.add("codigoBarras", barcode);
        spare.addProperty("fechaMod", date);
        array(order, "repuestos").add(spare);
        touch(order, user);
        return spare.deepCopy();
    }

    private static JsonObject history(JsonObject order, int historyId) {
        for (JsonElement e : array(order, "instancias")) {
            if (e.getAsJsonObject().get("id").getAsInt() == historyId) return e.getAsJsonObject();
        }
        throw new ApiError(404, "Instancia inexistente: " + historyId + " del incidente " + order.get("id"));
    }

    private static void touch(JsonObject order, JsonObject user) {
        order.addProperty("fechaMod", now());
        order.addProperty("usuarioMod", user.get("username").getAsString());
    }

    private static int checkDigit(int id) {
        int sum = 0;
        for (char c : String.valueOf(id).toCharArray()) sum += c - '0';
        return sum % 10;
    }

    private void checkCounters(JsonObject body) {
        for (JsonElement e : array(body, "contadores")) readingAsset(e.getAsJsonObject());
    }

    /** The reading's asset: by idMaquina, or by nroSerie when idMaquina is 0 (a backup typed by its serial). */
    private JsonObject readingAsset(JsonObject reading) {
        int assetId = required(reading, "idMaquina").getAsInt();
        String serialNumber = text(reading.get("nroSerie"));
        if (assetId == 0 && serialNumber != null) {
            JsonObject asset = assetBySerial(serialNumber);
            if (asset == null) throw new ApiError(404, "Máquina inexistente: " + serialNumber);
            return asset;
        }
        JsonObject asset = find("maquinas", assetId);
        if (asset == null) throw new ApiError(404, "Máquina inexistente: " + assetId);
        return asset;
    }

    /** Counter readings join their asset, which then no longer waits for a reading. */
    private void addCounters(JsonObject body) {
        for (JsonElement e : array(body, "contadores")) {
            JsonObject reading = e.getAsJsonObject();
            JsonObject asset = readingAsset(reading);
            JsonObject counter = new JsonObject();
            counter.add("idClaseContador", required(reading, "idClaseContador"));
            counter.add("contador", required(reading, "contador"));
            counter.addProperty("fechaTomaContador", date(reading, "fechaTomaContador"));
            counter.add("idTipoToma", required(reading, "idTipoToma"));
            if (reading.has("idEscala")) counter.add("idEscala", reading.get("idEscala"));
            array(asset, "contadores").add(counter);
            asset.addProperty("recuperoContadores", false);
            asset.addProperty("fechaMod", now());
        }
    }

    private JsonObject assetBySerial(String serialNumber) {
        for (JsonElement e : table("maquinas")) {
            if (e.getAsJsonObject().get("nroSerie").getAsString().equalsIgnoreCase(serialNumber)) return e.getAsJsonObject();
        }
        return null;
    }

    // ------------------------------------------------------------------ supply requests

    synchronized List<JsonObject> supplyRequests() {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement e : table("reclamosCartuchos")) result.add(e.getAsJsonObject());
        return result;
    }

    /** POST reclamos-cartuchos: kept under the user. 409 when the same request was already received. */
    synchronized JsonObject addSupplyRequest(JsonObject body, JsonObject user) {
        String identification = required(body, "nroIdentificacion").getAsString();
        String requestDate = body.has("fechaMod") ? date(body, "fechaMod") : now();
        for (JsonObject r : supplyRequests()) {
            if (r.get("usuario").getAsInt() == user.get("id").getAsInt()
                    && r.get("nroIdentificacion").getAsString().equals(identification)
                    && r.get("fechaReclamo").getAsString().equals(requestDate)) {
                throw new ApiError(409, "El reclamo de cartucho " + identification + " ya fue registrado");
            }
        }
        JsonObject request = new JsonObject();
        request.addProperty("nroReclamo", nextId("reclamosCartuchos", "nroReclamo"));
        request.add("usuario", user.get("id"));
        request.addProperty("nroIdentificacion", identification);
        request.add("idMotivo", required(body, "idMotivo"));
        request.addProperty("observaciones", body.has("observaciones") ? body.get("observaciones").getAsString() : "");
        request.addProperty("fechaReclamo", requestDate);
        request.add("cantidad", body.has("cantidad") ? body.get("cantidad") : new JsonPrimitive(1));
        for (String key : new String[]{"idEmpresa", "idSucursal", "idArtGen"}) {
            request.add(key, body.has(key) ? body.get(key) : new JsonPrimitive(0));
        }
        request.addProperty("fechaMod", now());
        table("reclamosCartuchos").add(request);
        return request.deepCopy();
    }

    // ------------------------------------------------------------------ helpers

    static String now() {
        return LocalDateTime.now().format(FMT);
    }

    private JsonArray table(String name) {
        return array(db, name);
    }

    private static JsonArray array(JsonObject owner, String key) {
        if (!owner.has(key) || !owner.get(key).isJsonArray()) owner.add(key, new JsonArray());
        return owner.getAsJsonArray(key);
    }

    private JsonObject find(String table, long id) {
        for (JsonElement e : table(table)) {
            if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
        }
        return null;
    }

    private int nextId(String table, String key) {
        int max = 0;
        for (JsonElement e : table(table)) max = Math.max(max, e.getAsJsonObject().get(key).getAsInt());
        return max + 1;
    }

    private static JsonObject pick(JsonObject source, String... keys) {
        JsonObject result = new JsonObject();
        for (String key : keys) result.add(key, source.has(key) ? source.get(key).deepCopy() : JsonNull.INSTANCE);
        return result;
    }

    static JsonElement required(JsonObject body, String key) {
        if (!body.has(key) || body.get(key).isJsonNull()) throw new ApiError(400, "Falta el dato " + key);
        return body.get(key);
    }

    static String text(JsonElement value) {
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** A date sent by the app, as "yyyy-MM-dd HH:mm:ss" (hour 24 of the device's "kk" is hour 0). */
    static String date(JsonObject body, String key) {
        String value = required(body, key).getAsString();
        LocalDateTime parsed = parseDate(value);
        if (parsed == null) throw new ApiError(400, "Fecha inválida en " + key + ": " + value);
        return parsed.format(FMT);
    }

    static LocalDateTime parseDate(String value) {
        try {
            if (value.length() == 10) return LocalDate.parse(value).atStartOfDay();
            if (value.length() == 19) {
                if (value.startsWith("24", 11)) value = value.substring(0, 11) + "00" + value.substring(13);
                return LocalDateTime.parse(value, FMT);
            }
            return ZonedDateTime.parse(value, JAVA_DATE).toLocalDateTime();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Numbers as numbers, dates as dates, anything else as text. */
    static int compare(String a, String b) {
        BigDecimal na = number(a), nb = number(b);
        if (na != null && nb != null) return na.compareTo(nb);
        LocalDateTime da = parseDate(a), db = parseDate(b);
        if (da != null && db != null) return da.compareTo(db);
        return a.compareTo(b);
    }

    private static BigDecimal number(String value) {
        try {
            return new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void resolveDates(JsonElement element) {
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                JsonElement value = entry.getValue();
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                    String resolved = resolveDate(value.getAsString());
                    if (resolved != null) entry.setValue(new JsonPrimitive(resolved));
                } else {
                    resolveDates(value);
                }
            }
        } else if (element.isJsonArray()) {
            for (JsonElement value : element.getAsJsonArray()) resolveDates(value);
        }
    }

    private static String resolveDate(String value) {
        Matcher m = RELATIVE_DATE.matcher(value);
        if (!m.matches()) return null;
        String time = m.group(2) == null ? " 00:00:00" : m.group(2);
        return LocalDate.now().plusDays(Long.parseLong(m.group(1).replace("+", ""))) + time;
    }
}
