/*
 * Shows the signed-in user's own profile: name, occupation, coin total, a ready-to-meet switch and
 * a swipeable photo gallery, with buttons that open settings, history and coin screens. Each
 * onResume starts a background internet probe and calls onSenderUpdate, which attaches a database
 * listener on the user's record. Every data change redraws the views and rebinds the switch and
 * avatar touch handlers. Swipes call getPhotoOnFling, which moves the shared photosPos index and
 * loads that photo. onDestroy removes the last listener and disposes the probe.
 */
package com.talnerix.meetcity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.talnerix.meetcity.extensions.PositionedCropTransformation;
import com.talnerix.meetcity.model.Person;
import com.talnerix.meetcity.model.Photo;
import com.talnerix.meetcity.model.SenderListener;
import com.talnerix.meetcity.utils.RxUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ProfileActivity extends AppCompatActivity implements SenderListener {

    /**
     * Set once in onCreate. Supplies the shared Glide sizing options and the analytics target.
     */
    private MyApplication app;
    private Activity activity = this;

    /**
     * Obtained in onSenderUpdate. getPhotoOnFling uses it to build storage references, so a swipe
     * needs at least one prior data update.
     */
    private FirebaseStorage storage;
    private String senderID;
    /**
     * Latest value read from the database. The switch handler, the swipe handlers and
     * getPhotoOnFling all read this field rather than a captured copy, so they always act on the
     * most recent record.
     */
    private Person senderPerson;
    private ValueEventListener senderListener;
    private Query senderQuery;

    /**
     * Zero-based index of the photo shown in ivAvatar within getNotEmptyPhotos(). The label and
     * the intent extra show it plus one.
     */
    private int photosPos = 0;
    private Disposable disposableData;
    /**
     * Written only by the probe subscriber on the main thread. showInfo reads it.
     */
    private Boolean isInternetAvailable = false;
    /**
     * Written only by the probe subscriber on the main thread. showInfo reads it.
     */
    private Integer networkResponseTime = 0;

    @BindView(R.id.tvUsername) TextView tvUsername;
    @BindView(R.id.tvOccupation) TextView tvOccupation;
    @BindView(R.id.tvCoins) TextView tvCoins;
    @BindView(R.id.ivAvatar) ImageView ivAvatar;
    @BindView(R.id.rlImageWrapper) RelativeLayout rlImageWrapper;
    @BindView(R.id.llLoader) LinearLayout llLoader;
    @BindView(R.id.tvPhotoAmount) TextView tvPhotoAmount;
    @BindView(R.id.btnBuy) ImageButton btnBuy;
    @BindView(R.id.btnHistory) ImageButton btnHistory;
    @BindView(R.id.ivNoInternet) ImageView ivNoInternet;
    @BindView(R.id.swReadyToMeet) SwitchCompat swReadyToMeet;
    @BindView(R.id.tvVersion) TextView tvVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, and super.onCreate follows so
        // the fullscreen flags are in place when the window is built.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Assigns the @BindView fields and the click handlers. It must come after setContentView,
        // because the views are looked up in the inflated layout.
        ButterKnife.bind(this);
        app = (MyApplication) activity.getApplication();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Utils.checkInternet(activity);
        Utils.checkGPS(activity);

        // Each emission is a pair of availability flag and response time. Observing on the main
        // thread keeps writes to the two fields on the same thread as showInfo, which reads them.
        disposableData = RxUtils.getObservableIsInternetAvailable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> {
                    isInternetAvailable = data.first;
                    networkResponseTime = data.second;
                }, Throwable::printStackTrace);

        // Each resume calls onSenderUpdate, which removes the listener held in senderListener,
        // then registers a fresh one and reassigns senderListener and senderQuery. The last pair
        // is removed in onDestroy.
        onSenderUpdate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onResume never ran, so there is no listener to detach.
        if (senderQuery != null) {
            senderQuery.removeEventListener(senderListener);
        }
        // A new subscription is made on every resume, and only the latest one is held here for
        // disposal.
        if (disposableData != null && !disposableData.isDisposed()) {
            disposableData.dispose();
        }
    }

    /**
     * Runs on each resume, and also as the SenderListener callback. It refreshes the storage
     * handle and user id, then swaps the database listener so at most one is attached through this
     * field.
     */
    @Override
    public void onSenderUpdate() {
        storage = FirebaseStorage.getInstance();
        senderID = Utils.getFirebaseUserId();
        Utils.setPersonIdForCrashlytics(senderID);

        if (senderQuery != null) {
            senderQuery.removeEventListener(senderListener);
        }
        senderListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Null when the record is missing or cannot be mapped to Person. That case goes to
                // the toast branch.
                senderPerson = dataSnapshot.getValue(Person.class);
                if (senderPerson != null) {
                    Utils.analyticsSendScreen(app, "Profile: " + senderPerson.getNameAge());

                    tvUsername.setText(senderPerson.getNameAge());
                    tvOccupation.setText(senderPerson.getOccupation());
                    tvCoins.setText(Integer.toString(senderPerson.getCoinsTotal()));
                    swReadyToMeet.setChecked(senderPerson.isReadyToMeet());
                    // A new handler replaces the old one on each update. Toggling writes the whole
                    // current senderPerson back through Utils.savePerson, not only the flag.
                    swReadyToMeet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                senderPerson.setReadytomeet(true);
                            } else {
                                senderPerson.setReadytomeet(false);
                            }
                            Utils.savePerson(senderPerson);
                        }
                    });

                    Log.d(Constants.TAG, "PHOTO: " + senderPerson.getPhotoAmount());
                    Log.d(Constants.TAG, "PHOTO: " + senderPerson.getAvatarFullUrl());

                    // With no photos the avatar view is shown but nothing is loaded into it. No
                    // swipe or tap handler is attached in this branch.
                    if (senderPerson.getPhotoAmount() == 0) {
                        tvPhotoAmount.setText("0");
                        llLoader.setVisibility(View.GONE);
                        ivAvatar.setVisibility(View.VISIBLE);
                    } else {
                        // Example: with 4 photos the label starts at "1/4", matching the avatar
                        // loaded next.
                        tvPhotoAmount.setText(String.format("1/%d", senderPerson.getPhotoAmount()));

                        ivAvatar.setVisibility(View.VISIBLE);
                        ivNoInternet.setVisibility(View.GONE);
                        // Uses the application context so the request is not tied to this
                        // activity's lifecycle. The thumbnail call loads a scaled-down version
                        // first.
                        GlideApp.with(getApplicationContext())
                                .load(senderPerson.getAvatarFullUrl())
                                .apply(RequestOptions.bitmapTransform(new PositionedCropTransformation(1, 0)))
                                .apply(app.getGlideCenterCropSized())
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        llLoader.setVisibility(View.GONE);
                                        ivNoInternet.setVisibility(View.VISIBLE);
                                        // Returning false lets Glide go on with its default
                                        // handling of the target after the loader is hidden.
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        llLoader.setVisibility(View.GONE);
                                        return false;
                                    }
                                })
                                .thumbnail(Constants.THUMBNAIL_MULTIPLIER)
                                .into(ivAvatar);

                        // Swiping right steps back one photo and swiping left steps forward. A tap
                        // opens the full-size viewer.
                        ivAvatar.setOnTouchListener(new OnSwipeTouchListener(activity) {
                            @Override
                            public void onSwipeRight() {
                                getPhotoOnFling(-1);
                            }

                            @Override
                            public void onSwipeLeft() {
                                getPhotoOnFling(1);
                            }

                            @Override
                            public void onClick() {
                                // URLs are built for every non-empty photo, so the index passed on
                                // is photosPos + 1 within this same list.
                                ArrayList<Photo> photos = senderPerson.getNotEmptyPhotos();
                                ArrayList<String> photoUrls = new ArrayList<>();
                                for (Photo photo : photos) {
                                    photoUrls.add(Utils.getPhotoUrlFromStorage(senderID, photo.getFilename()));
                                }
                                // With no non-empty photos the tap does nothing.
                                if (!photoUrls.isEmpty()) {
                                    Intent intent = new Intent(activity, PhotoBigActivity.class);
                                    intent.putExtra(Constants.EXTRA_PERSON_PHOTO_NUM, photosPos + 1);
                                    intent.putStringArrayListExtra(Constants.EXTRA_PERSON_PHOTOS, photoUrls);
                                    startActivity(intent);
                                }
                            }
                        });
                    }
                } else {
                    Toast.makeText(activity, "Can't load user!", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        // The listener stays registered until the next resume replaces it, or onDestroy. It
        // receives the current value once and then every later change.
        senderQuery = Utils.getDB()
                .child(Constants.FIREBASE_USERS_DB)
                .child(senderID);
        senderQuery.addValueEventListener(senderListener);
    }

    /**
     * Moves photosPos by n and clamps it to the list bounds, then fetches that photo. Example:
     * with 3 photos at index 2, n = 1 gives 3, which is clamped back to 2, so the label stays
     * "3/3". At index 0, n = -1 gives -1, which is clamped to 0.
     */
    public void getPhotoOnFling(int n) {
        ArrayList<Photo> photos = senderPerson.getNotEmptyPhotos();
        int photosTotal = photos.size();
        photosPos += n;
        if (photosPos < 0) {
            photosPos = 0;
        }
        if (photosPos >= photosTotal) {
            photosPos = photosTotal - 1;
        }
        // The storage path is the user id followed by the photo filename, resolved under the
        // FIREBASE_STORAGE root.
        String photoPathThumb = senderID + "/" + photos.get(photosPos).getFilename();
        // Copied into a final local so the asynchronous callback shows the position chosen for
        // this fling, even if photosPos changes before it completes.
        final int posDisplay = photosPos + 1;
        StorageReference ref = storage.getReferenceFromUrl(Constants.FIREBASE_STORAGE).child(photoPathThumb);
        // The download URL is resolved asynchronously. Only on success are the image and the label
        // updated, so a failed lookup leaves both unchanged.
        ref.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                GlideApp.with(activity.getApplicationContext())
                        .load(uri.toString())
                        .apply(RequestOptions.bitmapTransform(new PositionedCropTransformation(1, 0)))
                        .into(ivAvatar);
                tvPhotoAmount.setText(String.format("%s/%s", posDisplay, photosTotal));
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so the font attributes in the inflated layouts
        // are applied.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void closeProfile(View view) {
        finish();
    }

    public void showSettings(View view) {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    public void showProfile(View view) {
        Intent intent = new Intent(this, ProfileManagementActivity.class);
        startActivity(intent);
    }

    /**
     * Shows diagnostic details in a long toast. isGPS reflects whether the location monitoring
     * service is currently running.
     */
    public void showInfo(View view) {
        boolean isGPS = Utils.isMyServiceRunning(activity, LocationMonitoringService.class);
        String density = getResources().getString(R.string.density);
        String info = String.format("Screen: %s\nDensity: %s\nAndroid: %s\nGPlay: %s\nDatabase: %s\nGPS service: %s",
                Utils.getScreenSize(activity),
                density,
                Build.VERSION.SDK_INT,
                Utils.getPlayServiceVersion(activity),
                Constants.FIREBASE_DB,
                isGPS);

        // Reads the latest probe result. Before the first emission it is false, so the network
        // lines are left out.
        if (isInternetAvailable) {
            info = String.format("%s\nIs internet: %s\nNetwork response: %sms", info, isInternetAvailable, networkResponseTime);
        }

        Toast.makeText(activity, info, Toast.LENGTH_LONG).show();
    }

    @OnLongClick(R.id.tvVersion)
    public boolean doOnLongClickVersion(View view) {
        // Resets the preference stored under that key to an empty string. The Glide cache is
        // cleared as well.
        Utils.setStringPreference(activity, Constants.EXTRA_SEND_INVITE_GPLACES, "");
        Utils.cleanGlideCache(activity);
        Toast.makeText(activity, "All caches cleared!", Toast.LENGTH_LONG).show();
        // Returning true consumes the long click, so the view takes no further action for it.
        return true;
    }

    public void showHistory(View view) {
        Intent intent = new Intent(this, HistoryActivity.class);
        startActivity(intent);
    }

    /**
     * Three views share this handler: the coin count, the history button and the hint text.
     */
    @OnClick({R.id.tvCoins, R.id.btnHistory, R.id.tvCoinsHint})
    public void showCoinsHistory() {
        Intent intent = new Intent(activity, CoinsHistoryActivity.class);
        startActivity(intent);
    }

    @OnClick(R.id.btnBuy)
    public void buyCoins() {
        Intent intent = new Intent(activity, CoinsPurchaseActivity.class);
        startActivity(intent);
    }
}
