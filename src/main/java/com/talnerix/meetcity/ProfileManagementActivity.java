/*
 * Lets a signed-in user edit their dating profile: the about-me and occupation text, gender, who
 * they are looking for, an Instagram link and up to six photo slots. It listens to the user's
 * record under Constants.FIREBASE_USERS_DB and rebuilds the screen from each snapshot into the
 * shared person field, which every other handler then edits in place. A new photo goes through
 * camera or gallery, then a square crop, a Glide bitmap load, JPEG compression and a Firebase
 * Storage upload, and only then is the slot's file name written into person and saved. Slot
 * clears, drag-and-drop reorders, gender and looking-for changes stay on person until close()
 * saves it.
 */
package com.talnerix.meetcity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.theartofdev.edmodo.cropper.CropImage;
import com.talnerix.meetcity.dialogs.GenderDialog;
import com.talnerix.meetcity.dialogs.LookingForDialog;
import com.talnerix.meetcity.instagram.Instagram;
import com.talnerix.meetcity.instagram.InstagramSession;
import com.talnerix.meetcity.instagram.InstagramUser;
import com.talnerix.meetcity.model.Person;
import com.talnerix.meetcity.model.Photo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Besides being the screen, the activity is the touch and drag listener for the six photo views
 * and receives the results of the gender and looking-for dialogs.
 */
