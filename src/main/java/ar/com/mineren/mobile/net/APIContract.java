/*
 * Defines the contract between the mobile app and the order web service: JSON key names, endpoint
 * path segments, filter operator codes and sync error codes, grouped into one nested holder per
 * remote entity. Some holders also convert between app model objects and org.json objects. Their
 * toJSON methods build request bodies, and their fromJSON methods build model objects from
 * response objects. The converters nest: OrderTemp and OrderHistory embed AssetCounter.toJSON
 * output in a counters array, AssetChangeRequest embeds Sector.toJSON output, and Branch.fromJSON
 * calls City.fromJSON for its nested city object. Dates are formatted through
 * DataUtils.convertDateToJSONFormat, and no holder keeps mutable state, so the methods can be
 * called in any order.
 */
package ar.com.mineren.mobile.net;

import android.location.Location;

import ar.com.mineren.mobile.db.DataUtils;
import ar.com.mineren.mobile.security.AuthCredentials;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only nested holders and constants are declared here; the outer class has no instance members, so
 * callers use everything statically.
 */
public class APIContract {

    /**
     * Tag string for Android log calls made with this contract; log filters must match this text
     * rather than the class name.
     */
    public final static String LOG_TAG = "WebserviceContract";

    /**
     * Scheme used when ORDER_URL is built; ORDER_URL is the only value here that depends on it.
     */
    final public static String PROTOCOL = "https";

    public final static String ORDER_PATH = "/WebServiceMobileProductivoV1/webresources/webservice/v1/incidentes";
    /**
     * Built when the class is initialised by joining PROTOCOL, "://", a fixed host, ":", the port
     * 22010, a "/" and ORDER_PATH. ORDER_PATH already starts with a slash, so the joined text has
     * two slashes before the path. The entity URL constants below are bare segments with no
     * slashes.
     */
    public final static String ORDER_URL = PROTOCOL + "://" + "wsm.api.example" + ":" + String.valueOf(22010) + "/" +ORDER_PATH;

    /**
     * Unlike the entity URL segments below, this segment already ends with a trailing slash.
     */
    public final static String SELF = "self/";


    /**
     * Comparison operators for query filters, each paired with the lowercase token that getCode
     * returns; for example GTE yields "gte" and IN yields "in".
     */
    public enum Filters {
        EQ("eq"),
        NEQ("neq"),
        LT("lt"),
        LTE("lte"),
        GT("gt"),
        GTE("gte"),
        IN("in")
        ;

        /**
         * Set once by the constructor, so each constant's token is fixed for the life of the
         * process.
         */
        private final String code;

        Filters (String code){
            this.code = code;
        }

        public String getCode(){
            return this.code;
        }
    }

    /**
     * Numeric error codes for sync, upload and FTP failures. The codes run one apart from 500 for
     * SYNC_GENERIC to 508 for SYNC_PARSING_DATE, so a new constant needs a number that is not
     * already taken if codes are to stay distinct.
     */
    public enum Errors {
        /**
         * Sync errors through backend services
         * WEBSERVICE ERRORS
         */
        SYNC_GENERIC(500),
        SYNC_PARSING_JSON(501),
        SYNC_LOCAL_DATA(502),
        SYNC_INCORRECT_TOKEN(503),
        UPLOAD_FILE(504),
        FTP_CONNECTION(505),
        SYNC_SPARE_REQUEST(506),
        API_ERROR(507),
        SYNC_PARSING_DATE(508);


        /**
         * Final, and set only by the constructor, so getCode always returns the number given in
         * the constant's declaration.
         */
        private final int code;

        Errors (int code){
            this.code = code;
        }

        public int getCode(){
            return this.code;
        }
    }

    /**
     * JSON keys and the URL segment for uploading the user's position; only constants, with no
     * converter.
     */
    public abstract static class UserLocation {
        public static final String ACCURACY = "accuracy";
        public static final String DATE = "fecha";
        public static final String LATITUDE = "latitud";
        public static final String LONGITUDE = "longitud";
        public static final String URL = "usuario-ubicacion";
    }

    /**
     * Keys, the URL segment and the serializer for supply requests sent to the service.
     */
    public  abstract static class SupplyRequest {
        // Remote db identifiers
        public static final String ARTICLE_GENERIC_ID = "idArtGen";
        public static final String BRANCH_ID = "idSucursal";
        public static final String CLIENT_ID = "idEmpresa";
        public static final String COMMENTS = "observaciones";
        public static final String IDENTIFICATION_NUM = "nroIdentificacion";
        public static final String LAST_UPDATE_DATE = "fechaMod";
        public static final String QUANTITY = "cantidad";
        public static final String REQUEST_CAUSE_ID = "idMotivo";
        public static final String REQUEST_DATE = "fechaReclamo";
        public static final String REQUEST_NUM = "nroReclamo";
        public static final String SERIAL_NUM = "nroSerie";
        public static final String URL = "reclamos-cartuchos";

