/*
 * Robolectric tests that GoogleInAppReviews.showReviews reports its outcome to Unity. With
 * ShadowReviewManagerFactory applied to the review library, the flow completes and Unity gets the
 * completion message. Without the shadow, the review library's error reaches Unity as a failure
 * message. Both tests idle the main looper so the asynchronous flow finishes before
 * UnityGame.received is read.
 */
package com.alvolor.hcframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alvolor.hcframework.googleInAppReviews.GoogleInAppReviews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class GoogleInAppReviewsTest {

    @Test
    @Config(shadows = ShadowReviewManagerFactory.class, instrumentedPackages = "com.google.android.play.core.review")
    public void finishedReviewFlowReachesUnity() {
        GoogleInAppReviews.getInstance().init(UnityGame.start());
        GoogleInAppReviews.showReviews();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("HCFrameworkReceiver.OnGoogleInAppReviewsComplete: \n", UnityGame.received());
    }

    @Test
    public void reviewFailureReachesUnity() {
        GoogleInAppReviews.getInstance().init(UnityGame.start());
        GoogleInAppReviews.showReviews();
        shadowOf(Looper.getMainLooper()).idle();

        // No Play Store on this device: the review library's error is what Unity gets.
        String received = UnityGame.received();
        // Only the prefix is checked, because the rest of the library's error text can vary.
        assertTrue(received, received.startsWith("HCFrameworkReceiver.OnGoogleInAppReviewsFailed: "
                + "com.google.android.play.core.review.ReviewException: -1: "));
    }
}
