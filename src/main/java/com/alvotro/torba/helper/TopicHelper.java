/*
 * Holds a Context for downloading a topic's torrent. downloadTorrent needs that Context to be a
 * MainActivity and logs a warning otherwise. It asks PermUtil to run the callback from
 * getTorrentCallback once writing to external storage is allowed.
 */
package com.alvotro.torba.helper;

import android.content.Context;

import com.orhanobut.logger.Logger;
import com.alvotro.torba.entity.TopicInfo;
import com.alvotro.torba.ui.MainActivity;

public class TopicHelper {

    private final Context ctx;

    public TopicHelper(Context ctx) {
        this.ctx = ctx;
    }

    private void downloadTorrent(TopicInfo info) {
        if (!(ctx instanceof MainActivity)) {
            Logger.w("Download torrent error: context has wrong type");
            return;
        }

        PermUtil.getInstance().runIfAllowed((MainActivity) ctx, "android.permission.WRITE_EXTERNAL_STORAGE", getTorrentCallback(info));
    }

    private Runnable getTorrentCallback(TopicInfo info) {
        return new Runnable() {
            @Override
            public void run() {

            }
        };
    }
}
