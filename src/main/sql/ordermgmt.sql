-- Database bundled as assets/ordermgmt.sqlite. DBHelper copies it over a new database file and
-- stamps version 46, so this schema is what a database has after every DBHelper.onUpgrade step
-- up to 46. Tables the upgrade creates use its DDL; columns it adds come last, in upgrade order.
PRAGMA user_version = 46;

-- Sync bookkeeping. The provider only reads and updates row 1 (sync_status/1).
CREATE TABLE sync_status (_id INTEGER PRIMARY KEY NOT NULL, master_last_sync TEXT, orders_last_sync TEXT,
    counters_last_sync TEXT, supply_requests_last_sync TEXT, auth_errors INTEGER DEFAULT 0, counters_rec_last_sync TEXT);
INSERT INTO sync_status (_id, auth_errors) VALUES (1, 0);

CREATE TABLE sync_download ( _id INTEGER NOT NULL, type TEXT NOT NULL, download_date TEXT, PRIMARY KEY(_id, type));
CREATE TABLE sync_upload ( _id INTEGER NOT NULL, entity TEXT NOT NULL, action_type TEXT NOT NULL, entity_id INTEGER NOT NULL,
    entity_id_2 INTEGER NULL, json TEXT NULL, date TEXT, PRIMARY KEY(_id));
CREATE TABLE sync_task ( _id INTEGER NOT NULL, type TEXT NOT NULL, entity_id INTEGER NULL, entity_id_2 INTEGER NULL,
    json TEXT NULL, date TEXT, PRIMARY KEY(_id));

-- Master data downloaded by the sync.
CREATE TABLE client (_id INTEGER PRIMARY KEY NOT NULL, name TEXT);
CREATE TABLE technician (_id INTEGER PRIMARY KEY NOT NULL, name TEXT);
CREATE TABLE city (_id INTEGER PRIMARY KEY NOT NULL, name TEXT);
CREATE TABLE branch (_id INTEGER PRIMARY KEY NOT NULL, name TEXT, client_id INTEGER, address TEXT, city_id INTEGER,
    phone_number TEXT, latitude TEXT, longitude TEXT,
    provider_id INTEGER, counters_rec_quantity NUMERIC NOT NULL DEFAULT 0, service_cost_id INTEGER);
CREATE TABLE sector (_id INTEGER PRIMARY KEY NOT NULL, description TEXT, branch_id INTEGER);
CREATE TABLE brand (_id INTEGER PRIMARY KEY NOT NULL, name TEXT);
CREATE TABLE article_generic (_id INTEGER PRIMARY KEY NOT NULL, code TEXT, description TEXT, technology_id INTEGER);
CREATE TABLE article (_id INTEGER PRIMARY KEY NOT NULL, description TEXT, article_generic_id INTEGER, brand_id INTEGER);
CREATE TABLE article_spare (article_id INTEGER NOT NULL, article_generic_id INTEGER NOT NULL,
    PRIMARY KEY (article_id, article_generic_id));
CREATE TABLE asset (brand_id NUMERIC, branch_id NUMERIC, client_id NUMERIC, _id INTEGER PRIMARY KEY, sector_id NUMERIC,
    brand_descripcion TEXT,serial_number TEXT, article_id INTEGER, external_id INTEGER, connection_type_id INTEGER,
    require_counters_status TEXT NOT NULL DEFAULT 'N');
CREATE TABLE asset_counter_class (asset_id INTEGER NOT NULL, counter_class_id INTEGER NOT NULL, scale_id INTEGER,
    PRIMARY KEY (asset_id, counter_class_id));
CREATE TABLE asset_counter (_id INTEGER PRIMARY KEY NOT NULL, asset_id INTEGER, counter_class_id INTEGER, date TEXT,
    value INTEGER, scale_id INTEGER, order_id INTEGER, last_update_date TEXT, last_update_user_id INTEGER, last_sync_date TEXT,
    serial_number VARCHAR, take_type_id INTEGER, order_temp_id INTEGER);
