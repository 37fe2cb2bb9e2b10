/*
 * Collects the client-side contract for a JSON web service: endpoint paths and full URLs, numeric
 * error codes, and per-entity nested classes holding JSON key names. The URLs are built by joining
 * a protocol, host, port and context path. Several nested classes add static toJSON methods that
 * turn app model objects into JSONObject payloads, using their own key constants and DataUtils for
 * date formatting; Order also offers fromJSON to read one back. Every member is a constant or a
 * static method that keeps no state between calls.
 */
package ar.com.mineren.mobile.net;

import ar.com.mineren.mobile.db.DataUtils;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Final class holding only static members, so it works as a namespace and is never subclassed; the
 * nested classes are reached as WebserviceContract.Order, WebserviceContract.Asset and so on.
 */
public final class WebserviceContract {
    /**
     * getSimpleName() yields the bare class name, without the package, and follows the class if it
     * is renamed.
     */
    public final static String LOG_TAG = WebserviceContract.class.getSimpleName();

    //PROTOCOL SCHEME
    public static final String PROTOCOL                 = "https";

    //AUTHORIZATION
    private static final String BASE_URL                 = "wsm.webservice.example";
    /**
     * Two context roots exist: the older endpoints below hang off WEBSERVICE_CONTEXT_URL, while
     * sector, asset and FCM token resources use the V1 root that follows.
     */
    private static final String WEBSERVICE_CONTEXT_URL   = "/WebServiceMobileProductivo/webresources/webservice";
    private static final String WEBSERVICE_V1_CONTEXT_URL = "/WebServiceMobileProductivoV1/webresources/webservice";
    /**
     * Despite its name, this one port is used by every URL in the class, so changing it moves all
     * endpoints at once.
     */
    private static final int    AUTHORIZATION_PORT       = 22010;
    /**
     * Each endpoint is exposed both as a path and, for most, as a full URL; the path constants
     * start with "/" because the context root does.
     */
    public static final String AUTHORIZATION_PATH       = WEBSERVICE_CONTEXT_URL + "/" + "autenticarUsuario";
    public static final String AUTHORIZATION_URL        = PROTOCOL + "://" + BASE_URL + ":" + String.valueOf(AUTHORIZATION_PORT) + AUTHORIZATION_PATH;

    //COUNTERS
    public static final String COUNTERS_PATH                = WEBSERVICE_CONTEXT_URL + "/" + "getContadores";
    /**
     * String.valueOf is a method call, so these URL strings are not compile-time constants and are
     * built once during class initialization in textual order; each must therefore be declared
     * after the path it concatenates.
     */
    public static final String COUNTERS_URL                 = PROTOCOL + "://" + BASE_URL + ":" + String.valueOf(AUTHORIZATION_PORT) + "/" + COUNTERS_PATH;

    //SUPPLY REQUESTS
    public static final String SUPPLY_REQUESTS_PATH         = WEBSERVICE_CONTEXT_URL + "/" + "getReclamoCartuchos";
    /**
     * Supply requests have a read endpoint and, below it, a separate put endpoint.
     */
    public static final String SUPPLY_REQUESTS_URL          = PROTOCOL + "://" + BASE_URL + ":" + String.valueOf(AUTHORIZATION_PORT) + "/" + SUPPLY_REQUESTS_PATH;
    public static final String SUPPLY_REQUEST_PUT_PATH      = WEBSERVICE_CONTEXT_URL + "/" + "putReclamoCartuchos";
    public static final String SUPPLY_REQUEST_PUT_URL       = PROTOCOL + "://" + BASE_URL + ":" + String.valueOf(AUTHORIZATION_PORT) + "/" + SUPPLY_REQUEST_PUT_PATH;
    //MASTERDATA
    public static final String MASTERDATA_PATH          = WEBSERVICE_CONTEXT_URL + "/" + "getDatosMaestros";
    public static final String MASTERDATA_URL           = PROTOCOL + "://" + BASE_URL + ":" + String.valueOf(AUTHORIZATION_PORT) + "/" + MASTERDATA_PATH;

    //ORDERS
    public static final String ORDERS_PATH              = WEBSERVICE_CONTEXT_URL + "/" + "getIncidentes";
    /**
     * Assigned and unassigned orders come from two different endpoints; both responses are read
     * with the same array key, see JSONElements.
     */
    public static final String ORDERS_URL               = PROTOCOL + "://" + BASE_URL + ":" + String.valueOf(AUTHORIZATION_PORT) + "/" + ORDERS_PATH;
    public static final String ORDERS_UNASSIGNED_PATH   = WEBSERVICE_CONTEXT_URL + "/" + "getIncidentesDesasignados";
    public static final String ORDERS_UNASSIGNED_URL    = PROTOCOL + "://" + BASE_URL + ":" + String.valueOf(AUTHORIZATION_PORT) + "/" + ORDERS_UNASSIGNED_PATH;

