package app.motion;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

/**
 * Builds the android.resource:// uri of a bundled sound (res/raw), which MediaPlayer and
 * Ringtone accept like any other sound uri.
 */
public abstract class RingtoneUriProvider {
    public static Uri getRingtoneUri(Context context, int rawResId) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + rawResId);
    }
}
