/*
 * Downloads an update package with a direct request into the given directory and returns its
 * absolute path in the result Bundle under the key path.
 */
package com.alvotro.torba.tasks;

import android.os.Bundle;

import com.alvotro.torba.network.ProxyProcessor;
import com.alvotro.torba.tasks.result.TaskResult;

import cz.msebera.android.httpclient.HttpResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class DownloadUpdateTask extends ProxyResultTask<TaskResult> {
    private final File dir;
    private final String url;
    private final ProxyProcessor pp;

    public DownloadUpdateTask(ProxyProcessor pp, String url, File dir) {
        this.pp = pp;
        this.url = url;
        this.dir = dir;
    }

    @Override
    protected TaskResult doInBackground() {
        try {
            // The status code is not checked before the body is written to disk.
            HttpResponse response = pp.executeRequestDirect(url);
            // The name never depends on the URL, so each download overwrites the previous
            // torba_latest.apk in dir.
            String fileName = getFilename(url);
            File outputFile = new File(dir, fileName);
            InputStream input = response.getEntity().getContent();
            FileOutputStream output = new FileOutputStream(outputFile);
            int read;
            byte[] bytes = new byte[1024];
            while ((read = input.read(bytes)) > 0) {
                output.write(bytes, 0, read);
            }
            output.close();
            input.close();
            Bundle result = new Bundle();
            result.putString("path", outputFile.getAbsolutePath());
            return new TaskResult(null, result);
        } catch (Exception e) {
            return new TaskResult(e);
        }
    }

    /**
     * Ignores its argument and returns one fixed file name.
     */
    private String getFilename(String url) {
        return "torba_latest.apk";
    }
}
