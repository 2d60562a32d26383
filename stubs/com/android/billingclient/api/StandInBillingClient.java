// Stand-in for the Play billing service, which is not rebuilt: a BillingClient that answers price
// queries from a product catalogue, the JSON array in the file that the Java system property
// billing.products.file names (sample: products.json beside it), each entry in the JSON form that
// ProductDetails and SkuDetails parse. It sits in the library's package to build ProductDetails
// with the library's own JSON constructor. Without a catalogue a query answers BILLING_UNAVAILABLE.
// Nothing can be bought through it: every other member does nothing or answers BILLING_UNAVAILABLE.
// Each query prints one line; each answer is posted to the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

public class StandInBillingClient extends BillingClient {

    private static final BillingResult OK = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
    private static final BillingResult UNAVAILABLE = BillingResult.newBuilder()
            .setResponseCode(BillingResponseCode.BILLING_UNAVAILABLE)
            .setDebugMessage("Nothing can be bought through the billing stand-in.").build();

    private interface Parser<T> {
        T parse(String json) throws JSONException;
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        Set<String> wanted = ((List<?>) params.zza()).stream().map(QueryProductDetailsParams.Product.class::cast)
                .map(product -> product.zza() + "/" + product.zzb()).collect(Collectors.toSet());
        answer("queryProductDetailsAsync", wanted, ProductDetails::new, listener::onProductDetailsResponse);
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        Set<String> wanted = params.getSkusList().stream().map(sku -> sku + "/" + params.getSkuType())
                .collect(Collectors.toSet());
        answer("querySkuDetailsAsync", wanted, SkuDetails::new, listener::onSkuDetailsResponse);
    }

    /**
     * Posts OK with the catalogue's entries whose "productId/type" is wanted, or BILLING_UNAVAILABLE
     * with an empty list when there is no catalogue.
     */
    private static <T> void answer(String call, Set<String> wanted, Parser<T> parser, BiConsumer<BillingResult, List<T>> listener) {
        String file = System.getProperty("billing.products.file");
        List<T> found = new ArrayList<>();
        BillingResult result;
        try {
            if (file == null) {
                throw new IOException("billing.products.file is not set");
            }
            JSONArray catalogue = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            for (int i = 0; i < catalogue.length(); i++) {
                JSONObject entry = catalogue.getJSONObject(i);
                if (wanted.contains(entry.optString("productId") + "/" + entry.optString("type"))) {
                    found.add(parser.parse(entry.toString()));
                }
            }
            result = OK;
        } catch (IOException | JSONException e) {
            found.clear();
            result = BillingResult.newBuilder().setResponseCode(BillingResponseCode.BILLING_UNAVAILABLE)
                    .setDebugMessage("No product catalogue: " + e.getMessage()).build();
        }
        System.out.println("StandInBillingClient " + call + " " + wanted + ": code " + result.getResponseCode()
                + ", " + found.size() + " found");
        BillingResult answer = result;
        new Handler(Looper.getMainLooper()).post(() -> listener.accept(answer, found));
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        System.out.println("StandInBillingClient startConnection");
        new Handler(Looper.getMainLooper()).post(() -> listener.onBillingSetupFinished(OK));
    }

    /**
     * Does nothing here, so the client stays usable afterwards; the real client closes its
     * connection and cannot be reused.
     */
    @Override
    public void endConnection() {
    }

    @Override
    public boolean isReady() {
        // Always true here, even before startConnection or after endConnection, while the real
        // client answers false until setup has finished.
        return true;
    }

    @Override
    public int getConnectionState() {
        // Always CONNECTED here; the real client reports DISCONNECTED before setup and CLOSED
        // after endConnection.
        return ConnectionState.CONNECTED;
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        return UNAVAILABLE;
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return UNAVAILABLE;
    }

    @Override
    public BillingResult showAlternativeBillingOnlyInformationDialog(Activity activity, AlternativeBillingOnlyInformationDialogListener listener) {
        return UNAVAILABLE;
    }

    @Override
    public BillingResult showExternalOfferInformationDialog(Activity activity, ExternalOfferInformationDialogListener listener) {
        return UNAVAILABLE;
    }

    @Override
    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener listener) {
        return UNAVAILABLE;
    }

    /**
     * This and the other empty async members never call their listener, while the real client
     * always answers it.
     */
    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
    }

    @Override
    public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener listener) {
    }

    @Override
    public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener listener) {
    }

    @Override
    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
    }

    @Override
    public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener listener) {
    }

    @Override
    public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener listener) {
    }

    @Override
    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
    }

    @Override
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
    }
}
