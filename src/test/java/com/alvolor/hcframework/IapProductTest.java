/*
 * Tests how IapProduct turns billing answers into its price fields. The first test goes through
 * StandInBillingClient, which reads its products from the file named by a system property. It
 * checks a listed product and the failure log lines for an unlisted id. The other tests call the
 * response handlers directly, with ProductDetails built from JSON strings and with SkuDetails, to
 * cover one-time products, subscription offers and failed answers.
 */
package com.alvolor.hcframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alvolor.hcframework.iap.IapProduct;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.StandInBillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class IapProductTest {

    /**
     * Response code 0 is the billing library's OK code.
     */
    private static final BillingResult OK = BillingResult.newBuilder().setResponseCode(0).build();

    private BillingClient billingClient;

    @Before
    public void setUp() {
        // Set before each test creates its StandInBillingClient.
        System.setProperty("billing.products.file", "stubs/com/android/billingclient/api/products.json");
        billingClient = new StandInBillingClient();
    }

    private static ProductDetails details(String json) throws Exception {
        // Builds ProductDetails from raw JSON through its declared String constructor, made
        // accessible by reflection.
        Constructor<ProductDetails> constructor = ProductDetails.class.getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        return constructor.newInstance(json);
    }

    /**
     * One monthly pricing phase in EUR. Micros are millionths of the currency unit, so 1990000 is
     * 1.99.
     */
    private static String phase(long micros, String text) {
        return "{\"priceAmountMicros\":" + micros + ",\"priceCurrencyCode\":\"EUR\",\"formattedPrice\":\"" + text
                + "\",\"billingPeriod\":\"P1M\",\"recurrenceMode\":1,\"billingCycleCount\":0}";
    }

    /**
     * Subscription JSON with the given offers joined into subscriptionOfferDetails. Title, name
     * and description are fixed one-letter values.
     */
    private static String subscription(String id, String... offers) {
        return "{\"productId\":\"" + id + "\",\"type\":\"subs\",\"title\":\"t\",\"name\":\"n\",\"description\":\"d\","
                + "\"subscriptionOfferDetails\":[" + String.join(",", offers) + "]}";
    }

    /**
     * One offer with the given token, the base plan "base", no tags, and the given phases in
     * order.
     */
    private static String offer(String token, String... phases) {
        return "{\"offerIdToken\":\"" + token + "\",\"basePlanId\":\"base\",\"offerTags\":[],\"pricingPhases\":["
                + String.join(",", phases) + "]}";
    }

    /**
     * Counts the HCFramework log lines that begin with "Failed to query". Within one test the
     * count only grows.
     */
    private static long failures() {
        return ShadowLog.getLogsForTag("HCFramework").stream()
                .filter(log -> log.msg.startsWith("Failed to query")).count();
    }

    @Test
    public void priceComesFromTheStoreAndAnUnlistedIdBlocksNoLaterQuery() {
        IapProduct product = new IapProduct(billingClient, "gems_100", true);
        product.queryDetailsAsync(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(product.isPriceReady);
        assertEquals("gems_100", product.productDetails.getProductId());
        // 1990000 micros is 1.99 EUR, and the text comes from the products file unchanged.
        assertEquals(1990000, product.localizedPrice);
        assertEquals("1,99 €", product.localizedPriceText);
        assertEquals("EUR", product.priceCurrencyCode);

        IapProduct unlisted = new IapProduct(billingClient, "gems_999", true);
        unlisted.queryDetailsAsync(true);
        shadowOf(Looper.getMainLooper()).idle();
        // The unlisted id logs exactly one failure and leaves the product without a price.
        assertEquals(1, failures());
        assertFalse(unlisted.isPriceReady);

        // Querying the same product again still sends a request, which fails again, so the earlier
        // failure does not block later queries.
        unlisted.queryDetailsAsync(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, failures());
    }

    @Test
    public void oneTimePriceComesFirstAndOtherProductsAreIgnored() throws Exception {
        IapProduct product = new IapProduct(billingClient, "gems", true);
        ProductDetails gems = details("{\"productId\":\"gems\",\"type\":\"inapp\",\"title\":\"t\",\"name\":\"n\","
                + "\"description\":\"d\",\"oneTimePurchaseOfferDetails\":" + phase(1990000, "1,99 €") + "}");
        // The subscription "coins" comes first in the list, so the handler has to pick gems by
        // product id, not by position.
        product.onProductDetailsResponse(OK, Arrays.asList(details(subscription("coins", offer("x", phase(1, "x")))), gems));

        assertSame(gems, product.productDetails);
        assertEquals(1990000, product.localizedPrice);
        assertEquals("1,99 €", product.localizedPriceText);
        assertEquals("EUR", product.priceCurrencyCode);
        // A one-time product has no subscription offers, so its offer token is empty.
        assertEquals("", product.getOfferToken());
    }

    @Test
    public void subscriptionTakesTheLastPhaseAndTheFirstOfferToken() throws Exception {
        IapProduct product = new IapProduct(billingClient, "vip", false);
        // Two offers. The first has an empty token and one free phase. The second has a free phase
        // followed by 4,99 €. The asserts show the price taken from the second offer's last phase,
        // 4990000 micros, and the token "trial-token" rather than the empty one.
        product.onProductDetailsResponse(OK, Collections.singletonList(details(subscription("vip",
                offer("", phase(0, "Free")), offer("trial-token", phase(0, "Free"), phase(4990000, "4,99 €"))))));

        assertTrue(product.isPriceReady);
        assertEquals(4990000, product.localizedPrice);
        assertEquals("4,99 €", product.localizedPriceText);
        assertEquals("trial-token", product.getOfferToken());
    }

    @Test
    public void skuPriceIsReadAndAFailedAnswerLeavesNoPrice() throws Exception {
        IapProduct product = new IapProduct(billingClient, "gems", true);
        // Code 6 is the billing library's ERROR. With that code and a null list, no price is set.
        product.onSkuDetailsResponse(BillingResult.newBuilder().setResponseCode(6).build(), null);
        assertFalse(product.isPriceReady);

        // The older SkuDetails format: price_amount_micros 990000 is 0.99 USD, and price is used
        // as the text unchanged.
        product.onSkuDetailsResponse(OK, Collections.singletonList(new SkuDetails("{\"productId\":\"gems\","
                + "\"type\":\"inapp\",\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}")));
        assertTrue(product.isPriceReady);
        assertEquals(990000, product.localizedPrice);
        assertEquals("$0.99", product.localizedPriceText);
        assertEquals("USD", product.priceCurrencyCode);
    }
}
