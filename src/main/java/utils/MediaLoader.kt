package utils

import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore
import app.motion.StoragePaths
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import java.io.File

class MediaLoader(private val context: Context) {

    /**
     * The pictures MediaStore knows under StoragePaths.baseDirectory, where the cameras save
     * them, newest first. It yields once more after the query, so even a query that ends at once
     * resumes GalleryFragment through its thread's queue, after its view exists.
     */
    suspend fun loadMedia(): MutableList<MediaItem> {
        val items = withContext(Dispatchers.IO) { query() }
        yield()
        return items
    }

    private fun query(): MutableList<MediaItem> {
        val items = mutableListOf<MediaItem>()
        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        context.contentResolver.query(
            collection,
            arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA),
            "${MediaStore.Images.Media.DATA} LIKE ?",
            arrayOf(StoragePaths.baseDirectoryPath + File.separator + "%"),
            "${MediaStore.Images.Media.DATE_ADDED} DESC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getLong(0)
                items.add(MediaItem(id, File(cursor.getString(1)), ContentUris.withAppendedId(collection, id)))
            }
        }
        return items
    }
}
