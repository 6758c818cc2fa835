/*
 * Builds and posts notifications. Each public send method prepares an Intent, and notify wraps it
 * in a PendingIntent whose request code equals the notification id, makes sure the channel exists
 * and posts the result. Posting again with the same id replaces the earlier notification, and
 * cancelNotification can also remove it by id.
 */
package com.alvotro.torba.helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.alvotro.torba.R;
import com.alvotro.torba.tasks.result.PremiumInfo;
import com.alvotro.torba.tasks.result.VersionInfo;
import com.alvotro.torba.ui.PremiumActivity;
import com.alvotro.torba.ui.UpdateActivity;

/**
 * Posts the app's notifications. Update and premium notices use fixed ids (2 and 5), which
 * UpdateActivity and PremiumActivity cancel once opened.
 */
public class Notificator {
    private static final int UPDATE_NOTIFICATION_ID = 2;
    private static final int PREMIUM_NOTIFICATION_ID = 5;
    /**
     * One channel serves every notification posted here.
     */
    private static final String CHANNEL_ID = "notices";

    private final Context context;

    public Notificator(Context context) {
        this.context = context;
    }

    public void sendUpdateNotification(VersionInfo info) {
        Intent intent = new Intent(context, UpdateActivity.class);
        notify(UPDATE_NOTIFICATION_ID, R.drawable.ic_file_download_black_24dp,
                "Доступно обновление", "Версия " + info.getVersionName() + ": нажмите, чтобы обновить", intent);
    }

    public void sendPremiumInfoNotification(PremiumInfo info) {
        Intent intent = new Intent(context, PremiumActivity.class);
        notify(PREMIUM_NOTIFICATION_ID, android.R.drawable.ic_dialog_info,
                "Доступна премиум-версия", "Нажмите, чтобы узнать подробнее", intent);
    }

    /**
     * Tapping opens the saved file in a torrent app. One notification per topic page: a repeated
     * download of the same topic replaces it.
     */
    public void sendLoadedTorrentNotification(String name, Uri torrentUri, String pageUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // TorrentOpener turns the saved file's Uri into one that another app can read; the read
        // grant below lets the receiving app open it.
        intent.setDataAndType(TorrentOpener.getReadableUri(context, torrentUri), TorrentOpener.TORRENT_MIME);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Example: downloading the same page twice gives the same hashCode, so the second notice
        // replaces the first. Two different URLs with equal hash codes would share one slot as
        // well.
        notify(pageUrl.hashCode(), android.R.drawable.stat_sys_download_done,
                "Торрент-файл загружен", name, intent);
    }

    public static void cancelNotification(Context context, int id) {
        NotificationManagerCompat.from(context).cancel(id);
    }

    private void notify(int id, int icon, String title, String text, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT makes a repeat with the same request code refresh the stored intent;
        // FLAG_IMMUTABLE exists from API 23 on, hence the check.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Using id as the request code keeps one PendingIntent per notification, so different
        // topics do not overwrite each other's intents.
        PendingIntent pi = PendingIntent.getActivity(context, id, intent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, createChannel())
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pi)
                .setAutoCancel(true);
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }

    private String createChannel() {
        // Channels exist from API 26 on. Creating a channel that already exists only updates it,
        // so calling this before every notification adds no duplicates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, "Уведомления", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Returned on every version; NotificationCompat ignores the channel id below API 26.
        return CHANNEL_ID;
    }
}