CREATE TABLE service_cost (_id INTEGER PRIMARY KEY NOT NULL, corrective REAL, preventive REAL, installation REAL,
    contract_inclusion REAL, analysis REAL, budget REAL, pre_corrective REAL, guard REAL, repair REAL, systems REAL,
    distance REAL, validity_date TEXT, service_cost_id INTEGER);
CREATE TABLE order_cause (_id INTEGER PRIMARY KEY NOT NULL, description TEXT);

-- Counter classes are never downloaded: the sync only stores their ids per asset (claseContador).
CREATE TABLE counter_class (_id INTEGER PRIMARY KEY NOT NULL, name TEXT);
INSERT INTO counter_class (_id, name) VALUES (1, 'Total');
INSERT INTO counter_class (_id, name) VALUES (2, 'Blanco y negro');
INSERT INTO counter_class (_id, name) VALUES (3, 'Color');
INSERT INTO counter_class (_id, name) VALUES (4, 'Escaneo');

-- Order statuses. 500 finishes an order and 600 closes it (model.OrderStatus); asset_operational:
-- 0 never, 1 always, 2 as the last history entry says (Order.isAssetOperationalNow).
CREATE TABLE order_status (_id INTEGER PRIMARY KEY NOT NULL, description TEXT, short_description TEXT,
    asset_operational INTEGER, status INTEGER);
INSERT INTO order_status (_id, description, short_description, asset_operational, status) VALUES (200, 'Asignada', 'ASG', 0, 1);
INSERT INTO order_status (_id, description, short_description, asset_operational, status) VALUES (210, 'Aceptada', 'ACE', 0, 1);
INSERT INTO order_status (_id, description, short_description, asset_operational, status) VALUES (300, 'En curso', 'ECU', 0, 1);
INSERT INTO order_status (_id, description, short_description, asset_operational, status) VALUES (310, 'Diagnosticada', 'DIA', 0, 1);
INSERT INTO order_status (_id, description, short_description, asset_operational, status) VALUES (400, 'Pendiente', 'PEN', 2, 1);
INSERT INTO order_status (_id, description, short_description, asset_operational, status) VALUES (410, 'Demorada', 'DEM', 2, 1);
INSERT INTO order_status (_id, description, short_description, asset_operational, status) VALUES (450, 'En espera de repuesto', 'ERE', 2, 1);
INSERT INTO order_status (_id, description, short_description, asset_operational, status) VALUES (460, 'Equipo de reemplazo instalado', 'REE', 1, 1);
INSERT INTO order_status (_id, description, short_description, asset_operational, status) VALUES (500, 'Finalizada', 'FIN', 1, 1);
INSERT INTO order_status (_id, description, short_description, asset_operational, status) VALUES (600, 'Cerrada', 'CER', 1, 1);
INSERT INTO order_status (_id, description, short_description, asset_operational, status) VALUES (900, 'Anulada', 'ANU', 2, 1);

-- Allowed status changes (OrderStatusDAO.findAllowedFrom). The disabled rows are those the
-- upgrade steps 1, 5 and 15 switch off: 400 to 410, 310 to 450 and every change out of 460.
-- 300 to 460 stays enabled as step 15 leaves it, so the wizard's 460 pages can be reached.
CREATE TABLE order_status_cycle (status_from_id INTEGER NOT NULL, status_to_id INTEGER NOT NULL,
    enabled INTEGER, PRIMARY KEY (status_from_id, status_to_id));
