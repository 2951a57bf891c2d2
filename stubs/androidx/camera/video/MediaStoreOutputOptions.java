// Stand-in for CameraX's MediaStoreOutputOptions (androidx.camera is not served): the MediaStore collection and
// values of a recording's new entry.
package androidx.camera.video;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

/**
 * Keeps the resolver, collection and values only in package fields, whereas CameraX exposes them
 * through public getters.
 */
public final class MediaStoreOutputOptions {
    final ContentResolver resolver;
    final Uri collection;
    final ContentValues values;

    private MediaStoreOutputOptions(Builder builder) {
        resolver = builder.resolver;
        collection = builder.collection;
        values = builder.values;
    }

    public static final class Builder {
        private final ContentResolver resolver;
        private final Uri collection;
        private ContentValues values = new ContentValues();

        public Builder(ContentResolver resolver, Uri collection) {
            this.resolver = resolver;
            this.collection = collection;
        }

        public Builder setContentValues(ContentValues values) {
            this.values = values;
            return this;
        }

        public MediaStoreOutputOptions build() {
            return new MediaStoreOutputOptions(this);
        }
    }
}
