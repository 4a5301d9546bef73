/*
 * Stores and reads the app's sailing log (boats, voyages with their stages and GPS track, events,
 * photos, crew, waypoints, man-overboard incidents, checklists, weather and alerts) in one SQLite
 * file managed through SQLiteOpenHelper. Writes that touch several tables run inside the private
 * transaction helper, so a thrown exception rolls the whole group back. Stage and track methods
 * keep running totals on both the stage and the voyage rows: startStage opens a stage,
 * appendTrackPoint adds to it, and closeStage ends it. Schema versions 1 to 4 are reached either
 * by onCreate directly or by onUpgrade's guarded steps. The companion and the copy, restore and
 * remap methods move the whole database file for backups.
 */
package pl.dorrivo.mojrejs.data.local

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import pl.dorrivo.mojrejs.model.AlertSeverity
import pl.dorrivo.mojrejs.model.AlertSource
import pl.dorrivo.mojrejs.model.Boat
import pl.dorrivo.mojrejs.model.BoatPhoto
import pl.dorrivo.mojrejs.model.ChecklistItem
import pl.dorrivo.mojrejs.model.ChecklistKind
import pl.dorrivo.mojrejs.model.CrewMember
import pl.dorrivo.mojrejs.model.EventPhoto
import pl.dorrivo.mojrejs.model.EventType
import pl.dorrivo.mojrejs.model.ForecastHour
import pl.dorrivo.mojrejs.model.MobIncident
import pl.dorrivo.mojrejs.model.MobStatus
import pl.dorrivo.mojrejs.model.Stage
import pl.dorrivo.mojrejs.model.TrackPoint
import pl.dorrivo.mojrejs.model.Voyage
import pl.dorrivo.mojrejs.model.VoyageDetails
import pl.dorrivo.mojrejs.model.VoyageEvent
import pl.dorrivo.mojrejs.model.VoyageStatus
import pl.dorrivo.mojrejs.model.Waypoint
import pl.dorrivo.mojrejs.model.WaypointType
import pl.dorrivo.mojrejs.model.WeatherAlert
import pl.dorrivo.mojrejs.model.WeatherSnapshot

/**
 * Single helper around the database file; the application context is used for opening and for
 * locating the file, so an activity context is not kept by the SQLiteOpenHelper base.
 */