        /**
         * Builds the request body for one supply request. The identification number, cause id and
         * comments are always written, and the cause must be non-null or getCause().getId() throws
         * NullPointerException. Client, branch and generic article ids are added only when those
         * objects are set. The last update date falls back to the current time.
         */
        public static JSONObject toJSON(ar.com.mineren.mobile.model.SupplyRequest supplyRequest) throws JSONException {
            JSONObject json = new JSONObject();

            json.put(IDENTIFICATION_NUM, supplyRequest.getNroIdentificacion());
            // The cause has no null guard, unlike the client, branch and article below, so a
            // request without a cause fails here before any JSON is returned.
            json.put(REQUEST_CAUSE_ID, supplyRequest.getCause().getId());
            json.put(COMMENTS, supplyRequest.getComments());

            if (supplyRequest.getClient() != null) {
                json.put(CLIENT_ID, supplyRequest.getClient().getId());
            }

            if (supplyRequest.getBranch() != null) {
                json.put(BRANCH_ID, supplyRequest.getBranch().getId());
            }

            if (supplyRequest.getArticleGeneric() != null) {
                json.put(ARTICLE_GENERIC_ID, supplyRequest.getArticleGeneric().getId());
            }

            // Quantity is sent only above one. For example, quantity 3 adds "cantidad": 3, while 1
            // or 0 leaves the key out of the body.
            if (supplyRequest.getQuantity() > 1) {
                json.put(QUANTITY, supplyRequest.getQuantity());
            }

            // A request that has never been stamped gets the current time, so the body always
            // carries a modification date.
            json.put(LAST_UPDATE_DATE,
                supplyRequest.getLastUpdateDate() != null ? DataUtils.convertDateToJSONFormat(supplyRequest.getLastUpdateDate()) : DataUtils.convertDateToJSONFormat(new Date())
            );

            return json;
        }
    }

    /**
     * Key names for service cost records and their URL segment; SERVICE_COST_ID shares its text
     * with Branch.SERVICE_COST_ID.
     */
    public abstract static class ServiceCost {
        public final static String ID = "id";
        public final static String ANALYSIS = "relevamiento";
        public final static String BUDGET = "presupuesto";
        public final static String CORRECTIVE = "correctivo";
        public final static String DISTANCE = "costoKm";
        public final static String INSTALLATION = "instalacion";
        public final static String CONTRACT_INCLUSION = "inclusion_a_contrato";
        public final static String GUARD = "guardia";
        public final static String PRE_CORRECTIVE = "precorrectivo";
        public final static String PREVENTIVE = "preventivo";
        public final static String REPAIR = "taller";
        public final static String SERVICE_COST_ID = "costo_servicio_id";
        public final static String SYSTEMS = "sistemas";
        public final static String URL = "costos-servicios";
        public final static String VALIDITY_DATE = "fechaVigencia";
    }

    /**
     * Key names for technician records; only constants, with no converter.
     */
    public abstract static class Technician {
        public final static String ID = "id";
        public final static String NAME = "name";
        public final static String LAST_UPDATE_DATE = "fechaMod";
    }

    /**
     * Builds the body that describes changes to an asset: an optional new sector and an optional
     * new connection type.
     */
    public abstract static class AssetChangeRequest {
        public final static String SECTOR = "sector";
        public final static String CONNECTION_TYPE_ID = "tipoConexionId";

        /**
         * Returns an empty object when neither change is present. The sector block is added only
         * when both the old sector and the new description are set. In that case the asset, its
         * client and the old sector's branch must also be non-null, because their ids are read
         * without checks.
         */
        public static JSONObject toJSON(ar.com.mineren.mobile.model.AssetChangeRequest assetChangeRequest, AuthCredentials authCredentials) throws JSONException {
            JSONObject json = new JSONObject();

            if (assetChangeRequest.getOldSector() != null && assetChangeRequest.getNewSectorDescription() != null) {
                // Passing a non-null description makes Sector.toJSON produce a new-sector object:
                // it has the new name, the current date and status 0, and no id, but keeps the old
                // sector's branch id.
                JSONObject jsonSector = Sector.toJSON(
                    assetChangeRequest.getOldSector(),
                    assetChangeRequest.getNewSectorDescription()
                );

                // The client id and the user name are added after Sector.toJSON returns, because
                // that method does not know about the asset or the credentials.
                jsonSector.put(Sector.CLIENT_ID, assetChangeRequest.getAsset().getClient().getId());
                jsonSector.put(Sector.USER_MOD, authCredentials.getUsername());
                json.put(APIContract.AssetChangeRequest.SECTOR, jsonSector);
            }

            // hasConnectionType decides whether the key is present at all, so an unset connection
            // type is left out rather than sent as a default value.
            if (assetChangeRequest.hasConnectionType()) {
                json.put(APIContract.AssetChangeRequest.CONNECTION_TYPE_ID,
                    assetChangeRequest.getConnectionTypeId());
            }

            return json;
        }
    }

