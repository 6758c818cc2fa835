package com.alvotro.torba.helper;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Hands a saved .torrent file to other apps.
 */
public class TorrentOpener {
    static final String TORRENT_MIME = "application/x-bittorrent";

    /**
     * Sends the file with ACTION_SEND through a chooser; the topic title goes as the subject and the
     * page url as the text. The context may be the application, so the chooser starts a new task.
     */
    public static void shareTorrent(Uri torrentUri, String title, String pageUrl, Context context) {
        Uri uri = getReadableUri(context, torrentUri);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(TORRENT_MIME);
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT, pageUrl);
        send.setClipData(ClipData.newRawUri(title, uri));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooser = Intent.createChooser(send, "Отправить торрент-файл");
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * Before Android 10 the file is saved in Downloads and known by a file:// uri, which other apps
     * may not be given from Android 7 on, so it goes through the app's file provider.
     */
    static Uri getReadableUri(Context context, Uri uri) {
        if (!"file".equals(uri.getScheme()) || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return uri;
        }
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(uri.getPath()));
    }
}
