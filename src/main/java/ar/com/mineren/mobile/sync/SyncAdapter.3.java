package ar.com.mineren.mobile.sync;

import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;
import ar.com.mineren.mobile.db.DataProvider;
import ar.com.mineren.mobile.db.DataUtils;
import ar.com.mineren.mobile.db.OrderDAO;
import ar.com.mineren.mobile.model.Order;
import ar.com.mineren.mobile.model.OrderStatus;
import ar.com.mineren.mobile.net.WebserviceContract;
import ar.com.mineren.mobile.net.WebserviceUtils;
import ar.com.mineren.mobile.security.AuthCredentials;
import ar.com.mineren.mobile.services.BugReporter;
import ar.com.mineren.mobile.services.MessageManager;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
	

	private MessageManager messageManager;

	

	private OrderSyncResult downloadOrders(ContentProviderClient provider,
			AuthCredentials credentials, String serverDate) throws Exception {
		
		final OrderSyncResult ret = new OrderSyncResult();
		// Taken before the request and stamped as last_sync_date on every row written here, so a
		// local instance saved after this moment counts as an edit made during the sync.
		final Date currentSyncDate = new Date();
		
		final JSONObject jsonResponse = WebserviceUtils
				.getJSONResponseFromMethod("/WebServiceMobileProductivo/webresources/webservice/getIncidentes/" 
				+ String.valueOf(credentials.getUserId())	+ "/" + serverDate);

		final JSONArray incidentes = jsonResponse.getJSONArray("incidentes");

		ret.setUpdatedOrders(incidentes.length());

		Boolean haveBackupAsset = false;

		JSONObject incidente;
		Boolean updateFromCurrentUser;
		for (int idx = 0; idx < incidentes.length(); idx++) {

			incidente = incidentes.getJSONObject(idx);
			
			// Compared case-insensitively. A match means the change came from this user, so the
			// order is stored as read and raises no notification.
			updateFromCurrentUser = credentials.getUsername()
					.equalsIgnoreCase(incidente.getString("usuarioMod"));

			final ContentValues orderValues = new ContentValues();


			final long orderID = incidente.getLong("idIncidente");
			
			// If an instance of the order was saved locally while this sync was running, the order data
			// is not overwritten on this run.
			Date lastUpdateDate = getLastInstanceUpdateDate(provider, orderID);
			// Only a strictly later local update skips the overwrite. A null date (no instance,
			// failed query or unparsable date) lets the server data replace the local order.
			if (lastUpdateDate != null && lastUpdateDate.compareTo(currentSyncDate) > 0) {
				Log.w("SyncAdapter", "El usuario actualizó una instancia del incidente mientras se sincronizaba");
				
				// Create a local message
				messageManager.createMessage((int)orderID, incidente.getInt("idEstadoIncidente"), 10, 
						String.format("El usuario actualizó una instancia del incidente mientras se sincronizaba. Última actualización: %1$tF %1$tT - Tiempo actual: %2$tF %2$tT", lastUpdateDate, currentSyncDate), 
						10);
			} else {
				orderValues.put("_id", orderID);
				orderValues.put("status_id",
						incidente.getLong("idEstadoIncidente"));
				orderValues.put("type_id", incidente.getLong("idTipoIncidente"));
				orderValues.put("asset_id",
						incidente.getLong("idMaquina"));
				orderValues.put("client_id",
						incidente.getLong("idEmpresa"));
				orderValues.put("branch_id",
						incidente.getLong("idSucursal"));
				orderValues.put("sector_id",
						incidente.getLong("idSector"));
				orderValues.put("date_entry", DataUtils
						.convertJSONDateToSQLDate(incidente
								.getString("fechaIngreso")));
				orderValues.put("due_date",
						DataUtils.convertJSONDateToSQLDate(incidente
								.getString("fechaVto")));
				orderValues.put("requester",
						incidente.getString("solicitante"));
				orderValues.put("visit_to",
						incidente.getString("visita_a"));
				orderValues.put("check_number",
						incidente.getString("digitoVerificador"));
				orderValues.put("read",
						updateFromCurrentUser ? 1 : 0);
				orderValues.put("technician_id",
						incidente.getLong("idTecnico"));
				orderValues.put("backup_asset_id",
						incidente.getLong("idMaquinaBk"));

				if (incidente.has("email"))
					orderValues.put("email",
							incidente.getString("email"));

				provider.insert(DataProvider.Order.CONTENT_URI, orderValues);

				// Once any written order has a nonzero idMaquinaBk, this stays true. Orders
				// skipped because of a concurrent local edit are not counted.
				if (!haveBackupAsset)
					haveBackupAsset = incidente.getLong("idMaquinaBk") != 0;

				// Removes all stored history first, so instances dropped on the server do not
				// remain locally once the received list is reinserted.
				provider.delete(DataProvider.OrderHistory.CONTENT_URI,
						"order_id = ?",
						new String[] { String.valueOf(incidente
								.getLong("idIncidente")) });

				// history
				final JSONArray instancias = incidente.getJSONArray("instancias");

				for (int i = 0; i < instancias.length(); i++) {
					JSONObject instancia = instancias.getJSONObject(i);
					final ContentValues historyValues = new ContentValues();
					historyValues.put("_id",
							instancia.getLong("idInstancia"));
					historyValues.put("order_id",
							incidente.getLong("idIncidente"));
					historyValues.put("status_id",
							instancia.getLong("idEstadoInstancia"));

					historyValues.put("date", DataUtils
							.convertJSONDateToSQLDate(instancia.optString("fecha")));
					historyValues.put("notes",
							instancia.optString("observaciones"));
					historyValues.put("tasks",
							instancia.optString("tareas"));
					// A missing flag gives an empty string, which is stored as 0.
					historyValues.put("asset_operative",
							instancia.optString("impresoraOperativa")
									.equalsIgnoreCase("true") ? 1 : 0);
					historyValues.put("deleted", 0);
					historyValues.put("last_sync_date", DataUtils.convertDateToSQLFormat(currentSyncDate));

					// Approval fields and the failure cause are read from the order level, and
					// only added to instances whose status counts as finished.
					if (OrderStatus.isFinishedStatus(instancia
							.getInt("idEstadoInstancia"))) {

						if (incidente.has("conformeNom"))
							historyValues.put(
									"appr_name",
									incidente.getString("conformeNom"));
						if (incidente.has("conformeApe"))
							historyValues.put(
									"appr_lastname",
									incidente.getString("conformeApe"));
						if (incidente.has("conformeLeg"))
							historyValues.put(
									"appr_ident",
									incidente.getString("conformeLeg"));

						if (incidente.has("idCausa"))
							historyValues.put(
									"failure_cause_id",
									incidente.getInt("idCausa"));
					}

					provider.insert(DataProvider.OrderHistory.CONTENT_URI,
							historyValues);

					if (instancia.has("motivoST")) {
						final JSONArray causes = instancia
								.getJSONArray("motivoST");
						for (int j = 0; j < causes.length(); j++) {
							final JSONObject cause = causes.getJSONObject(j);
							final ContentValues causeValues = new ContentValues();
							causeValues.put(
									"order_id",
									incidente.getLong("idIncidente"));
							causeValues.put(
									"order_history_id",
									instancia.getLong("idInstancia"));
							causeValues.put(
									"order_cause_id",
									cause.getLong("id"));

							provider.insert(
									DataProvider.OrderHistoryCause.CONTENT_URI,
									causeValues);
						}
					}
				}
				
				// spares
				provider.delete(DataProvider.SpareRequest.CONTENT_URI,
						"order_id = ?",
						new String[] { String.valueOf(incidente
								.getLong("idIncidente")) });

				// When "repuestos" is absent, no spare rows are written, and the rows deleted just
				// above stay deleted.
				JSONArray spares = incidente.optJSONArray("repuestos");

				if (spares != null)
					for (int i = 0; i < spares.length(); i++) {
						final JSONObject spare = spares.getJSONObject(i);
						final ContentValues spareValues = new ContentValues();

						if (spare.has("codigoBarras"))
							spareValues.put("serial_number",
									spare.getLong("codigoBarras"));

						if (spare.has("idArticulo"))
							spareValues.put("article_generic_id",
									spare.getLong("idArticulo"));

						// Each spare entry becomes its own row with quantity 1.
						spareValues.put("quantity", 1);
						spareValues.put("order_id",
								incidente.getLong("idIncidente"));
						spareValues.put("last_sync_date", DataUtils.convertDateToSQLFormat(currentSyncDate));

						provider.insert(DataProvider.SpareRequest.CONTENT_URI, spareValues);
					}
				
				// media
				if (incidente.has("contenidos")) {

					final JSONArray files = incidente.getJSONArray("contenidos");

					for (int i = 0; i < files.length(); i++) {
						final JSONObject file = files.getJSONObject(i);

						final ContentValues fileValues = new ContentValues();
						fileValues.put("server_path",
								file.getString("ruta"));
						// Stores only the first letter of tipo in upper case. For example,
						// "imagen" becomes "I".
						fileValues.put(
								"type",
								file.getString("tipo").substring(0, 1)
										.toUpperCase());
						fileValues.put("order_id",
								incidente.getLong("idIncidente"));
						fileValues.put("last_sync_date", DataUtils.convertDateToSQLFormat(currentSyncDate));

						provider.insert(DataProvider.OrderMedia.CONTENT_URI, fileValues);
					}
				}
			}

			// The log entries are written even when the order data was skipped above. Each row
			// keeps the server's idConsulta as its _id.
			final JSONArray bitacora = incidente.getJSONArray("bitacora");
			for (int i = 0; i < bitacora.length(); i++) {
				final JSONObject bitacoraItem = bitacora.getJSONObject(i);

				final ContentValues logValues = new ContentValues();
				logValues.put("_id",
						bitacoraItem.getLong("idConsulta"));
				logValues.put("order_id",
						incidente.getLong("idIncidente"));
				logValues.put("details",
						bitacoraItem.optString("consulta"));
				logValues.put("username",
						bitacoraItem.optString("usuario"));
				logValues.put("date", DataUtils
						.convertJSONDateToSQLDate(bitacoraItem
								.optString("fecha")));
				logValues.put("last_sync_date", DataUtils.convertDateToSQLFormat(currentSyncDate));

				provider.insert(DataProvider.OrderLog.CONTENT_URI, logValues);
			}

			// Only orders last modified by another user and now in an assigned status count toward
			// the notification. The last such order is the one shown.
			if (!updateFromCurrentUser
					&& OrderStatus.isAssigned(incidente
							.getInt("idEstadoIncidente"))) {
				ret.setLastUpdatedOrder(WebserviceContract.Order
						.fromJSON(incidente));
				ret.incrementUpdatedOrders();
			}

		}

		if (ret.getUpdatedOrders() > 0) {

			// Reloads that order from the local store so the notification uses the stored row. If
			// no row is found, a report is sent and the object built from the JSON is kept.
			final Uri orderRecordURI = Uri.withAppendedPath(
					DataProvider.Order.LOOKUP_CONTENT_URI,
					String.valueOf(ret.getLastUpdatedOrder()
							.getId()));

			final Cursor oCursor = provider.query(orderRecordURI, null,
					null, null, null);

			if (oCursor.moveToFirst()) {
				final Order order = OrderDAO.mapCursorToObject(
						oCursor, true);
				ret.setLastUpdatedOrder(order);

			} else {
				Log.w("SyncAdapter",
						"Sync Updated order not found by ID.");
								
				HashMap< String, String > extraParams = new HashMap< String, String >();
				extraParams.put("order_id", String.valueOf(ret.getLastUpdatedOrder().getId()));
				
				BugReporter.sendReport("Sync Updated order not found by ID.", extraParams);
			}

			oCursor.close();
		}

		if (ret.getUpdatedOrders() > 0)
			displayNotification(ret.getUpdatedOrders(),
					ret.getLastUpdatedOrder());
		
		// Sync the backup asset if we have one.
		if (haveBackupAsset) {
			// Don't sync the backup asset if the user is external
			if (!credentials.isExernal()) {
				Log.w("SyncAdapter", "Get the backup asset object");

				// Use a reference date ten minutes in the past for the master data and counters sync
				Calendar cal = Calendar.getInstance(); cal.add(Calendar.MINUTE, -10);
				Date referenceDate = cal.getTime();
				
				// Sync the backup asset
				syncMasterData(credentials, provider, referenceDate, null);
				syncCounters(credentials, provider, referenceDate);					
			}
		}

		return ret;
	}
	
	/**
	 * Returns the date in the first column of the first row, or null when there is no row, the
	 * provider call fails or the date cannot be parsed.
	 */
	private Date getLastInstanceUpdateDate(
			ContentProviderClient contentProviderClient, long idIncidente) {
		final String[] getLastUpdatedOrderInstanceParams = { Long
				.toString(idIncidente) };

		Cursor cursor = null;
		try {
			cursor = contentProviderClient.query(
					DataProvider.Order.CONTENT_TO_GET_LAST_UPDATE_DATE, null, null,
					getLastUpdatedOrderInstanceParams, null);
			
			if (cursor.moveToFirst()) {
				return DataUtils.parseDateFromSQLFormat(cursor.getString(0));
			}
		} catch (RemoteException e) {
			// Do nothing
		} catch (ParseException e) {
			// Do nothing
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return null;
	}

	/**
	 * Sends the IDs of the local orders to check and deletes locally the
	 * orders that the server reports as unassigned from the current user.
	 * 
	 * @param provider
	 * @param credentials
	 * @param deviceToken
	 * @throws Exception
	 */
	private void downloadOrdersUnassigned(ContentProviderClient provider,
			AuthCredentials credentials, String deviceToken) throws Exception {
		final JSONObject postObject = new JSONObject();
		
		setSecurityData(postObject, credentials);

		// Seeding the key with an empty array makes later accumulate calls append to it, so
		// "incidentes" is always a JSON array, even with zero or one id.
		postObject.accumulate("incidentes", new JSONArray());

		Cursor cursor = null;
		try {
			cursor = provider.query(
					DataProvider.Order.CONTENT_TO_CHECKASSIGN_URI, null,
					null, null, null);

			// If there are no orders to check, don't do the request
			if (cursor.getCount() == 0)
				return;

			if (cursor.moveToFirst()) {
				do {
					postObject.accumulate("incidentes", cursor.getInt(cursor
							.getColumnIndex("_id")));
				} while (cursor.moveToNext());
			}

		} catch (RemoteException re) {
			Log.e("SyncAdapter",
					"Error generating Order to-check data.", re);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		final JSONObject jsonResponse = WebserviceUtils.putJSONResponseToMethod(
				"/WebServiceMobileProductivo/webresources/webservice/getIncidentesDesasignados/" 
				+ String.valueOf(credentials.getUserId()),
				postObject.toString(), credentials.getToken());

		// A "result" key means the server sent no list. Otherwise every id listed is removed
		// locally, with dependent rows deleted before the order row.
		if (jsonResponse.has("result")) {
			Log.d("SyncAdapter",
					"Reponse result: " + jsonResponse.getString("result"));
		} else {
			final JSONArray incidentes = jsonResponse
					.getJSONArray("incidentes");

			for (int idx = 0; idx < incidentes.length(); idx++) {

				final String orderId = String.valueOf(incidentes.getInt(idx));

				// Delete existing order dependencies
				provider.delete(DataProvider.OrderMedia.CONTENT_URI,
						"order_id = ?",
						new String[] { orderId });
				provider.delete(DataProvider.OrderHistory.CONTENT_URI,
						"order_id = ?",
						new String[] { orderId });
				provider.delete(DataProvider.OrderCost.CONTENT_URI,
						"order_id = ?",
						new String[] { orderId });

				// Delete existing order
				provider.delete(DataProvider.Order.CONTENT_URI,
						"_id = ?", new String[] { orderId });
			}

			Log.d("SyncAdapter", String.format("(%s) orders re-assigned",
					incidentes.length()));
		}

	}
}
