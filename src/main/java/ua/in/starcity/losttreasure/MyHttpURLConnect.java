package ua.in.starcity.losttreasure;

import android.app.ProgressDialog;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One request to the quest server. The pairs given to add() are POSTed as name=value&... to the
 * address in R.string.urlserver. Values go as given: callers URL-encode free text themselves.
 */
public class MyHttpURLConnect {

    Context context;
    StringBuilder params = new StringBuilder();
    ProgressDialog dialog;

    public MyHttpURLConnect(Context context) {
        this.context = context;
    }

    public void add(String name, String value) {
        if (params.length() > 0) params.append('&');
        params.append(name).append('=').append(value);
    }

    /**
     * Runs in doInBackground. Returns the reply text, or null when the server can't be reached.
     */
    public String query() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.urlserver)).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(params.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) answer.write(buffer, 0, n);
                return answer.toString("UTF-8");
            }
        } catch (IOException e) {
            return null;
        }
    }

    public void MyDialogStart() {
        dialog = ProgressDialog.show(context, null, "Связь с сервером...", true);
    }

    public void MyDialogStop() {
        if (dialog != null) dialog.dismiss();
    }
}