    /**
     * Keys for asset counter readings, plus the serializer used alone and inside order and history
     * payloads.
     */
    public abstract static class AssetCounter {
        public final static String ASSET_ID                 = "idMaquina";
        public final static String COUNTER_CLASS_ID         = "idClaseContador";
        public final static String DATE                     = "fechaTomaContador";
        public final static String LAST_UPDATE_DATE         = "fechaMod";
        public final static String SCALE_ID                 = "idEscala";
        public final static String SERIAL_NUMBER            = "nroSerie";
        public final static String TAKE_TYPE_ID             = "idTipoToma";
        public final static String URL                      = "contadores";
        public final static String VALUE                    = "contador";

        /**
         * Writes every counter field unconditionally. The asset, class, take type, value and scale
         * ids are copied as returned, and both dates are formatted. The serial number is the only
         * field given special handling for missing values.
         */
        public static JSONObject toJSON(ar.com.mineren.mobile.model.AssetCounter assetCounter) throws JSONException{
            JSONObject json = new JSONObject();

            json.put(APIContract.AssetCounter.ASSET_ID,assetCounter.getAssetId());
            json.put(APIContract.AssetCounter.COUNTER_CLASS_ID,assetCounter.getCounterClassId());
            json.put(APIContract.AssetCounter.TAKE_TYPE_ID,assetCounter.getTakeTypeId());
            json.put(APIContract.AssetCounter.VALUE,assetCounter.getValue());
            json.put(APIContract.AssetCounter.SCALE_ID,assetCounter.getScaleId());

            // The reading date uses the two-argument formatter with Boolean.FALSE, while the
            // modification date below uses the one-argument form, so the two dates pass through
            // different overloads.
            json.put(
                APIContract.AssetCounter.DATE,
                DataUtils.convertDateToJSONFormat(
                    assetCounter.getDate(),
                    Boolean.FALSE
                )
            );

            json.put(APIContract.AssetCounter.LAST_UPDATE_DATE,DataUtils.convertDateToJSONFormat(assetCounter.getLastUpdateDate()));

            // A null or empty serial number is sent as JSONObject.NULL. The key is then present
            // with a JSON null, whereas putting a Java null on Android's org.json would remove the
            // key.
            json.put(APIContract.AssetCounter.SERIAL_NUMBER,assetCounter.getSerialNumber() != null && !assetCounter.getSerialNumber().isEmpty() ? assetCounter.getSerialNumber() : JSONObject.NULL);

            return json;
        }
    }

    /**
     * Key names for a counter class; SCALE_ID has the same text as AssetCounter.SCALE_ID.
     */
    public abstract static class AssetCounterClass {

        public static final String COUNTER_CLASS_ID = "idClaseContador";
        public final static String SCALE_ID                 = "idEscala";

    }

    /**
     * Keys for filtering asset queries. Although this class is not static, its fields are
     * compile-time constants, so they can be read through the class name without an outer
     * instance.
     */
    public abstract class AssetFilter {
        public final static String ID                   = "id";
        public final static String CLIENT_ID            = "idEmpresa";
        public final static String BRANCH_ID            = "idSucursal";
        public final static String SECTOR_ID            = "idSector";
        public final static String SERIAL_NUMBER        = "nroSerie";
        public final static String STATE_ID             = "idEstado";
        public final static String MOD_DATE             = "fechaMod";
    }

    /**
     * Keys for asset records and three URL segments: full assets, assets for counter recovery and
     * the id-only asset list.
     */
    public abstract static class Asset {

        public final static String ID = "id";
        public final static String ARTICLE = "articulo";
        public final static String ARTICLE_GENERIC = "artGen";
        public final static String SERIAL_NUMBER = "nroSerie";
        public final static String SECTOR = "sector";
        public final static String CONNECTION_TYPE_ID = "tipoConexionId";
        public final static String COUNTERS = "contadores";
        public final static String ASSET_COUNTER_CLASS = "claseContador";
        public final static String STATE_ID = "idEstadoMaquina";
        public final static String OPERATOR_MOD_ID = "idModoOper";
        public final static String BRANCH = "sucursal";
        public final static String CLIENT = "empresa";
        public final static String MOD_DATE = "fechaMod";
        public final static String MOD_USER = "usuarioMod";
        public final static String SLA = "sla";

        public final static String URL = "maquinas";
        public final static String URL_COUNTERS_RECOVERY = "maquinasid-recupero-contadores";

        public final static String URL_IDS = "maquinasid";
    }

    /**
     * Key names for brand records.
     */
    public abstract static class Brand {
        public final static String ID               = "idMarca";
        public final static String NAME             = "marca";
    }

    /**
     * Key names for article records; ARTICLE_GENERIC_ID shares its text with
     * SupplyRequest.ARTICLE_GENERIC_ID.
     */
    public abstract static class Article {

        public final static String ARTICLE_GENERIC_ID = "idArtGen";
        public final static String BRAND_ID = "idMarca";
        public final static String DESCRIPTION = "descripcion";
        public final static String ID = "id";

    }

    /**
     * Keys and a parser for generic article records.
     */
    public abstract static class ArticleGeneric {

