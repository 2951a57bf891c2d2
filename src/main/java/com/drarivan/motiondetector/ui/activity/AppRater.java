/*
 * Shows a rating prompt and sends the user to the app's store page, keeping its state in the
 * "apprater" shared preferences file. incrementLaunchCount keeps a running launch counter there,
 * and showRateDialogIfNeeded checks the "dontshowagain" flag that only the rate dialog's third
 * button sets. Both dialogs are built in code as a vertical list holding a message and buttons.
 * Their rate button goes through openStore, which tries a store app first and then the web page.
 */
package com.drarivan.motiondetector.ui.activity;

import app.motion.Logger;
import app.motion.ToastFactory;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivan.motiondetector.R;

public abstract class AppRater {
    /**
     * In-memory copy of the stored counter, which stays 0 until incrementLaunchCount runs in this
     * process.
     */
    private static long launchCount = 0;

    /**
     * Reports the value from the last incrementLaunchCount call, not a fresh read of the
     * preferences.
     */
    static long getLaunchCount() {
        return launchCount;
    }

    static void incrementLaunchCount(Context context) {
        // Get shared preferences
        SharedPreferences sharedPreferences = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Increment launch counter
        launchCount = sharedPreferences.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launchCount);

        // Save changes
        editor.commit();
    }

    /**
     * Returns false instead of throwing when no installed app handles the intent, so the caller
     * can try a fallback.
     */
    private static boolean tryStartActivity(Context context, Intent anIntent) {
        try {
            context.startActivity(anIntent);
            return true;
        } catch (ActivityNotFoundException anfe) {
            return false;
        }
    }

    static void showRateDialog(final Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.setTitle(R.string.title_app_rater);

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(context);
        tv.setText(R.string.msg_rate_app);
        // Width and padding are plain pixel values, not scaled for screen density.
        tv.setWidth(240);
        tv.setPadding(4, 0, 4, 10);
        ll.addView(tv);

        final Button rateButton = new Button(context);
        rateButton.setText(R.string.title_app_rater);
        rateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The store is opened before the dialog closes, and the dialog closes whether or
                // not a store was found.
                openStore(context);
                dialog.dismiss();
            }
        });
        ll.addView(rateButton);

        final Button laterButton = new Button(context);
        laterButton.setText(R.string.title_maybe_later);
        laterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closes without storing anything, so the next showRateDialogIfNeeded call shows
                // the dialog again.
                dialog.dismiss();
            }
        });
        ll.addView(laterButton);

        final Button neverButton = new Button(context);
        neverButton.setText(R.string.title_no_thanks);
        neverButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Get shared preferences
                SharedPreferences sharedPreferences = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
                // The flag written here makes every later showRateDialogIfNeeded call return
                // early.
                SharedPreferences.Editor editor = sharedPreferences.edit();

                // Save Boolean preference for not show again dialog
                editor.putBoolean("dontshowagain", true);

                // Save changes
                editor.commit();
                dialog.dismiss();
            }
        });
        ll.addView(neverButton);

        dialog.setContentView(ll);
        dialog.show();
    }

    // Shows the rate dialog unless the user asked not to see it again.
    static void showRateDialogIfNeeded(Context context) {
        // Get shared preferences
        SharedPreferences sharedPreferences = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // Defaults to false, so a fresh install gets the dialog.
        boolean notShowAgain = sharedPreferences.getBoolean("dontshowagain", false);
        if (notShowAgain)
            return;

        // Show rate dialog
        showRateDialog(context);
    }

    // Shows a reminder dialog that basically is the same as the main rate dialog, but without "No way option".
    static void showReminderDialog(final Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.setTitle(R.string.title_app_rater);

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(context);
        tv.setText(R.string.msg_rate_app);
        tv.setWidth(240);
        tv.setPadding(4, 0, 4, 10);
        ll.addView(tv);

        final Button rateButton = new Button(context);
        rateButton.setText(R.string.title_app_rater);
        rateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openStore(context);
                dialog.dismiss();
            }
        });
        ll.addView(rateButton);

        final Button laterButton = new Button(context);
        laterButton.setText(R.string.title_later);
        laterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Like the later button in the rate dialog, this leaves the preferences untouched.
                dialog.dismiss();
            }
        });
        ll.addView(laterButton);

        dialog.setContentView(ll);
        dialog.show();
    }

    private static void openStore(Context context) {
        Logger.warn("AppRater","aContext.getPackageName(): " + context.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // The market scheme is handled by an installed store app. If none answers, the same intent
        // is retried with the https page so a browser can open it.
        intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
        if (!tryStartActivity(context, intent)) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
            if (!tryStartActivity(context, intent)) {
                // Reached only when neither a store app nor a browser could take the intent.
                Toast anError = ToastFactory.createToast(context, R.string.msg_no_app_store, Toast.LENGTH_SHORT);
                anError.show();
            }
        }
    }
}
