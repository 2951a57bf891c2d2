package media

import java.io.File

/**
 * A saved picture as MediaPreviewFragment takes it; utils.MediaItem is the one implementation.
 */
interface MediaStoreFile {
    val file: File
}
