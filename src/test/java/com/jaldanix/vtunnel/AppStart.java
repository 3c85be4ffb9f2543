/*
 * Launches the manifest's launcher activity with Robolectric against the stub backend and prints a
 * text outline of its window. The outline starts with the activity name and backend url, then
 * lists every visible button, field and label in tree order.
 */
package com.jaldanix.vtunnel;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start: the manifest's launcher activity against the stub backend, printing what it shows. */
public class AppStart extends AppTest {
    @Test
    public void start() {
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        System.out.println("== " + first.getClass().getSimpleName() + " (backend " + ApiClient.baseUrl() + ")");
        print(first.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden view cuts off its whole subtree. Button and EditText are checked before
        // TextView, which both extend, so buttons print their label and fields print their hint.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Button) System.out.println("[button] " + ((Button) view).getText());
        else if (view instanceof EditText) System.out.println("[field] " + ((EditText) view).getHint());
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