        public static final String CODE = "codArtGen";
        public static final String DATE_MOD = "fechaMod";
        public static final String DESCRIPTION = "descripcion";
        public static final String ID = "id";
        public static final String STATUS = "estado";
        public static final String TECHNOLOGY_ID = "idTecnologia";

        /**
         * Reads only the id, code, description and technology id; STATUS and DATE_MOD are declared
         * but not read here. Any missing key, or a value that cannot be coerced, makes getInt or
         * getString throw JSONException.
         */
        public static ar.com.mineren.mobile.model.ArticleGeneric fromJSON(JSONObject jsonObject)
            throws JSONException, ParseException {
            ar.com.mineren.mobile.model.ArticleGeneric articleGeneric = new ar.com.mineren.mobile.model.ArticleGeneric();

            articleGeneric.setId(jsonObject.getInt(ID));
            articleGeneric.setCode(jsonObject.getString(CODE));
            articleGeneric.setDescription(jsonObject.getString(DESCRIPTION));
            articleGeneric.setTechnologyId(jsonObject.getInt(TECHNOLOGY_ID));

            return articleGeneric;
        }

    }

    /**
     * Keys for filtering sector queries; like AssetFilter, these constants can be read without an
     * outer instance.
     */
    public abstract class SectorFilter {
        public final static String ID           = "id";
        public final static String CLIENT_ID    = "idEmpresa";
        public final static String BRANCH_ID    = "idSucursal";
        public final static String STATE_ID     = "idEstado";
        public final static String DATE_MOD     = "fechaMod";
    }

    /**
     * Keys, the URL segment and the converters for sectors. NAME maps to "descripcion", which is
     * the same text as other entities' description keys.
     */
    public abstract static class Sector {
        public static final String ID = "id";
        public static final String BRANCH_ID = "idSucursal";
        public static final String LAST_UPDATE_DATE = "fechaMod";
        public static final String CLIENT_ID = "idEmpresa";
        public static final String NAME = "descripcion";
        public static final String STATUS = "estado";
        public static final String URL = "sectores";
        public static final String USER_MOD = "usuarioMod";

        /**
         * Fills only the id and description; the branch, status and dates in the response are not
         * read.
         */
        public static ar.com.mineren.mobile.model.Sector fromJSON(JSONObject jsonObject)
            throws JSONException, ParseException {
            ar.com.mineren.mobile.model.Sector sector = new ar.com.mineren.mobile.model.Sector();

            sector.setId(jsonObject.getInt(ID));
            sector.setDescription(jsonObject.getString(NAME));

            return sector;
        }

        /**
         * Serializes an existing sector by passing a null description, which selects the branch of
         * the two-argument form that sends the id and current name.
         */
        public static JSONObject toJSON(ar.com.mineren.mobile.model.Sector sector) throws JSONException {
            return APIContract.Sector.toJSON(sector, null);
        }

        /**
         * With a non-null newDescription the body describes a new sector to create: it has no ID,
         * carries the new name, the current time and status 0. With null, it describes the given
         * sector by its ID and current description. Both forms require sector.getBranch() to be
         * non-null.
         */
        public static JSONObject toJSON(ar.com.mineren.mobile.model.Sector sector, String newDescription)
            throws JSONException{
            JSONObject json = new JSONObject();

            if (newDescription != null) {
                json.put(NAME, newDescription);
                json.put(LAST_UPDATE_DATE, DataUtils.convertDateToJSONFormat(new Date()));
                json.put(STATUS, 0);
            } else {
                json.put(ID, sector.getId());
                json.put(NAME, sector.getDescription());
            }

            // Written on both paths, so a sector without a branch throws NullPointerException
            // whichever form is requested.
            json.put(BRANCH_ID, sector.getBranch().getId());

            return json;
        }

    }

    /**
     * Keys and a parser for the city object nested inside branch responses.
     */
    public abstract static class City {
        public static final String ID = "id";
        public static final String NAME = "descripcion";

        /**
         * Requires both id and description; a missing key throws JSONException, which then also
         * aborts Branch.fromJSON.
         */
        public static ar.com.mineren.mobile.model.City fromJSON(JSONObject jsonObject)
            throws JSONException, ParseException {
            ar.com.mineren.mobile.model.City city = new ar.com.mineren.mobile.model.City();

            city.setId(jsonObject.getInt(ID));
            city.setName(jsonObject.getString(NAME));

            return city;
        }
    }

    /**
     * Keys for filtering branch queries, including the position and distance used by the
     * nearby-branch lookup.
     */
    public abstract static class BranchFilter {
        public final static String ID           = "id";
        public final static String CLIENT_ID    = "idEmpresa";
        public final static String STATE_ID     = "idEstado";
        public final static String DATE_MOD     = "fechaMod";
        public final static String LATITUDE     = "latitud";
        public final static String LONGITUDE    = "longitud";
        public final static String DISTANCE     = "distancia";


