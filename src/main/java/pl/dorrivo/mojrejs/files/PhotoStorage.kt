package pl.dorrivo.mojrejs.files

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * App-private copies of picked photos. Every managed file lives flat in filesDir/photos under a
 * unique name, so a backup restore can remap stored paths by file name alone.
 */
class PhotoStorage(context: Context) {
    private val appContext = context.applicationContext

    fun managedDirectory(): File = File(appContext.filesDir, "photos").apply { mkdirs() }

    fun listManagedFiles(): List<File> = managedDirectory().listFiles()?.filter { it.isFile }?.sortedBy { it.name }.orEmpty()

    /**
     * Copies the picked image into the managed directory and returns its absolute path. A file
     * larger than maxMegabytes is refused and nothing is kept.
     */
    suspend fun importUri(uri: Uri, maxMegabytes: Int = 10): String = withContext(Dispatchers.IO) {
        val extension = appContext.contentResolver.getType(uri)
            ?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) } ?: "jpg"
        val target = File(managedDirectory(), "${UUID.randomUUID()}.$extension")
        try {
            val input = appContext.contentResolver.openInputStream(uri) ?: error("Nie można odczytać zdjęcia.")
            input.use { source ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var total = 0L
                    while (true) {
                        val read = source.read(buffer)
                        if (read < 0) break
                        total += read
                        require(total <= maxMegabytes * 1_048_576L) { "Zdjęcie przekracza limit $maxMegabytes MB." }
                        output.write(buffer, 0, read)
                    }
                }
            }
            target.absolutePath
        } catch (error: Throwable) {
            target.delete()
            throw error
        }
    }

    suspend fun import(uri: Uri): String = importUri(uri)

    /**
     * Imports at most maxCount photos. If one fails, the files already copied by this call are
     * removed before the error is rethrown.
     */
    suspend fun importAll(uris: List<Uri>, maxCount: Int): List<String> {
        val paths = mutableListOf<String>()
        try {
            uris.take(maxCount).forEach { paths += importUri(it) }
        } catch (error: Throwable) {
            paths.forEach(::delete)
            throw error
        }
        return paths
    }

    /**
     * Removes a managed file. Null or blank paths and files outside the managed directory are
     * left alone.
     */
    fun delete(path: String?) {
        if (path.isNullOrBlank()) return
        val file = File(path)
        if (file.canonicalFile.parentFile == managedDirectory().canonicalFile) file.delete()
    }

    fun copyManagedFilesTo(dir: File) {
        dir.mkdirs()
        listManagedFiles().forEach { it.copyTo(File(dir, it.name), overwrite = true) }
    }

    /**
     * Replaces the managed files by those in dir. A missing dir changes nothing, so a rollback
     * that ran before its snapshot existed keeps the current photos.
     */
    fun replaceManagedFilesFrom(dir: File) {
        if (!dir.isDirectory) return
        listManagedFiles().forEach { it.delete() }
        dir.listFiles()?.filter { it.isFile }?.forEach { it.copyTo(File(managedDirectory(), it.name), overwrite = true) }
    }
}
