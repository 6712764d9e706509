/*
 * An AsyncTask whose worker drives a progress dialog through string command pairs: publishUpdate
 * sends a command from the background thread, and onProgressUpdate acts on it on the UI thread.
 * start stores the context the dialog needs before executing.
 */
package com.oblazo.wandcam.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.oblazo.wandcam.R;

public class ProgressTask extends AsyncTask<String, String, Integer> {

    public Context context;
    protected ProgressDialog progressDialog;

    // Subclasses supply the background work
    @Override
    protected Integer doInBackground(String... params) {
        throw new AbstractMethodError();
    }

    @Override
    protected void onPreExecute() { }

    @Override
    protected void onProgressUpdate(String... params) {
        // params[0] names the command and params[1] its value; unknown commands are ignored, and
        // errors such as closeDialog before any dialog or a non-numeric progress value are
        // swallowed.
        String command = params[0];
        String param = params[1];
        try {
            if (command.equals("showSpinner"))
                showDialog(context.getResources().getString(R.string.wait), param, ProgressDialog.STYLE_SPINNER);
            else if (command.equals("showPercent"))
                showDialog(context.getResources().getString(R.string.wait), param, ProgressDialog.STYLE_HORIZONTAL);
            else if (command.equals("closeDialog"))
                progressDialog.dismiss();
            else if (command.equals("updateProgress"))
                progressDialog.setProgress(Integer.parseInt(param));
        } catch (Exception ex) { }
    }

    public void start(Context context)
    {
        this.context = context;
        execute("");
    }

    protected void publishUpdate(String command, String param)
    {
        this.publishProgress(command, param);
    }

    private void showDialog (String title, String message, int progressStyle)
    {
        // Each show command builds a new dialog and replaces the field, so a later closeDialog
        // dismisses only the newest one.
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(progressStyle);
        progressDialog.setMax(100);

        progressDialog.show();
    }
}