        /**
         * Builds a nearby-branch query from a location's latitude and longitude and the given
         * distance. The location must be non-null; the distance is written as given, with no check
         * for a negative value or zero.
         */
        public static JSONObject toJSONForCloseBranches (Location location, float distance) throws JSONException{
            JSONObject json = new JSONObject();

            json.put(APIContract.BranchFilter.LATITUDE, location.getLatitude());
            json.put(APIContract.BranchFilter.LONGITUDE, location.getLongitude());
            json.put(APIContract.BranchFilter.DISTANCE, distance);

            return json;
        }
    }

    /**
     * Keys, URL segments and a parser for branch records; URL_CLOSE_ID is the segment for ids of
     * nearby branches.
     */
    public abstract static class Branch {

        public final static String ID = "id";
        public static final String CLIENT_ID = "idEmpresa";
        public static final String CITY = "ciudad";
        public static final String PROVIDER_ID = "idPrestador";
        public static final String CLIENT = "empresa";
        public final static String ADDRESS = "domicilio";
        public final static String PHONE_NUMBER = "telefono";
        public final static String NAME = "descripcion";
        public static final String DATE_MOD = "fechaMod";
        public static final String OBSERVATIONS = "observaciones";
        public static final String STATUS = "estado";
        public static final String FAX = "fax";
        public static final String GEO_LATITUDE = "latitud";
        public static final String GEO_LONGITUDE = "longitud";
        public static final String SERVICE_COST_ID = "costo_servicio_id";
        public static final String COUNTERS_REC_QUANTITY = "recupero";

        public static final String URL = "sucursales";
        public static final String URL_CLOSE_ID = "sucursalesid-cercanas";

        /**
         * Requires a nested city object and the address, latitude, longitude, phone and name; any
         * missing key throws JSONException, so the branch is returned only when all are present.
         */
        public static ar.com.mineren.mobile.model.Branch fromJSON(JSONObject jsonBranch)
            throws JSONException, ParseException {
            ar.com.mineren.mobile.model.Branch branch = new ar.com.mineren.mobile.model.Branch();

            branch.setId(jsonBranch.getInt(ID));
            // The nested city is parsed first, so a malformed city aborts the whole branch before
            // its other fields are read.
            branch.setCity(City.fromJSON(jsonBranch.getJSONObject(CITY)));
            branch.setAddress(jsonBranch.getString(ADDRESS));
            // Latitude and longitude are kept as strings; getString also accepts numeric JSON
            // values and returns their text.
            branch.setLatitude(jsonBranch.getString(GEO_LATITUDE));
            branch.setPhoneNumber(jsonBranch.getString(PHONE_NUMBER));
            branch.setName(jsonBranch.getString(NAME));
            branch.setLongitude(jsonBranch.getString(GEO_LONGITUDE));

            return branch;
        }
    }

    /**
     * Key names for client records.
     */
    public abstract static class Client {
        public final static String ID = "id";
        public final static String NAME = "denComercial";
        public final static String SLA = "sla";
    }

    /**
     * Keys, the URL segment and the serializer for spare part requests.
     */
    public static abstract class SpareRequest {
        public final static String ORDER_ID = "idIncidente";
        public final static String BARCODE = "codigoBarras";
        public final static String LAST_UPDATE_USER = "usuarioMod";
        public final static String LAST_UPDATE_DATE = "fechaMod";
        public final static String QUANTITY = "cantidad";
        public final static String ARTICLE_ID = "idArticulo";


        public final static String URL = "repuestos";

        /**
         * Sends only the barcode and the modification date. The barcode key is filled from the
         * request's serial number, and the order, quantity, article and user keys are not written
         * here.
         */
        public static JSONObject toJSON(ar.com.mineren.mobile.model.SpareRequest spareRequest) throws JSONException{
            JSONObject json = new JSONObject();
            json.put(APIContract.SpareRequest.BARCODE, spareRequest.getSerialNumber());
            json.put(    APIContract.SpareRequest.LAST_UPDATE_DATE,
                DataUtils.convertDateToJSONFormat(spareRequest.getLastUpdateDate()));

            return json;
        }
    }

    /**
     * Keys and serializers for an order created on the device and not yet known to the service.
     */
    public static abstract class OrderTemp {
        public static final String ID = "idIncidente";
        public static final String STATUS_ID = "idEstadoIncidente";
        public static final String TYPE_ID = "idTipoIncidente";
        public static final String ASSET_ID = "idMaquina";
        public static final String COMMENTS = "observaciones";
        public static final String TASKS = "tareas";
        public static final String IS_OPERATIVE = "impresoraOperativa";
        public static final String DATE_ENTRY = "fechaIngreso";
        public static final String LAST_UPDATE_DATE = "fechaMod";
        public static final String LAST_UPDATE_USER = "usuarioMod";
        public static final String COUNTERS_ARRAY = "contadores";

        /**
         * Shortest form: no counters and no last-update user.
         */
        public static JSONObject toJSON(ar.com.mineren.mobile.model.OrderTemp order)
            throws JSONException, ParseException {
            return APIContract.OrderTemp.toJSON(order, null, null);
        }