class SailingDatabase(private val appContext: Context) :
    SQLiteOpenHelper(appContext.applicationContext, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Write-ahead logging keeps recent writes in a separate -wal file, which is why the copy,
     * restore and backup code below checkpoints or copies or deletes the -wal and -shm companions.
     */
    init {
        setWriteAheadLoggingEnabled(true)
    }

    /**
     * Foreign keys are off by default in SQLite for each connection, so this runs on every open;
     * without it none of the ON DELETE CASCADE or SET NULL clauses in the schema take effect.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        db.setForeignKeyConstraintsEnabled(true)
    }

    /**
     * A fresh install builds the full version 4 schema in one pass: the core tables already
     * contain every column that later migrations add, so no migrate step runs for a new file.
     */
    override fun onCreate(db: SQLiteDatabase) {
        createCoreTables(db)
        createV2Tables(db)
        createV3Tables(db)
    }

    /**
     * Steps are cumulative and run in order, each guarded by existence checks so re-running one is
     * harmless; for example an old version 2 file runs migrateToV3 and then migrateToV4, while a
     * version 1 file runs all three.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) migrateToV2(db)
        if (oldVersion < 3) migrateToV3(db)
        if (oldVersion < 4) migrateToV4(db)
    }

    /**
     * Opening a file written with a higher version than DATABASE_VERSION fails here instead of
     * continuing with a schema this code does not know.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        throw IllegalStateException(
            "Nie można bezpiecznie obniżyć wersji bazy: ${oldVersion} → ${newVersion}",
        )
    }

    /**
     * Creates the tables that existed from the first schema, but with the columns later versions
     * added already in place, so their definitions match what migrateToV2 and migrateToV4 produce
     * on upgraded files.
     */
    private fun createCoreTables(db: SQLiteDatabase) {
        // Text columns default to an empty string and are NOT NULL, so only the nullable numbers,
        // dates and photo_path can be missing; Cursor.text still maps a null to an empty string on
        // read.
        db.execSQL("""
            CREATE TABLE boats (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                name TEXT NOT NULL,
                model TEXT NOT NULL DEFAULT '',
                registration TEXT NOT NULL DEFAULT '',
                home_port TEXT NOT NULL DEFAULT '',
                length_m REAL,
                width_m REAL,
                draft_m REAL,
                mast_height_m REAL,
                engine TEXT NOT NULL DEFAULT '',
                photo_path TEXT,
                notes TEXT NOT NULL DEFAULT '',
                created_at INTEGER NOT NULL,
                call_sign TEXT NOT NULL DEFAULT '',
                owner_name TEXT NOT NULL DEFAULT '',
                owner_phone TEXT NOT NULL DEFAULT '',
                emergency_contact TEXT NOT NULL DEFAULT '',
                insurance_policy TEXT NOT NULL DEFAULT '',
                insurance_expiry INTEGER,
                engine_power_kw REAL,
                fuel_type TEXT NOT NULL DEFAULT '',
                fuel_capacity_l REAL,
                water_capacity_l REAL,
                sail_area_m2 REAL,
                safety_equipment TEXT NOT NULL DEFAULT '',
                service_notes TEXT NOT NULL DEFAULT '',
                inspection_due INTEGER,
                documents_notes TEXT NOT NULL DEFAULT ''
            )
        """.trimIndent())
        // Deleting a boat leaves its voyages in place with boat_id set to NULL; status holds a
        // VoyageStatus name and archived holds 0 or 1.
        db.execSQL("""
            CREATE TABLE voyages (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                title TEXT NOT NULL,
                planned_start INTEGER NOT NULL,
                planned_end INTEGER,
                actual_start INTEGER,
                actual_end INTEGER,
                boat_id INTEGER REFERENCES boats(id) ON DELETE SET NULL,
                start_port TEXT NOT NULL DEFAULT '',
                end_port TEXT NOT NULL DEFAULT '',
                crew TEXT NOT NULL DEFAULT '',
                notes TEXT NOT NULL DEFAULT '',
                cover_photo_path TEXT,
                status TEXT NOT NULL,
                total_distance_m REAL NOT NULL DEFAULT 0,
                moving_duration_ms INTEGER NOT NULL DEFAULT 0,
                max_speed_mps REAL NOT NULL DEFAULT 0,
                last_latitude REAL,
                last_longitude REAL,
                created_at INTEGER NOT NULL,
                updated_at INTEGER NOT NULL,
                captain TEXT NOT NULL DEFAULT '',
                purpose TEXT NOT NULL DEFAULT '',
                archived INTEGER NOT NULL DEFAULT 0
            )
        """.trimIndent())
        // Supports the status lookups in getActiveVoyage and startStage; the following index
        // matches the planned_start DESC ordering of listVoyages.
        db.execSQL("CREATE INDEX idx_voyages_status ON voyages(status)")
        db.execSQL("CREATE INDEX idx_voyages_dates ON voyages(planned_start DESC)")
        // The UNIQUE pair means each voyage numbers its stages without repeats; startStage picks
        // MAX(sequence_no)+1 inside a transaction to produce the next number.
        db.execSQL("""
            CREATE TABLE stages (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                voyage_id INTEGER NOT NULL REFERENCES voyages(id) ON DELETE CASCADE,
                sequence_no INTEGER NOT NULL,
                start_time INTEGER NOT NULL,
                end_time INTEGER,
                start_place TEXT NOT NULL DEFAULT '',
                end_place TEXT NOT NULL DEFAULT '',
                distance_m REAL NOT NULL DEFAULT 0,
                moving_duration_ms INTEGER NOT NULL DEFAULT 0,
                max_speed_mps REAL NOT NULL DEFAULT 0,
                UNIQUE(voyage_id, sequence_no)
            )
        """.trimIndent())
        // Serves both the per-voyage ordering in getStages and the open-stage lookup in
        // queryActiveStage.
        db.execSQL("CREATE INDEX idx_stages_voyage ON stages(voyage_id, sequence_no)")

        // Each point belongs both to a voyage and to a stage, and deleting either removes the
        // point; distance_from_previous_m is supplied by the caller and summed into the stage and
        // voyage totals.
        db.execSQL("""
            CREATE TABLE track_points (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                voyage_id INTEGER NOT NULL REFERENCES voyages(id) ON DELETE CASCADE,
                stage_id INTEGER NOT NULL REFERENCES stages(id) ON DELETE CASCADE,
                recorded_at INTEGER NOT NULL,
                latitude REAL NOT NULL,
                longitude REAL NOT NULL,
                accuracy_m REAL NOT NULL,
                speed_mps REAL NOT NULL,
                bearing_deg REAL NOT NULL,
                altitude_m REAL,
                distance_from_previous_m REAL NOT NULL DEFAULT 0
            )
        """.trimIndent())
        // The first index serves voyage-wide track reads and getLastTrackPoint; the second serves
        // the per-stage previous-point lookup in appendTrackPoint.
        db.execSQL("CREATE INDEX idx_track_voyage_time ON track_points(voyage_id, recorded_at)")
        db.execSQL("CREATE INDEX idx_track_stage_time ON track_points(stage_id, recorded_at)")
        // Events survive deletion of their stage (stage_id becomes NULL) but are removed with
        // their voyage; type holds an EventType name.
        db.execSQL("""
            CREATE TABLE voyage_events (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                voyage_id INTEGER NOT NULL REFERENCES voyages(id) ON DELETE CASCADE,
                stage_id INTEGER REFERENCES stages(id) ON DELETE SET NULL,
                type TEXT NOT NULL,
                title TEXT NOT NULL,
                notes TEXT NOT NULL DEFAULT '',
                occurred_at INTEGER NOT NULL,
                latitude REAL,
                longitude REAL
            )
        """.trimIndent())
        db.execSQL("CREATE INDEX idx_events_voyage_time ON voyage_events(voyage_id, occurred_at)")

        // Photos are removed when either their event or their voyage is deleted; is_cover is
        // stored as 0 or 1.
        db.execSQL("""
            CREATE TABLE event_photos (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                event_id INTEGER NOT NULL REFERENCES voyage_events(id) ON DELETE CASCADE,
                voyage_id INTEGER NOT NULL REFERENCES voyages(id) ON DELETE CASCADE,
                path TEXT NOT NULL,
                caption TEXT NOT NULL DEFAULT '',
                taken_at INTEGER NOT NULL,
                latitude REAL,
                longitude REAL,
                sort_order INTEGER NOT NULL DEFAULT 0,
                is_cover INTEGER NOT NULL DEFAULT 0
            )
        """.trimIndent())
        db.execSQL("CREATE INDEX idx_photos_voyage ON event_photos(voyage_id, taken_at)")
        // Keyed by capture time, so two snapshots with the same millisecond timestamp collapse
        // into one row when saveWeather replaces on conflict.
        db.execSQL("""
            CREATE TABLE weather_snapshots (
                captured_at INTEGER PRIMARY KEY,
                source TEXT NOT NULL,
                latitude REAL NOT NULL,
                longitude REAL NOT NULL,
                temperature_c REAL,
                wind_speed_kn REAL,
                wind_gust_kn REAL,
                wind_direction_deg REAL,
                pressure_hpa REAL,
                precipitation_mm REAL,
                precipitation_probability INTEGER,
                visibility_m REAL,
                weather_code INTEGER,
                sunrise_at INTEGER,
                sunset_at INTEGER
            )
        """.trimIndent())

        // Holds only the latest forecast: saveWeather empties the table before inserting, and
        // forecast_time as key rejects a repeated hour.
        db.execSQL("""
            CREATE TABLE forecast_hours (
                forecast_time INTEGER PRIMARY KEY,
                temperature_c REAL,
                wind_speed_kn REAL,
                wind_gust_kn REAL,
                wind_direction_deg REAL,
                pressure_hpa REAL,
                precipitation_mm REAL,
                precipitation_probability INTEGER,
                visibility_m REAL,
                weather_code INTEGER
            )
        """.trimIndent())
        // The alert id is text given by the caller and is the replace key in replaceActiveAlerts;
        // active and announced are 0/1 flags.
        db.execSQL("""
            CREATE TABLE weather_alerts (
                id TEXT PRIMARY KEY,
                source TEXT NOT NULL,
                severity TEXT NOT NULL,
                title TEXT NOT NULL,
                description TEXT NOT NULL,
                issued_at INTEGER NOT NULL,
                valid_from INTEGER NOT NULL,
                valid_to INTEGER NOT NULL,
                phenomenon TEXT NOT NULL DEFAULT '',
                active INTEGER NOT NULL DEFAULT 1,
                announced INTEGER NOT NULL DEFAULT 0
            )
        """.trimIndent())
        // Column order matches the active=1 and valid_to filters used by activeAlerts.
        db.execSQL("CREATE INDEX idx_alerts_validity ON weather_alerts(active, valid_from, valid_to)")
    }

    /**
     * Tables added in schema version 2; the same definitions are repeated in createV2TablesSubset
     * for upgrades, with the mob_incidents copy lacking announced until migrateToV4 adds it.
     */
    private fun createV2Tables(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE boat_photos (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                boat_id INTEGER NOT NULL REFERENCES boats(id) ON DELETE CASCADE,
                path TEXT NOT NULL,
                caption TEXT NOT NULL DEFAULT '',
                sort_order INTEGER NOT NULL DEFAULT 0,
                created_at INTEGER NOT NULL
            )
        """.trimIndent())
        db.execSQL("CREATE INDEX idx_boat_photos_boat ON boat_photos(boat_id, sort_order, created_at)")
        // A crew member without an explicit role gets the default role text from the column
        // definition.
        db.execSQL("""
            CREATE TABLE crew_members (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                voyage_id INTEGER NOT NULL REFERENCES voyages(id) ON DELETE CASCADE,
                name TEXT NOT NULL,
                role TEXT NOT NULL DEFAULT 'Załoga',
                phone TEXT NOT NULL DEFAULT '',
                emergency_contact TEXT NOT NULL DEFAULT '',
                notes TEXT NOT NULL DEFAULT '',
                sort_order INTEGER NOT NULL DEFAULT 0
            )
        """.trimIndent())
        db.execSQL("CREATE INDEX idx_crew_voyage ON crew_members(voyage_id, sort_order, id)")
        // A NULL voyage_id marks a global waypoint shared across voyages; getWaypoints,
        // upsertWaypoint and clearActiveWaypoint all treat NULL as that separate scope.
        db.execSQL("""
            CREATE TABLE waypoints (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                voyage_id INTEGER REFERENCES voyages(id) ON DELETE CASCADE,
                name TEXT NOT NULL,
                type TEXT NOT NULL,
                latitude REAL NOT NULL,
                longitude REAL NOT NULL,
                notes TEXT NOT NULL DEFAULT '',
                sequence_no INTEGER NOT NULL DEFAULT 0,
                is_active_target INTEGER NOT NULL DEFAULT 0,
                created_at INTEGER NOT NULL
            )
        """.trimIndent())
        db.execSQL("CREATE INDEX idx_waypoints_voyage ON waypoints(voyage_id, sequence_no, created_at)")
        // Status holds a MobStatus name; resolved_* columns stay NULL until resolveMob, and
        // announced is a 0/1 flag.
        db.execSQL("""
            CREATE TABLE mob_incidents (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                voyage_id INTEGER NOT NULL REFERENCES voyages(id) ON DELETE CASCADE,
                stage_id INTEGER REFERENCES stages(id) ON DELETE SET NULL,
                started_at INTEGER NOT NULL,
                target_latitude REAL NOT NULL,
                target_longitude REAL NOT NULL,
                target_accuracy_m REAL NOT NULL,
                start_course_deg REAL,
                start_speed_mps REAL,
                status TEXT NOT NULL,
                resolved_at INTEGER,
                resolved_latitude REAL,
                resolved_longitude REAL,
                minimum_distance_m REAL,
                return_distance_m REAL NOT NULL DEFAULT 0,
                notes TEXT NOT NULL DEFAULT '',
                announced INTEGER NOT NULL DEFAULT 0
            )
        """.trimIndent())
        // The first index matches the per-voyage and newest-first reads; the second serves the
        // status lookups in beginMob and activeMob.
        db.execSQL("CREATE INDEX idx_mob_voyage ON mob_incidents(voyage_id, started_at DESC)")
        db.execSQL("CREATE INDEX idx_mob_status ON mob_incidents(status)")
    }

    /**
     * Called both from onCreate and from migrateToV3, so it must stay identical for both paths.
     */
    private fun createV3Tables(db: SQLiteDatabase) {
        // Both owners are nullable, so an item can belong to a voyage, a boat, both, or neither,
        // and is removed when either owner is deleted.
        db.execSQL("""
            CREATE TABLE checklist_items (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                voyage_id INTEGER REFERENCES voyages(id) ON DELETE CASCADE,
                boat_id INTEGER REFERENCES boats(id) ON DELETE CASCADE,
                kind TEXT NOT NULL,
                label TEXT NOT NULL,
                checked INTEGER NOT NULL DEFAULT 0,
                sort_order INTEGER NOT NULL DEFAULT 0,
                updated_at INTEGER NOT NULL
            )
        """.trimIndent())
        db.execSQL("CREATE INDEX idx_checklist_voyage ON checklist_items(voyage_id, kind, sort_order)")
        db.execSQL("CREATE INDEX idx_checklist_boat ON checklist_items(boat_id, kind, sort_order)")
    }

    /**
     * Every column is added only when missing and every table created only when missing, so
     * running this on a file that already has some version 2 parts does not fail.
     */
    private fun migrateToV2(db: SQLiteDatabase) {
        addColumn(db, "boats", "call_sign", "TEXT NOT NULL DEFAULT ''")
        addColumn(db, "boats", "owner_name", "TEXT NOT NULL DEFAULT ''")
        addColumn(db, "boats", "owner_phone", "TEXT NOT NULL DEFAULT ''")
        addColumn(db, "boats", "emergency_contact", "TEXT NOT NULL DEFAULT ''")
        addColumn(db, "boats", "insurance_policy", "TEXT NOT NULL DEFAULT ''")
        addColumn(db, "boats", "insurance_expiry", "INTEGER")
        addColumn(db, "boats", "engine_power_kw", "REAL")
        addColumn(db, "boats", "fuel_type", "TEXT NOT NULL DEFAULT ''")
        addColumn(db, "boats", "fuel_capacity_l", "REAL")
        addColumn(db, "boats", "water_capacity_l", "REAL")
        addColumn(db, "boats", "sail_area_m2", "REAL")
        addColumn(db, "boats", "safety_equipment", "TEXT NOT NULL DEFAULT ''")
        addColumn(db, "boats", "service_notes", "TEXT NOT NULL DEFAULT ''")
        addColumn(db, "boats", "inspection_due", "INTEGER")
        addColumn(db, "boats", "documents_notes", "TEXT NOT NULL DEFAULT ''")
        addColumn(db, "voyages", "captain", "TEXT NOT NULL DEFAULT ''")
        addColumn(db, "voyages", "purpose", "TEXT NOT NULL DEFAULT ''")
        addColumn(db, "voyages", "archived", "INTEGER NOT NULL DEFAULT 0")
        addColumn(db, "event_photos", "sort_order", "INTEGER NOT NULL DEFAULT 0")
        addColumn(db, "event_photos", "is_cover", "INTEGER NOT NULL DEFAULT 0")
        addColumn(db, "weather_snapshots", "sunrise_at", "INTEGER")
        addColumn(db, "weather_snapshots", "sunset_at", "INTEGER")
        // Tables are checked one by one instead of calling createV2Tables, which would fail on the
        // first table that already exists.
        if (!tableExists(db, "boat_photos")) createV2TablesSubset(db, "boat_photos")
        if (!tableExists(db, "crew_members")) createV2TablesSubset(db, "crew_members")
        if (!tableExists(db, "waypoints")) createV2TablesSubset(db, "waypoints")
        if (!tableExists(db, "mob_incidents")) createV2TablesSubset(db, "mob_incidents")
    }

    /**
     * Version 3 introduced only checklist_items, so the whole V3 creation runs once if that table
     * is absent.
     */
    private fun migrateToV3(db: SQLiteDatabase) {
        if (!tableExists(db, "checklist_items")) createV3Tables(db)
    }

    /**
     * Adds the announced flag to both tables; for mob_incidents created by migrateToV2 this is the
     * step that supplies the column.
     */
    private fun migrateToV4(db: SQLiteDatabase) {
        addColumn(db, "weather_alerts", "announced", "INTEGER NOT NULL DEFAULT 0")
        addColumn(db, "mob_incidents", "announced", "INTEGER NOT NULL DEFAULT 0")
    }

    /**
     * Creates one version 2 table by name; a name not listed in the branches creates nothing.
     */
    private fun createV2TablesSubset(db: SQLiteDatabase, table: String) {
        when (table) {
            "boat_photos" -> {
                // Indexes use IF NOT EXISTS, unlike onCreate, so a leftover index from a partly
                // applied upgrade does not abort the step.
                db.execSQL("CREATE TABLE boat_photos (id INTEGER PRIMARY KEY AUTOINCREMENT, boat_id INTEGER NOT NULL REFERENCES boats(id) ON DELETE CASCADE, path TEXT NOT NULL, caption TEXT NOT NULL DEFAULT '', sort_order INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL)")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_boat_photos_boat ON boat_photos(boat_id, sort_order, created_at)")
            }
            "waypoints" -> {
                db.execSQL("CREATE TABLE waypoints (id INTEGER PRIMARY KEY AUTOINCREMENT, voyage_id INTEGER REFERENCES voyages(id) ON DELETE CASCADE, name TEXT NOT NULL, type TEXT NOT NULL, latitude REAL NOT NULL, longitude REAL NOT NULL, notes TEXT NOT NULL DEFAULT '', sequence_no INTEGER NOT NULL DEFAULT 0, is_active_target INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL)")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_waypoints_voyage ON waypoints(voyage_id, sequence_no, created_at)")
            }
            "mob_incidents" -> {
                db.execSQL("CREATE TABLE mob_incidents (id INTEGER PRIMARY KEY AUTOINCREMENT, voyage_id INTEGER NOT NULL REFERENCES voyages(id) ON DELETE CASCADE, stage_id INTEGER REFERENCES stages(id) ON DELETE SET NULL, started_at INTEGER NOT NULL, target_latitude REAL NOT NULL, target_longitude REAL NOT NULL, target_accuracy_m REAL NOT NULL, start_course_deg REAL, start_speed_mps REAL, status TEXT NOT NULL, resolved_at INTEGER, resolved_latitude REAL, resolved_longitude REAL, minimum_distance_m REAL, return_distance_m REAL NOT NULL DEFAULT 0, notes TEXT NOT NULL DEFAULT '')")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_mob_voyage ON mob_incidents(voyage_id, started_at DESC)")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_mob_status ON mob_incidents(status)")
            }
            "crew_members" -> {
                db.execSQL("CREATE TABLE crew_members (id INTEGER PRIMARY KEY AUTOINCREMENT, voyage_id INTEGER NOT NULL REFERENCES voyages(id) ON DELETE CASCADE, name TEXT NOT NULL, role TEXT NOT NULL DEFAULT 'Załoga', phone TEXT NOT NULL DEFAULT '', emergency_contact TEXT NOT NULL DEFAULT '', notes TEXT NOT NULL DEFAULT '', sort_order INTEGER NOT NULL DEFAULT 0)")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_crew_voyage ON crew_members(voyage_id, sort_order, id)")
            }
        }
    }

    /**
     * Table, column and definition are pasted into the SQL text, so they must be fixed literals
     * like the ones passed in this class.
     */
    private fun addColumn(db: SQLiteDatabase, table: String, column: String, definition: String) {
        if (!columnExists(db, table, column)) db.execSQL("ALTER TABLE $table ADD COLUMN $column $definition")
    }

    private fun columnExists(db: SQLiteDatabase, table: String, column: String): Boolean =
        db.rawQuery("PRAGMA table_info($table)", null).use { cursor ->
            val nameIndex = cursor.getColumnIndex("name")
            // The sequence yields names until moveToNext fails and returns null, which ends it;
            // any stops at the first match, for example looking for announced in a table whose
            // columns end in notes, announced stops after that row.
            generateSequence { if (cursor.moveToNext()) cursor.getString(nameIndex) else null }.any { it == column }
        }

    /**
     * A row in sqlite_master with type table and the given name means the table exists;
     * moveToFirst is false on an empty result.
     */
    private fun tableExists(db: SQLiteDatabase, table: String): Boolean = db.rawQuery(
        "SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", arrayOf(table)
    ).use { it.moveToFirst() }

    private fun createTableIfMissing(db: SQLiteDatabase, table: String, create: () -> Unit) {
        if (!tableExists(db, table)) create()
    }

    /**
     * Boats are listed by name ignoring case, so a boat named "alfa" sorts before one named
     * "Beta".
     */
    fun listBoats(): List<Boat> = readableDatabase.rawQuery(
        "SELECT * FROM boats ORDER BY name COLLATE NOCASE",
        null,
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.toBoat()) } }

    /**
     * Returns null when no boat has that id.
     */
    fun getBoat(id: Long): Boat? = readableDatabase.rawQuery(
        "SELECT * FROM boats WHERE id=?",
        arrayOf(id.toString()),
    ).use { cursor -> if (cursor.moveToFirst()) cursor.toBoat() else null }

    /**
     * An id of 0 means a new row; any other id must match an existing boat. Text fields are
     * trimmed before storing, while photo_path is stored as given.
     */
    fun upsertBoat(boat: Boat): Long {
        val values = ContentValues().apply {
            put("name", boat.name.trim()); put("model", boat.model.trim())
            put("registration", boat.registration.trim()); put("home_port", boat.homePort.trim())
            putNullable("length_m", boat.lengthM); putNullable("width_m", boat.widthM)
            putNullable("draft_m", boat.draftM); putNullable("mast_height_m", boat.mastHeightM)
            put("engine", boat.engine.trim()); putNullable("photo_path", boat.photoPath)
            put("notes", boat.notes.trim()); put("created_at", boat.createdAt)
            put("call_sign", boat.callSign.trim()); put("owner_name", boat.ownerName.trim())
            put("owner_phone", boat.ownerPhone.trim()); put("emergency_contact", boat.emergencyContact.trim())
            put("insurance_policy", boat.insurancePolicy.trim()); putNullable("insurance_expiry", boat.insuranceExpiry)
            putNullable("engine_power_kw", boat.enginePowerKw); put("fuel_type", boat.fuelType.trim())
            putNullable("fuel_capacity_l", boat.fuelCapacityL); putNullable("water_capacity_l", boat.waterCapacityL)
            putNullable("sail_area_m2", boat.sailAreaM2); put("safety_equipment", boat.safetyEquipment.trim())
            put("service_notes", boat.serviceNotes.trim()); putNullable("inspection_due", boat.inspectionDue)
            put("documents_notes", boat.documentsNotes.trim())
        }
        // On insert the new row id is returned and insertOrThrow throws on a constraint failure;
        // on update anything other than exactly one changed row throws IllegalStateException with
        // the boat id.
        return if (boat.id == 0L) writableDatabase.insertOrThrow("boats", null, values)
        else writableDatabase.update("boats", values, "id=?", arrayOf(boat.id.toString())).takeIf { it == 1 }
            ?.let { boat.id } ?: error("Nie znaleziono łodzi ${boat.id}")
    }

    /**
     * Foreign keys make this also delete the boat's photos and boat-owned checklist items, and
     * clear boat_id on its voyages.
     */
    fun deleteBoat(id: Long) { writableDatabase.delete("boats", "id=?", arrayOf(id.toString())) }

    fun getBoatPhotos(boatId: Long): List<BoatPhoto> = readableDatabase.rawQuery(
        "SELECT * FROM boat_photos WHERE boat_id=? ORDER BY sort_order, created_at, id",
        arrayOf(boatId.toString())
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.toBoatPhoto()) } }

    /**
     * Returns the new row id; the path and caption are stored exactly as given.
     */
    fun insertBoatPhoto(photo: BoatPhoto): Long = writableDatabase.insertOrThrow("boat_photos", null, ContentValues().apply {
        put("boat_id", photo.boatId); put("path", photo.path); put("caption", photo.caption)
        put("sort_order", photo.sortOrder); put("created_at", photo.createdAt)
    })

    /**
     * Only caption and sort order change; boat, path and creation time stay as they were.
     */
    fun updateBoatPhoto(photo: BoatPhoto) { writableDatabase.update("boat_photos", ContentValues().apply {
        put("caption", photo.caption); put("sort_order", photo.sortOrder)
    }, "id=?", arrayOf(photo.id.toString())) }

    /**
     * The stored path is read first because the row is gone afterwards; the result is null when no
     * photo has that id, and the delete still runs.
     */
    fun deleteBoatPhoto(id: Long): String? = readableDatabase.rawQuery("SELECT path FROM boat_photos WHERE id=?", arrayOf(id.toString())).use { if (it.moveToFirst()) it.getString(0) else null }.also { writableDatabase.delete("boat_photos", "id=?", arrayOf(id.toString())) }

    /**
     * Unarchived voyages (archived 0) come first, then newest planned start, with id as
     * tie-breaker when two start at the same time.
     */
    fun listVoyages(): List<Voyage> = readableDatabase.rawQuery(
        "SELECT * FROM voyages ORDER BY archived, planned_start DESC, id DESC",
        null,
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.toVoyage()) } }

    /**
     * Returns null when no voyage has that id.
     */
    fun getVoyage(id: Long): Voyage? = readableDatabase.rawQuery(
        "SELECT * FROM voyages WHERE id=?",
        arrayOf(id.toString()),
    ).use { cursor -> if (cursor.moveToFirst()) cursor.toVoyage() else null }

    /**
     * Picks one voyage by state priority: UNDERWAY before MOORED before PLANNED, newest updated_at
     * within a state; the five arguments fill the IN list and then the two CASE branches in order.
     */
    fun getActiveVoyage(): Voyage? = readableDatabase.rawQuery(
        "SELECT * FROM voyages WHERE status IN (?,?,?) " +
            "ORDER BY (CASE status WHEN ? THEN 1 WHEN ? THEN 2 ELSE 3 END), updated_at DESC LIMIT 1",
        arrayOf("UNDERWAY", "MOORED", "PLANNED", "UNDERWAY", "MOORED"),
    ).use { cursor -> if (cursor.moveToFirst()) cursor.toVoyage() else null }

    /**
     * Same id convention as upsertBoat: 0 inserts, any other id must update exactly one row or
     * IllegalStateException is thrown.
     */
    fun upsertVoyage(voyage: Voyage): Long {
        // updated_at is always set to the current time here, while created_at is taken from the
        // voyage as passed.
        val now = System.currentTimeMillis()
        val values = ContentValues().apply {
            put("title", voyage.title.trim()); put("planned_start", voyage.plannedStart)
            putNullable("planned_end", voyage.plannedEnd); putNullable("actual_start", voyage.actualStart)
            putNullable("actual_end", voyage.actualEnd); putNullable("boat_id", voyage.boatId)
            put("start_port", voyage.startPort.trim()); put("end_port", voyage.endPort.trim())
            put("crew", voyage.crew.trim()); put("notes", voyage.notes.trim())
            putNullable("cover_photo_path", voyage.coverPhotoPath); put("status", voyage.status.name)
            put("total_distance_m", voyage.totalDistanceM); put("moving_duration_ms", voyage.movingDurationMs)
            put("max_speed_mps", voyage.maxSpeedMps); putNullable("last_latitude", voyage.lastLatitude)
            putNullable("last_longitude", voyage.lastLongitude); put("created_at", voyage.createdAt)
            put("updated_at", now); put("captain", voyage.captain.trim()); put("purpose", voyage.purpose.trim())
            put("archived", voyage.archived.asInt())
        }
        return if (voyage.id == 0L) writableDatabase.insertOrThrow("voyages", null, values)
        else writableDatabase.update("voyages", values, "id=?", arrayOf(voyage.id.toString())).takeIf { it == 1 }
            ?.let { voyage.id } ?: error("Nie znaleziono rejsu ${voyage.id}")
    }

    /**
     * Foreign keys cascade this to the voyage's stages, track points, events, photos, crew, voyage
     * waypoints, MOB incidents and voyage checklist items.
     */
    fun deleteVoyage(id: Long) {
        writableDatabase.delete("voyages", "id=?", arrayOf(id.toString()))
    }

    /**
     * Starts a new stage and puts the voyage under way, all in one transaction: any failed require
     * or error throws and rolls back, leaving no stage row and no status change.
     */
    fun startStage(voyageId: Long, place: String, now: Long = System.currentTimeMillis()): Stage =
        writableDatabase.transaction {
            val voyage = queryVoyage(voyageId) ?: error("Nie znaleziono rejsu")
            // Only a PLANNED or MOORED voyage can start a stage; an UNDERWAY or FINISHED one
            // throws IllegalArgumentException.
            require(voyage.status == VoyageStatus.PLANNED || voyage.status == VoyageStatus.MOORED) {
                "Rejs nie może zostać uruchomiony w stanie ${voyage.status}"
            }
            // Another voyage that is UNDERWAY or MOORED blocks the start, so at most one voyage is
            // in an active sailing state through this path.
            val activeElsewhere = rawQuery(
                "SELECT id FROM voyages WHERE id<>? AND status IN (?,?) LIMIT 1",
                arrayOf(voyageId.toString(), VoyageStatus.UNDERWAY.name, VoyageStatus.MOORED.name),
            ).use { it.moveToFirst() }
            require(!activeElsewhere) { "Najpierw zakończ albo usuń aktywny rejs." }
            // The next stage number is one above the highest so far, starting at 1; with stages 1
            // and 2 already stored the new stage gets 3.
            val sequence = rawQuery(
                "SELECT COALESCE(MAX(sequence_no),0)+1 FROM stages WHERE voyage_id=?",
                arrayOf(voyageId.toString()),
            ).use { it.moveToFirst(); it.getInt(0) }
            // The stage opens with no end_time, which is what queryActiveStage looks for.
            val stageId = insertOrThrow("stages", null, ContentValues().apply {
                put("voyage_id", voyageId); put("sequence_no", sequence); put("start_time", now)
                put("start_place", place.trim())
            })
            // actual_start is written only for the first stage so the voyage keeps its original
            // departure time, and start_port is filled from place only while it is blank.
            update("voyages", ContentValues().apply {
                put("status", VoyageStatus.UNDERWAY.name)
                if (voyage.actualStart == null) put("actual_start", now)
                if (voyage.startPort.isBlank() && place.isNotBlank()) put("start_port", place.trim())
                // Clears any previous end so a voyage resumed from MOORED does not keep an old
                // actual_end.
                putNull("actual_end")
                put("updated_at", now)
            }, "id=?", arrayOf(voyageId.toString()))
            // The returned Stage is built from the inserted values, not read back, so totals are
            // at their defaults.
            Stage(stageId, voyageId, sequence, now, null, place.trim())
        }

    /**
     * Ends the open stage, if any, and sets the voyage to MOORED or, with finishVoyage, FINISHED;
     * returns the number of voyage rows updated, which is 1 when the voyage exists.
     */
    fun closeStage(voyageId: Long, place: String, finishVoyage: Boolean, now: Long = System.currentTimeMillis()): Int =
        writableDatabase.transaction {
            val voyage = queryVoyage(voyageId) ?: error("Nie znaleziono rejsu")
            // With no open stage the voyage status still changes; only the stage update is
            // skipped.
            val activeStage = queryActiveStage(voyageId)
            if (activeStage != null) {
                update(
                    "stages",
                    ContentValues().apply { put("end_time", now); put("end_place", place.trim()) },
                    "id=?",
                    arrayOf(activeStage.id.toString()),
                )
            }
            // Only a finished voyage gets actual_end and, for a non-blank place, a new end_port;
            // mooring leaves both untouched.
            val status = if (finishVoyage) VoyageStatus.FINISHED else VoyageStatus.MOORED
            update("voyages", ContentValues().apply {
                put("status", status.name)
                if (finishVoyage) {
                    put("actual_end", now)
                    if (place.isNotBlank()) put("end_port", place.trim())
                }
                put("updated_at", now)
            }, "id=?", arrayOf(voyage.id.toString()))
        }

    /**
     * Stages come back in their numbering order, first stage first.
     */
    fun getStages(voyageId: Long): List<Stage> = readableDatabase.rawQuery(
        "SELECT * FROM stages WHERE voyage_id=? ORDER BY sequence_no",
        arrayOf(voyageId.toString()),
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.toStage()) } }

    /**
     * Reads the newest stage of the voyage that has no end_time yet, or null.
     */
    fun getActiveStage(voyageId: Long): Stage? = readableDatabase.queryActiveStage(voyageId)

    /**
     * Stores a GPS point and adds its distance, moving time and speed to the running totals of its
     * stage and voyage in one transaction, so the totals always match the stored points.
     */
    fun appendTrackPoint(point: TrackPoint) {
        writableDatabase.transaction {
            insertOrThrow("track_points", null, ContentValues().apply {
                put("voyage_id", point.voyageId); put("stage_id", point.stageId)
                put("recorded_at", point.recordedAt); put("latitude", point.latitude)
                put("longitude", point.longitude); put("accuracy_m", point.accuracyM)
                put("speed_mps", point.speedMps); put("bearing_deg", point.bearingDeg)
                putNullable("altitude_m", point.altitudeM)
                put("distance_from_previous_m", point.distanceFromPreviousM)
            })
            // Time since the previous point counts as moving only after a real move, capped at two minutes.
            var movingAddition = 0L
            // Points closer than 1.5 m to the previous one add distance but no moving time.
            if (point.distanceFromPreviousM >= 1.5) {
                // The insert runs first so last_insert_rowid() names the new point and the id
                // filter leaves it out, finding the latest earlier point of the same stage.
                rawQuery(
                    "SELECT recorded_at FROM track_points WHERE stage_id=? AND id < last_insert_rowid() " +
                        "ORDER BY recorded_at DESC LIMIT 1",
                    arrayOf(point.stageId.toString()),
                ).use { cursor ->
                    if (cursor.moveToFirst()) {
                        // For example, a previous point at 10:00:00 and this one at 10:00:30 add
                        // 30000 ms, while a five-minute gap adds only 120000 ms; a point timed
                        // before the previous one adds 0.
                        movingAddition = (point.recordedAt - cursor.getLong(0)).coerceIn(0L, 120_000L)
                    }
                }
            }
            // Totals are added in SQL, so no read-modify-write race with the stored values; MAX
            // keeps the highest speed seen.
            execSQL(
                "UPDATE stages SET distance_m=distance_m+?, moving_duration_ms=moving_duration_ms+?, " +
                    "max_speed_mps=MAX(max_speed_mps,?) WHERE id=?",
                arrayOf<Any?>(point.distanceFromPreviousM, movingAddition, point.speedMps, point.stageId),
            )
            // The voyage also records the point's position as its last position and uses the
            // point's own time, not the clock, as updated_at.
            execSQL(
                "UPDATE voyages SET total_distance_m=total_distance_m+?, moving_duration_ms=moving_duration_ms+?, " +
                    "max_speed_mps=MAX(max_speed_mps,?), last_latitude=?, last_longitude=?, updated_at=? WHERE id=?",
                arrayOf<Any?>(
                    point.distanceFromPreviousM, movingAddition, point.speedMps,
                    point.latitude, point.longitude, point.recordedAt, point.voyageId,
                ),
            )
        }
    }

    /**
     * All stages' points of the voyage in recording-time order.
     */
    fun getTrack(voyageId: Long): List<TrackPoint> = readableDatabase.rawQuery(
        "SELECT * FROM track_points WHERE voyage_id=? ORDER BY recorded_at",
        arrayOf(voyageId.toString()),
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.toTrackPoint()) } }

    /**
     * Without stageId the newest point of the whole voyage is returned; with it, only points of
     * that stage are considered; null when none match.
     */
    fun getLastTrackPoint(voyageId: Long, stageId: Long? = null): TrackPoint? {
        val where: String
        val args: Array<String>
        if (stageId == null) { where = "voyage_id=?"; args = arrayOf(voyageId.toString()) }
        else { where = "voyage_id=? AND stage_id=?"; args = arrayOf(voyageId.toString(), stageId.toString()) }
        return readableDatabase.rawQuery(
            "SELECT * FROM track_points WHERE $where ORDER BY recorded_at DESC LIMIT 1",
            args,
        ).use { cursor -> if (cursor.moveToFirst()) cursor.toTrackPoint() else null }
    }

    /**
     * Replaces the whole crew list rather than merging, so row ids of existing members change on
     * every save.
     */
    fun replaceCrew(voyageId: Long, members: List<CrewMember>) {
        writableDatabase.transaction {
            delete("crew_members", "voyage_id=?", arrayOf(voyageId.toString()))
            // Blank names are dropped before numbering, so for names A, blank, B the stored sort
            // orders are 0 for A and 1 for B.
            members.filter { it.name.isNotBlank() }.forEachIndexed { index, member ->
                insertOrThrow("crew_members", null, ContentValues().apply {
                    put("voyage_id", voyageId); put("name", member.name.trim()); put("role", member.role.trim())
                    put("phone", member.phone.trim()); put("emergency_contact", member.emergencyContact.trim())
                    put("notes", member.notes.trim()); put("sort_order", index)
                })
            }
        }
    }

    /**
     * Crew come back in the order replaceCrew stored them.
     */
    fun getCrew(voyageId: Long): List<CrewMember> = readableDatabase.rawQuery(
        "SELECT * FROM crew_members WHERE voyage_id=? ORDER BY sort_order, id",
        arrayOf(voyageId.toString()),
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.toCrew()) } }

    /**
     * Adding an event also bumps the voyage's updated_at, which affects the ordering used by
     * getActiveVoyage.
     */
    fun insertEvent(event: VoyageEvent): Long = writableDatabase.transaction {
        val id = insertOrThrow("voyage_events", null, event.toValues())
        // updateEvent and deleteEvent below do not change updated_at.
        update("voyages", ContentValues().apply { put("updated_at", System.currentTimeMillis()) }, "id=?", arrayOf(event.voyageId.toString()))
        id
    }

    fun updateEvent(event: VoyageEvent) {
        writableDatabase.update("voyage_events", event.toValues(), "id=?", arrayOf(event.id.toString()))
    }

    fun deleteEvent(id: Long) {
        writableDatabase.delete("voyage_events", "id=?", arrayOf(id.toString()))
    }

    fun getEvent(id: Long): VoyageEvent? = readableDatabase.rawQuery(
        "SELECT * FROM voyage_events WHERE id=?",
        arrayOf(id.toString()),
    ).use { cursor -> if (cursor.moveToFirst()) cursor.toEvent() else null }

    fun getEvents(voyageId: Long): List<VoyageEvent> = readableDatabase.rawQuery(
        "SELECT * FROM voyage_events WHERE voyage_id=? ORDER BY occurred_at",
        arrayOf(voyageId.toString()),
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.toEvent()) } }

    /**
     * Returns the new photo's row id.
     */
    fun insertPhoto(photo: EventPhoto): Long = writableDatabase.insertOrThrow(
        "event_photos", null, photo.toValues(),
    )

    fun updatePhoto(photo: EventPhoto) {
        writableDatabase.update("event_photos", photo.toValues(), "id=?", arrayOf(photo.id.toString()))
    }

    /**
     * Returns the stored path of the deleted photo, or null when no row had that id.
     */
    fun deletePhoto(id: Long): String? {
        val path = readableDatabase.rawQuery(
            "SELECT path FROM event_photos WHERE id=?",
            arrayOf(id.toString()),
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        writableDatabase.delete("event_photos", "id=?", arrayOf(id.toString()))
        return path
    }

    /**
     * Voyage photos are ordered by time taken first, then by sort order.
     */
    fun getPhotos(voyageId: Long): List<EventPhoto> = readableDatabase.rawQuery(
        "SELECT * FROM event_photos WHERE voyage_id=? ORDER BY taken_at, sort_order, id",
        arrayOf(voyageId.toString()),
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.toPhoto()) } }

    /**
     * Within one event, sort order comes before time taken, the reverse of getPhotos.
     */
    fun getEventPhotos(eventId: Long): List<EventPhoto> = readableDatabase.rawQuery(
        "SELECT * FROM event_photos WHERE event_id=? ORDER BY sort_order, taken_at, id",
        arrayOf(eventId.toString()),
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.toPhoto()) } }

    /**
     * Three cases: no voyageId returns only global waypoints sorted by type; a voyageId with
     * includeGlobal returns the voyage's waypoints followed by global ones; otherwise only the
     * voyage's own.
     */
    fun getWaypoints(voyageId: Long? = null, includeGlobal: Boolean = true): List<Waypoint> {
        val sql: String
        val args: Array<String>
        if (voyageId == null) {
            sql = "SELECT * FROM waypoints WHERE voyage_id IS NULL ORDER BY type, sequence_no, created_at"
            args = emptyArray()
        } else if (includeGlobal) {
            // The CASE puts rows with NULL voyage_id after the voyage's own rows before sorting by
            // sequence and creation time.
            sql = "SELECT * FROM waypoints WHERE voyage_id=? OR voyage_id IS NULL " +
                "ORDER BY CASE WHEN voyage_id IS NULL THEN 1 ELSE 0 END, sequence_no, created_at"
            args = arrayOf(voyageId.toString())
        } else {
            sql = "SELECT * FROM waypoints WHERE voyage_id=? ORDER BY sequence_no, created_at"
            args = arrayOf(voyageId.toString())
        }
        return readableDatabase.rawQuery(sql, args).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.toWaypoint()) } }
    }

    /**
     * Runs in a transaction so clearing the old active target and saving the new one happen
     * together.
     */
    fun upsertWaypoint(waypoint: Waypoint): Long = writableDatabase.transaction {
        // Only one waypoint per scope should be the active target, so all others in the same
        // voyage, or all global ones, are cleared first.
        if (waypoint.isActiveTarget) {
            // NULL cannot be matched with =?, so the global scope uses IS NULL with no arguments.
            val clause = if (waypoint.voyageId == null) "voyage_id IS NULL" else "voyage_id=?"
            val args = waypoint.voyageId?.let { arrayOf(it.toString()) }
            update("waypoints", ContentValues().apply { put("is_active_target", 0) }, clause, args)
        }
        val values = waypoint.toValues()
        // An id of 0 inserts and returns the new id; otherwise the given id is returned as passed.
        if (waypoint.id == 0L) insertOrThrow("waypoints", null, values)
        else { update("waypoints", values, "id=?", arrayOf(waypoint.id.toString())); waypoint.id }
    }

    fun deleteWaypoint(id: Long) { writableDatabase.delete("waypoints", "id=?", arrayOf(id.toString())) }

    /**
     * Clears the active-target flag for every waypoint in the voyage's scope, or in the global
     * scope when voyageId is null.
     */
    fun clearActiveWaypoint(voyageId: Long?) {
        val where = if (voyageId == null) "voyage_id IS NULL" else "voyage_id=?"
        val args = voyageId?.let { arrayOf(it.toString()) }
        writableDatabase.update("waypoints", ContentValues().apply { put("is_active_target", 0) }, where, args)
    }

    /**
     * Starts a MOB incident in one transaction: every incident still ACTIVE is first cancelled,
     * then the new one is inserted and its id returned.
     */
    fun beginMob(incident: MobIncident): Long = writableDatabase.transaction {
        // Cancelled incidents get the new incident's start time as their resolved time and a fixed
        // note, overwriting any notes they had.
        update("mob_incidents", ContentValues().apply {
            put("status", MobStatus.CANCELLED.name); put("resolved_at", incident.startedAt)
            put("notes", "Zamknięto automatycznie przy uruchomieniu kolejnego alarmu MOB.")
        }, "status=?", arrayOf(MobStatus.ACTIVE.name))
        insertOrThrow("mob_incidents", null, incident.toValues())
    }

    /**
     * Newest ACTIVE incident, or null when none is active.
     */
    fun activeMob(): MobIncident? = readableDatabase.rawQuery(
        "SELECT * FROM mob_incidents WHERE status=? ORDER BY started_at DESC LIMIT 1",
        arrayOf(MobStatus.ACTIVE.name),
    ).use { cursor -> if (cursor.moveToFirst()) cursor.toMob() else null }

    fun getMob(id: Long): MobIncident? = readableDatabase.rawQuery(
        "SELECT * FROM mob_incidents WHERE id=?",
        arrayOf(id.toString()),
    ).use { cursor -> if (cursor.moveToFirst()) cursor.toMob() else null }

    fun getMobIncidents(voyageId: Long): List<MobIncident> = readableDatabase.rawQuery(
        "SELECT * FROM mob_incidents WHERE voyage_id=? ORDER BY started_at",
        arrayOf(voyageId.toString()),
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.toMob()) } }

    /**
     * Only the two distance fields change; a null minimum distance is stored as NULL.
     */
    fun updateMobProgress(id: Long, minimumDistanceM: Double?, returnDistanceM: Double) {
        writableDatabase.update("mob_incidents", ContentValues().apply {
            putNullable("minimum_distance_m", minimumDistanceM); put("return_distance_m", returnDistanceM)
        }, "id=?", arrayOf(id.toString()))
    }

    /**
     * Writes the final state of an incident, overwriting status, resolution time and place,
     * distances and notes in one update; no row changes if the id does not exist.
     */
    fun resolveMob(
        id: Long,
        status: MobStatus,
        resolvedAt: Long,
        latitude: Double?,
        longitude: Double?,
        minimumDistanceM: Double?,
        returnDistanceM: Double,
        notes: String,
    ) {
        writableDatabase.update("mob_incidents", ContentValues().apply {
            put("status", status.name); put("resolved_at", resolvedAt)
            putNullable("resolved_latitude", latitude); putNullable("resolved_longitude", longitude)
            putNullable("minimum_distance_m", minimumDistanceM); put("return_distance_m", returnDistanceM)
            put("notes", notes)
        }, "id=?", arrayOf(id.toString()))
    }

    /**
     * Each non-null filter adds one condition; with none, every checklist item of every owner is
     * returned.
     */
    fun getChecklist(voyageId: Long? = null, boatId: Long? = null, kind: ChecklistKind? = null): List<ChecklistItem> {
        val clauses = mutableListOf<String>()
        val args = mutableListOf<String>()
        voyageId?.let { clauses += "voyage_id=?"; args += it.toString() }
        boatId?.let { clauses += "boat_id=?"; args += it.toString() }
        kind?.let { clauses += "kind=?"; args += it.name }
        // For example voyageId 5 and kind PRE_DEPARTURE give " WHERE voyage_id=? AND kind=?" with
        // arguments "5" and "PRE_DEPARTURE".
        val where = if (clauses.isEmpty()) "" else " WHERE ${clauses.joinToString(" AND ")}"
        return readableDatabase.rawQuery(
            "SELECT * FROM checklist_items$where ORDER BY kind, sort_order, id",
            args.toTypedArray(),
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.toChecklist()) } }
    }

    /**
     * 0 inserts and returns the new id; any other id updates that row and returns the id as
     * passed.
     */
    fun upsertChecklistItem(item: ChecklistItem): Long {
        val values = item.toValues()
        return if (item.id == 0L) writableDatabase.insertOrThrow("checklist_items", null, values)
        else { writableDatabase.update("checklist_items", values, "id=?", arrayOf(item.id.toString())); item.id }
    }

    fun deleteChecklistItem(id: Long) { writableDatabase.delete("checklist_items", "id=?", arrayOf(id.toString())) }

    /**
     * Adds the default pre-departure list to a voyage that has no checklist items yet; a voyage
     * with any item, of any kind, is left unchanged.
     */
    fun seedDefaultChecklist(voyageId: Long, boatId: Long?) {
        val existing = readableDatabase.rawQuery(
            "SELECT 1 FROM checklist_items WHERE voyage_id=? LIMIT 1", arrayOf(voyageId.toString()),
        ).use { it.moveToFirst() }
        // The check uses the voyage only, so items belonging just to the boat do not prevent
        // seeding.
        if (existing) return
        val labels = listOf(
            "Prognoza i ostrzeżenia pogodowe sprawdzone",
            "Mapa offline wybranego obszaru pobrana",
            "GPS i powiadomienia aplikacji działają",
            "Kamizelki i środki ratunkowe przygotowane",
            "Telefon naładowany / powerbank na pokładzie",
            "Silnik, paliwo i podstawowe wyposażenie sprawdzone",
            "Załoga zna procedurę MOB i miejsce wyposażenia awaryjnego",
        )
        // All seven items go in one transaction with sort orders 0 to 6 in list order, each
        // unchecked and attached to both voyage and boat.
        writableDatabase.transaction {
            labels.forEachIndexed { index, label ->
                insertOrThrow("checklist_items", null, ChecklistItem(0, voyageId, boatId, ChecklistKind.PRE_DEPARTURE, label, false, index).toValues())
            }
        }
    }

    /**
     * Stores one snapshot and replaces the stored forecast, all in one transaction.
     */
    fun saveWeather(snapshot: WeatherSnapshot, forecast: List<ForecastHour>) {
        writableDatabase.transaction {
            // A snapshot with an existing captured_at replaces that row instead of failing.
            insertWithOnConflict("weather_snapshots", null, snapshot.toValues(), SQLiteDatabase.CONFLICT_REPLACE)
            // Only the newest 672 snapshots are kept.
            execSQL(
                "DELETE FROM weather_snapshots WHERE captured_at NOT IN " +
                    "(SELECT captured_at FROM weather_snapshots ORDER BY captured_at DESC LIMIT 672)",
            )
            // The old forecast is dropped entirely; a repeated forecast_time in the list throws
            // and rolls back both the snapshot and the forecast.
            delete("forecast_hours", null, null)
            forecast.forEach { insertOrThrow("forecast_hours", null, it.toValues()) }
        }
    }

    /**
     * Newest snapshot by capture time, or null when none stored.
     */
    fun latestWeather(): WeatherSnapshot? = readableDatabase.rawQuery(
        "SELECT * FROM weather_snapshots ORDER BY captured_at DESC LIMIT 1", null,
    ).use { cursor -> if (cursor.moveToFirst()) cursor.toWeather() else null }

    /**
     * BETWEEN includes both ends, so snapshots captured exactly at from or to are returned.
     */
    fun weatherHistory(from: Long, to: Long): List<WeatherSnapshot> = readableDatabase.rawQuery(
        "SELECT * FROM weather_snapshots WHERE captured_at BETWEEN ? AND ? ORDER BY captured_at",
        arrayOf(from.toString(), to.toString()),
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.toWeather()) } }

    /**
     * Forecast hours in time order.
     */
    fun forecast(): List<ForecastHour> = readableDatabase.rawQuery(
        "SELECT * FROM forecast_hours ORDER BY forecast_time", null,
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.toForecast()) } }

    /**
     * Deactivates stored alerts of the given sources, stores the new list, then purges
     * long-expired alerts; returns the number of purged rows.
     */
    fun replaceActiveAlerts(sources: Set<AlertSource>, alerts: List<WeatherAlert>): Int =
        writableDatabase.transaction {
            // With an empty source set nothing is deactivated, and an empty IN list would not be
            // valid SQL anyway.
            if (sources.isNotEmpty()) {
                val placeholders = sources.joinToString(",") { "?" }
                execSQL(
                    "UPDATE weather_alerts SET active=0 WHERE source IN ($placeholders)",
                    sources.map { it.name }.toTypedArray(),
                )
            }
            // An alert already announced stays announced when it is stored again.
            alerts.forEach { insertWithOnConflict("weather_alerts", null, it.copy(announced = it.announced || DatabaseUtils.longForQuery(this, "SELECT COUNT(*) FROM weather_alerts WHERE id=? AND announced=1", arrayOf(it.id)) > 0).toValues(), SQLiteDatabase.CONFLICT_REPLACE) }
            // 365 days in milliseconds, 31536000000; alerts whose valid_to is older than that are
            // deleted.
            val oneYearAlmostMs = 365L * 24L * 60L * 60L * 1_000L
            // Alerts of any source, active or not, are purged by this test.
            delete("weather_alerts", "valid_to<?", arrayOf(
                (System.currentTimeMillis() - oneYearAlmostMs).toString()
            ))
        }

    /**
     * The query's name-text order on severity is replaced by a stable sort on the enum, so the
     * most severe alerts come first, each severity still ordered by valid_from.
     */
    fun activeAlerts(now: Long = System.currentTimeMillis()): List<WeatherAlert> = readableDatabase.rawQuery(
        "SELECT * FROM weather_alerts WHERE active=1 AND valid_to>=? ORDER BY severity DESC, valid_from",
        arrayOf(now.toString()),
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.toAlert()) } }.sortedByDescending { it.severity }

    /**
     * Sets the flag that replaceActiveAlerts keeps when the same alert id is stored again.
     */
    fun markAlertAsAnnounced(id: String) {
        writableDatabase.update(
            "weather_alerts",
            ContentValues().apply { put("announced", 1) },
            "id=?",
            arrayOf(id)
        )
    }

    /**
     * Marks one MOB incident as announced; no row changes if the id does not exist.
     */
    fun markMobAsAnnounced(id: Long) {
        writableDatabase.update(
            "mob_incidents",
            ContentValues().apply { put("announced", 1) },
            "id=?",
            arrayOf(id.toString())
        )
    }

    /**
     * An alert is returned when its validity overlaps the period, active or not; for example an
     * alert valid 10:00 to 12:00 matches a period 11:00 to 15:00.
     */
    fun alertsForPeriod(from: Long, to: Long): List<WeatherAlert> = readableDatabase.rawQuery(
        "SELECT * FROM weather_alerts WHERE valid_to>=? AND valid_from<=? ORDER BY issued_at",
        arrayOf(from.toString(), to.toString()),
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.toAlert()) } }

    /**
     * Assembles everything shown for one voyage; null only when the voyage does not exist.
     */
    fun voyageDetails(voyageId: Long): VoyageDetails? {
        val voyage = getVoyage(voyageId) ?: return null
        // The window starts at the actual start when known, else the planned start, and ends at
        // the actual end or now for a voyage not yet ended.
        val from = voyage.actualStart ?: voyage.plannedStart
        val to = voyage.actualEnd ?: System.currentTimeMillis()
        // A voyage without a boat gets no boat and an empty boat photo list.
        val boat = voyage.boatId?.let(::getBoat)
        return VoyageDetails(
            voyage = voyage, boat = boat, stages = getStages(voyageId),
            track = getTrack(voyageId), events = getEvents(voyageId), photos = getPhotos(voyageId),
            alerts = alertsForPeriod(from, to), boatPhotos = voyage.boatId?.let(::getBoatPhotos).orEmpty(),
            crewMembers = getCrew(voyageId), waypoints = getWaypoints(voyageId, includeGlobal = false),
            mobIncidents = getMobIncidents(voyageId),
            weatherHistory = weatherHistory(from, to), checklist = getChecklist(voyageId),
        )
    }

    /**
     * Copies the live database file to destination, replacing any existing file there.
     */
    fun copyDatabaseTo(destination: File) {
        writableDatabase.rawQuery("PRAGMA wal_checkpoint(FULL)", null).use { cursor ->
            while (cursor.moveToNext()) Unit
        }
        // Missing parent folders of the destination are created first.
        destination.parentFile?.mkdirs()
        databaseFile().copyTo(destination, overwrite = true)
    }

    /**
     * After photos move to photoDirectory, rewrites stored photo paths in the four tables that
     * hold them, in one transaction.
     */
    fun remapManagedPhotoPaths(photoDirectory: File) = writableDatabase.transaction {
        listOf(
            Triple("boats", "id", "photo_path"), Triple("voyages", "id", "cover_photo_path"),
            Triple("event_photos", "id", "path"), Triple("boat_photos", "id", "path"),
        ).forEach { (table, idColumn, pathColumn) ->
            rawQuery("SELECT $idColumn, $pathColumn FROM $table WHERE $pathColumn IS NOT NULL AND $pathColumn <> ''", null).use { cursor ->
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(0)
                    val oldPath = cursor.getString(1).orEmpty()
                    // Only the file name of the old path is kept, so a stored path ending in
                    // IMG_1.jpg maps to IMG_1.jpg inside photoDirectory.
                    val newFile = File(photoDirectory, File(oldPath).name)
                    // A path changes only when that file exists in the new directory and differs
                    // from what is stored; others keep their old value.
                    if (newFile.isFile && newFile.absolutePath != oldPath) {
                        update(table, ContentValues().apply { put(pathColumn, newFile.absolutePath) }, "$idColumn=?", arrayOf(id.toString()))
                    }
                }
            }
        }
    }

    /**
     * Replaces the live database with a copy; a valid copy must be non-empty and have a version
     * from 1 to DATABASE_VERSION.
     */
    fun restoreDatabaseFrom(source: File) {
        // A missing or zero-length file fails here with IllegalArgumentException before anything
        // is changed.
        require(source.isFile && source.length() > 0L) { "Plik bazy jest pusty." }
        val sourceVersion = databaseVersion(source)
        // Version 0, a file without a user version, and newer copies are rejected.
        require(sourceVersion in 1..DATABASE_VERSION) {
            "Nieobsługiwana wersja kopii bazy: $sourceVersion."
        }
        // The helper's connection is closed before its file is overwritten.
        close()
        databaseFile().parentFile?.mkdirs()
        source.copyTo(databaseFile(), overwrite = true)
        // Leftover -wal and -shm files belong to the replaced database and are removed so they are
        // not applied to the restored one.
        File("${databaseFile().path}-wal").delete()
        File("${databaseFile().path}-shm").delete()
        // Opening through the helper runs onUpgrade for an older copy, so the file on disk ends at
        // the current version; the connection is then closed again.
        writableDatabase.close()
    }

    /**
     * Path of the database file inside the app's database directory.
     */
    fun databaseFile(): File = appContext.getDatabasePath(DATABASE_NAME)

    /**
     * Commits only if block returns normally; an exception skips setTransactionSuccessful, so
     * endTransaction rolls everything back and the exception propagates.
     */
    private inline fun <T> SQLiteDatabase.transaction(block: SQLiteDatabase.() -> T): T {
        beginTransaction()
        try {
            val result = block(); setTransactionSuccessful(); return result
        } finally {
            endTransaction()
        }
    }

    /**
     * Voyage lookup on a given connection, so startStage and closeStage read within their own
     * transaction.
     */
    private fun SQLiteDatabase.queryVoyage(id: Long): Voyage? = rawQuery(
        "SELECT * FROM voyages WHERE id=?",
        arrayOf(id.toString()),
    ).use { cursor -> if (cursor.moveToFirst()) cursor.toVoyage() else null }

    /**
     * The open stage is the newest one with no end_time; null if every stage is closed or none
     * exist.
     */
    private fun SQLiteDatabase.queryActiveStage(voyageId: Long): Stage? = rawQuery(
        "SELECT * FROM stages WHERE voyage_id=? AND end_time IS NULL ORDER BY sequence_no DESC LIMIT 1",
        arrayOf(voyageId.toString()),
    ).use { cursor -> if (cursor.moveToFirst()) cursor.toStage() else null }

    /**
     * Maps a boats row by column name; arguments follow the Boat constructor order, so both must
     * change together.
     */
    private fun Cursor.toBoat(): Boat = Boat(
        longAt("id"), text("name"), text("model"), text("registration"), text("home_port"),
        doubleOrNull("length_m"), doubleOrNull("width_m"), doubleOrNull("draft_m"),
        doubleOrNull("mast_height_m"), text("engine"), textOrNull("photo_path"),
        text("notes"), longAt("created_at"),
        text("call_sign"), text("owner_name"), text("owner_phone"), text("emergency_contact"),
        text("insurance_policy"), longOrNull("insurance_expiry"), doubleOrNull("engine_power_kw"),
        text("fuel_type"), doubleOrNull("fuel_capacity_l"), doubleOrNull("water_capacity_l"),
        doubleOrNull("sail_area_m2"), text("safety_equipment"), text("service_notes"),
        longOrNull("inspection_due"), text("documents_notes"),
    )

    private fun Cursor.toBoatPhoto(): BoatPhoto = BoatPhoto(
        longAt("id"), longAt("boat_id"), text("path"), text("caption"), intAt("sort_order"), longAt("created_at")
    )

    /**
     * An unknown status text makes VoyageStatus.valueOf throw IllegalArgumentException; archived
     * is true only for stored value 1.
     */
    private fun Cursor.toVoyage(): Voyage = Voyage(
        longAt("id"), text("title"), longAt("planned_start"), longOrNull("planned_end"),
        longOrNull("actual_start"), longOrNull("actual_end"), longOrNull("boat_id"),
        text("start_port"), text("end_port"), text("crew"), text("notes"),
        textOrNull("cover_photo_path"), VoyageStatus.valueOf(text("status")),
        doubleAt("total_distance_m"), longAt("moving_duration_ms"), doubleAt("max_speed_mps"),
        doubleOrNull("last_latitude"), doubleOrNull("last_longitude"), longAt("created_at"),
        longAt("updated_at"), text("captain"), text("purpose"), intAt("archived") == 1,
    )

    private fun Cursor.toCrew(): CrewMember = CrewMember(
        longAt("id"), longAt("voyage_id"), text("name"), text("role"), text("phone"),
        text("emergency_contact"), text("notes"), intAt("sort_order")
    )

    private fun Cursor.toStage(): Stage = Stage(
        longAt("id"), longAt("voyage_id"), intAt("sequence_no"), longAt("start_time"),
        longOrNull("end_time"), text("start_place"), text("end_place"), doubleAt("distance_m"),
        longAt("moving_duration_ms"), doubleAt("max_speed_mps"),
    )

    private fun Cursor.toTrackPoint(): TrackPoint = TrackPoint(
        longAt("id"), longAt("voyage_id"), longAt("stage_id"), longAt("recorded_at"),
        doubleAt("latitude"), doubleAt("longitude"), doubleAt("accuracy_m"),
        doubleAt("speed_mps"), doubleAt("bearing_deg"), doubleOrNull("altitude_m"),
        doubleAt("distance_from_previous_m"),
    )

    /**
     * Event type text must match an EventType name or valueOf throws.
     */
    private fun Cursor.toEvent(): VoyageEvent = VoyageEvent(
        longAt("id"), longAt("voyage_id"), longOrNull("stage_id"),
        EventType.valueOf(text("type")), text("title"), text("notes"), longAt("occurred_at"),
        doubleOrNull("latitude"), doubleOrNull("longitude"),
    )

    private fun Cursor.toPhoto(): EventPhoto = EventPhoto(
        longAt("id"), longAt("event_id"), longAt("voyage_id"), text("path"),
        text("caption"), longAt("taken_at"), doubleOrNull("latitude"), doubleOrNull("longitude"),
        intAt("sort_order"), intAt("is_cover") == 1,
    )

    private fun Cursor.toWaypoint(): Waypoint = Waypoint(
        longAt("id"), longOrNull("voyage_id"), text("name"), WaypointType.valueOf(text("type")),
        doubleAt("latitude"), doubleAt("longitude"), text("notes"), intAt("sequence_no"),
        intAt("is_active_target") == 1, longAt("created_at"),
    )

    /**
     * Reads announced, so it needs the column added by migrateToV4 or created with the version 2
     * schema.
     */
    private fun Cursor.toMob(): MobIncident = MobIncident(
        longAt("id"), longAt("voyage_id"), longOrNull("stage_id"), longAt("started_at"),
        doubleAt("target_latitude"), doubleAt("target_longitude"), doubleAt("target_accuracy_m"),
        doubleOrNull("start_course_deg"), doubleOrNull("start_speed_mps"),
        MobStatus.valueOf(text("status")), longOrNull("resolved_at"),
        doubleOrNull("resolved_latitude"), doubleOrNull("resolved_longitude"),
        doubleOrNull("minimum_distance_m"), doubleAt("return_distance_m"), text("notes"),
        intAt("announced") == 1
    )

    private fun Cursor.toChecklist(): ChecklistItem = ChecklistItem(
        longAt("id"), longOrNull("voyage_id"), longOrNull("boat_id"),
        ChecklistKind.valueOf(text("kind")), text("label"), intAt("checked") == 1,
        intAt("sort_order"), longAt("updated_at"),
    )

    private fun Cursor.toWeather(): WeatherSnapshot = WeatherSnapshot(
        longAt("captured_at"), text("source"), doubleAt("latitude"), doubleAt("longitude"),
        doubleOrNull("temperature_c"), doubleOrNull("wind_speed_kn"), doubleOrNull("wind_gust_kn"),
        doubleOrNull("wind_direction_deg"), doubleOrNull("pressure_hpa"),
        doubleOrNull("precipitation_mm"), intOrNull("precipitation_probability"),
        doubleOrNull("visibility_m"), intOrNull("weather_code"), longOrNull("sunrise_at"),
        longOrNull("sunset_at"),
    )

    private fun Cursor.toForecast(): ForecastHour = ForecastHour(
        longAt("forecast_time"), doubleOrNull("temperature_c"), doubleOrNull("wind_speed_kn"),
        doubleOrNull("wind_gust_kn"), doubleOrNull("wind_direction_deg"), doubleOrNull("pressure_hpa"),
        doubleOrNull("precipitation_mm"), intOrNull("precipitation_probability"),
        doubleOrNull("visibility_m"), intOrNull("weather_code"),
    )

    /**
     * Source and severity texts must match their enum names or valueOf throws.
     */
    private fun Cursor.toAlert(): WeatherAlert = WeatherAlert(
        text("id"), AlertSource.valueOf(text("source")), AlertSeverity.valueOf(text("severity")),
        text("title"), text("description"), longAt("issued_at"), longAt("valid_from"),
        longAt("valid_to"), text("phenomenon"), intAt("active") == 1,
        intAt("announced") == 1
    )

    /**
     * Used for both insert and update of events; title and notes are trimmed, and the id is not
     * written.
     */
    private fun VoyageEvent.toValues(): ContentValues = ContentValues().apply {
        put("voyage_id", voyageId); putNullable("stage_id", stageId); put("type", type.name)
        put("title", title.trim()); put("notes", notes.trim()); put("occurred_at", occurredAt)
        putNullable("latitude", latitude); putNullable("longitude", longitude)
    }

    private fun EventPhoto.toValues(): ContentValues = ContentValues().apply {
        put("event_id", eventId); put("voyage_id", voyageId); put("path", path)
        put("caption", caption); put("taken_at", takenAt); putNullable("latitude", latitude)
        putNullable("longitude", longitude); put("sort_order", sortOrder); put("is_cover", isCover.asInt())
    }

    private fun Waypoint.toValues(): ContentValues = ContentValues().apply {
        putNullable("voyage_id", voyageId); put("name", name.trim()); put("type", type.name)
        put("latitude", latitude); put("longitude", longitude); put("notes", notes.trim())
        put("sequence_no", sequence); put("is_active_target", isActiveTarget.asInt()); put("created_at", createdAt)
    }

    private fun MobIncident.toValues(): ContentValues = ContentValues().apply {
        put("voyage_id", voyageId); putNullable("stage_id", stageId); put("started_at", startedAt)
        put("target_latitude", targetLatitude); put("target_longitude", targetLongitude)
        put("target_accuracy_m", targetAccuracyM); putNullable("start_course_deg", startCourseDeg)
        putNullable("start_speed_mps", startSpeedMps); put("status", status.name)
        putNullable("resolved_at", resolvedAt); putNullable("resolved_latitude", resolvedLatitude)
        putNullable("resolved_longitude", resolvedLongitude); putNullable("minimum_distance_m", minimumDistanceM)
        put("return_distance_m", returnDistanceM); put("notes", notes)
        put("announced", announced.asInt())
    }

    private fun ChecklistItem.toValues(): ContentValues = ContentValues().apply {
        putNullable("voyage_id", voyageId); putNullable("boat_id", boatId); put("kind", kind.name)
        put("label", label.trim()); put("checked", checked.asInt()); put("sort_order", sortOrder)
        put("updated_at", updatedAt)
    }

    /**
     * Precipitation probability and weather code are Ints, converted to Long to use the Long
     * putNullable overload.
     */
    private fun WeatherSnapshot.toValues(): ContentValues = ContentValues().apply {
        put("captured_at", capturedAt); put("source", source); put("latitude", latitude)
        put("longitude", longitude); putNullable("temperature_c", temperatureC)
        putNullable("wind_speed_kn", windSpeedKn); putNullable("wind_gust_kn", windGustKn)
        putNullable("wind_direction_deg", windDirectionDeg); putNullable("pressure_hpa", pressureHpa)
        putNullable("precipitation_mm", precipitationMm)
        putNullable("precipitation_probability", precipitationProbability?.toLong())
        putNullable("visibility_m", visibilityM); putNullable("weather_code", weatherCode?.toLong())
        putNullable("sunrise_at", sunriseAt); putNullable("sunset_at", sunsetAt)
    }

    private fun ForecastHour.toValues(): ContentValues = ContentValues().apply {
        put("forecast_time", forecastTime); putNullable("temperature_c", temperatureC)
        putNullable("wind_speed_kn", windSpeedKn); putNullable("wind_gust_kn", windGustKn)
        putNullable("wind_direction_deg", windDirectionDeg); putNullable("pressure_hpa", pressureHpa)
        putNullable("precipitation_mm", precipitationMm)
        putNullable("precipitation_probability", precipitationProbability?.toLong())
        putNullable("visibility_m", visibilityM); putNullable("weather_code", weatherCode?.toLong())
    }

    private fun WeatherAlert.toValues(): ContentValues = ContentValues().apply {
        put("id", id); put("source", source.name); put("severity", severity.name)
        put("title", title); put("description", description); put("issued_at", issuedAt)
        put("valid_from", validFrom); put("valid_to", validTo); put("phenomenon", phenomenon)
        put("active", active.asInt()); put("announced", announced.asInt())
    }

    /**
     * Throws IllegalArgumentException when the result set lacks the named column.
     */
    private fun Cursor.index(name: String): Int = getColumnIndexOrThrow(name)

    /**
     * A NULL text column reads as an empty string, matching the NOT NULL DEFAULT '' columns.
     */
    private fun Cursor.text(name: String): String = getString(index(name)) ?: ""

    /**
     * The nullable readers test isNull first, since getLong or getDouble on NULL return 0 instead
     * of null.
     */
    private fun Cursor.textOrNull(name: String): String? {
        val index = index(name)
        return if (isNull(index)) null else getString(index)
    }

    private fun Cursor.longAt(name: String): Long = getLong(index(name))

    private fun Cursor.longOrNull(name: String): Long? {
        val index = index(name)
        return if (isNull(index)) null else getLong(index)
    }

    private fun Cursor.intAt(name: String): Int = getInt(index(name))

    private fun Cursor.intOrNull(name: String): Int? {
        val index = index(name)
        return if (isNull(index)) null else getInt(index)
    }

    private fun Cursor.doubleAt(name: String): Double = getDouble(index(name))

    private fun Cursor.doubleOrNull(name: String): Double? {
        val index = index(name)
        return if (isNull(index)) null else getDouble(index)
    }

    /**
     * Each overload writes SQL NULL for a null value and the value otherwise.
     */
    private fun ContentValues.putNullable(key: String, value: String?) {
        if (value == null) putNull(key) else put(key, value)
    }

    private fun ContentValues.putNullable(key: String, value: Long?) {
        if (value == null) putNull(key) else put(key, value)
    }

    private fun ContentValues.putNullable(key: String, value: Double?) {
        if (value == null) putNull(key) else put(key, value)
    }

    /**
     * Booleans are stored as 0 or 1 and read back as true only for 1.
     */
    private fun Boolean.asInt(): Int = if (this) 1 else 0

    /**
     * File-level helpers that work without an open helper instance, used before the database is
     * opened or upgraded.
     */
    companion object {
        /**
         * Changing the name points the helper at a different file; DATABASE_VERSION must match the
         * last migrate step.
         */
        const val DATABASE_NAME = "moj_rejs_mazury.db"
        const val DATABASE_VERSION = 4

        /**
         * Reads the user_version that SQLiteOpenHelper stores, opening the file read-only and
         * closing it afterwards; a path that is not a file gives 0.
         */
        fun databaseVersion(file: File): Int {
            if (!file.isFile) return 0
            val database = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY)
            return try {
                database.rawQuery("PRAGMA user_version", null).use {
                    if (it.moveToFirst()) it.getInt(0) else 0
                }
            } finally {
                database.close()
            }
        }

        /**
         * Copies an existing database that still needs upgrading, with its -wal and -shm files,
         * into files/backups before the helper migrates it; returns the backup file, or null when
         * no backup was made or anything threw.
         */
        fun prepareAutomaticMigrationBackup(context: Context): File? = runCatching {
            val database = context.getDatabasePath(DATABASE_NAME)
            // Returns from the whole function, since runCatching is inline.
            if (!database.isFile) return null
            val oldVersion = databaseVersion(database)
            // Only versions 1 to 3 are backed up; a new install or an up-to-date file gives null.
            if (oldVersion !in 1 until DATABASE_VERSION) return null
            val directory = File(context.filesDir, "backups").apply { mkdirs() }
            val timestamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
            // The name carries the old version and a second-resolution timestamp, for example
            // pre-migration-v2-20240101-120000.db.
            val backup = File(directory, "pre-migration-v$oldVersion-$timestamp.db")
            // An existing backup with the same name makes copyTo throw, which runCatching turns
            // into null.
            database.copyTo(backup, overwrite = false)
            // Journal files are copied next to the backup with the same suffixes, so writes not
            // yet checkpointed are kept.
            listOf("-wal", "-shm").forEach { suffix ->
                val source = File("${database.path}$suffix")
                if (source.isFile) source.copyTo(File("${backup.path}$suffix"), overwrite = true)
            }
            backup
        }.getOrNull()
    }
}
