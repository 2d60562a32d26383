/*
 * Sends requests to the help-desk server. Each public call builds a path and, for POSTs, a
 * hand-built JSON body, then passes them to request. request runs the HTTP exchange on one
 * background thread and posts the outcome to the main looper. Because the executor has a single
 * thread, requests complete in the order they were issued. tagEvent passes no callback, so its
 * outcome only reaches the debug log.
 */
package com.alvolor.helpchatter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Calls to the help-desk server at the URL given to Helpchatter.init. Requests run one at a time
 * off the main thread; each callback gets whether the server answered 200, and the body or the
 * error, on the main thread.
 */
public class ServerApiHelper {

    public interface ResponseCallback {
        void onResponse(boolean isSuccess, String data);
    }

    private static ServerApiHelper instance;

    /**
     * One worker thread: calls never overlap, and a slow request delays every later one.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static ServerApiHelper getInstance() {
        if (instance == null) {
            instance = new ServerApiHelper();
        }
        return instance;
    }

    /**
     * The callback's data is the JSON array of FAQs: id, title and url.
     */
    public void getFaqInfo(ResponseCallback callback) {
        request("GET", "/faqs", null, callback);
    }

    /**
     * The callback's data is the JSON array of the conversation's messages.
     */
    public void getMessages(ResponseCallback callback) {
        request("GET", "/messages", null, callback);
    }

    public void addHelpfulVote(int faqId, boolean helpful, ResponseCallback callback) {
        // helpful is a boolean, so concatenating it yields the JSON literal true or false.
        request("POST", "/faqs/" + faqId + "/vote", "{\"helpful\":" + helpful + "}", callback);
    }

    public void tagEvent(String name, String jsonData) {
        // JSONObject.quote escapes and quotes the name. jsonData is inserted unchanged, so it must
        // already be valid JSON.
        request("POST", "/events", "{\"name\":" + JSONObject.quote(name) + ",\"data\":" + jsonData + "}", null);
    }

    /**
     * Sends the survey's result: the star rating that the stored message holds.
     */
    public void ratingConversation(int id, long timestamp, ResponseCallback callback) {
        // The star rating is read from MessageStore when this is called, so the stored message
        // must be updated first. The id must belong to a message in the store.
        int starRating = MessageStore.getInstance().getMessage(id).getStarRating();
        // Locale.US keeps %d in ASCII digits. For example, timestamp 5 and rating 4 give
        // {"timestamp":5,"starRating":4}.
        String body = String.format(Locale.US, "{\"timestamp\":%d,\"starRating\":%d}", timestamp, starRating);
        request("POST", "/messages/" + id + "/rating", body, callback);
    }

    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) Helpchatter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    private void request(String method, String path, String body, ResponseCallback callback) {
        // The server URL is read on the calling thread when the call is made, not when the request
        // runs.
        String url = Helpchatter.getInstance().getServerUrl() + path;
        executor.execute(() -> {
            boolean isSuccess = false;
            String data;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                // Only 200 counts as success. Any other code, such as 201 or 404, is reported as a
                // failure, with the error body as data.
                isSuccess = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                // getErrorStream can return null. read then returns null, and the callback gets
                // null data.
                data = read(isSuccess ? connection.getInputStream() : connection.getErrorStream());
                connection.disconnect();
            } catch (IOException e) {
                // On a connection or read failure, the callback gets false and the exception's
                // text.
                data = e.toString();
            }
            Helpchatter.getInstance().debugLog(method + " " + path + ": isSuccess=" + isSuccess);
            if (callback != null) {
                // The posted lambda needs effectively final values, and isSuccess and data are
                // reassigned above, so they are copied first.
                boolean result = isSuccess;
                String resultData = data;
                new Handler(Looper.getMainLooper()).post(() -> callback.onResponse(result, resultData));
            }
        });
    }

    /**
     * Reads the whole stream into memory in 4096-byte chunks, closes it, and decodes the bytes as
     * UTF-8. A null stream gives null.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        try (InputStream input = in) {
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return out.toString("UTF-8");
    }
}
