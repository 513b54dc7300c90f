// Stand-in for the channel SDK's HTTP client, which can't be had here: a real GET, answered on the
// main thread. The system property gameservice, when set, replaces the URL's scheme and host.
package com.evdelix.union.dl_common.common;

import android.os.AsyncTask;

import com.evdelix.union.dl_common.network.interfaces.HttpCallback;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestManager {

    public static void requestNormal(String url, Map<String, Object> params, final HttpCallback<JSONObject> callback) {
        String service = System.getProperty("gameservice");
        if (service != null && !service.isEmpty()) {
            url = url.replaceFirst("^[a-z]+://[^/]+", service);
        }
        final StringBuilder query = new StringBuilder(url);
        for (Map.Entry<String, Object> e : params.entrySet()) {
            query.append(query.indexOf("?") < 0 ? '?' : '&').append(e.getKey()).append('=')
                    .append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
        }
        new AsyncTask<Void, Void, Void>() {
            int code;
            String msg;
            JSONObject body;

            @Override
            protected Void doInBackground(Void... v) {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(query.toString()).openConnection();
                    code = conn.getResponseCode();
                    msg = conn.getResponseMessage();
                    if (code == 200) {
                        try (InputStream in = conn.getInputStream()) {
                            body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        } catch (JSONException e) {
                            body = null;
                        }
                    }
                } catch (IOException e) {
                    code = -1;
                    msg = e.getMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                if (code == 200) {
                    callback.onSuccess(body);
                } else {
                    callback.onFail(code, msg);
                }
            }
        }.execute();
    }
}
