package com.jaldanix.vtunnel;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.google.android.material.snackbar.Snackbar;

/** A Snackbar shown at the top of the screen, clear of the keyboard. */
final class TopSnackbar {
    /**
     * The Snackbar manager holds a queued Snackbar only weakly, so one waiting for the one before
     * it to leave could be collected and never shown. Held here until it is dismissed.
     */
    private static Snackbar waiting;

    private TopSnackbar() {}

    static void show(@NonNull Activity activity, @StringRes int message, int duration) {
        show(activity, activity.getString(message), duration);
    }

    static void show(@NonNull Activity activity, @NonNull CharSequence message, int duration) {
        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), message, duration);
        View view = snackbar.getView();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            view.setLayoutParams(params);
        }
        waiting = snackbar;
        snackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar dismissed, int event) {
                if (waiting == dismissed) waiting = null;
            }
        });
        snackbar.show();
    }
}
