/*
 * Keeps one frpc tunnel running in a foreground service and reports its state to the app.
 * onStartCommand handles START and STOP, and treats any other action as a status request. start
 * runs the blocking frpc.nativeStart on its own thread and starts a probe that times a TCP connect
 * to the server every five seconds. Both background threads post their results back through the
 * main-looper handler, so running, generation, tunnelId and latencyMs only change on the main
 * thread. Each run carries the generation it started with, and a result from a stale generation is
 * dropped; broadcast pushes the state after each change.
 */
package com.jaldanix.vtunnel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs frpc for one tunnel in the foreground. Its state goes out as STATUS_UPDATE to this package
 * only: running, tunnel_id and latency_ms, the time to open a TCP connection to the tunnel server.
 */
public class TunnelService extends Service {
    private static final String CHANNEL_ID = "tunnel";
    private static final int NOTIFICATION_ID = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService latencyProbe = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> latencyTask;
    private FrpcBridge frpc;
    /** Counts starts and stops, so a frpc run that was stopped on purpose is not taken as a failure. */
    private int generation;
    /** The latest start, so a stop never drops a start the system has already queued. */
    private int lastStartId;
    private boolean running;
    private String tunnelId;
    private int latencyMs = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(getString(R.string.notification_channel_description));
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one with no action, matches neither START nor STOP and falls to the
        // status branch below.
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        // Recorded before any branch, so each later stopSelf(lastStartId) ends the service only if
        // no newer start has arrived since.
        lastStartId = startId;
        if ("com.jaldanix.vtunnel.START".equals(action)) {
            start(intent);
        } else if ("com.jaldanix.vtunnel.STOP".equals(action)) {
            if (running) finish(R.string.notification_stopped);
            else stopSelf(lastStartId);
        } else {
            // A status request re-sends the current state, and a service with no run then has
            // nothing left to do.
            broadcast();
            if (!running) stopSelf(lastStartId);
        }
        return START_NOT_STICKY;
    }

    private void start(Intent intent) {
        String config = intent.getStringExtra("config");
        String host = intent.getStringExtra("server_host");
        int port = intent.getIntExtra("server_port", 0);
        // Enters the foreground before frpc is touched; the notification shows the starting text
        // until notify below replaces it.
        startForeground(NOTIFICATION_ID, notification(getString(R.string.notification_starting)));
        if (frpc == null) frpc = new FrpcBridge();
        // A second START while running stops the old frpc first; the generation bump on the next
        // line makes that exiting thread's report fail its check, so it cannot finish the new run.
        if (running) frpc.nativeStop();
        int run = ++generation;
        running = true;
        tunnelId = intent.getStringExtra("tunnel_id");
        latencyMs = -1;
        // nativeStart blocks until frpc exits, hence its own thread. Exit code 0 ends with the
        // stopped text and anything else with the failed text, unless the run was already replaced
        // or finished.
        new Thread(() -> {
            int result = frpc.nativeStart(config);
            handler.post(() -> {
                if (run == generation && running) {
                    finish(result == 0 ? R.string.notification_stopped : R.string.notification_failed);
                }
            });
        }, "frpc").start();
        notify(getString(R.string.notification_running));
        broadcast();
        if (latencyTask != null) latencyTask.cancel(false);
        // The probe runs at once, then five seconds after each measurement ends. The previous task
        // is cancelled without interrupting a connect in flight, and the generation check discards
        // that late result.
        latencyTask = latencyProbe.scheduleWithFixedDelay(() -> measure(run, host, port), 0, 5, TimeUnit.SECONDS);
    }

    private void measure(int run, String host, int port) {
        long started = System.nanoTime();
        int measured;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 3_000);
            // Rounded down to whole milliseconds with a floor of 1, so a 0.4 ms connect reports 1,
            // and only a failed connect or the 3 s timeout gives -1.
            measured = (int) Math.max(1, (System.nanoTime() - started) / 1_000_000);
        } catch (Exception e) {
            measured = -1;
        }
        int latency = measured;
        handler.post(() -> {
            // Drops results from old runs and unchanged values, so the notification and broadcast
            // change only when latency does.
            if (run != generation || !running || latency == latencyMs) return;
            latencyMs = latency;
            notify(latency >= 0 ? getString(R.string.notification_running_latency, latency)
                    : getString(R.string.notification_running));
            broadcast();
        });
    }

    /** Stops frpc, tells the app and leaves the given text in the notification. */
    private void finish(int text) {
        // Bumping generation first makes the frpc thread's own exit report, which arrives after
        // nativeStop, fail its check.
        generation++;
        running = false;
        latencyMs = -1;
        if (latencyTask != null) latencyTask.cancel(false);
        frpc.nativeStop();
        broadcast();
        // Detaching leaves the notification on screen. Because running is now false, the rebuilt
        // notification is no longer ongoing and can be swiped away.
        stopForeground(STOP_FOREGROUND_DETACH);
        notify(getString(text));
        stopSelf(lastStartId);
    }

    private void broadcast() {
        sendBroadcast(new Intent("com.jaldanix.vtunnel.STATUS_UPDATE")
                .setPackage(getPackageName())
                .putExtra("running", running)
                .putExtra("tunnel_id", tunnelId)
                .putExtra("latency_ms", latencyMs));
    }

    private void notify(String text) {
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification(text));
    }

    private Notification notification(String text) {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(running)
                .build();
    }

    @Override
    public void onDestroy() {
        // frpc only needs stopping for a live run; shutdownNow also interrupts a pending probe,
        // and anything it still posts is ignored because running is false.
        if (running) {
            generation++;
            running = false;
            frpc.nativeStop();
        }
        latencyProbe.shutdownNow();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
