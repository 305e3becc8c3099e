/*
 * Singleton that runs each POST on a cached thread pool and hands the outcome to a ReqCallBack
 * through a Handler on the main looper, so callers get their answer on the main thread, never on
 * the worker. init must run before getInstance, which gives null until then. Each init replaces
 * the instance with a new pool and handler. Each path through the worker posts one callback and
 * then ends.
 */
package com.tortavan.gateway.net;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts JSON to the cloud off the caller's thread and answers on the main thread. A reply whose
 * CloudResult is "0" or absent is a success; any other CloudResult, or an HTTP error status, is a
 * failure with that code; a failed connection or a reply that is not JSON is an error.
 */
public class HttpRequestManager {
    /** JVM system property that points every request at another cloud address. */
    private static final String CLOUD_URL_PROPERTY = "canall.cloud.url";

    private static HttpRequestManager instance;

    private final Handler mainHandler;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private HttpRequestManager(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    public static void init(Context context) {
        instance = new HttpRequestManager(context);
    }

    public static HttpRequestManager getInstance() {
        return instance;
    }

    public void requestPostByAsynWithJson(String url, final String json, final ReqCallBack<String> callBack) {
        // Read on the caller's thread at each call, so setting or clearing the property moves the
        // very next request; when it is set, it replaces url entirely, path included.
        final String target = System.getProperty(CLOUD_URL_PROPERTY, url);
        executor.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
                // Only 200 counts: any other status, even 201 or 204, goes to onReqFailed as its
                // number, such as "400", and the body is not read.
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    mainHandler.post(() -> callBack.onReqFailed(String.valueOf(status)));
                    return;
                }
                String body = read(connection.getInputStream());
                // Throws JSONException when the body is not a JSON object. A missing CloudResult
                // defaults to "0", so {"HourPwd":"k"} succeeds with the whole body, while
                // {"CloudResult":"8"} fails with "8".
                String cloudResult = new JSONObject(body).optString("CloudResult", "0");
                if (cloudResult.equals("0")) {
                    mainHandler.post(() -> callBack.onReqSuccess(body));
                } else {
                    mainHandler.post(() -> callBack.onReqFailed(cloudResult));
                }
            } catch (IOException | JSONException e) {
                mainHandler.post(() -> callBack.onReqError(e));
            }
        });
    }

    /**
     * Reads the whole stream into memory 4096 bytes at a time and closes it; the bytes are decoded
     * as UTF-8, whatever charset the reply declares.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
