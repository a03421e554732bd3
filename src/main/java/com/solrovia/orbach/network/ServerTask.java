/*
 * Each instance makes one request and can be executed once, as with any AsyncTask. onPreExecute
 * shows the dialog. doInBackground does the network work off the main thread and returns the
 * parsed JSON or null. onPostExecute, back on the main thread, dismisses the dialog and then
 * either calls onResponse or takes the failure path.
 */
package com.solrovia.orbach.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.solrovia.orbach.R;
import com.solrovia.orbach.utils.MyLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request to the shop's server (R.string.server_url), a GET or a POST of the body, run in the
 * background. The JSON answer reaches onResponse; a failed request shows a toast and calls onFailure.
 */
public abstract class ServerTask extends AsyncTask<Void, Void, JSONObject> {
    private final Context mContext;
    private final String mPath;
    private final JSONObject mBody;
    private final ProgressDialog mProgressDialog;

    public ServerTask(Context context, String path, JSONObject body, boolean showProgress) {
        mContext = context;
        mPath = path;
        mBody = body;
        // The dialog is built here on the caller's thread, so the context must be one that can
        // show dialogs, such as an Activity.
        mProgressDialog = showProgress ? new ProgressDialog(context) : null;
    }

    @Override
    protected void onPreExecute() {
        if (mProgressDialog != null) {
            mProgressDialog.show();
        }
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        try {
            // The path is appended to server_url unchanged, so server_url must end with "/" and
            // callers must encode query values themselves.
            HttpURLConnection connection = (HttpURLConnection) new URL(mContext.getString(R.string.server_url) + mPath).openConnection();
            // A body makes this a POST by enabling output; without one the connection stays a GET.
            if (mBody != null) {
                connection.setDoOutput(true);
                connection.getOutputStream().write(mBody.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            MyLog.d("Request %s failed: %s", mPath, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        try {
            // The return sits inside the try, so only an onResponse that completes skips the
            // toast. A JSONException thrown by onResponse falls through to the same failure path
            // as a null result.
            if (result != null) {
                onResponse(result);
                return;
            }
        } catch (JSONException e) {
            MyLog.d("Answer to %s not understood: %s", mPath, e);
        }
        Toast.makeText(mContext, R.string.server_error, Toast.LENGTH_SHORT).show();
        onFailure();
    }

    protected abstract void onResponse(JSONObject result) throws JSONException;

    protected void onFailure() {
    }
}