    //ORDER-HISTORY
    public static final String ORDERHISTORY_PUT_PATH   = WEBSERVICE_CONTEXT_URL + "/" + "putAltaInstancia";
    /**
     * Order history entries have an endpoint to add one and another to delete one.
     */
    public static final String ORDERHISTORY_PUT_URL    = PROTOCOL + "://" + BASE_URL + ":" + String.valueOf(AUTHORIZATION_PORT) + "/" + ORDERHISTORY_PUT_PATH;
    public static final String ORDERHISTORY_DEL_PATH   = WEBSERVICE_CONTEXT_URL + "/" + "delInstancia";
    public static final String ORDERHISTORY_DEL_URL    = PROTOCOL + "://" + BASE_URL + ":" + String.valueOf(AUTHORIZATION_PORT) + "/" + ORDERHISTORY_DEL_PATH;

    //ORDER-MEDIA
    public static final String ORDERMEDIA_PUT_PATH      = WEBSERVICE_CONTEXT_URL + "/" + "putIncidenteContenido";
    /**
     * Order media has only paths here, with no matching full URL constants.
     */
    public static final String ORDERMEDIA_DEL_PATH   = WEBSERVICE_CONTEXT_URL + "/" + "delIncidenteContenido";
    //SPAREREQUESTS
    public static final String SPAREREQUEST_PUT_PATH   = WEBSERVICE_CONTEXT_URL + "/" + "putIncidenteRepuesto";
    public static final String SPAREREQUEST_PUT_URL    = PROTOCOL + "://" + BASE_URL + ":" + String.valueOf(AUTHORIZATION_PORT) + "/" + SPAREREQUEST_PUT_PATH;

    //ASSETS
    public static final String ASSET_PUT_PATH           = WEBSERVICE_CONTEXT_URL + "/" + "putMaquinas";
    public static final String ASSET_PUT_URL            = PROTOCOL + "://" + BASE_URL + ":" + String.valueOf(AUTHORIZATION_PORT) + "/" + ASSET_PUT_PATH;

    /**
     * The V1 resources repeat a "v1" segment after the V1 context root, so this path ends in
     * /webresources/webservice/v1/sectores.
     */
    public static final String SECTOR_PATH              = WEBSERVICE_V1_CONTEXT_URL + "/" + "v1" + "/" + "sectores";
    public static final String SECTOR_URL               = PROTOCOL + "://" + BASE_URL + ":" + String.valueOf(AUTHORIZATION_PORT) + "/" + SECTOR_PATH;
    /**
     * ASSET_PATH is the V1 machines resource, distinct from ASSET_PUT_PATH above, which uses the
     * older context root.
     */
    public static final String ASSET_PATH               = WEBSERVICE_V1_CONTEXT_URL + "/" + "v1" + "/" + "maquinas";
    public static final String ASSET_URL                = PROTOCOL + "://" + BASE_URL + ":" + String.valueOf(AUTHORIZATION_PORT) + "/" + ASSET_PATH;
    //FCM
    public static final String UPDATE_FCM               = WEBSERVICE_V1_CONTEXT_URL + "/" + "v1" + "/" + "usuario-fcm-token";
    public static final String FCM_URL                  = PROTOCOL + "://" + BASE_URL + ":" + String.valueOf(AUTHORIZATION_PORT) + "/" + UPDATE_FCM;
    /**
     * Each constant carries a fixed int code, running from 500 to 507 in declaration order;
     * callers should use getCode() rather than ordinal(), since the ordinals run from 0 to 7 and
     * would shift if a constant were inserted.
     */
    public enum Errors {
        SYNC_GENERIC            (500),
        SYNC_PARSING_JSON       (501),
        SYNC_LOCAL_DATA         (502),
        SYNC_INCORRECT_TOKEN    (503),
        //MEDIA
        UPLOAD_FILE             (504),
        FTP_CONNECTION          (505),
        //SYNC
        SYNC_SPARE_REQUEST      (506),
        SYNC_PARSING_DATE      (507);

        private final int code;