public class ProfileManagementActivity extends AppCompatActivity implements View.OnTouchListener
        , View.OnDragListener, GenderDialog.OnGenderChange, LookingForDialog.OnLookingForChange {

    /**
     * Firebase user id; it keys the database record, the storage folder and the photo URLs.
     */
    private String userID;
    /**
     * Application object; it supplies the Glide request options (rounded corners, sized centre
     * crop) and is the context for the photo loads.
     */
    private MyApplication app;

    @BindView(R.id.etAboutMe)
    EditText etAboutMe;
    @BindView(R.id.etOccupation)
    EditText etOccupation;

    @BindView(R.id.btnAdd1)
    Button btnAdd1;
    @BindView(R.id.btnAdd2)
    Button btnAdd2;
    @BindView(R.id.btnAdd3)
    Button btnAdd3;
    @BindView(R.id.btnAdd4)
    Button btnAdd4;
    @BindView(R.id.btnAdd5)
    Button btnAdd5;
    @BindView(R.id.btnAdd6)
    Button btnAdd6;

    @BindView(R.id.llPhotoLoader)
    LinearLayout llPhotoLoader;

    @BindView(R.id.tvSex)
    TextView tvSex;
    @BindView(R.id.tvLookingFor)
    TextView tvLookingFor;

    @BindView(R.id.tvUnsetInstagram)
    TextView tvUnsetInstagram;

    @BindView(R.id.tvSetInstagram)
    TextView tvSetInstagram;

    @BindView(R.id.ivPhoto1)
    ImageView ivPhoto1;
    @BindView(R.id.ivPhoto2)
    ImageView ivPhoto2;
    @BindView(R.id.ivPhoto3)
    ImageView ivPhoto3;
    @BindView(R.id.ivPhoto4)
    ImageView ivPhoto4;
    @BindView(R.id.ivPhoto5)
    ImageView ivPhoto5;
    @BindView(R.id.ivPhoto6)
    ImageView ivPhoto6;

    /**
     * The "no photo" placeholder view last looked up by onDataChange, setPhoto or unsetPhoto;
     * hideLoader hides whichever one this holds when an upload finishes.
     */
    private ImageView ivPhotoNo;

    /**
     * Target file for a camera capture, created by launchCamera.
     */
    private File file;
    /**
     * Request codes that tell onActivityResult and onRequestPermissionsResult which flow is
     * returning; the cropper's result uses the library's own code.
     */
    private static final int CAMERA_TAKE_REQUEST = 200;
    private static final int PICK_IMAGE_REQUEST = 100;
    private static final int ALL_PERMISSIONS_RESULT = 101;
    /**
     * One-based photo slot (1 to 6) that the last add button chose; view names use it directly,
     * and the person's photo list uses selectedImage - 1.
     */
    private int selectedImage;
    /**
     * FileProvider uri handed to the camera app; onActivityResult passes it to the cropper when
     * the capture returns, because the picture is written to that file and does not come back in
     * the result intent.
     */
    private Uri uri;
    /**
     * Camera and storage permissions the camera path needs; showPhotoDialog adds both to this list
     * each time it runs.
     */
    private ArrayList<String> permissions = new ArrayList<>();
    /**
     * Subset of permissions not yet granted, worked out when the dialog opens and checked again
     * once the permission result arrives.
     */
    private ArrayList<String> permissionsToRequest;
    /**
     * Permissions still denied after the last request; it is cleared before every recount.
     */
    private ArrayList<String> permissionsRejected = new ArrayList<>();

    /**
     * Latest profile from the database listener; null until the first snapshot arrives, which is
     * why the dialog openers and close() check it.
     */
    private Person person;
    /**
     * Query and listener are kept so onDestroy can detach the listener, and so a listener that
     * already exists makes loadUser skip attaching a second one.
     */
    private Query senderQuery;
    private ValueEventListener senderListener;

    /**
     * Instagram client and its session, rebuilt on every snapshot; unsetInstagram resets the
     * session and mAuthListener reads the authorised user from it.
     */
    private Instagram instagram;
    private InstagramSession instagramSession;

    /**
     * Reference to this activity, used as the context in the anonymous listeners, where "this"
     * would mean the listener.
     */
    private Activity activity = this;
    /**
     * Becomes true on the first onActivityResult and is never set back, so from then on loadUser
     * on resume leaves the loader to the crop and upload callbacks.
     */
    private Boolean wasActivityForResult = false;

    /**
     * The six photo views in slot order; onDrag accepts drops only on members of this list.
     */
    private List<ImageView> photosForDragAndDrop;

    /**
     * Order matters: the window flags go before super.onCreate and setContentView, because a
     * window feature must be requested before content is added, and ButterKnife.bind must run
     * before any method that reads a bound view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_managment);

        // Fills every @BindView field and wires the @OnClick methods to their buttons.
        ButterKnife.bind(this);

        Utils.checkInternet(activity);

        // Drag setup comes after binding, because it puts the six bound image views into
        // photosForDragAndDrop.
        setupDragAndDropForPhotos();
        disableDropOnEditText();

        // The Firebase user id is read once here and used for the whole life of the activity.
        userID = Utils.getFirebaseUserId();
        Utils.setPersonIdForCrashlytics(userID);

        FirebaseStorage.getInstance();

        // The application context is cast to MyApplication, so the manifest must declare that
        // class as the application.
        app = (MyApplication) activity.getApplicationContext();
    }

    /**
     * Runs after onCreate and after every return from the camera, gallery, cropper or a dialog
     * activity; loadUser decides whether anything needs doing.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadUser();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching the value listener stops snapshots from reaching a destroyed activity and its
        // views.
        if (senderQuery != null)
            senderQuery.removeEventListener(senderListener);
    }

    /**
     * The first call creates the value listener and attaches it to the user's record; the listener
     * then runs on every change to that record. Later calls only hide the loader, and only while
     * no activity result has come back yet.
     */
    private void loadUser() {

        if (senderListener == null) {
            senderListener = new ValueEventListener() {

                public void onDataChange(DataSnapshot dataSnapshot) {

                    // Each update rebuilds the screen from the stored record. The text fields are
                    // filled only while empty, so an update (an uploaded photo saves the person)
                    // keeps what the user has typed.
                    person = dataSnapshot.getValue(Person.class);
                    // A screen-view event labelled with the person's name and age goes to
                    // analytics on every snapshot, not just the first.
                    Utils.analyticsSendScreen((MyApplication) getApplication(), "Profile management: " + person.getNameAge());

                    if (etAboutMe.length() == 0) etAboutMe.setText(person.getAboutme());
                    if (etOccupation.length() == 0) etOccupation.setText(person.getOccupation());

                    tvSex.setText(person.getGenderText());
                    tvLookingFor.setText(person.getLookingForText());

                    setupInstagram();
                    Log.d(Constants.TAG, "ProfileManagementActivity: " + person.getInstagramUserId());
                    // An empty Instagram user id means no account is linked; the connect view is
                    // shown, otherwise the linked user name is shown.
                    if (person.getInstagramUserId().equals("")) {
                        hideInstagram();
                    } else {
                        showInstagram();
                        tvUnsetInstagram.setText(person.getInstagramUserName());
                    }

                    //set photos
                    ArrayList<Photo> photos = person.getPhotos();

                    // With no photos the loader is hidden at once; otherwise the Glide listeners
                    // below hide it as each load finishes or fails.
                    if(person.getPhotoAmount()==0){
                        llPhotoLoader.setVisibility(View.GONE);
                    }else {

                        int photoId;
                        int photoNoId;
                        ImageView ivPhoto;
                        int btnId;

                        // List index i maps to view suffix i + 1: for i = 0 the loop uses
                        // ivPhoto1, ivPhotoNo1 and btnAdd1. Slots that are null or hold
                        // "empty.jpg" are skipped, so their views keep whatever state they already
                        // have.
                        for (int i = 0; i < photos.size(); i++) {

                            Photo photo = photos.get(i);
                            if (photo != null) {
                                String fileName = photos.get(i).getFilename();
                                // "empty.jpg" is the file name that marks an empty slot;
                                // unsetPhoto writes the same value.
                                if (!fileName.equals("empty.jpg")) {

                                    String filePath = Utils.getPhotoUrlFromStorage(userID, fileName);

                                    // Views are found by resource name through
                                    // Utils.getRecourceByName instead of the bound fields, so a
                                    // slot index can be turned into its view.
                                    photoNoId = Utils.getRecourceByName(activity, "id", "ivPhotoNo" + (i + 1));
                                    ivPhotoNo = findViewById(photoNoId);
                                    ivPhotoNo.setVisibility(View.GONE);

                                    photoId = Utils.getRecourceByName(activity, "id", "ivPhoto" + (i + 1));
                                    ivPhoto = findViewById(photoId);
                                    ivPhoto.setVisibility(View.VISIBLE);

                                    Log.d(Constants.TAG, "PHOTO: " + filePath);

                                    // The app context, not the activity, is given to Glide, with a
                                    // reduced-size thumbnail request made first through
                                    // THUMBNAIL_MULTIPLIER.
                                    GlideApp
                                            .with(app)
                                            .load(filePath)
                                            .apply(app.getGlideRoundedCorners())
                                            .listener(new RequestListener<Drawable>() {
                                                @Override
                                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                                    llPhotoLoader.setVisibility(View.GONE);
                                                    // Returning false from both callbacks lets Glide go
                                                    // on and set the image or error drawable into the
                                                    // target; the callbacks only hide the loader.
                                                    return false;
                                                }

                                                @Override
                                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                                    llPhotoLoader.setVisibility(View.GONE);
                                                    return false;
                                                }
                                            })
                                            .thumbnail(Constants.THUMBNAIL_MULTIPLIER)
                                            .into(ivPhoto);

                                    //highlight button
                                    btnId = Utils.getRecourceByName(activity, "id", "btnAdd" + (i + 1));
                                    // setPressed(true) keeps the slot's add button drawn as
                                    // pressed, marking the slot as filled; unsetPhoto sets it back
                                    // to false.
                                    Button btnPhoto = findViewById(btnId);
                                    btnPhoto.setPressed(true);
                                }
                            }
                        }

                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };

            // The listener is attached to the user's own node, and its query is stored for removal
            // in onDestroy.
            senderQuery = Utils.getDB().child(Constants.FIREBASE_USERS_DB).child(userID);
            senderQuery.addValueEventListener(senderListener);
        } else {

            // A resume with the listener already in place fires no new snapshot, so the loader is
            // hidden here, unless an activity result has come back, in which case the crop or
            // upload callbacks hide it.
            if(wasActivityForResult==false) {
                llPhotoLoader.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Each photo view acts as both drag source (through onTouch) and drop target (through onDrag).
     */
    private void setupDragAndDropForPhotos() {
        photosForDragAndDrop = Arrays.asList(ivPhoto1, ivPhoto2, ivPhoto3, ivPhoto4, ivPhoto5, ivPhoto6);
        for (int i = 0; i < photosForDragAndDrop.size(); i++) {
            photosForDragAndDrop.get(i).setOnTouchListener(this);
            photosForDragAndDrop.get(i).setOnDragListener(this);
        }
    }

    /**
     * Listeners that return true consume every drag event, so the text fields never handle a
     * dropped photo's plain-text clip (for example "ivPhoto3") and it is not pasted into the
     * user's text.
     */
    private void disableDropOnEditText() {
        etAboutMe.setOnDragListener(new View.OnDragListener() {
            public boolean onDrag(View v, DragEvent event) {
                return true;
            }
        });
        etOccupation.setOnDragListener(new View.OnDragListener() {
            public boolean onDrag(View v, DragEvent event) {
                return true;
            }
        });
    }

    /**
     * A drag starts on the first touch-down, and the touch is consumed. Other touch actions return
     * false and pass through.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            // Instantiate the drag shadow builder
            View.DragShadowBuilder myShadow = new View.DragShadowBuilder(v);

            // The drag data carries the resource entry name of the dragged view
            ClipData dragData = ClipData.newPlainText("id", v.getResources().getResourceEntryName(v.getId()));

            // Start the drag
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // startDragAndDrop exists from API 24 (N); older devices use the older startDrag.
                // The view itself is passed as local state so onDrag can get the source view back.
                v.startDragAndDrop(dragData, myShadow, v,0);
            } else {
                v.startDrag(dragData, myShadow, v,0);
            }


            return true;

        } else {
            return false;
        }
    }


    /**
     * Only ACTION_DROP does anything: it swaps two slots on screen and in person. Returning true
     * for every event, ACTION_DRAG_STARTED included, keeps each photo view receiving the rest of
     * the drag.
     */
    @Override
    public boolean onDrag(View v, DragEvent event) {


        switch (event.getAction()) {

            case DragEvent.ACTION_DRAG_STARTED:
                break;
            case DragEvent.ACTION_DROP:

                // Gets the view that is being dragged
                View view = (View) event.getLocalState();

                // Drops on views outside the six photos are ignored.
                if (photosForDragAndDrop.contains(v)) {

                    final ImageView from = (ImageView) view;
                    final ImageView to = (ImageView) v;

                    // IDs of the dragged view and of the view it was dropped on
                    ClipData.Item item = event.getClipData().getItemAt(0);
                    String dragDataFrom = item.getText().toString();
                    String dragDataTo = to.getResources().getResourceEntryName(to.getId());

                    // Entry names are turned into zero-based indexes: "ivPhoto4" with "ivPhoto"
                    // removed gives "4", minus 1 gives 3. The source comes from the clip text and
                    // the target from the drop view's own id.
                    int fromViewNumber = Integer.valueOf(dragDataFrom.replace("ivPhoto", "")) - 1;
                    int toViewNumber = Integer.valueOf(dragDataTo.replace("ivPhoto", "")) - 1;

                    Photo fromPhoto = person.getPhoto(fromViewNumber);
                    Photo toPhoto = person.getPhoto(toViewNumber);

                    // A swap happens only when the dragged slot holds a photo; dragging an empty
                    // slot changes nothing, while dropping a filled slot onto an empty one moves
                    // the photo.
                    if (!fromPhoto.isEmpty()) {
                        Drawable drawableTo = to.getDrawable();
                        Drawable drawableFrom = from.getDrawable();
                        to.setImageDrawable(drawableFrom);
                        from.setImageDrawable(drawableTo);
                        // Drawables and model entries are swapped together so the views stay in
                        // line with person; the new order is saved only by close().
                        person.setPhoto(fromViewNumber, toPhoto);
                        person.setPhoto(toViewNumber, fromPhoto);
                    }

                }


                break;

            case DragEvent.ACTION_DRAG_ENTERED:

                break;

            case DragEvent.ACTION_DRAG_EXITED:

                break;

            case DragEvent.ACTION_DRAG_ENDED:

                break;

            default:
                break;

        }
        // true is returned for every action, including the ones with nothing to do.
        return true;
    }

    /**
     * Wrapping the base context with Calligraphy lets the font library apply its fonts to the
     * views this activity inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Saving is the only way out that writes the text fields, the gender and looking-for values,
     * slot clears and photo reorders; finish() runs only after the save call.
     */
    public void close(View v) {

        String aboutMe = etAboutMe.getText().toString();
        String occupation = etOccupation.getText().toString();

        // Saving is blocked while "About me" is empty, or the record has not loaded yet; the
        // occupation may stay empty. All earlier edits to the person are stored in one write here.
        if (aboutMe.length() == 0) {

            etAboutMe.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake));
            Toast.makeText(activity, "Please, fill 'About me' field", Toast.LENGTH_SHORT).show();

        } else if (person != null) {
            person.setAboutme(aboutMe);
            person.setOccupation(occupation);
            Utils.savePerson(person);
            finish();
        }

    }

    /**
     * Each add button records its one-based slot before togglePhoto, which reads selectedImage to
     * find the slot's views.
     */
    @OnClick(R.id.btnAdd1)
    void buttonAdd1(View v) {
        selectedImage = 1;
        togglePhoto();
    }

    @OnClick(R.id.btnAdd2)
    void buttonAdd2(View v) {
        selectedImage = 2;
        togglePhoto();
    }

    @OnClick(R.id.btnAdd3)
    void buttonAdd3(View v) {
        selectedImage = 3;
        togglePhoto();
    }

    @OnClick(R.id.btnAdd4)
    void buttonAdd4(View v) {
        selectedImage = 4;
        togglePhoto();
    }

    @OnClick(R.id.btnAdd5)
    void buttonAdd5(View v) {
        selectedImage = 5;
        togglePhoto();
    }

    @OnClick(R.id.btnAdd6)
    void buttonAdd6(View v) {
        selectedImage = 6;
        togglePhoto();
    }

    /**
     * The dialog opens only after the first snapshot has loaded person; it receives the user id
     * and current gender, and the chosen value returns through onGenderChange.
     */
    @OnClick(R.id.tvSex)
    void changeGender(View v) {
        if(person!=null) {
            GenderDialog dialog = GenderDialog.newInstance(person.getUserId(), person.getGender());
            dialog.show(getSupportFragmentManager(), "dlg_gender");
        }
    }

    /**
     * Choosing the current value does nothing; a new value updates person and the label but is
     * saved only by close().
     */
    @Override
    public void onGenderChange(int gender) {

        if (person.getGender() != gender) {
            person.setGender(gender);
            tvSex.setText(person.getGenderText());
            Toast.makeText(activity, "Gender changed", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Same pattern as the gender dialog, and the result returns through onLookingForChange.
     */
    @OnClick(R.id.tvLookingFor)
    void changeLookingFor(View v) {
        if(person!=null) {
            LookingForDialog dialog = LookingForDialog.newInstance(person.getUserId(), person.getLookFor());
            dialog.show(getSupportFragmentManager(), "dlg_lookingfor");
        }
    }

    /**
     * As with gender, a changed value stays on person until close() saves it.
     */
    @Override
    public void onLookingForChange(int lookingFor) {
        if (person.getLookFor() != lookingFor) {
            person.setLookFor(lookingFor);
            tvLookingFor.setText(person.getLookingForText());
            Toast.makeText(activity, "Looking for changed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loads the cropped image as a bitmap sized and centre-cropped by the app's Glide options,
     * then hands it to setPhoto, which shows and uploads it.
     */
    private void updatePhotoUi(Uri img_uri) {

        GlideApp
                .with(this.activity.getApplicationContext())
                .asBitmap()
                .load(img_uri)
                .apply(app.getGlideCenterCropSized())
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap,
                                                Transition<? super Bitmap> transition) {

                        setPhoto(bitmap);

                    }
                });

    }

    /**
     * Sets wasActivityForResult first, then moves the photo flow forward: a picked or captured
     * image goes to the square cropper, and a successful crop goes to updatePhotoUi.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent result) {

        wasActivityForResult = true;

        switch (requestCode) {

            //gallery
            case PICK_IMAGE_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    // The gallery result's data uri is cropped to a fixed 1:1 ratio, and the
                    // cropper's result returns to this method with
                    // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                    CropImage.activity(result.getData()).setAspectRatio(1, 1).setFixAspectRatio(true).start(this.activity);
                } else {
                    llPhotoLoader.setVisibility(View.GONE);
                }

                break;

            //from camera
            case CAMERA_TAKE_REQUEST:

                // No data is read from the camera result; the cropper gets the file uri that
                // launchCamera stored.
                CropImage.activity(uri).setAspectRatio(1, 1).setFixAspectRatio(true).start(this.activity);

                break;

            //from crop
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:

                // The cropper's result is read before the result code is checked, and it is used
                // only on the OK and error paths; backing out of the cropper hides the loader.
                CropImage.ActivityResult resultCrop = CropImage.getActivityResult(result);

                if (resultCode == RESULT_OK) {

                    Uri resultUri = resultCrop.getUri();
                    updatePhotoUi(resultUri);

                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {

                    llPhotoLoader.setVisibility(View.GONE);

                    Exception error = resultCrop.getError();
                    // On a crop error the loader is hidden and only the error message is logged.
                    Log.d(Constants.TAG, "onActivityResult CROP_IMAGE_ACTIVITY_REQUEST_CODE error: " + error.getMessage());

                } else {
                    llPhotoLoader.setVisibility(View.GONE);
                }

                break;

        }

    }


    /**
     * A slot whose photo view is GONE is empty, so a tap opens the add dialog; a visible photo is
     * cleared instead.
     */
    private void togglePhoto() {

        int photoId = Utils.getRecourceByName(activity, "id", "ivPhoto" + selectedImage);
        ImageView ivPhoto = findViewById(photoId);

        if (ivPhoto.getVisibility() == View.GONE) {
            showPhotoDialog();
        } else {
            unsetPhoto();
        }

    }

    /**
     * requestPermissions is an API 23 (M) method, hence the target annotation.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void showPhotoDialog() {

        //get all permissions needed
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Permissions that are not granted yet are worked out before the dialog shows; the camera
        // choice either requests them or launches the camera.
        permissionsToRequest = findUnAskedPermissions(permissions);

        final CharSequence[] items = {"Capture Photo", "Choose from Gallery", "Cancel"};
        TextView title = new TextView(this);

        // custom dialog title
        title.setText("Add Photo");
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setPadding(10, 10, 10, 10);
        title.setTextSize(20);
        title.setTextColor(getResources().getColor(R.color.colorPrimary));

        // The loader appears as soon as the dialog opens; every branch that ends without an image
        // (cancel, back, no camera, a declined result) hides it again.
        llPhotoLoader.setVisibility(View.VISIBLE);

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this.activity);
        builderSingle.setCustomTitle(title);
        // Closing the dialog with back or an outside tap fires this cancel listener.
        builderSingle.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                llPhotoLoader.setVisibility(View.GONE);
            }
        });

        builderSingle.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                    // Choices are matched by their label text, so the item strings and these
                    // comparisons must change together.
                    if (items[item].equals("Capture Photo")) {

                        if(checkCameraExists()){

                            // With anything missing, the camera starts later from
                            // onRequestPermissionsResult once everything is granted.
                            if (permissionsToRequest.size() > 0) {
                                requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), ALL_PERMISSIONS_RESULT);
                            } else {
                                launchCamera();   
                            }

                        }else{
                            Toast.makeText(activity, "Camera not available.", Toast.LENGTH_SHORT).show();
                            llPhotoLoader.setVisibility(View.GONE);
                        }


                    } else if (items[item].equals("Choose from Gallery")) {

                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        // only images
                        intent.setType("image/*");

                        // The gallery returns to onActivityResult with PICK_IMAGE_REQUEST and its
                        // image uri in the result data.
                        startActivityForResult(intent, PICK_IMAGE_REQUEST);

                    } else if (items[item].equals("Cancel")) {

                        dialog.dismiss();
                        llPhotoLoader.setVisibility(View.GONE);

                    }

            }
        });

        builderSingle.show();
    }

    /**
     * Shows the cropped bitmap in the slot chosen by selectedImage, marks its button and starts
     * the upload for list index selectedImage - 1; slot 2, for example, becomes index 1.
     */
    private void setPhoto(Bitmap bitmap) {

        int photoId = Utils.getRecourceByName(activity, "id", "ivPhoto" + selectedImage);
        int photoNoId = Utils.getRecourceByName(activity, "id", "ivPhotoNo" + selectedImage);

        int btnId = Utils.getRecourceByName(activity, "id", "btnAdd" + selectedImage);

        Log.d(Constants.TAG, "setPhoto: " + photoId);

        ImageView ivPhoto = findViewById(photoId);
        ivPhotoNo = findViewById(photoNoId);
        Button btnPhoto = findViewById(btnId);

        //show image
        ivPhoto.setVisibility(View.VISIBLE);
        ivPhoto.setImageBitmap(bitmap);

        //highlight button
        btnPhoto.setPressed(true);

        // The bitmap is JPEG-compressed at quality 85 into memory and wrapped in a stream for the
        // storage upload.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
        byte[] byteArray = stream.toByteArray();
        ByteArrayInputStream streamToUpload = new ByteArrayInputStream(byteArray);

        setPersonPhotoFromStream(activity, streamToUpload, person.getUserId(), selectedImage - 1, person);

    }

    /**
     * Runs from both upload callbacks; it hides the loader and the placeholder held in ivPhotoNo.
     */
    public void hideLoader() {

        llPhotoLoader.setVisibility(View.GONE);
        ivPhotoNo.setVisibility(View.GONE);

    }

    /**
     * Uploads the stream to "<userId>/<uuid>.jpg" in Firebase Storage. Only after a successful
     * upload is the slot at pos given the file name "<uuid>.jpg" and the whole person object
     * passed to Utils.savePerson.
     */
    public void setPersonPhotoFromStream(Context ctx,
                                         InputStream imageStream,
                                         String userId,
                                         final int pos, final Person person) {

        //create random file name
        final String fileName = UUID.randomUUID().toString();

        // A random UUID gives every upload its own object name, so a new photo never reuses an
        // earlier object's path.
        String filePath = String.format("%s/%s.jpg", userId, fileName);

        FirebaseStorage storage = FirebaseStorage.getInstance();
        // The bucket root comes from the Constants.FIREBASE_STORAGE URL, with the path added below
        // it.
        StorageReference storageRef = storage.getReferenceFromUrl(Constants.FIREBASE_STORAGE);
        //create reference
        StorageReference imageRef = storageRef.child(filePath);
        //upload stream

        imageRef.putStream(imageStream)
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                        // The callback edits the person object passed in, so it changes the
                        // existing Photo at pos instead of building a new one.
                        ArrayList<Photo> photos = person.getPhotos();
                        Photo photo = photos.get(pos);
                        photo.setFilename(String.format("%s.jpg", fileName));
                        photos.set(pos, photo);
                        person.setPhotos(photos);
                        Utils.savePerson(person);

                        hideLoader();

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {

                        // A failed upload hides the loader and logs the error; the slot already
                        // shows the bitmap, but person keeps its old file name.
                        hideLoader();

                        Log.d(Constants.TAG, "setPersonPhotoFromStream upload onFailure: " + exception.toString());

                    }
                });

    }


    /**
     * Empties the chosen slot on screen and puts an "empty.jpg" Photo into person; nothing is
     * deleted from storage, and the change is saved only by close().
     */
    private void unsetPhoto() {

        int photoId = Utils.getRecourceByName(activity, "id", "ivPhoto" + selectedImage);
        int photoNoId = Utils.getRecourceByName(activity, "id", "ivPhotoNo" + selectedImage);

        int btnId = Utils.getRecourceByName(activity, "id", "btnAdd" + selectedImage);

        ImageView ivPhoto = findViewById(photoId);
        ivPhotoNo = findViewById(photoNoId);
        Button btnPhoto = findViewById(btnId);

        //hide image
        ivPhoto.setVisibility(View.GONE);
        ivPhotoNo.setVisibility(View.VISIBLE);


        //unhighlight button
        btnPhoto.setPressed(false);

        // The one-based selectedImage is turned into a list index here, so slot 1 clears index 0.
        person.setPhoto(selectedImage - 1, new Photo("empty.jpg"));

    }


    /**
     * Starts the system camera with EXTRA_OUTPUT set to a new file, so the picture is written to
     * that file instead of coming back in the result.
     */
    private void launchCamera() {

        Intent takePictureIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE
        );

        // The file sits in the root of external storage and is named after the current time in
        // whole seconds, since currentTimeMillis is divided by 1000 before ".jpg" is added.
        file = new File(
                Environment
                        .getExternalStorageDirectory(),
                String.valueOf(System.currentTimeMillis()
                        / 1000) + ".jpg");

        // A content uri from the app's "<package>.fileprovider" authority lets the camera app
        // write to the file, so that provider must be declared and cover this directory.
        uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".fileprovider", file);

        takePictureIntent.putExtra(
                MediaStore.EXTRA_OUTPUT,
                uri);

        // start the image capture Intent
        startActivityForResult(takePictureIntent, CAMERA_TAKE_REQUEST);

    }

    /**
     * Checks only that the device reports a camera feature; permissions are handled separately in
     * showPhotoDialog.
     */
    public boolean checkCameraExists(){
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    //utils
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Builds a new Instagram client, and takes its session, each time a snapshot arrives.
     */
    private void setupInstagram() {

        instagram = new Instagram(this,
                Constants.INSTAGRAM_CLIENT_ID,
                Constants.INSTAGRAM_CLIENT_SECRET,
                Constants.INSTAGRAM_CALLBACK_URL);
        instagramSession = instagram.getSession();

    }


    /**
     * The connect view and the linked-name view are mutually exclusive; exactly one is visible.
     */
    private void hideInstagram() {
        tvSetInstagram.setVisibility(View.VISIBLE);
        tvUnsetInstagram.setVisibility(View.GONE);
    }

    private void showInstagram() {
        tvSetInstagram.setVisibility(View.GONE);
        tvUnsetInstagram.setVisibility(View.VISIBLE);
    }


    public void setInstagram(View v) {

        // instagram is set up with the first snapshot of the record.
        if (instagram != null) {
            instagram.authorize(mAuthListener);
        }

    }

    /**
     * Disconnecting needs confirmation; the dialog cannot be dismissed by tapping outside it.
     */
    public void unsetInstagram(View v) {

        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setTitle(getString(R.string.instagram_disconnect_title))
                .setMessage(getString(R.string.instagram_disconnect_message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.disconnect),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                // Resets the local Instagram session, clears both stored fields
                                // and saves person at once, without waiting for close().
                                instagramSession.reset();
                                person.setInstagramUserId("");
                                person.setInstagramUserName("");
                                Utils.savePerson(person);

                                hideInstagram();


                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.cancel();
                            }
                        })
                .create();
        alertDialog.show();

    }

    /**
     * Result of instagram.authorize: on success, if the session is active, the authorised user's
     * id and name are copied into person and saved straight away.
     */
    private Instagram.InstagramAuthListener mAuthListener = new Instagram.InstagramAuthListener() {
        @Override
        public void onSuccess(InstagramUser instagramUser) {

            showInstagram();

            Log.d(Constants.TAG, "InstagramAuthListener onSuccess: " + instagramSession.isActive());

            // Person fields change only when the session reports itself active, although the
            // linked view is already shown before this check.
            if (instagramSession.isActive()) {

                InstagramUser user = instagramSession.getUser();

                // A null person means no snapshot has loaded, so nothing is saved and the label is
                // not updated.
                if (person != null) {
                    person.setInstagramUserId(user.id);
                    person.setInstagramUserName(user.username);

                    tvUnsetInstagram.setText(person.getInstagramUserName());

                    Utils.savePerson(person);
                }
            }

        }

        @Override
        public void onError(String error) {

            Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();

        }

        @Override
        public void onCancel() {
            Toast.makeText(activity, "OK. Maybe later?", Toast.LENGTH_SHORT).show();
        }

    };


    /**
     * Returns the wanted permissions that Utils.checkPermission reports as not granted, in their
     * input order, including any duplicates in the input.
     */
    private ArrayList findUnAskedPermissions(ArrayList<String> wanted) {

        ArrayList result = new ArrayList();

        for (String perm : wanted) {
            if (!hasPermission(perm)) {
                result.add(perm);
            }
        }

        return result;

    }

    private boolean hasPermission(String permission) {
        return Utils.checkPermission(activity, permission);
    }

    /**
     * Runs after the system permission dialog. Grants are counted again through hasPermission, so
     * the grantResults array is not read.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissionsResult, @NonNull int[] grantResults) {

        switch (requestCode) {
            case ALL_PERMISSIONS_RESULT:
                // The rejected list is rebuilt from scratch on each result so earlier rounds
                // cannot leave entries in it.
                permissionsRejected.clear();
                for (String perm : permissionsToRequest) {
                    if (!hasPermission(perm)) {
                        permissionsRejected.add(perm);
                    }
                }

                Log.d(Constants.TAG, "onRequestPermissionsResult rejected: " + permissionsRejected.size());

                if (permissionsRejected.size() > 0) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        String perm = permissionsRejected.get(0);

                        // Only the first rejected permission is tested: when it is denied and the
                        // system gives no rationale to show, Utils.showCameraRequest is called;
                        // otherwise every rejected permission is requested again.
                        if (!Utils.checkPermission(activity, perm)
                                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                            Utils.showCameraRequest(activity);
                        } else {
                            requestPermissions(permissionsRejected.toArray(new String[permissionsRejected.size()]), ALL_PERMISSIONS_RESULT);
                        }
                    }

                } else {
                   // With every permission granted, the camera starts, continuing the capture the
                   // user chose in the dialog.
                   launchCamera();
                }

        }

    }



}