        /**
         * Adds the modifying user but still sends no counters.
         */
        public static JSONObject toJSON(ar.com.mineren.mobile.model.OrderTemp order, String lastUpdateUser)
            throws JSONException, ParseException {
            return APIContract.OrderTemp.toJSON(order, null, lastUpdateUser);
        }

        /**
         * Full serializer behind both shorter overloads. The ID is always 0, TASKS is always empty
         * and IS_OPERATIVE is always true, whatever the order holds. Null notes become an empty
         * string, and the order's asset must be non-null.
         */
        public static JSONObject toJSON(
            ar.com.mineren.mobile.model.OrderTemp order,
            ArrayList<ar.com.mineren.mobile.model.AssetCounter> assetCounters,
            String lastUpdateUser) throws JSONException, ParseException {
            JSONObject json = new JSONObject();

            json.put(ID, 0);
            json.put(STATUS_ID, order.getStatusId());
            json.put(TYPE_ID, order.getTypeId());
            json.put(ASSET_ID, order.getAsset().getId());
            // Null notes are replaced by "" so the key is always present with a string value.
            json.put(COMMENTS, order.getNotes() != null ? order.getNotes() : "");
            json.put(TASKS, "");
            json.put(IS_OPERATIVE, true);
            json.put(DATE_ENTRY, DataUtils.convertDateToJSONFormat(order.getDateEntry()));
            json.put(LAST_UPDATE_DATE, DataUtils.convertDateToJSONFormat(order.getLastUpdateDate()));

            // The user key is written only when a name is supplied, so the shorter overloads leave
            // it out entirely.
            if (lastUpdateUser != null) {
                json.put(LAST_UPDATE_USER, lastUpdateUser);
            }

            if (assetCounters != null && assetCounters.size() > 0){
                // The key used is OrderHistory.COUNTERS_ARRAY, which has the same text as this
                // class's COUNTERS_ARRAY. Seeding it with an empty array makes each later
                // accumulate call append to that array, so even a single counter is sent inside an
                // array rather than as a bare object.
                json.accumulate(OrderHistory.COUNTERS_ARRAY, new JSONArray());
                for (ar.com.mineren.mobile.model.AssetCounter assetCounter : assetCounters) {
                    json.accumulate(APIContract.OrderHistory.COUNTERS_ARRAY, APIContract.AssetCounter.toJSON(assetCounter));
                }
            }

            return json;
        }
    }

    /**
     * Key names for entries in an order's log.
     */
    public static abstract class OrderLog {
        public static final String ID = "idConsulta";
        public static final String DATE = "fecha";
        public static final String USERNAME = "usuario";
        public static final String DETAILS = "consulta";
    }

    /**
     * Keys, the URL segment and the serializer for order costs.
     */
    public static abstract class OrderCost {
        public static final String DISTANCE_AMOUNT = "cantidadKm";
        public static final String DISTANCE_UNIT = "costoKm";
        public static final String LAST_UPDATE_DATE = "fechaMod";
        public static final String SERVICE_COST = "costoServicio";

        public static final String URL = "costos";

        /**
         * Copies the service cost, cost per distance unit and distance amount as returned, and
         * formats the modification date; no value is checked or computed here.
         */
        public static JSONObject toJSON(ar.com.mineren.mobile.model.OrderCost orderCost) throws JSONException{
            JSONObject json = new JSONObject();
            json.put(APIContract.OrderCost.SERVICE_COST, orderCost.getServiceCost());
            json.put(APIContract.OrderCost.DISTANCE_UNIT, orderCost.getDistanceUnitCost());
            json.put(APIContract.OrderCost.DISTANCE_AMOUNT, orderCost.getDistanceAmount());
            json.put(APIContract.OrderCost.LAST_UPDATE_DATE, DataUtils.convertDateToJSONFormat(orderCost.getLastUpdateDate()));
            return json;
        }
    }

    /**
     * Keys, the URL segment and the serializer for media attached to orders.
     */
    public static abstract class OrderMedia {
        public static final String ID = "id";
        public static final String TYPE = "tipo";
        public static final String SERVER_PATH = "ruta";
        public static final String URL = "contenidos";

        /**
         * Sends only the type word and the server path, never the id. A null type makes the switch
         * throw NullPointerException, because switching on a String calls its methods.
         */
        public static JSONObject toJSON(ar.com.mineren.mobile.model.OrderMedia orderMedia) throws JSONException {
            JSONObject jsonMedia = new JSONObject();

            String type = "";
            // Maps one-letter codes to the words the service expects: "I" gives "imagen", "A"
            // gives "audio", "V" gives "video" and "C" gives "config". Any other code, including
            // lowercase letters, falls to default and sends an empty type.
            switch(orderMedia.getType()){
                case "I":
                    type = "imagen";
                    break;
                case "A":
                    type = "audio";
                    break;
                case "V":
                    type = "video";
                    break;
                case "C":
                    type = "config";
                    break;
                default:
                    type = "";
            }

            jsonMedia.put(TYPE, type);
            jsonMedia.put(SERVER_PATH, orderMedia.calculateServerPath());
            return jsonMedia;
        }
    }

