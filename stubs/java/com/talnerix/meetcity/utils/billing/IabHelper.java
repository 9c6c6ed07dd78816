// Stand-in for the Play In-app Billing v3 helper (billing service, plain): setup succeeds, products from stubs/billing/products.json, purchases unpaid unless a test paid the next.
package com.talnerix.meetcity.utils.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Every answer is posted to the main looper and dropped once dispose has run. No call checks for a
 * disposed helper or an operation in progress, so IabAsyncInProgressException is never thrown,
 * unlike the Play helper.
 */
public class IabHelper {
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int IABHELPER_ERROR_BASE = -1000;

    private static final String PRODUCTS_FILE = "stubs/billing/products.json";
    private static boolean nextPurchasePaid;
    private static int orders;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean disposed;

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /** For tests only: the next launchPurchaseFlow is paid. */
    public static void setNextPurchasePaidForTest() {
        nextPurchasePaid = true;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /**
     * querySkuDetails and moreSubsSkus are ignored, and the inventory holds no owned purchases,
     * unlike the Play helper.
     */
    public void queryInventoryAsync(boolean querySkuDetails, final List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                try {
                    JSONArray products = new JSONArray(new String(Files.readAllBytes(Paths.get(PRODUCTS_FILE)),
                            StandardCharsets.UTF_8));
                    for (int i = 0; i < products.length(); i++) {
                        JSONObject p = products.getJSONObject(i);
                        if (moreItemSkus != null && moreItemSkus.contains(p.getString("sku"))) {
                            inventory.skuDetails.put(p.getString("sku"), new SkuDetails(p.getString("sku"),
                                    p.getString("title"), p.getString("description"), p.getString("price")));
                        }
                    }
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_ERROR_BASE, "Error refreshing inventory: " + e);
                }
                listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        final boolean paid = nextPurchasePaid;
        nextPurchasePaid = false;
        post(new Runnable() {
            @Override
            public void run() {
                if (paid) {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                            new Purchase("GPA.0000-0000-0000-" + (++orders), sku));
                } else {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED,
                            "Purchase not paid."), null);
                }
            }
        });
    }

    /**
     * Always false, because launchPurchaseFlow answers its listener directly rather than through
     * an activity result. The Play helper returns true for its own request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku "
                        + purchase.getSku()));
            }
        });
    }

    public void dispose() throws IabAsyncInProgressException {
        disposed = true;
    }

    private void post(final Runnable answer) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) answer.run();
            }
        });
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
    }
}
