/*
 * Decides whether to ask the user to rate the app and keeps all its state in the Rate_Preference
 * shared preferences. Each call counts an event. The dialog shows only when the user has not
 * rated, has pressed Later fewer than three times, a day has passed since it last showed, and at
 * least five events have been counted since then. Rate opens the store listing and stops further
 * prompts, while Later raises the ignore count.
 */
package love.imagemagic.app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;

import love.imagemagic.app.R;

public class RateDialogHelper {

    public static void showRateDialogIfNeeded(final Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }


        final SharedPreferences sharedPreferences =
                activity.getSharedPreferences("Rate_Preference", Context.MODE_PRIVATE);
        boolean alreadyRated = sharedPreferences.getBoolean("ALREADY_RATED", false);

        if (alreadyRated) {
            return;
        }

        final int ignoreCount = sharedPreferences.getInt("IGNORE_EVENTS_COUNT", 0);
        if (ignoreCount >= 3) {
            return;
        }

        // The count is saved before the time checks, so calls that return early still count toward
        // the next dialog.
        int eventsCount = sharedPreferences.getInt("EVENTS_COUNT", 0);
        eventsCount++;
        sharedPreferences.edit().putInt("EVENTS_COUNT", eventsCount).apply();

        // On a fresh install lastDate is 0, so the day check passes and the fifth call shows the
        // dialog.
        long lastDate = sharedPreferences.getLong("LAST_DATE_DIALOG_SHOWN", 0);
        // Avoid popping too often
        if (lastDate + DateUtils.DAY_IN_MILLIS > System.currentTimeMillis()) {
            return;
        }

        // Avoid popping too soon
        if (eventsCount < 5) {
            return;
        }

        // Showing the dialog records the time and resets the count, so closing it without pressing
        // a button still means waiting a day and five more events.
        sharedPreferences.edit().putLong("LAST_DATE_DIALOG_SHOWN", System.currentTimeMillis()).apply();
        sharedPreferences.edit().putInt("EVENTS_COUNT", 0).apply();

        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_dialog_title)
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(R.string.rate_dialog_message)
                .setPositiveButton(R.string.rate_dialog_action_rate, (dialog, which) -> onRatePressed(activity, sharedPreferences, dialog, which))
                .setNegativeButton(R.string.rate_dialog_action_later, (dialog, which) -> onLaterPressed(sharedPreferences, ignoreCount, dialog, which))
                .show();
    }

    private static void onRatePressed(final Activity activity, final SharedPreferences sharedPreferences, final DialogInterface dialog, final int which) {
        openStore(activity);
        sharedPreferences.edit().putBoolean("ALREADY_RATED", true).apply();
    }

    private static void onLaterPressed(SharedPreferences sharedPreferences, int ignoreCount, DialogInterface dialog, int which) {
        // ignoreCount holds the value read when the dialog was built.
        sharedPreferences.edit().putInt("IGNORE_EVENTS_COUNT", ignoreCount + 1).apply();
        dialog.dismiss();
    }

    private static void openStore(final Activity activity) {
        try {
            // Tries the store app's market URI first and falls back to the web listing when no
            // activity handles it.
            activity.startActivity(buildStoreIntent("market://details"));
        } catch (final ActivityNotFoundException e) {
            activity.startActivity(buildStoreIntent("https://play.google.com/store/apps/details"));
        }
    }

    private static Intent buildStoreIntent(final String scheme) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", scheme, "love.imagemagic.app")));
        // NO_HISTORY keeps the store out of the back stack. On Lollipop and later, NEW_DOCUMENT
        // takes the place of CLEAR_WHEN_TASK_RESET so the store opens as a separate task.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        }
        return intent;
    }
}
