/*
 * Copies the body of a URL to a local file behind a DialogTask spinner and reports through
 * onComplete whether it worked. compute returns 1 only after the whole body is written; any
 * non-200 status or exception yields 0, which onResult maps to false.
 */
package com.oblazo.wandcam.util;

import android.content.Context;
import android.util.Log;

import com.oblazo.wandcam.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class FileDownloader {

    public abstract void onComplete(boolean success);

    public FileDownloader (Context context, final String url, final String destPath)
    {
        new DialogTask(context, context.getString(R.string.downloading)) {

            @Override
            public Integer compute() {

                int count;

                InputStream input = null;
                OutputStream output = null;
                HttpURLConnection connection = null;

                try {
                    URL urlObj = new URL(url);
                    connection = (HttpURLConnection) urlObj.openConnection();
                    // Connecting may take up to 30 seconds and each read may wait up to 120
                    // seconds before an exception ends the download as a failure.
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(120000);
                    connection.connect();

                    // handle a 404, etc response
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return 0;
                    }

                    // download the file
                    input = connection.getInputStream();
                    // FileOutputStream creates or truncates destPath, so a failure midway leaves a
                    // partial file there.
                    output = new FileOutputStream(destPath);

                    byte data[] = new byte[4096];
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                } catch (Exception e) {
                    Log.e("DownloadFile", e.toString());
                    return 0;
                } finally {
                    // Runs on the early return and on exceptions too; output is closed before
                    // input, and a close error is ignored and does not change the result.
                    try {
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();
                    } catch (IOException ignored) {
                    }

                    if (connection != null)
                        connection.disconnect();
                }
                return 1;
            }

            @Override
            public void onResult(Integer result) {
                onComplete (result == 1);
            }
        };

    }
}
