/*
 * Packs the database snapshot, managed photos and settings into a ZIP archive with a JSON
 * manifest, and reads such archives back. createFullBackup copies the database into a staging
 * folder first, so the manifest's version and hash describe exactly the bytes that get zipped.
 * inspect and restore both start by copying the chosen Uri into a local cache file through
 * importArchive, which enforces the size limit. restore then extracts under entry, path and byte
 * limits, checks the manifest and database hash, and only then swaps the live data.
 */
package pl.dorrivo.mojrejs.files

import android.content.Context
import android.net.Uri
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import pl.dorrivo.mojrejs.data.local.SailingDatabase
import pl.dorrivo.mojrejs.data.repository.SettingsRepository

/**
 * Creates, inspects and restores private backups of the application data.
 *
 * A backup is a versioned ZIP archive containing a manifest, a copy of the database,
 * every managed photo and the application settings. Offline maps are not included.
 *
 * Before a restore replaces anything, the current database, managed photos and settings
 * are copied to a rollback directory; if the restore fails, that state is put back
 * best-effort and the error is rethrown. Archives that fail validation are rejected
 * before the live database is replaced.
 */
class BackupManager(
    context: Context,
    private val database: SailingDatabase,
    private val settings: SettingsRepository,
    private val photoStorage: PhotoStorage,
) {
    /**
     * The cache and files directories and the content resolver used below all come from this
     * context.
     */
    private val appContext = context.applicationContext
    /**
     * Created once at construction; finished backups stay in this cache folder after the staging
     * folder is deleted.
     */
    private val exportDirectory = File(appContext.cacheDir, "exports").apply { mkdirs() }

    /**
     * Returned by createFullBackup; sizeBytes and sha256 are measured on the finished archive, not
     * on the database snapshot.
     */
    data class BackupArtifact(
        val file: File,
        val createdAt: Long,
        val photoCount: Int,
        val sizeBytes: Long,
        val sha256: String,
    )

    /**
     * Filled from manifest fields by inspectionFromManifest; an archive without a manifest yields
     * schema 0, appVersion "?" and compatible false.
     */
    data class BackupInspection(
        val schema: Int,
        val appVersion: String,
        val createdAt: Long,
        val databaseVersion: Int,
        val photoCount: Int,
        val archiveSizeBytes: Long,
        val compatible: Boolean,
        val warning: String? = null,
    )

    /**
     * The photo list is read before the try, so photos added while the archive is being written
     * are not included.
     */
    fun createFullBackup(): BackupArtifact {
        val now = System.currentTimeMillis()
        /**
         * Locale.US keeps the digits ASCII on any device; with one-second resolution, two backups
         * in the same second share a target name and the later one overwrites the earlier.
         */
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date(now))
        val target = File(exportDirectory, "MojRejsMazury-backup-$stamp.mrmz")
        /**
         * The nanoTime suffix keeps staging folders of overlapping calls apart.
         */
        val staging = File(appContext.cacheDir, "backup-stage-${System.nanoTime()}").apply { mkdirs() }
        val snapshot = File(staging, "moj_rejs_mazury.db")
        val photos = photoStorage.listManagedFiles()
        try {
            database.copyDatabaseTo(snapshot)
            val manifest = JSONObject().apply {
                put("schema", BACKUP_SCHEMA)
                // removeSuffix turns "pl.example.mojrejs.debug" into "pl.example.mojrejs";
                // inspectionFromManifest accepts this value and the unstripped one.
                put("applicationId", "pl.example.mojrejs.debug".removeSuffix(".debug"))
                put("appVersion", "4.0.0-debug")
                put("createdAt", now)
                put("databaseVersion", SailingDatabase.databaseVersion(snapshot))
                put("photoCount", photos.size)
                // restore compares this lowercase hex digest, ignoring case, with the extracted
                // database before touching live data.
                put("databaseSha256", snapshot.sha256())
                put("settingsSchema", 1)
                put("warning", "Kopia prywatnych danych aplikacji. Nie zawiera map offline.")
            }
            // The manifest is written first, so inspectFile finds it on the first entry without
            // scanning past photos.
            ZipOutputStream(BufferedOutputStream(FileOutputStream(target))).use { zip ->
                zip.writeText("manifest.json", manifest.toString(2))
                zip.writeText("settings.json", settings.exportJson().toString(2))
                zip.writeFile(snapshot, "database/moj_rejs_mazury.db")
                // Photos are flattened under photos/ by file name only.
                photos.forEach { zip.writeFile(it, "photos/${it.name}") }
            }
            // Runs after use has closed and flushed the stream, so the length reflects the whole
            // archive.
            require(target.length() > 0L) { "Nie udało się utworzyć kopii danych." }
            // Recorded only once a non-empty archive exists.
            settings.markBackupCreated(now)
            return BackupArtifact(target, now, photos.size, target.length(), target.sha256())
        } finally {
            // The staging snapshot is removed on success and on failure.
            staging.deleteRecursively()
        }
    }

    /**
     * The local copy is deleted whether or not the manifest could be read.
     */
    fun inspect(uri: Uri): BackupInspection {
        val archive = importArchive(uri)
        try {
            return inspectFile(archive)
        } finally {
            archive.delete()
        }
    }

    fun restore(uri: Uri): BackupInspection {
        val archive = importArchive(uri)
        // Extraction goes to cache, while the rollback copy goes under filesDir so it outlives
        // cache clearing; pruneRollbackDirectories keeps only the newest few.
        val extracted = File(appContext.cacheDir, "restore-stage-${System.nanoTime()}").apply { mkdirs() }
        val rollback = File(appContext.filesDir, "backups/restore-rollback-${System.currentTimeMillis()}").apply { mkdirs() }
        try {
            safeExtract(archive, extracted)
            val manifestFile = File(extracted, "manifest.json").takeIf(File::isFile)
                ?: error("Archiwum nie zawiera manifestu Mój Rejs Mazury.")
            val manifest = JSONObject(manifestFile.readText())
            // The archive length, not the extracted size, is reported as archiveSizeBytes.
            val inspection = inspectionFromManifest(manifest, archive.length())
            require(inspection.compatible) { inspection.warning ?: "Kopia nie jest zgodna z tą wersją aplikacji." }
            val sourceDatabase = File(extracted, "database/moj_rejs_mazury.db")
            require(sourceDatabase.isFile) { "W kopii brakuje bazy danych." }
            // optString returns an empty string for a missing key, so archives without
            // databaseSha256 skip the hash check.
            val expectedDatabaseHash = manifest.optString("databaseSha256")
            if (expectedDatabaseHash.isNotBlank()) {
                val actualDatabaseHash = sourceDatabase.sha256()
                require(actualDatabaseHash.equals(expectedDatabaseHash, ignoreCase = true)) {
                    "Baza danych w archiwum ma nieprawidłową sumę kontrolną."
                }
            }

            // Snapshot the current state only after the archive has been validated.
            database.copyDatabaseTo(File(rollback, "moj_rejs_mazury.db"))
            photoStorage.copyManagedFilesTo(File(rollback, "photos"))
            File(rollback, "settings.json").writeText(settings.exportJson().toString(2))

            // The database is replaced before photos and before the paths are remapped, so stored
            // photo paths are rewritten to point into the current managed directory.
            database.restoreDatabaseFrom(sourceDatabase)
            photoStorage.replaceManagedFilesFrom(File(extracted, "photos"))
            database.remapManagedPhotoPaths(photoStorage.managedDirectory())
            // Settings are optional; an archive without settings.json leaves current settings as
            // they are.
            File(extracted, "settings.json").takeIf(File::isFile)?.let { settings.importJson(JSONObject(it.readText())) }
            settings.markBackupCreated()
            // With five rollback folders present, the two most recently modified are kept and
            // three are deleted.
            pruneRollbackDirectories(keep = 2)
            return inspection
        } catch (error: Throwable) {
            // Wrapped in runCatching so an error while rolling back cannot replace the original
            // error.
            runCatching {
                val oldDatabase = File(rollback, "moj_rejs_mazury.db")
                // If the failure came before the snapshot step, no rollback database exists and
                // the live database was never replaced.
                if (oldDatabase.isFile) database.restoreDatabaseFrom(oldDatabase)
                photoStorage.replaceManagedFilesFrom(File(rollback, "photos"))
                database.remapManagedPhotoPaths(photoStorage.managedDirectory())
                File(rollback, "settings.json").takeIf(File::isFile)
                    ?.let { settings.importJson(JSONObject(it.readText())) }
            }
            throw error
        } finally {
            // The rollback folder is not deleted here; it is left for later pruning.
            archive.delete()
            extracted.deleteRecursively()
        }
    }

    /**
     * Reads only the manifest entry, without extracting anything, and reports a missing manifest
     * as an incompatible result rather than throwing.
     */
    private fun inspectFile(archive: File): BackupInspection {
        ZipInputStream(BufferedInputStream(FileInputStream(archive))).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                if (!entry.isDirectory && entry.name == "manifest.json") {
                    // The read is capped at MAX_MANIFEST_BYTES so an oversized manifest entry
                    // throws instead of filling memory.
                    val json = JSONObject(zip.readBytesLimited(MAX_MANIFEST_BYTES).toString(Charsets.UTF_8))
                    return inspectionFromManifest(json, archive.length())
                }
                // Skips the rest of a non-manifest entry's data before moving on.
                zip.closeEntry()
                entry = zip.nextEntry
            }
        }
        return BackupInspection(0, "?", 0L, 0, 0, archive.length(), compatible = false, warning = "To nie jest kopia aplikacji Mój Rejs Mazury.")
    }

    private fun inspectionFromManifest(json: JSONObject, archiveSize: Long): BackupInspection {
        // Missing numeric fields default to 0, which falls outside every accepted range and makes
        // the archive incompatible.
        val schema = json.optInt("schema", 0)
        val applicationId = json.optString("applicationId")
        val databaseVersion = json.optInt("databaseVersion", 0)
        val expectedPackage = "pl.example.mojrejs.debug".removeSuffix(".debug")
        val packageMatches = applicationId == expectedPackage || applicationId == "pl.example.mojrejs.debug"
        // Older database versions are accepted and newer ones rejected; for example,
        // databaseVersion one above DATABASE_VERSION gives compatible false.
        val compatible = schema in 1..BACKUP_SCHEMA && packageMatches && databaseVersion in 1..SailingDatabase.DATABASE_VERSION
        // Only the first failed check is reported: a package mismatch hides a bad schema or
        // database version.
        val warning = when {
            !packageMatches -> "Kopia pochodzi z innej aplikacji ($applicationId)."
            schema !in 1..BACKUP_SCHEMA -> "Nieobsługiwany format kopii: $schema."
            databaseVersion !in 1..SailingDatabase.DATABASE_VERSION -> "Nieobsługiwana wersja bazy: $databaseVersion."
            else -> null
        }
        return BackupInspection(
            schema = schema,
            appVersion = json.optString("appVersion", "?"),
            createdAt = json.optLong("createdAt", 0L),
            databaseVersion = databaseVersion,
            photoCount = json.optInt("photoCount", 0),
            archiveSizeBytes = archiveSize,
            compatible = compatible,
            warning = warning,
        )
    }

    /**
     * Ordered newest first by lastModified; a negative keep is treated as 0, so every rollback
     * folder is deleted.
     */
    private fun pruneRollbackDirectories(keep: Int) {
        File(appContext.filesDir, "backups")
            .listFiles()
            .orEmpty()
            .filter { it.isDirectory && it.name.startsWith("restore-rollback-") }
            .sortedByDescending { it.lastModified() }
            .drop(keep.coerceAtLeast(0))
            .forEach { it.deleteRecursively() }
    }

    private fun importArchive(uri: Uri): File {
        val local = File(appContext.cacheDir, "incoming-backup-${System.nanoTime()}.mrmz")
        try {
            // A null stream from the resolver ends in an error, and the partial local file is
            // deleted in the catch below.
            appContext.contentResolver.openInputStream(uri)?.use { input ->
                local.outputStream().buffered().use { output -> input.copyTo(output) }
            } ?: error("Nie można odczytać wybranej kopii.")
            // Rejects an empty copy as well as one over 2 GiB (2,147,483,648 bytes).
            require(local.length() in 1..MAX_ARCHIVE_BYTES) { "Kopia jest pusta albo przekracza limit 2 GB." }
            return local
        } catch (error: Throwable) {
            local.delete()
            throw error
        }
    }

    private fun safeExtract(archive: File, destination: File) {
        var totalBytes = 0L
        var entries = 0
        // Canonical paths resolve ".." segments and links, so the prefix check below compares real
        // locations.
        val root = destination.canonicalFile
        ZipInputStream(BufferedInputStream(FileInputStream(archive))).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                entries += 1
                require(entries <= MAX_ENTRIES) { "Kopia zawiera zbyt wiele plików." }
                // An entry named "../x" resolves to a sibling of destination and fails the check;
                // appending the separator stops a sibling folder that only shares the name prefix
                // from passing.
                val output = File(destination, entry.name).canonicalFile
                // Reject entries that would resolve outside the extraction directory.
                require(output.path == root.path || output.path.startsWith(root.path + File.separator)) {
                    "Nieprawidłowa ścieżka w archiwum."
                }
                if (entry.isDirectory) {
                    output.mkdirs()
                } else {
                    output.parentFile?.mkdirs()
                    output.outputStream().buffered().use { stream ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            val read = zip.read(buffer)
                            if (read <= 0) break
                            // The total spans all entries and is checked before each write, so no
                            // more than MAX_EXTRACTED_BYTES ever reach the disk.
                            totalBytes += read.toLong()
                            require(totalBytes <= MAX_EXTRACTED_BYTES) { "Rozpakowana kopia przekracza limit 3 GB." }
                            stream.write(buffer, 0, read)
                        }
                    }
                }
                zip.closeEntry()
                entry = zip.nextEntry
            }
        }
    }

    private fun ZipOutputStream.writeText(name: String, text: String) {
        // Text entries carry the current time, while file entries keep the source file's
        // modification time.
        putNextEntry(ZipEntry(name).apply { time = System.currentTimeMillis() })
        write(text.toByteArray(Charsets.UTF_8))
        closeEntry()
    }

    private fun ZipOutputStream.writeFile(file: File, name: String) {
        putNextEntry(ZipEntry(name).apply { time = file.lastModified() })
        // use closes only the file input; the ZIP stream stays open for the following entries.
        file.inputStream().buffered().use { it.copyTo(this) }
        closeEntry()
    }

    private fun ZipInputStream.readBytesLimited(limit: Int): ByteArray {
        val output = java.io.ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val read = read(buffer)
            if (read <= 0) break
            // Checked before writing: with the 128 KiB limit (131,072 bytes), 130,000 bytes
            // already buffered plus a 4,096-byte read throws.
            require(output.size() + read <= limit) { "Manifest kopii jest zbyt duży." }
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    private fun File.sha256(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        inputStream().buffered(DEFAULT_BUFFER_SIZE).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, giving a 64-character string.
        return digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    companion object {
        /**
         * Written into new manifests and used as the upper bound of accepted schemas.
         */
        private const val BACKUP_SCHEMA = 1
        private const val MAX_ARCHIVE_BYTES = 2L * 1024L * 1024L * 1024L
        /**
         * Allows extracted content to exceed the 2 GiB archive cap, since compressed entries
         * expand.
         */
        private const val MAX_EXTRACTED_BYTES = 3L * 1024L * 1024L * 1024L
        /**
         * Directory entries count toward this limit too.
         */
        private const val MAX_ENTRIES = 20_000
        private const val MAX_MANIFEST_BYTES = 128 * 1024
    }
}
