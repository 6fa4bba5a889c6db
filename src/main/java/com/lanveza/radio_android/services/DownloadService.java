/*
 * Downloads a podcast episode file into app-private storage on the IntentService worker thread,
 * showing a progress notification while it reads and then a success or failure notification. The
 * static startDownloadService overloads send the episode to the service as Gson JSON, together
 * with a notification id taken from a static counter. onHandleIntent decodes the episode, names
 * the file after the last URL path segment and streams the bytes to disk. It then posts a
 * main-thread task that records the download through App.Companion.
 */
package com.lanveza.radio_android.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.lanveza.radio_android.App;
import com.lanveza.radio_android.R;
import com.lanveza.radio_android.model.PodCast;
import com.lanveza.radio_android.realm.RPodCast;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadService extends IntentService {

    public static final String EXTRA_NOTIFICATION_ID = "EXTRA_NOTIFICATION_ID";
    public static final String EXTRA_POD_CAST = "EXTRA_POD_CAST";
    /**
     * onHandleIntent tests only for EXTRA_POD_CAST and otherwise reads this extra, so each intent
     * carries one of the two.
     */
    public static final String EXTRA_REALM_POD_CAST = "EXTRA_REALM_POD_CAST";

    private final Handler handler;
    /**
     * Set from the intent at the start of each onHandleIntent; notify and cancel read it, so they
     * must only run after that assignment.
     */
    private int notificationID;
    /**
     * Starts at 100 and is incremented before each start call, so the first download uses id 101;
     * it is also the fallback when the intent has no id extra.
     */
    private static int UPDATED_NOTIFICATION_ID = 100;

    private static final Gson gson = new Gson();

    public DownloadService() {
        super("DownloadService");
        // Bound to the main looper so that posted work leaves the worker thread that runs
        // onHandleIntent.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileUrl;
        String fileName;
        PodCast podCast = null;
        RPodCast realmPodCast = null;

        if (intent.hasExtra(EXTRA_POD_CAST)) {
            podCast = gson.fromJson(intent.getStringExtra(EXTRA_POD_CAST), PodCast.class);
            fileUrl = podCast.getLink();
            // Takes the text after the last slash, e.g. ".../shows/ep12.mp3" gives "ep12.mp3";
            // with no slash, lastIndexOf gives -1, so the whole string is used.
            fileName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
        } else {
            realmPodCast = gson.fromJson(intent.getStringExtra(EXTRA_REALM_POD_CAST), RPodCast.class);
            fileUrl = realmPodCast.getStreamUrl();
            fileName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
        }

        notificationID = intent.getIntExtra(EXTRA_NOTIFICATION_ID, UPDATED_NOTIFICATION_ID);

        try {
            URL url = new URL(fileUrl);
            URLConnection connection = url.openConnection();
            connection.connect();

            // URLConnection reports -1 when the server sends no length;
            // displayProgressNotification handles that case.
            int fileLength = connection.getContentLength();

            // Both streams are closed on leaving the block, also when a read or write throws;
            // closing the input releases the connection.
            try (InputStream input = new BufferedInputStream(connection.getInputStream());
                 OutputStream output = openFileOutput(fileName, Context.MODE_PRIVATE)) {
                byte[] data = new byte[8192];
                long total = 0;
                int count;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Progress is refreshed once per chunk read, before that chunk is written.
                    displayProgressNotification(fileLength, total);
                    output.write(data, 0, count);
                }

                output.flush();
            }

            // Reuses notificationID, so it replaces the progress notification or appears after the
            // one cancelled at 100%.
            notify(createNotificationWithMessage(this, R.string.download_success));

            // podCast and realmPodCast are reassigned after declaration, so they are not
            // effectively final and the anonymous Runnable cannot capture them directly.
            final RPodCast finalRealmPodCast = realmPodCast;
            final PodCast finalPodCast = podCast;
            final String finalFileName = fileName;

            // Record the download on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the branch taken in onHandleIntent leaves its episode non-null, so this
                    // picks the matching overload.
                    if (finalRealmPodCast != null) {
                        App.Companion.markPodCastDownloaded(finalRealmPodCast, finalFileName);
                    } else {
                        App.Companion.markPodCastDownloaded(finalPodCast, finalFileName);
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();

            // Any IOException from connecting, opening the output file, reading or writing ends
            // here with a failure notification.
            notify(createNotificationWithMessage(this, R.string.download_failed));
        }
    }

    private void displayProgressNotification(int fileLength, long total) {
        // Multiplied as a long so large byte counts do not overflow int, e.g. 4096 of 8192 bytes
        // gives 50. An unknown length (-1) gives -1, shown as a running bar.
        int progress = fileLength > 0 ? (int)((total * 100) / fileLength) : -1;
        // Integer division reaches 100 only once all bytes have arrived, e.g. 8191 of 8192 bytes
        // still gives 99, so the bar is removed only after the last chunk.
        if (progress == 100) {
            cancel();
        } else {
            notify(createProgressNotification(this, progress));
        }
    }

    private Notification createNotificationWithMessage(Context context, int message) {
        NotificationCompat.Builder b = createNotificationBuilder(context);

        b.setContentTitle(context.getString(message));
        // Lets the user dismiss the final message by tapping it, unlike the progress notification.
        b.setAutoCancel(true);

        return b.build();
    }

    private static Notification createProgressNotification(Context context, int progress) {
        NotificationCompat.Builder b = createNotificationBuilder(context);

        b.setContentTitle(context.getString(R.string.downloading));
        b.setAutoCancel(false);
        // The maximum of 100 matches the percentage computed from bytes read; a negative progress
        // (length unknown) makes the bar indeterminate.
        b.setProgress(100, progress, progress < 0);

        return b.build();
    }

    public void notify(Notification notification) {
        final NotificationManager mgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr != null) {
            mgr.notify(notificationID, notification);
        }
    }

    public void cancel() {
        final NotificationManager mgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr != null) {
            mgr.cancel(notificationID);
        }
    }

    /**
     * Shared by the progress and message notifications so both use the same channel, colour, icon
     * and tap intent.
     */
    private static NotificationCompat.Builder createNotificationBuilder(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent i = new Intent();
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0, i, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Every call creates the channel "ID" again; Android leaves an existing channel with
            // the same id unchanged.
            NotificationChannel channel = new NotificationChannel("ID",
                    context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }

            // From Android O on, a notification must name a channel, so the builder is tied to the
            // one just created.
            b = new NotificationCompat.Builder(context, channel.getId())
                    .setColorized(true)
                    .setColor(ContextCompat.getColor(context, App.Companion.getActualPrimaryColor()));
        } else {
            b = new NotificationCompat.Builder(context)
                    .setColorized(true)
                    .setColor(ContextCompat.getColor(context, App.Companion.getActualPrimaryColor()));
        }

        b.setContentIntent(pendingIntent);
        b.setSmallIcon(R.drawable.download);
        return b;
    }

    public static void startDownloadService(final Context context, final PodCast podCast) {
        // Each queued download gets its own notification id, so the notifications of downloads
        // waiting in the queue do not replace one another.
        UPDATED_NOTIFICATION_ID++;

        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(EXTRA_NOTIFICATION_ID, UPDATED_NOTIFICATION_ID);
        intent.putExtra(EXTRA_POD_CAST, gson.toJson(podCast));
        context.startService(intent);
    }

    public static void startDownloadService(final Context context, final RPodCast realmPodCast) {
        UPDATED_NOTIFICATION_ID++;

        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(EXTRA_NOTIFICATION_ID, UPDATED_NOTIFICATION_ID);
        intent.putExtra(EXTRA_REALM_POD_CAST, gson.toJson(realmPodCast));
        context.startService(intent);
    }
}
