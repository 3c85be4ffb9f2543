/*
 * Base for the app's Robolectric tests: each test gets a fresh stub backend, whose url goes into
 * the vtunnel.api property, and helpers that drive the real activities. Robolectric only records
 * started activities and services. next builds the activity an intent names, and waitFor hands
 * queued service intents to one controller per service class, building a new service after one
 * stops itself. Tests poll with waitFor, which runs the main looper between checks while the
 * backend and worker threads run in real time. The dialog and view helpers find widgets by id or
 * by the text they show.
 */
package com.jaldanix.vtunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;


import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import stubs.Backend;
import stubs.HostRunner;

/** Runs the app against the stub backend; plays Android's part in starting activities and services. */
@RunWith(HostRunner.class)
public abstract class AppTest {
    protected Backend backend;
    protected final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Before
    public void startBackend() {
        backend = Backend.start();
        System.setProperty("vtunnel.api", backend.url());
    }

    @After
    public void stopAll() {
        // Services still alive at the end of a test are destroyed before the backend stops.
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
        backend.stop();
    }

    /** Makes an account through the app's own register calls and returns its session token. */
    protected String account(String email, String password) throws Exception {
        ApiClient.register(email, password);
        // The stub logs each mail it sends, and the six-digit code read from that log completes
        // registration.
        return ApiClient.verifyRegistration(email, mailedCode(email)).getString("token");
    }

    protected String mailedCode(String email) {
        String code = null;
        for (String line : backend.log()) {
            Matcher m = Pattern.compile("mail to " + Pattern.quote(email) + ": code (\\d{6})").matcher(line);
            // Scanning goes on after a match, so the last code mailed to this address wins when
            // there are several.
            if (m.find()) code = m.group(1);
        }
        assertNotNull("no code mailed to " + email, code);
        return code;
    }

    /** Launches the launcher activity with this account's token saved, and follows it to the dashboard. */
    protected MainActivity dashboard(String token) {
        // The token is saved before LoginActivity starts, and next then requires that it goes
        // straight on to MainActivity.
        new SecureSession(app).save(token);
        return next(Robolectric.buildActivity(LoginActivity.class).setup().get(), MainActivity.class);
    }

    /** The activity that the given one started, built and shown. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built with the recorded intent, so its extras reach the new activity.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper and the started services until the condition holds. */
    protected void waitFor(String what, BooleanSupplier condition) {
        // A 15 s wall-clock limit. Each round idles the main looper, hands over started services
        // and checks the condition, then sleeps 20 ms so real threads can make progress.
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverServices();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void deliverServices() {
        // Drains every recorded startService intent. A later intent for the same class reuses its
        // controller, so repeated starts reach one instance; every start gets flags 0 and start id
        // 1.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            try {
                if (service == null) {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, service);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        // A service that called stopSelf is destroyed and forgotten, so the next intent for it
        // builds a new instance.
        services.values().removeIf(service -> {
            if (!shadowOf(service.get()).isStoppedBySelf()) return false;
            service.destroy();
            return true;
        });
    }

    /** Picks an entry of the dialog's list. */
    protected static void pick(String label) {
        ListView list = dialog().getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(list.getItemAtPosition(i).toString())) {
                // Clicks by position and idles so the click's effects run before returning; a
                // label not in the list fails the test.
                shadowOf(list).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no " + label);
    }

    /** Presses the dialog's positive button. */
    protected static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        // Idles first, so a dialog opened by a pending click is shown before the latest one is
        // taken.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Whether a view under the activity's window shows the given text. */
    protected static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text, false) != null;
    }

    protected static boolean shows(Activity activity, int string) {
        return shows(activity, activity.getString(string));
    }

    /** Clicks the shown view whose text is exactly the given one, under the view with that id. */
    protected static void clickText(Activity activity, int parent, String text) {
        View view = find(activity.findViewById(parent), text, true);
        assertNotNull("no " + text, view);
        view.performClick();
    }

    protected static View find(View view, String text, boolean exact) {
        // Searches depth-first, and an invisible view cuts off its subtree; the first matching
        // TextView is returned. exact compares the whole text; otherwise a substring is enough,
        // which is what shows uses.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString();
            if (exact ? shown.equals(text) : shown.contains(text)) return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }
}
