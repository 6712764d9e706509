/*
 * Runs compute on a background ProgressTask behind a spinner showing the message, then hands its
 * result to onResult on the UI thread.
 */
package com.oblazo.wandcam.util;

import android.content.Context;

public abstract class DialogTask {

    public abstract Integer compute();
    public abstract void onResult(Integer result);

    /**
     * Work starts as soon as the object is built, so no separate start call is needed.
     */
    public DialogTask (Context context, final String message)
    {
        ProgressTask task = new ProgressTask() {

            @Override
            protected Integer doInBackground(String... strings) {
                publishUpdate("showSpinner", message);
                Integer result = compute();
                publishUpdate("closeDialog", "");
                return result;
            }
            @Override
            protected void onPostExecute(Integer result) {
                onResult(result);
            }
        };

        task.start(context);
    }

}
