package app.motion;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

/**
 * Builds the android.resource://package/raw/name uri of a bundled sound (res/raw), which
 * MediaPlayer and Ringtone accept like any other sound uri; its last segment is the sound's name.
 */
public abstract class RingtoneUriProvider {
    public static Uri getRingtoneUri(Context context, int rawResId) {
        Resources resources = context.getResources();
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + resources.getResourcePackageName(rawResId)
                + "/" + resources.getResourceTypeName(rawResId) + "/" + resources.getResourceEntryName(rawResId));
    }
}