    /**
     * Keys and a parser for order types.
     */
    public static abstract class OrderType {
        public static final String ID = "id";
        public static final String DESCRIPTION = "descripcion";

        /**
         * Fills only the id and description; a missing key throws JSONException.
         */
        public static ar.com.mineren.mobile.model.OrderType fromJSON(JSONObject jsonObject) throws JSONException, ParseException {
            ar.com.mineren.mobile.model.OrderType orderType = new ar.com.mineren.mobile.model.OrderType();

            orderType.setId(jsonObject.getInt(ID));
            orderType.setDescription(jsonObject.getString(DESCRIPTION));


            return orderType;
        }

    }

    /**
     * Key names for order cause records.
     */
    public static abstract class OrderCause {
        public static final String ID = "id";
        public static final String DESCRIPTION = "descripcion";
    }

    /**
     * Key names for arrays nested in responses; ORDER_MEDIA_ARRAY has the same text as
     * Order.MEDIA_ARRAY.
     */
    public abstract static class JSONElements {

        public static final String ORDER_MEDIA_ARRAY = "contenidos";

    }

    /**
     * Keys, the URL segment and the serializers for order history entries, both new ones and
     * updates to existing ones.
     */
    public static abstract class OrderHistory {

        public static final String URL = "instancias";
        public static final String ID = "id";
        public static final String DATE = "fecha";
        public static final String COUNTERS_ARRAY = "contadores";
        public static final String STATUS_ID = "idEstadoInstancia";
        public static final String TASKS = "tareas";
        public static final String IS_OPERATIVE = "impresoraOperativa";
        public static final String CAUSE_ARRAY = "motivoST";
        public static final String COMMENTS = "observaciones";
        public static final String LAST_UPDATE_DATE = "fechaMod";
        public static final String BACKUP_ASSET_ID = "idMaquinaBk";
        public static final String BACKUP_ASSET_SERIAL_NUMBER = "nroSerie";
        public static final String CAUSE = "causa";
        public static final String APPROVAL_NAME = "conformeNom";
        public static final String APPROVAL_LASTNAME = "conformeApe";
        public static final String APPROVAL_IDENT = "conformeLeg";
        public static final String APPROVAL_IMAGE_DATA = "aprob_imagen_data";
        public static final String CHANGE_SPARE_COUNTER = "cambioPlacaContador";

        /**
         * Serializes an entry without counters by passing null, so the counters key is left out.
         */
        public static JSONObject toJSON(ar.com.mineren.mobile.model.OrderHistory orderHistory)
            throws JSONException, ParseException {
            return APIContract.OrderHistory.toJSON(orderHistory, null);
        }

        /**
         * Full serializer. The status, date, modification date, notes, tasks, operative flag and
         * counter-board change flag are always written, and the status must be non-null. Optional
         * values are added only when set: the backup asset, the approval fields, the failure cause
         * and a non-empty counter list.
         */
        public static JSONObject toJSON(ar.com.mineren.mobile.model.OrderHistory orderHistory,
            ArrayList<ar.com.mineren.mobile.model.AssetCounter> assetCounters) throws JSONException, ParseException {
            JSONObject json = new JSONObject();

            // Only already synced histories send their id
            if (orderHistory.getLastSyncDate() != null) {
                json.put(ID, orderHistory.getId());
            }

            json.put(APIContract.OrderHistory.STATUS_ID, orderHistory.getStatus().getId());
            json.put(DATE, DataUtils.convertDateToJSONFormat(orderHistory.getDate()));
            json.put(LAST_UPDATE_DATE, DataUtils.convertDateToJSONFormat(orderHistory.getLastUpdateDate()));
            // A null value for the notes or tasks is sent as an empty string, so both keys are
            // always strings.
            json.put(COMMENTS, orderHistory.getNotes() == null ? "" : orderHistory.getNotes());
            json.put(TASKS, orderHistory.getTask() != null ? orderHistory.getTask()  : "");
            json.put(IS_OPERATIVE, orderHistory.isAssetOperative());
            json.put(CHANGE_SPARE_COUNTER, orderHistory.getChangeSpareCounter());

            // A backup id of 0 means no backup asset, so the key is written only for non-zero ids.
            if (orderHistory.getBackupId() != 0) {
                json.put(BACKUP_ASSET_ID, orderHistory.getBackupId());
            }

            if (orderHistory.getBackupSerialNumber() != null) {
                json.put(BACKUP_ASSET_SERIAL_NUMBER, orderHistory.getBackupSerialNumber());
            }
            if (orderHistory.getApprovalName() != null) {
                json.put(APPROVAL_NAME, orderHistory.getApprovalName());
            }
            if (orderHistory.getApprovalLastName() != null) {
                json.put(APPROVAL_LASTNAME, orderHistory.getApprovalLastName());
            }
            if (orderHistory.getApprovalIdent() != null) {
                json.put(APPROVAL_IDENT, orderHistory.getApprovalIdent());
            }
            if (orderHistory.getFailureCause() != null) {
                // Only the cause id is sent, not the whole cause object.
                json.put(CAUSE, orderHistory.getFailureCause().getId());
            }

            if (assetCounters != null && assetCounters.size() > 0){
                // As in OrderTemp, an empty array is seeded first so that the following accumulate
                // calls append to it; a single counter still goes out as a one-element array.
                json.accumulate(APIContract.OrderHistory.COUNTERS_ARRAY, new JSONArray());
                for (ar.com.mineren.mobile.model.AssetCounter assetCounter : assetCounters) {
                    json.accumulate(APIContract.OrderHistory.COUNTERS_ARRAY, APIContract.AssetCounter.toJSON(assetCounter));
                }
            }

            return json;
        }

