/*
 * Wraps MediaPlayer so it remembers the URI it was last given; create() sets the source and
 * prepares synchronously.
 */
package com.drarivan.motiondetector.ui.settings;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

class UriMediaPlayer extends MediaPlayer {

    private Uri sourceUri;

    private UriMediaPlayer(Context context, Uri uri) {
        try {
            // The overridden setDataSource already records the URI. If prepare() throws, the URI
            // stays recorded but the player is unprepared, and only a stack trace shows it.
            setDataSource(context, uri);
            prepare();
            sourceUri = uri;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same parameters as MediaPlayer's static create, so it hides that method and returns this
     * subclass.
     */
    public static UriMediaPlayer create(Context context, Uri uri) {
        return new UriMediaPlayer(context, uri);
    }

    public Uri getSourceUri() {
        return sourceUri;
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        super.setDataSource(context, uri);
        sourceUri = uri;
    }
}
