package utils

import android.net.Uri
import media.MediaStoreFile
import java.io.File

/**
 * One saved picture: its MediaStore id, its file and its content uri.
 */
data class MediaItem(val id: Long, override val file: File, val uri: Uri) : MediaStoreFile
