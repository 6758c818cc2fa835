/*
 * Downloads a torrent through the ProxyProcessor and stores it in the public Downloads folder
 * under the given title. On Android 10 and later the file is created through MediaStore Downloads.
 * Before that, it is written directly into the Downloads directory after a path check. The
 * returned result holds the file's Uri, or the exception that stopped it.
 */
package com.alvotro.torba.tasks;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.alvotro.torba.App;
import com.alvotro.torba.network.ProxyProcessor;
import com.alvotro.torba.tasks.result.DownloadTaskResult;

import cz.msebera.android.httpclient.HttpResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DownloadTorrentTask extends ProxyResultTask<DownloadTaskResult> {
    private ProxyProcessor pp;
    private String title;
    private String torrentLink;

    public DownloadTorrentTask(ProxyProcessor pp, String title, String torrentLink) {
        this.pp = pp;
        this.title = title;
        this.torrentLink = torrentLink;
    }

    @Override
    protected DownloadTaskResult doInBackground() {
        try {
            // The status code is not checked, so whatever body arrives is saved.
            HttpResponse resp = pp.executeRequest(torrentLink, null, null);
            InputStream input = resp.getEntity().getContent();
            FileOutputStream output = null;
            Uri res = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, title);
                values.put(MediaStore.Downloads.MIME_TYPE, "application/x-bittorrent");
                // MediaStore stores DATE_ADDED in seconds, hence the division of the millisecond
                // clock.
                values.put(MediaStore.Downloads.DATE_ADDED, System.currentTimeMillis() / 1000);
                values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                ContentResolver contentResolver = App.get().getContentResolver();
                res = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                output = (FileOutputStream) contentResolver.openOutputStream(res);
            } else {
                File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File torrentFile = new File(downloadsDir, title);
                // Rejects titles that resolve outside Downloads, such as one starting with ../.
                if (!isInsideDir(downloadsDir, torrentFile))
                    throw new IOException("Invalid file name: " + title);
                res = Uri.fromFile(torrentFile);
                output = new FileOutputStream(torrentFile);
            }
            // Copies in 1 KB chunks until read reports the end of the stream.
            int read;
            byte[] bytes = new byte[1024];
            while ((read = input.read(bytes)) > 0) {
                output.write(bytes, 0, read);
            }
            output.close();
            input.close();
            return new DownloadTaskResult(res);
        } catch (Exception e) {
            return new DownloadTaskResult(e);
        }
    }

    /**
     * Canonical paths resolve .. and symlinks before the comparison. The trailing separator stops
     * a sibling with a longer name from passing: base /s/Download accepts /s/Download/a.torrent
     * but not /s/DownloadX/a.torrent.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }
}