INSERT INTO order_status_cycle (status_from_id, status_to_id, enabled) VALUES (200, 210, 1);
INSERT INTO order_status_cycle (status_from_id, status_to_id, enabled) VALUES (200, 300, 1);
INSERT INTO order_status_cycle (status_from_id, status_to_id, enabled) VALUES (210, 300, 1);
INSERT INTO order_status_cycle (status_from_id, status_to_id, enabled) VALUES (300, 310, 1);
INSERT INTO order_status_cycle (status_from_id, status_to_id, enabled) VALUES (300, 400, 1);
INSERT INTO order_status_cycle (status_from_id, status_to_id, enabled) VALUES (300, 460, 1);
INSERT INTO order_status_cycle (status_from_id, status_to_id, enabled) VALUES (300, 500, 1);
INSERT INTO order_status_cycle (status_from_id, status_to_id, enabled) VALUES (310, 400, 1);
INSERT INTO order_status_cycle (status_from_id, status_to_id, enabled) VALUES (310, 450, 0);
INSERT INTO order_status_cycle (status_from_id, status_to_id, enabled) VALUES (310, 500, 1);
INSERT INTO order_status_cycle (status_from_id, status_to_id, enabled) VALUES (400, 300, 1);
INSERT INTO order_status_cycle (status_from_id, status_to_id, enabled) VALUES (400, 410, 0);
INSERT INTO order_status_cycle (status_from_id, status_to_id, enabled) VALUES (410, 300, 1);
INSERT INTO order_status_cycle (status_from_id, status_to_id, enabled) VALUES (450, 300, 1);
INSERT INTO order_status_cycle (status_from_id, status_to_id, enabled) VALUES (460, 300, 0);
INSERT INTO order_status_cycle (status_from_id, status_to_id, enabled) VALUES (460, 500, 0);

-- Upgrade steps 2 and 32.
CREATE TABLE order_type (_id INTEGER PRIMARY KEY  NOT NULL , description TEXT);
INSERT INTO order_type(_id, description) VALUES(101, 'Correctivo');
INSERT INTO order_type(_id, description) VALUES(102, 'Preventivo');
INSERT INTO order_type(_id, description) VALUES(103, 'Instalación');
INSERT INTO order_type(_id, description) VALUES(104, 'Inclusion a Contrato');
INSERT INTO order_type(_id, description) VALUES(106, 'Presupuesto');
INSERT INTO order_type(_id, description) VALUES(107, 'Pre-Correctivo');
INSERT INTO order_type(_id, description) VALUES(108, 'Guardia');
INSERT INTO order_type(_id, description) VALUES(150, 'Taller');
INSERT INTO order_type(_id, description) VALUES(201, 'Sistemas');
INSERT INTO order_type(_id, description) VALUES(203, 'Toma de Contador');
INSERT INTO order_type(_id, description) VALUES(204, 'Entrega de Insumo');

-- Upgrade step 17.
CREATE TABLE connection_type (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, description TEXT NULL);
INSERT INTO connection_type (description) VALUES ('Indeterminado');
INSERT INTO connection_type (description) VALUES ('Red');
INSERT INTO connection_type (description) VALUES ('USB');
INSERT INTO connection_type (description) VALUES ('Paralelo');
INSERT INTO connection_type (description) VALUES ('Otra');

-- Upgrade step 30.
CREATE TABLE failure_cause ( _id INTEGER NOT NULL PRIMARY KEY, description TEXT NOT NULL, short_description TEXT NOT NULL);
INSERT INTO failure_cause(_id, description, short_description) VALUES (100, 'Equipo','EQ');
INSERT INTO failure_cause(_id, description, short_description) VALUES (200, 'Negligencia/Accidente','NE');
INSERT INTO failure_cause(_id, description, short_description) VALUES (300, 'Toner','TN');
INSERT INTO failure_cause(_id, description, short_description) VALUES (400, 'Mal Uso','MU');
INSERT INTO failure_cause(_id, description, short_description) VALUES (500, 'Configuracion/Instalacion','CN');
INSERT INTO failure_cause(_id, description, short_description) VALUES (600, 'Otros','XX');

-- Causes of a supply request; the sync never downloads them.
CREATE TABLE request_cause (_id INTEGER PRIMARY KEY NOT NULL, description TEXT);
INSERT INTO request_cause (_id, description) VALUES (1, 'Cartucho agotado');
INSERT INTO request_cause (_id, description) VALUES (2, 'Cartucho defectuoso');
INSERT INTO request_cause (_id, description) VALUES (3, 'Mala calidad de impresión');
INSERT INTO request_cause (_id, description) VALUES (4, 'Otro');

