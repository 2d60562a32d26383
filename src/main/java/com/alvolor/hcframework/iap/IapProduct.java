/*
 * Wraps one billing product id and fetches its store details and localized price, using either the
 * ProductDetails query or the older SkuDetails query as the caller chooses. The object is the
 * listener for both query kinds. A query method sets isBusy and calls the BillingClient. The
 * matching response callback then stores the details whose id equals productId, copies the price
 * fields, and clears isBusy. Callers check isPriceReady before reading localizedPrice,
 * localizedPriceText and priceCurrencyCode. getOfferToken reads productDetails, so it needs a
 * successful ProductDetails query first.
 */
package com.alvolor.hcframework.iap;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class IapProduct implements ProductDetailsResponseListener, SkuDetailsResponseListener {
    private static final String TAG = "HCFramework";

    private final BillingClient billingClient;
    /**
     * Picks one-time (INAPP) or subscription (SUBS) product types in both query kinds.
     */
    private final boolean isInApp;

    /**
     * Set just before each query is sent and cleared in the response callback. While it is set,
     * further queries of either kind return at once, so each object has at most one request in
     * flight.
     */
    private boolean isBusy;

    // In-App Product
    public String productId;
    public ProductDetails productDetails;

    // Price
    public boolean isPriceReady;
    /**
     * Price in micros as given by the billing library, so 1990000 means 1.99 in priceCurrencyCode.
     */
    public long localizedPrice;
    public String localizedPriceText;
    public String priceCurrencyCode;

    // Deprecated SKU details
    public SkuDetails skuDetails;

    public IapProduct(BillingClient billingClient, String productId, boolean isInApp) {
        this.billingClient = billingClient;
        this.productId = productId;
        this.isInApp = isInApp;
    }

    /**
     * true selects the ProductDetails query and false the SkuDetails query; results land in
     * productDetails or skuDetails respectively.
     */
    public void queryDetailsAsync(boolean queryProductDetails)
    {
        if (queryProductDetails) {
            queryProductDetailsAsync();
        } else {
            querySkuDetailsAsync();
        }
    }

    private void queryProductDetailsAsync() {
        if (isBusy) {
            return;
        }

        String productType = isInApp ? BillingClient.ProductType.INAPP : BillingClient.ProductType.SUBS;
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId).setProductType(productType).build();
        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(product);
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList).build();
        isBusy = true;
        // Passing this as the listener routes the result to onProductDetailsResponse.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, this);
    }

    @Override
    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> list) {
        // Only the entry whose id matches productId is stored; other entries are ignored.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list.size() > 0) {
            // If several entries carry productId, each is applied in turn and the last one wins.
            for (ProductDetails details : list) {
                if (this.productId.equals(details.getProductId())) {
                    this.productDetails = details;
                    updateProductDetails(details);
                }
            }
            // Logged as success even when no entry matched, in which case productDetails and the
            // price fields keep their earlier values.
            Log.i(TAG, "Query product details success");
        } else {
            Log.w(TAG, "Failed to query product details! ProductId=" + this.productId
                    + ",message=" + billingResult.getDebugMessage());
        }
        // Cleared on both the success and failure paths, so a later query can still be sent after
        // a failure.
        isBusy = false;
    }

    private void querySkuDetailsAsync() {
        if (isBusy) {
            return;
        }

        List<String> skuList = new ArrayList<>();
        skuList.add(productId);
        String productType = isInApp ? BillingClient.SkuType.INAPP : BillingClient.SkuType.SUBS;
        SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder()
                .setSkusList(skuList).setType(productType).build();
        isBusy = true;
        billingClient.querySkuDetailsAsync(skuDetailsParams, this);
    }

    @Override
    public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> list) {
        // Unlike the ProductDetails callback, this list may be null, hence the extra check before
        // reading it.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null && list.size() > 0) {
            for (SkuDetails details : list) {
                if (this.productId.equals(details.getSku())) {
                    this.skuDetails = details;
                    updateSkuDetails(details);
                }
            }
            Log.i(TAG, "Query sku details success");
        } else {
            Log.w(TAG, "Failed to query sku details! ProductId=" + this.productId
                    + ",message=" + billingResult.getDebugMessage());
        }
        isBusy = false;
    }

    /**
     * A one-time offer wins and returns early. Otherwise every pricing phase of every subscription
     * offer is copied in turn, so the price kept is the last phase of the last offer: offers A
     * [free trial, 4.99] and B [9.99] leave 9.99. With neither kind present, isPriceReady is left
     * unchanged.
     */
    private void updateProductDetails(ProductDetails details) {
        // One time purchase
        ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails =
                details.getOneTimePurchaseOfferDetails();
        if (oneTimePurchaseOfferDetails != null) {
            this.localizedPrice = oneTimePurchaseOfferDetails.getPriceAmountMicros();
            this.localizedPriceText = oneTimePurchaseOfferDetails.getFormattedPrice();
            this.priceCurrencyCode = oneTimePurchaseOfferDetails.getPriceCurrencyCode();
            this.isPriceReady = true;
            return;
        }
        // Subscription purchase
        List<ProductDetails.SubscriptionOfferDetails> offerDetailsList =
                details.getSubscriptionOfferDetails();
        if (offerDetailsList != null) {
            for (ProductDetails.SubscriptionOfferDetails offer : offerDetailsList) {
                ProductDetails.PricingPhases pricingPhases = offer.getPricingPhases();
                for (ProductDetails.PricingPhase phase : pricingPhases.getPricingPhaseList()) {
                    this.localizedPrice = phase.getPriceAmountMicros();
                    this.localizedPriceText = phase.getFormattedPrice();
                    this.priceCurrencyCode = phase.getPriceCurrencyCode();
                    this.isPriceReady = true;
                }
            }
        }
    }

    /**
     * The SKU path copies the price straight from SkuDetails, where getPrice supplies the
     * formatted text.
     */
    private void updateSkuDetails(SkuDetails details)
    {
        this.localizedPrice = details.getPriceAmountMicros();
        this.localizedPriceText = details.getPrice();
        this.priceCurrencyCode = details.getPriceCurrencyCode();
        this.isPriceReady = true;
    }

    /**
     * Returns the first non-empty offer token among the subscription offers. It returns an empty
     * string for one-time products or when none is found. productDetails must already be set by a
     * successful ProductDetails query.
     */
    public String getOfferToken() {
        List<ProductDetails.SubscriptionOfferDetails> offerDetailsList =
                this.productDetails.getSubscriptionOfferDetails();
        if (offerDetailsList != null) {
            for (ProductDetails.SubscriptionOfferDetails offer : offerDetailsList) {
                String offerToken = offer.getOfferToken();
                if (!offerToken.isEmpty()) {
                    return offerToken;
                }
            }
        }

        // Return empty token if failed to get offer token
        return "";
    }

}
