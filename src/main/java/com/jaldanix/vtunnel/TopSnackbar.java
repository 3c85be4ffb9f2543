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
        snackbar.show();
    }
}