-- Work orders and what hangs from them.
CREATE TABLE work_order (_id INTEGER PRIMARY KEY NOT NULL, client_id INTEGER, branch_id INTEGER, sector_id INTEGER,
    asset_id INTEGER, type_id INTEGER, status_id INTEGER, date_entry TEXT, requester TEXT, visit_to TEXT,
    read INTEGER DEFAULT 0, backup_asset_id INTEGER, backup_serial_number TEXT, last_update_date TEXT,
    last_update_user_id INTEGER,
    check_number NUMERIC, technician_id INTEGER, due_date TEXT, email TEXT, last_sync_date TEXT);
CREATE TABLE order_history (_id INTEGER, order_id INTEGER NOT NULL, date TEXT, status_id INTEGER, asset_operative INTEGER,
    notes TEXT, tasks TEXT, backup_asset_id INTEGER, backup_serial_number TEXT, appr_name TEXT, appr_filename TEXT,
    appr_date TEXT, last_update_date TEXT, last_update_user_id INTEGER, last_sync_date TEXT,
    deleted INTEGER DEFAULT 0,
    appr_ident TEXT, appr_lastname TEXT, failure_cause_id INTEGER, change_spare_counter INTEGER DEFAULT '0',
    PRIMARY KEY (_id, order_id));
CREATE TABLE order_history_cause (order_id INTEGER NOT NULL, order_history_id INTEGER NOT NULL, order_cause_id INTEGER NOT NULL,
    PRIMARY KEY (order_id, order_history_id, order_cause_id));
CREATE TABLE order_cost ( order_id INTEGER PRIMARY KEY, service_cost REAL, distance_unit_cost REAL, distance_amount REAL,
    extra_cost REAL, extra_detail TEXT, last_update_date TEXT, last_update_user_id INTEGER, last_sync_date TEXT);
CREATE TABLE order_log (_id INTEGER DEFAULT 0, order_id INTEGER NOT NULL , date TEXT, username TEXT, details TEXT,
    last_sync_date TEXT, PRIMARY KEY (_id, order_id));
CREATE TABLE order_media ( _id INTEGER PRIMARY KEY NOT NULL, file_path TEXT, capture_date TEXT, type TEXT, order_id INTEGER,
    last_sync_date TEXT, upload_date TEXT, server_path TEXT, normalized_name TEXT,
    CONSTRAINT UK_order_media_server_path UNIQUE (server_path) );
CREATE TABLE spare_request (_id INTEGER PRIMARY KEY NOT NULL, order_id INTEGER, article_generic_id INTEGER, quantity INTEGER,
    request_date TEXT, last_update_date TEXT, last_update_user_id INTEGER, last_sync_date TEXT,
    serial_number TEXT);
CREATE TABLE asset_change_request (asset_id INTEGER PRIMARY KEY  NOT NULL , old_sector_id INTEGER, description TEXT,
    connection_type_id INTEGER);
CREATE TABLE message (_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , order_id INTEGER, order_status_id INTEGER,
    code INTEGER, content TEXT, date TEXT, priority INTEGER,
    read INTEGER NOT NULL DEFAULT 0);

CREATE TABLE supply_request (_id INTEGER PRIMARY KEY NOT NULL, serial_number TEXT, cause_id INTEGER, comments TEXT,
    request_date TEXT,
    last_update_date TEXT, last_update_user_id INTEGER, last_sync_date TEXT, quantity NUMERIC, decoded_number TEXT,
    client_id INTEGER, branch_id INTEGER, article_generic_id INTEGER);

-- Orders created on the device (counter recovery, pre-corrective) until the server returns them.
CREATE TABLE work_order_temp (_id INTEGER PRIMARY KEY NOT NULL, asset_id NUMERIC, type_id NUMERIC, client_id NUMERIC,
    branch_id NUMERIC, sector_id NUMERIC, status_id NUMERIC, requester TEXT, visit_to TEXT, backup_asset_id INTEGER,
    backup_serial_number TEXT, check_number NUMERIC, due_date TEXT, email TEXT, last_update_date TEXT, date_entry TEXT,
    notes TEXT);
CREATE TABLE order_media_temp (_id INTEGER PRIMARY KEY NOT NULL, file_path TEXT, capture_date TEXT, type TEXT,
    order_temp_id  INTEGER, normalized_name TEXT);
