/*
 * Asks Google Play to show its in-app review prompt over the Unity activity and reports the
 * outcome to Unity as messages sent to the HCFrameworkReceiver object. A lazily created singleton
 * holds the Context that init stores. showReviews reads that context, so init must run before
 * showReviews. The review runs as two asynchronous steps: requestReviewFlow obtains a ReviewInfo,
 * and on success launchReviewFlow shows the prompt with it. Completion or failure is passed back
 * to Unity from the listeners.
 */
package com.alvolor.hcframework.googleInAppReviews;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.alvolor.hcframework.utils.Utilities;

/**
 * Use the In-App Reviews API to prompt users to review your app within your app.
 */
public class GoogleInAppReviews {

    private static final String UNITY_RECEIVER_OBJECT_NAME = "HCFrameworkReceiver";
    private static final String TAG = "HCFramework";

    /**
     * Shared instance whose context field the static showReviews reads; it stays null until
     * getInstance first runs.
     */
    private static GoogleInAppReviews instance;
    private Context context;

    public static GoogleInAppReviews getInstance() {
        if (instance == null) {
            instance = new GoogleInAppReviews();
        }

        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    public static void showReviews() {
        // Below API 21 the feature is reported as unsupported through OnGoogleInAppReviewsFailed,
        // and no review request is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnGoogleInAppReviewsFailed", "No support for the feature, please use  Android 5.0 (API level 21) or higher.");
            return;
        }

        // Built from the context that init stored on the singleton, since this static method has
        // no context of its own.
        ReviewManager manager = ReviewManagerFactory.create(GoogleInAppReviews.getInstance().context);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(@NonNull Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    // We can get the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    // The prompt is launched on the Unity activity rather than the stored context,
                    // because launchReviewFlow needs an Activity.
                    Task<Void> flow = manager.launchReviewFlow(Utilities.getInstance().getUnityActivity(), reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // Sent whenever the launch task finishes, because this listener does
                            // not check task.isSuccessful.
                            Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnGoogleInAppReviewsComplete", "");
                            Log.i(TAG, "Google In-App Reviews Complete");
                        }
                    });
                } else {
                    Exception exception = task.getException();
                    // A failed request with no exception sends no message, so Unity hears nothing
                    // back in that case.
                    if (exception != null) {
                        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnGoogleInAppReviewsFailed", exception.toString());
                        exception.printStackTrace();
                    }
                }
            }
        });
    }

}
