/*
 * Handles a click on the thumbnail. On API 24 and later it runs the fragment's picture query in a
 * coroutine wrapped as a CompletableFuture. Once the query yields pictures, it posts
 * UiUpdateRunnable to the UI thread to open the gallery. On older versions it opens the last saved
 * picture if read-storage permission is granted. Otherwise it shows a snackbar whose grant action
 * passes this listener to PermissionRequestListener.
 */
package com.drarivan.motiondetector.ui.detector;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.motion.Logger;

import media.ImageOpener;

import com.drarivan.motiondetector.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.future.FutureKt;

class ThumbnailClickListener implements View.OnClickListener {

    /**
     * Shared with PermissionRequestListener and UiUpdateRunnable, which reach the fragment's
     * helpers through this field.
     */
    final MotionDetectorFragment fragment;

    ThumbnailClickListener(MotionDetectorFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Adapts the coroutine body to loadPictures by passing the continuation straight through; the
     * scope argument is not used.
     */
    private Object queryPictures(CoroutineScope scope, Continuation continuation) {
        return this.fragment.mediaStore.loadPictures(continuation);
    }

    @Override
    public void onClick(View view) {
        Logger.debug("MotionDetectorFragment", "imageViewThumbnail clicked");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The click returns at once; the result is handled when the picture query finishes.
            CompletableFuture future = FutureKt.future(CoroutineScopeKt.CoroutineScope(EmptyCoroutineContext.INSTANCE),
                    EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                    (scope, continuation) -> queryPictures(scope, continuation));
            // With an EmptyCoroutineContext the coroutine runs on the kotlinx default dispatcher,
            // so this callback can run off the UI thread; the navigation is therefore posted with
            // runOnUiThread.
            future.thenAccept(result -> {
                List pictures = (List) result;
                // The UI update is posted only when at least one picture came back; an empty list
                // or a failed query does nothing.
                if (!pictures.isEmpty()) {
                    Logger.debug("MotionDetectorFragment", "suspendResult.get() is NOT empty");
                    ((FragmentActivity) this.fragment.activityRef.get()).runOnUiThread(new UiUpdateRunnable(this));
                }
            });

        } else {
            if (this.fragment.permissionHelper.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ImageOpener.open((Activity) this.fragment.activityRef.get(), this.fragment.lastSavedPath);
            } else {
                // The grant action builds a PermissionRequestListener around this listener, so the
                // request goes through the same fragment.
                Snackbar.make(this.fragment.snackbarAnchor, ((FragmentActivity) this.fragment.activityRef.get()).getString(R.string.read_permission_description), Snackbar.LENGTH_LONG).setAction(R.string.grant, new PermissionRequestListener(this)).show();
            }
            Logger.debug("MotionDetectorFragment", "672, lastSavedMotionPicturePath " + this.fragment.lastSavedPath);
        }
    }
}
