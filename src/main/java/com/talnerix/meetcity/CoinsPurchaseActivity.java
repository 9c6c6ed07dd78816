/*
 * Lists the in-app billing coin packs and runs a purchase from click through provisioning.
 * onCreate starts IabHelper setup; success queries SKU details into a CoinsRateAdapter, and
 * failure shows the error panel. onResume loads the user's Person into personSender. A click first
 * stores a CoinsTransaction, then launches the purchase flow. The result returns through
 * onActivityResult to the purchase listener, which records the outcome and consumes the item; the
 * consume listener then credits coins.
 */
package com.talnerix.meetcity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.talnerix.meetcity.adapters.CoinsRateAdapter;
import com.talnerix.meetcity.model.CoinRate;
import com.talnerix.meetcity.model.CoinsTransaction;
import com.talnerix.meetcity.model.Person;
import com.talnerix.meetcity.model.PersonsListener;
import com.talnerix.meetcity.utils.billing.IabHelper;
import com.talnerix.meetcity.utils.billing.IabResult;
import com.talnerix.meetcity.utils.billing.Inventory;
import com.talnerix.meetcity.utils.billing.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CoinsPurchaseActivity extends AppCompatActivity implements CoinsRateAdapter.OnProductClick, PersonsListener {
    @BindView(R.id.llLoader) LinearLayout llLoader;
    @BindView(R.id.llError) LinearLayout llError;
    @BindView(R.id.tvErrorMessage) TextView tvErrorMessage;
    @BindView(R.id.llEmptyList) LinearLayout llEmptyList;
    @BindView(R.id.llNoInternet) LinearLayout llNoInternet;
    @BindView(R.id.btnContinue) Button btnContinue;
    @BindView(R.id.rvItems) RecyclerView rvItems;
    @BindView(R.id.tvPrivacy) TextView tvPrivacy;

    private LinearLayoutManager lm;

    Activity activity = this;
    private String TAG = Constants.TAG;
    private CoinsRateAdapter adapter = null;
    private IabHelper mHelper;
    /**
     * These SKU ids are queried for product details, and are also the keys the consume listener
     * maps to 100, 500 and 1000 coins.
     */
    private List<String> additionalSkuList = Arrays.asList("1", "2", "3");
    /**
     * This request code is passed to launchPurchaseFlow so that handleActivityResult can recognise
     * the returning result.
     */
    private int RC_REQUEST = 10001;
    private DatabaseReference db;
    private String senderID;
    /**
     * Shared between the click handlers and the purchase listener; the record from the latest
     * click is the one later updated.
     */
    private CoinsTransaction transaction;
    /**
     * Filled asynchronously by senderListener; the consume listener reads it for the user id and
     * current coin total.
     */
    private Person personSender;

    private Query senderQuery;
    private ValueEventListener senderListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coins_purchase);

        ButterKnife.bind(this);

        // This reference is used only for push().getKey(), which creates unique transaction ids on
        // the client.
        db = Utils.getDB().child(Constants.FIREBASE_COINS_TRANSACTIONS_TABLE);

        mHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        // Setup is asynchronous; either the error panel or the product list is shown once it
        // reports back.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    llLoader.setVisibility(View.GONE);
                    llError.setVisibility(View.VISIBLE);
                    tvErrorMessage.setText(result.getMessage());

                    Toast.makeText(activity, "Problem setting up In-app Billing: " + result, Toast.LENGTH_SHORT).show();
                } else {
                    // IAB is set up, load the products.
                    if (mHelper == null) {
                        Toast.makeText(activity, "Problem setting up In-app Billing: " + "Can't load products!", Toast.LENGTH_LONG).show();
                        return;
                    }

                    loadProducts();
                }
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onResume() {
        super.onResume();

        Utils.checkInternet(activity);
        Utils.checkGPS(activity);

        // Without a connection the user record is not loaded; the offline panel is shown and
        // Continue is disabled instead.
        if (Utils.isNetworkConnected(activity)) {
            onPersonsUpdate();
        } else {
            showNoInternet();
        }
    }

    @Override
    public void onPersonsUpdate() {
        // Each resume attaches a fresh listener; it is removed only in onDestroy.
        senderID = Utils.getFirebaseUserId();

        senderListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                personSender = dataSnapshot.getValue(Person.class);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        senderQuery = Utils.getDB().child(Constants.FIREBASE_USERS_DB).child(senderID);
        senderQuery.addValueEventListener(senderListener);
    }

    private void loadProducts() {
        try {
            // The true argument asks for SKU details of the listed ids; if another async operation
            // is running, the exception is only printed and the loader stays visible.
            mHelper.queryInventoryAsync(true, additionalSkuList, null, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    List<CoinRate> rates = new ArrayList<>();

                    // One CoinRate is built per listed id, in list order, so rates is empty only
                    // when the id list is empty.
                    for (String id: additionalSkuList) {
                        CoinRate coin = new CoinRate();
                        coin.setTitle(inv.getSkuDetails(id).getTitle());
                        coin.setDescription(inv.getSkuDetails(id).getDescription());
                        coin.setPrice(inv.getSkuDetails(id).getPrice());
                        coin.setId(inv.getSkuDetails(id).getSku());

                        rates.add(coin);
                    }

                    llLoader.setVisibility(View.GONE);

                    if (rates.isEmpty()) {
                        rvItems.setVisibility(View.GONE);
                        llEmptyList.setVisibility(View.VISIBLE);
                    } else {
                        llEmptyList.setVisibility(View.GONE);
                        rvItems.setVisibility(View.VISIBLE);

                        lm = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
                        rvItems.setLayoutManager(lm);

                        adapter = new CoinsRateAdapter(activity, rates);
                        rvItems.setAdapter(adapter);
                    }
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    private void showNoInternet() {
        llLoader.setVisibility(View.GONE);
        llNoInternet.setVisibility(View.VISIBLE);
        rvItems.setVisibility(View.VISIBLE);

        btnContinue.setEnabled(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mHelper != null) {
            try {
                // dispose can throw either exception; both are caught so that destruction
                // continues.
                mHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        // Nulling mHelper is the signal the billing callbacks check before doing any more work.
        mHelper = null;

        if (senderQuery != null) { senderQuery.removeEventListener(senderListener); }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing results are handled by the helper; other results fall through to the default
        // handling.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @OnClick(R.id.tvPrivacy)
    public void showPolicy(View view) {
        startActivity(new Intent(activity, PrivacyPolicyActivity.class));
    }

    @OnClick(R.id.btnContinue)
    public void clickContinue(View view) {
        // adapter stays null until products have loaded; after that, the adapter's selected rate
        // is purchased.
        if (adapter == null) {
            Toast.makeText(activity, "Please, select coins for purchase", Toast.LENGTH_SHORT).show();
        } else {
            CoinRate coin = adapter.getSelected();

            // push().getKey() creates a unique id locally without writing anything.
            String transactionID = db.push().getKey();

            // The transaction is saved before the flow starts, so an attempt is on record even if
            // the launch then fails.
            transaction = new CoinsTransaction(transactionID, senderID, coin.getTitle(), coin.getPrice(), coin.getId());
            Utils.saveCoinsTransaction(transaction);

            try {
                // The developer payload is passed as an empty string.
                mHelper.launchPurchaseFlow(activity, coin.getId(), RC_REQUEST, mPurchaseFinishedListener, "");
            } catch (IabHelper.IabAsyncInProgressException e) {
                Log.d(TAG, "onProductClick: " + e.getMessage());
            }
        }
    }

    public void close(View view) {
        finish();
    }

    @Override
    public void onProductClick(CoinRate coin) {
        // This is the same path as clickContinue, but for a rate tapped directly in the list.
        String transactionID = db.push().getKey();

        transaction = new CoinsTransaction(transactionID, senderID, coin.getTitle(), coin.getPrice(), coin.getId());
        Utils.saveCoinsTransaction(transaction);

        try {
            mHelper.launchPurchaseFlow(activity, coin.getId(), RC_REQUEST, mPurchaseFinishedListener, "");
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.d(TAG, "onProductClick: " + e.getMessage());
        }
    }

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // State 2 is set only in memory; it reaches the database together with the later save
            // of 3 or 4, and not at all if mHelper is null.
            transaction.setState(2);

            if (mHelper == null) return;

            if (result.isFailure()) {
                // On failure the transaction is saved with state 4 and the billing message, and
                // nothing is consumed.
                transaction.setState(4);
                transaction.setStateDescription(result.getMessage());
                Utils.saveCoinsTransaction(transaction);

                Toast.makeText(activity, "Error purchasing: " + result, Toast.LENGTH_SHORT).show();
                return;
            } else {
                Log.d(TAG, "Purchase successful." + purchase);

                // On success the order id and state 3 are saved first, then the purchase is
                // consumed so that the same SKU can be bought again.
                transaction.setAndroidTransactionId(purchase.getOrderId());
                transaction.setState(3);
                Utils.saveCoinsTransaction(transaction);

                try {
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isSuccess()) {
                // If we successfully got here, everything's good!
                Log.d(TAG, "Consumption successful. Provisioning." + purchase.getSku());

                int coins = 0;
                // For example, SKU "2" sets coins to 500 and calls addCoinsPerson with the user
                // id, the current total and 500. An unlisted SKU leaves coins at 0, so the toast
                // reports 0.
                switch (purchase.getSku()) {
                    case "1":
                        coins = 100;
                        Utils.addCoinsPerson(personSender.getUserId(), personSender.getCoinsTotal(), 100, "Purchase 100 coins");
                        break;
                    case "2":
                        coins = 500;
                        Utils.addCoinsPerson(personSender.getUserId(), personSender.getCoinsTotal(), 500, "Purchase 500 coins");
                        break;
                    case "3":
                        coins = 1000;
                        Utils.addCoinsPerson(personSender.getUserId(), personSender.getCoinsTotal(), 1000, "Purchase 1000 coins");
                        break;
                }
                Toast.makeText(activity, "We added " + coins + " coins to your account!", Toast.LENGTH_LONG).show();
            } else {
                // handle error
                Log.d(TAG, "Error while consuming: " + result);
            }
            Log.d(TAG, "End consumption flow.");
        }
    };
}
