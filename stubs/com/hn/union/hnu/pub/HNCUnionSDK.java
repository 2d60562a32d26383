// Stand-in for the union SDK's sign-in and custom data, which no registry serves. login succeeds;
// requestCustomData answers with the JSON file that the system property hn.customdata.file names,
// and fails when it is not set or not readable. Each call prints one line; each callback is posted
// to the main looper and prints one line when it runs.
package com.hn.union.hnu.pub;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.hn.union.ad.sdk.platform.IHNCustomListener;
import com.hn.union.hnu.spg.intface.IHNELoginResultListener;
import com.hn.union.hnu.spg.model.UserInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class HNCUnionSDK {

    public static void onMainActivityCreate(Activity activity) {
        System.out.println("HNCUnionSDK onMainActivityCreate");
    }

    public static void login(Activity activity, IHNELoginResultListener listener) {
        System.out.println("HNCUnionSDK login");
        post("login onSuccess", () -> listener.onSuccess(new UserInfo()));
    }

    public static void requestCustomData(Activity activity, IHNCustomListener listener) {
        String file = System.getProperty("hn.customdata.file");
        System.out.println("HNCUnionSDK requestCustomData " + file);
        String data = null;
        try {
            data = file == null ? null : new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Not readable: answered with onFail below.
        }
        String answer = data;
        if (answer != null) {
            post("requestCustomData onSuccess", () -> listener.onSuccess(answer));
        } else {
            post("requestCustomData onFail", () -> listener.onFail("no custom data in " + file));
        }
    }

    private static void post(String callback, Runnable call) {
        new Handler(Looper.getMainLooper()).post(() -> {
            System.out.println("HNCUnionSDK " + callback);
            call.run();
        });
    }
}
