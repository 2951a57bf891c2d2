package app.media

import android.content.Context
import android.provider.MediaStore
import app.motion.StoragePaths
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the pictures the detector saved (the media store's images in a folder named like the
 * app's pictures folder), newest first. Java callers pass a Continuation.
 */
class MediaStoreReader(private val context: Context) {

    /** The path of the newest saved picture, or null when there is none. */
    suspend fun queryLatest(): String? = loadPictures().firstOrNull()

    /** The paths of the saved pictures, newest first. */
    suspend fun loadPictures(): List<String> = withContext(Dispatchers.IO) {
        val paths = mutableListOf<String>()
        @Suppress("DEPRECATION")
        context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Images.Media.DATA),
            "${MediaStore.Images.Media.DATA} LIKE ?",
            arrayOf("%" + File.separator + StoragePaths.baseDirectory.name + File.separator + "%"),
            "${MediaStore.Images.Media.DATE_ADDED} DESC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0))
            }
        }
        paths
    }
}