        // TODO: Check what of this parameters can now be updated
        public static JSONObject toJSONForUpdate(ar.com.mineren.mobile.model.OrderHistory orderHistory)
            throws JSONException {
            JSONObject json = new JSONObject();

            json.put(LAST_UPDATE_DATE,
                DataUtils.convertDateToJSONFormat(orderHistory.getLastUpdateDate()));
            json.put(COMMENTS, orderHistory.getNotes() == null ? "" : orderHistory.getNotes());
            json.put(TASKS, orderHistory.getTask() != null ? orderHistory.getTask()  : "");
            json.put(IS_OPERATIVE, orderHistory.isAssetOperative());

            if (orderHistory.getFailureCause() != null) {
                json.put(CAUSE, orderHistory.getFailureCause().getId());
            }

            return json;
        }
    }

    /**
     * Keys for filtering order queries by client, branch, sector, type, technician, asset, serial
     * number, status and modification date.
     */
    public static abstract class OrderFilter {

        public static final String ID = "id";
        public static final String CLIENT_ID = "idEmpresa";
        public static final String BRANCH_ID = "idSucursal";
        public static final String SECTOR_ID = "idSector";
        public static final String TYPE_ID = "idTipoIncidente";
        public static final String TECHNICIAN_ID = "idTecnico";
        public static final String ASSET_ID = "idMaquina";
        public static final String SERIAL_NUMBER = "nroSerie";
        public static final String STATUS_ID = "idEstado";
        public static final String LAST_UPDATE_DATE = "fechaMod";
    }

    /**
     * Keys and URL segments for full order records: the full list, the id list and the unassigned
     * id list, plus the nested arrays and objects an order carries. TYPE_ID is "idtipoIncidente"
     * here, while OrderFilter.TYPE_ID and OrderTemp.TYPE_ID use "idTipoIncidente"; JSON keys are
     * case-sensitive.
     */
    public static abstract class Order {
        public static final String URL = "incidentes";
        public static final String URL_IDS = "incidentesid";
        public static final String URL_UNASSIGNED_IDS = "incidentesid-desasignados";
        public static final String ID = "id";
        public static final String CHECK_NUMBER = "digitoVerificador";
        public static final String TYPE_ID = "idtipoIncidente";
        public static final String STATUS_ID = "estado";
        public static final String BACKUP_ASSET_ID = "idMaquinaBk";
        public static final String APPROVAL_NAME = "conformeNom";
        public static final String APPROVAL_LASTNAME = "conformeApe";
        public static final String APPROVAL_IDENT = "conformeLeg";
        public static final String MEDIA_ARRAY = "contenidos";
        public static final String HISTORY_ARRAY = "instancias";
        public static final String ORDER_LOG_ARRAY = "bitacora";
        public static final String COST = "costo";
        public static final String SPARE_REQUESTS_ARRAY = "repuestos";
        public static final String REQUESTER = "solicitante";
        public static final String EMAIL = "email";
        public static final String FAILURE_CAUSE = "causa";
        public static final String LAST_UPDATE_DATE = "fechaMod";
        public static final String USER_MOD = "usuarioMod";
        public static final String DATE_ENTRY = "fechaIngreso";
        public static final String DUE_DATE = "fechaVto";
        public static final String VISIT_TO = "visita_a";

        public static final String CLIENT = "empresa";
        public static final String BRANCH = "sucursal";
        public static final String ASSET = "maquina";
        public static final String SECTOR = "sector";
        public static final String TECHNICIAN = "tecnico";
    }

    /**
     * Keys and the URL segment for authentication, covering the credentials sent and the claims,
     * token and user id read back.
     */
    public static abstract class Security {
        public static final String URL = "autenticarUsuario";
        public static final String USER_TYPE_ID = "idTipoUsuario";
        public static final String COMPANY_TYPE_ID = "idTipoEmpresa";
        public static final String USERNAME = "username";
        public static final String PASSWORD = "password";
        public static final String CLAIMS = "claims";
        public static final String TOKEN = "token";
        public static final String USER_ID = "uid";
    }

}