        /**
         * Enum constructors are implicitly private; this one only stores the code, which cannot
         * change afterwards.
         */
        private Errors(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Key names for the session token and FCM token. Like the other nested holders, this class is
     * abstract only to block instantiation; it has no abstract members.
     */
    public static abstract class Security{
        public static final String TOKEN                    = "token";
        public static final String FCM_TOKEN                    = "fcmToken";
    }

    /**
     * Names of the top-level arrays in service responses. JSONObject key lookup is case-sensitive,
     * so the mixed-case values here must match the server exactly.
     */
    public static abstract class JSONElements{
        public static final String ASSETS_ARRAY             = "maquinas";
        public static final String CLIENTS_ARRAY            = "empresas";
        public static final String BRANCHES_ARRAY           = "sucursales";
        public static final String CITIES_ARRAY             = "ciudades";
        public static final String ARTICLES_ARRAY           = "articulos";
        public static final String ARTICLES_GENERIC_ARRAY   = "articulosGenericos";
        /**
         * Unlike its neighbours, this key starts with a capital letter and contains an underscore;
         * it is matched exactly as written.
         */
        public static final String ARTICLE_SPARES_ARRAY     = "ArtGen_Articulo";
        public static final String BRANDS_ARRAY             = "marcas";
        public static final String SECTORS_ARRAY            = "sectores";
        public static final String ORDERS_UNASSIGNED_ARRAY  = "incidentes";
        /**
         * Holds the same string as ORDERS_UNASSIGNED_ARRAY, so either response is parsed by
         * looking up the same key.
         */
        public static final String ORDERS_ARRAY             = "incidentes";
        public static final String ORDER_MEDIA_ARRAY        = "contenidos";
        public static final String ORDER_TYPES_ARRAY        = "TipoIncidente";
        public static final String ORDER_CAUSES_ARRAY       = "MotivoST";
        public static final String SERVICE_COST             = "CostoServicio";
        public static final String SPARE_REQUESTS_ARRAY     = "repuestos";
        public static final String COUNTERS_ARRAY           = "contadores";
        public static final String SUPPLY_REQUESTS_ARRAY    = "reclamoCartuchos";
        public static final String MESSAGES_ARRAY           = "mensajes";
    }

    /**
     * Key names for a machine record; CLIENT, BRANCH, SECTOR, ARTICLE and ARTICLE_GENERIC are
     * singular names, distinct from the id keys above.
     */
    public static abstract class Asset{
        public static final String URL              = "maquinas";
        public static final String ID               = "idMaquina";
        public static final String SERIAL_NUMBER    = "nroSerie";
        public static final String CLIENT_ID        = "idEmpresa";
        public static final String BRANCH_ID        = "idSucursal";
        public static final String SLA              = "sla";
        public static final String SECTOR_ID        = "idSector";
        public static final String STATE_ID         = "idEstadoMaquina";
        public static final String OPERATOR_MOD_ID  = "idModoOper";
        public static final String CONNECTION_TYPE_ID = "tipoConexionId";
        public static final String ARTICLE_ID       = "idArticulo";
        public static final String ARTICLE_GENERIC_ID = "idArtGen";
        public static final String EXTERNAL_ID      = "idPrestador";
        public static final String MOD_USER         = "usuarioMod";
        public static final String MOD_DATE         = "fechaMod";

        public static final String CLIENT           = "empresa";
        public static final String BRANCH           = "sucursal";
        public static final String SECTOR           = "sector";
        public static final String ARTICLE           = "articulo";
        public static final String ARTICLE_GENERIC           = "artGen";

        /**
         * Key for the counter classes attached to an asset, whose entries use the
         * AssetCounterClass keys.
         */
        public static final String COUNTER_CLASSES  = "claseContador";

        /**
         * Convenience overload that passes null for the sector and forwards modUser unchanged.
         */
        public static JSONObject toJSON(ar.com.mineren.mobile.model.Asset asset, String modUser)
                throws JSONException {
            return toJSON(asset,null,modUser);
        }

        /**
         * Builds the machine payload from the asset's serial number and id, a fixed state id of 1,
         * the current time as modification date, and the modifying user.
         */
        public static JSONObject toJSON(ar.com.mineren.mobile.model.Asset asset,
                ar.com.mineren.mobile.model.Sector sector, String modUser)
                throws JSONException {
            JSONObject jo = new JSONObject();
            jo.put(Asset.SERIAL_NUMBER,     asset.getSerialNumber());

            jo.put(STATE_ID, 1);
            // The modification date is the moment of serialization, not a value stored on the
            // asset, so serializing the same asset twice can yield different dates.
            jo.put(MOD_DATE, DataUtils.convertDateToJSONFormat(new Date()));
            jo.put(ID, asset.getId());
            jo.put(STATE_ID, 1);

            // org.json's put with a null value removes the key, so null is mapped to
            // JSONObject.NULL to keep "usuarioMod" present as an explicit JSON null.
            jo.put(MOD_USER, modUser == null ? JSONObject.NULL : modUser);
            return jo;
        }
    }

    /**
     * Key names for a counter class entry; COUNTER_CLASS_ID and SCALE_ID hold the same strings as
     * the matching AssetCounter keys.
     */
    public static abstract class AssetCounterClass{
        public static final String COUNTER_CLASS_ID = "idClaseContador";
        public static final String SCALE_ID         = "idEscala";
    }

    /**
     * Client keys; ID and SLA hold the same strings as Asset.CLIENT_ID and Asset.SLA, so the same
     * lookups work on either record.
     */
    public static abstract class Client{
        public static final String ID               = "idEmpresa";
        public static final String NAME             = "denComercial";
        public static final String SLA              = "sla";
    }

    /**
     * Branch keys, including the latitude and longitude of the branch location.
     */
    public static abstract class Branch{
        public static final String ID               = "idSucursal";
        public static final String NAME             = "descripcion";
        public static final String CLIENT_ID        = "idEmpresa";
        public static final String ADDRESS          = "domicilio";
        public static final String PHONE_NUMBER     = "telefono";
        public static final String CITY_ID          = "idCiudad";
        public static final String PROVIDER_ID      = "idPrestador";
        public static final String GEO_LATITUDE     = "latitud";
        public static final String GEO_LONGITUDE    = "longitud";
    }

    public static abstract class City{
        public static final String ID = "idCiudad";
        public static final String NAME = "descripcion";
    }

    public static abstract class Brand{
        public static final String ID               = "idMarca";
        public static final String NAME             = "descripcion";
    }

    public static abstract class Article{
        public static final String ID               = "idArticulo";
        public static final String DESCRIPTION      = "descripcion";
        public static final String ARTICLE_GENERIC_ID= "idArtGen";
        public static final String BRAND_ID         = "idMarca";
    }

    public static abstract class ArticleGeneric{
        public static final String ID               = "idArtGen";
        public static final String CODE             = "codArtGen";
        public static final String DESCRIPTION      = "descripcion";
        public static final String TECHNOLOGY_ID    = "idTecnologia";
    }

    /**
     * ARTICLE_ID here is "IdArticulo" with a capital I, unlike Article.ID; because lookups are
     * case-sensitive the two are not interchangeable.
     */
    public static abstract class ArticleSpare{
        public static final String ARTICLE_GENERIC_ID= "idArtGen";
        public static final String ARTICLE_ID       = "IdArticulo";
    }

    /**
     * ROUTE holds the same string as JSONElements.SECTORS_ARRAY and the last segment of
     * SECTOR_PATH.
     */
    public static abstract class Sector{
        public static final String ROUTE            = "sectores";

        public static final String ID               = "idSector";
        public static final String NAME             = "descripcion";
        public static final String CLIENT_ID        = "idEmpresa";
        public static final String BRANCH_ID        = "idSucursal";
        public static final String STATE_ID         = "idEstado";
        public static final String MOD_USER         = "usuarioMod";
        public static final String MOD_DATE          = "fechaMod";
        /**
         * Single-argument form passes null for branch, client and modUser, so those three keys
         * come out as JSON null.
         */
        public static JSONObject toJSON(ar.com.mineren.mobile.model.Sector sector)
                throws JSONException {
            return toJSON(sector, null, null, null);
        }

        /**
         * Builds the sector payload with id, description, a fixed state id of 0, optional client
         * and branch ids, the modifying user and the current time.
         */
        public static JSONObject toJSON(ar.com.mineren.mobile.model.Sector sector,
                ar.com.mineren.mobile.model.Branch branch, ar.com.mineren.mobile.model.Client client,
                String modUser)
                throws JSONException {
            JSONObject jo = new JSONObject();
            jo.put(ID,              sector.getId());
            jo.put(STATE_ID,        0);
            jo.put(NAME,            sector.getDescription());
            // Client and branch are optional; when absent, their id keys are still sent, set to
            // JSON null, rather than being left out.
            jo.put(CLIENT_ID,       client != null ? client.getId() : JSONObject.NULL);
            jo.put(BRANCH_ID,       branch != null ? branch.getId() : JSONObject.NULL);
            jo.put(MOD_USER,        modUser == null ? JSONObject.NULL : modUser);
            jo.put(MOD_DATE,        DataUtils.convertDateToJSONFormat(new Date()));
            return jo;
        }
    }

    /**
     * OrderType and OrderCause both use plain "id" and "descripcion" keys, the same strings that
     * City.NAME and Brand.NAME use for their names.
     */
    public static abstract class OrderType{
        public static final String ID = "id";
        public static final String DESCRIPTION = "descripcion";
    }

    public static abstract class OrderCause{
        public static final String ID = "id";
        public static final String DESCRIPTION = "descripcion";
    }

    /**
     * Order keys; BACKUP_ASSET_SERIAL_NUMBER holds the same "nroSerie" string as
     * Asset.SERIAL_NUMBER, and the *_ARRAY keys name nested lists inside an order.
     */
    public static abstract class Order{
        public static final String ID = "idIncidente";
        public static final String ASSET_ID = "idMaquina";
        public static final String BACKUP_ASSET_ID = "idMaquinaBk";
        public static final String BACKUP_ASSET_SERIAL_NUMBER = "nroSerie";
        public static final String LAST_UPDATE_USERNAME = "usuarioMod";
        public static final String CLIENT_ID = "idEmpresa";
        public static final String BRANCH_ID = "idSucursal";
        public static final String SECTOR_ID = "idSector";
        public static final String DATE_ENTRY = "fechaIngreso";
        public static final String DUE_DATE = "fechaVto";
        public static final String REQUESTER = "solicitante";
        public static final String VISIT_TO = "visita_a";
        public static final String EMAIL = "email";
        public static final String CHECK_NUMBER = "digitoVerificador";
        public static final String APPROVAL_IDENT = "conformeLeg";
        public static final String STATUS_ID = "idEstadoIncidente";
        public static final String FAILURE_CAUSE_ID = "idCausa";
        public static final String TYPE_ID = "idTipoIncidente";
        public static final String APPROVAL_NAME = "conformeNom";
        public static final String APPROVAL_LASTNAME = "conformeApe";
        public static final String COST = "costo";
        public static final String LAST_UPDATE_DATE = "fechaMod";
        public static final String MEDIA_ARRAY = "contenidos";
        public static final String HISTORY_ARRAY = "instancias";
        public static final String SPARE_REQUESTS_ARRAY = "repuestos";
        public static final String ORDER_LOG_ARRAY = "bitacora";
        public static final String TECHNICIAN_ID = "idTecnico";
        public static final String COUNTERS = "contadores";

        /**
         * Serializes only five fields: id, backup asset id, backup serial number, status id and
         * last update date.
         */
        public static JSONObject toJSON(ar.com.mineren.mobile.model.Order order)  throws JSONException{
            JSONObject jo = new JSONObject();
            jo.put(Order.ID, order.getId());
            // With no backup asset the id is sent as the number 0, not JSON null, so a receiver
            // sees 0 where no backup machine exists.
            jo.put(Order.BACKUP_ASSET_ID, order.getBackupAsset() == null ? 0 : order.getBackupAsset().getId());
            // The backup serial number, by contrast, becomes an explicit JSON null when missing,
            // which keeps the key in the payload.
            jo.put(Order.BACKUP_ASSET_SERIAL_NUMBER, order.getBackupSerialNumber() == null ? JSONObject.NULL : order.getBackupSerialNumber());
            jo.put(Order.STATUS_ID, order.getStatusId());
            // Uses the order's own last update date, unlike Asset and Sector, which stamp the
            // current time.
            jo.put(Order.LAST_UPDATE_DATE, DataUtils.convertDateToJSONFormat(order.getLastUpdateDate()));

            return jo;
        }

        /**
         * Reads only id, status, entry date, due date, requester and visit target into a new
         * Order; any other field keeps whatever default the model's constructor leaves.
         */
        public static ar.com.mineren.mobile.model.Order fromJSON(JSONObject jsonOrder) throws JSONException, ParseException {
            ar.com.mineren.mobile.model.Order order = new ar.com.mineren.mobile.model.Order();

            // getInt and getString throw JSONException when a key is missing, so one absent field
            // aborts the whole read and no partial Order is returned.
            order.setId(jsonOrder.getInt(Order.ID));
            order.setStatusId(jsonOrder.getInt(Order.STATUS_ID));
            // Both dates go through DataUtils.parseDateFromJSONFormat, so they must be in the
            // format that convertDateToJSONFormat writes; ParseException is declared on this
            // method for these calls.
            order.setDateEntry(DataUtils.parseDateFromJSONFormat(jsonOrder.getString(Order.DATE_ENTRY)));
            order.setDueDate(DataUtils.parseDateFromJSONFormat(jsonOrder.getString(Order.DUE_DATE)));
            order.setRequester(jsonOrder.getString(Order.REQUESTER));
            order.setVisitTo(jsonOrder.getString(Order.VISIT_TO));

            return order;
        }
    }


    public static abstract class OrderHistory{
        public static final String ID = "idInstancia";
        public static final String DATE = "fecha";
        public static final String STATUS_ID = "idEstadoInstancia";
        public static final String TASKS = "tareas";
        public static final String IS_OPERATIVE = "impresoraOperativa";
        public static final String LAST_UPDATE_DATE = "fechaMod";
        public static final String APPROVAL_NAME = "aprob_nombre";
        public static final String APPROVAL_IMAGE_DATA = "aprob_imagen_data";
        public static final String COMMENTS = "observaciones";
        public static final String BACKUP_ASSET_ID = "idMaquinaBk";
        public static final String BACKUP_ASSET_SERIAL_NUMBER = "nroSerie";
        public static final String CAUSE_ARRAY = "motivoST";

        /**
         * Serializes an order history entry; the status is read through getStatus().getId(), so
         * the entry must have a non-null status before this is called.
         */
        public static JSONObject toJSON(ar.com.mineren.mobile.model.OrderHistory orderHistory)  throws JSONException{
            JSONObject jo = new JSONObject();
            jo.put(OrderHistory.ID, orderHistory.getId());
            jo.put(OrderHistory.STATUS_ID, orderHistory.getStatus().getId());
            jo.put(OrderHistory.DATE, DataUtils.convertDateToJSONFormat(orderHistory.getDate()));
            jo.put(OrderHistory.LAST_UPDATE_DATE, DataUtils.convertDateToJSONFormat(orderHistory.getLastUpdateDate()));
            // Null notes and tasks are sent as empty strings rather than JSON null, so the server
            // always receives a string for these two keys.
            jo.put(OrderHistory.COMMENTS, orderHistory.getNotes() == null ? "" :orderHistory.getNotes());
            jo.put(OrderHistory.TASKS, orderHistory.getTask() != null ? orderHistory.getTask() :"");
            // isAssetOperative() is written as a JSON boolean.
            jo.put(OrderHistory.IS_OPERATIVE, orderHistory.isAssetOperative());
            return jo;
        }
    }

    public static abstract class OrderLog{
        public static final String ID = "idConsulta";
        public static final String DATE = "fecha";
        public static final String USERNAME = "usuario";
        public static final String DETAILS = "consulta";

        /**
         * Serializes a log entry with id, date, username and details.
         */
        public static JSONObject toJSON(ar.com.mineren.mobile.model.OrderLog orderLog)  throws JSONException{
            JSONObject jo = new JSONObject();
            jo.put(OrderLog.ID, orderLog.getId());
            jo.put(OrderLog.DATE, DataUtils.convertDateToJSONFormat(orderLog.getDate()));
            jo.put(OrderLog.USERNAME, orderLog.getUsername());
            // Null details become an empty string; a null username goes through put unchanged,
            // which org.json treats as removing the key.
            jo.put(OrderLog.DETAILS, orderLog.getDetails() == null ? "" : orderLog.getDetails());

                    return jo;
        }
    }

    public static abstract class OrderCost{
        public static final String SERVICE_COST = "costoServicio";
        public static final String DISTANCE_UNIT = "costoKm";
        public static final String DISTANCE_AMOUNT = "cantidadKm";
        public static final String LAST_UPDATE_DATE = "fechaMod";
        public static final String LAST_UPDATE_USER = "usuarioMod";

        /**
         * Writes the service cost, per-distance cost, distance amount and last update date.
         */
        public static JSONObject toJSON(ar.com.mineren.mobile.model.OrderCost orderCost)  throws JSONException{
            JSONObject jo = new JSONObject();
            jo.put(OrderCost.SERVICE_COST, orderCost.getServiceCost());
            jo.put(OrderCost.DISTANCE_UNIT, orderCost.getDistanceUnitCost());
            jo.put(OrderCost.DISTANCE_AMOUNT, orderCost.getDistanceAmount());
            jo.put(OrderCost.LAST_UPDATE_DATE, DataUtils.convertDateToJSONFormat(orderCost.getLastUpdateDate()));

            return jo;
        }
    }

    /**
     * ID and ORDER_ID are declared for reading; toJSON writes only the type and server path.
     */
    public static abstract class OrderMedia{
        public static final String ID = "id";
        public static final String TYPE = "tipo";
        public static final String SERVER_PATH = "ruta";
        public static final String ORDER_ID = "idIncidente";

        public static JSONObject toJSON(ar.com.mineren.mobile.model.OrderMedia orderMedia)  throws JSONException{
            JSONObject jo = new JSONObject();
            String tipo = "";
            // A switch on a String calls hashCode on it, so a null type throws
            // NullPointerException; any code other than the four listed leaves tipo as "", which
            // is then sent. For example, type "V" is sent as "video".
            switch (orderMedia.getType()){
                case "I":
                    tipo = "imagen";
                    break;
                case "V":
                    tipo = "video";
                    break;
                case "A":
                    tipo = "audio";
                    break;
                case "C":
                    tipo = "config";
                    break;
            }
            jo.put(OrderMedia.TYPE, tipo);
            // The server path is computed by the model's calculateServerPath rather than read from
            // a stored field.
            jo.put(OrderMedia.SERVER_PATH, orderMedia.calculateServerPath());
            return jo;
        }
    }

    /**
     * Key names for service cost rates; DISTANCE holds the same "costoKm" string as
     * OrderCost.DISTANCE_UNIT.
     */
    public static abstract class ServiceCost{
        public static final String ID = "id";
        public static final String VALIDITY_DATE = "fechaVigencia";
        public static final String DISTANCE = "costoKm";
        public static final String CORRECTIVE = "correctivo";
        public static final String PRE_CORRECTIVE = "precorrectivo";
        public static final String PREVENTIVE = "preventivo";
        public static final String INSTALLATION = "instalacion";
        public static final String SYSTEMS = "sistemas";
        public static final String CONTRACT_INCLUSION = "inclusion_a_contrato";
        public static final String BUDGET = "presupuesto";
        public static final String GUARD = "guardia";
        public static final String REPAIR = "taller";
        public static final String ANALYSIS = "relevamiento";
    }

    public static abstract class SpareRequest{
        public static final String ARTICLE_ID = "idArticulo";
        public static final String ORDER_ID = "idIncidente";
        public static final String BARCODE = "codigoBarras";
        public static final String LAST_UPDATE_USER = "usuarioMod";
        public static final String LAST_UPDATE_DATE = "fechaMod";
        public static final String QUANTITY = "cantidad";

        /**
         * Serializes a spare request as its barcode and last update date.
         */
        public static JSONObject toJSON(ar.com.mineren.mobile.model.SpareRequest spareRequest) throws JSONException{
            JSONObject jo = new JSONObject();
            // The barcode key is filled from the model's serial number, not from a separate
            // barcode field.
            jo.put(SpareRequest.BARCODE, spareRequest.getSerialNumber());

            jo.put(SpareRequest.LAST_UPDATE_DATE, DataUtils.convertDateToJSONFormat(spareRequest.getLastUpdateDate()));

            return jo;
        }
    }

    public static abstract class AssetCounter {
        public static final String ASSET_ID             = "idMaquina";
        public static final String COUNTER_CLASS_ID     = "idClaseContador";
        public static final String SAMPLE_TYPE_ID       = "idTipoToma";
        public static final String VALUE                = "contador";
        public static final String SERIAL_NUMBER        = "nroSerie";
        public static final String DATE                 = "fechaTomaContador";
        public static final String SCALE_ID             = "idEscala";
        public static final String LAST_UPDATE_DATE     = "fechaMod";


        /**
         * Serializes one counter reading with asset, counter class, scale, value, sample type,
         * reading date, last update date and serial number.
         */
        public static JSONObject toJSON(ar.com.mineren.mobile.model.AssetCounter counter)  throws JSONException{
            JSONObject jo = new JSONObject();
            jo.put(AssetCounter.ASSET_ID, counter.getAssetId());
            jo.put(AssetCounter.COUNTER_CLASS_ID, counter.getCounterClassId());
            // sample type taken from the mobile app
            jo.put(AssetCounter.SAMPLE_TYPE_ID, 4);
            jo.put(AssetCounter.VALUE, counter.getValue());
            jo.put(AssetCounter.SCALE_ID, counter.getScaleId());
            // The reading date uses the two-argument DataUtils overload with false, while the last
            // update date on the next line uses the one-argument form, so the two values can be
            // formatted differently.
            jo.put(AssetCounter.DATE, DataUtils.convertDateToJSONFormat(counter.getDate(),false));
            jo.put(AssetCounter.LAST_UPDATE_DATE, DataUtils.convertDateToJSONFormat(counter.getLastUpdateDate()));
            // A null or empty serial number is sent as JSON null, so the key is always present but
            // never holds an empty string.
            jo.put(AssetCounter.SERIAL_NUMBER, counter.getSerialNumber() == null || counter.getSerialNumber().isEmpty()  ?  JSONObject.NULL : counter.getSerialNumber());
            return jo;
        }
    }

    public static abstract class AssetChangeRequest {
        public static final String ASSET_ID             = "idMaquina";
        public static final String CONNECTION_TYPE_ID   = "tipoConexionId";
        public static final String OLD_SECTOR_DESCRIPTION  = "sectorActual";
        public static final String DESCRIPTION          = "sectorNuevo";

        /**
         * Serializes an asset change request as the asset id plus, only when the request has one,
         * the connection type id.
         */
        public static JSONObject toJSON(ar.com.mineren.mobile.model.AssetChangeRequest request)  throws JSONException{
            JSONObject jo = new JSONObject();
            jo.put(AssetChangeRequest.ASSET_ID, request.getAssetId());
            // Without a connection type the key is left out entirely rather than sent as JSON
            // null.
            if(request.hasConnectionType()){
                jo.put(AssetChangeRequest.CONNECTION_TYPE_ID, request.getConnectionTypeId());
            }
            return jo;
        }
    }

    /**
     * Message keys; ORDER_STATUS_ID holds the same "idEstadoInstancia" string as
     * OrderHistory.STATUS_ID.
     */
    public static abstract class Message {
        public static final String ORDER_ID             = "idIncidente";
        public static final String ORDER_STATUS_ID      = "idEstadoInstancia";
        public static final String CONTENT              = "mensaje";
        public static final String CODE                 = "codigo";
        public static final String PRIORITY             = "prioridad";

        public static JSONObject toJSON(ar.com.mineren.mobile.model.Message request) throws JSONException {
            JSONObject jo = new JSONObject();
            jo.put(Message.ORDER_ID, request.getOrderId());
            // getOrderStatus() must be non-null, since its id is read directly; content, code and
            // priority are passed through unchanged.
            jo.put(Message.ORDER_STATUS_ID, request.getOrderStatus().getId());
            jo.put(Message.CONTENT,request.getContent());
            jo.put(Message.CODE,request.getCode());
            jo.put(Message.PRIORITY,request.getPriority());
            return jo;
        }
    }

    public static abstract class SupplyRequest {
        public static final String LAST_UPDATE_DATE         = "fechaMod";
        public static final String REQUEST_CAUSE_ID         = "idMotivo";
        public static final String COMMENTS                 = "observaciones";
        public static final String REQUEST_DATE             = "fechaReclamo";
        public static final String ARTICLE_GENERIC_ID       = "idArtGen";
        public static final String BRANCH_ID               = "idSucursal";
        public static final String CLIENT_ID               = "idEmpresa";
        public static final String NRO_IDENTIFICACION       = "nroIdentificacion";
        public static final String QUANTITY = "cantidad";

        /**
         * Serializes a supply request; the cause must be non-null, while client, branch and
         * generic article are optional and sent as JSON null when absent.
         */
        public static JSONObject toJSON(ar.com.mineren.mobile.model.SupplyRequest request)  throws JSONException{
            JSONObject jo = new JSONObject();
            jo.put(SupplyRequest.NRO_IDENTIFICACION, request.getNroIdentificacion());
            jo.put(SupplyRequest.REQUEST_CAUSE_ID, request.getCause().getId());
            jo.put(SupplyRequest.COMMENTS, request.getComments());
            jo.put(SupplyRequest.QUANTITY, request.getQuantity());
            jo.put(SupplyRequest.CLIENT_ID, request.getClient() != null ? request.getClient().getId() : JSONObject.NULL);
            jo.put(SupplyRequest.BRANCH_ID, request.getBranch() != null ? request.getBranch().getId() : JSONObject.NULL);
            jo.put(SupplyRequest.ARTICLE_GENERIC_ID, request.getArticleGeneric() != null ? request.getArticleGeneric().getId() : JSONObject.NULL);
            // The request date is formatted with no fallback, unlike the last update date on the
            // next line.
            jo.put(SupplyRequest.REQUEST_DATE, DataUtils.convertDateToJSONFormat(request.getRequestDate()));
            // A missing last update date falls back to the current time, so this key always
            // carries a formatted date.
            jo.put(SupplyRequest.LAST_UPDATE_DATE, request.getLastUpdateDate() != null ? DataUtils.convertDateToJSONFormat(request.getLastUpdateDate()) :  DataUtils.convertDateToJSONFormat(new Date()));
            return jo;
        }
    }
}
