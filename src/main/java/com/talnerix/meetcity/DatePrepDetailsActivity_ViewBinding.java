/*
 * Binds the views of DatePrepDetailsActivity's layout into its fields and hooks one debounced
 * click, on the close button, to close(). All lookups run in one pass inside the constructor, so
 * any missing id or wrong type fails as soon as the binding is made rather than on first use.
 * unbind nulls every bound field, detaches the close listener and forgets the activity; a second
 * call throws.
 */
package com.talnerix.meetcity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

public class DatePrepDetailsActivity_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; null is how a repeated unbind is detected.
   */
  private DatePrepDetailsActivity target;

  /**
   * The close button has no field on the activity, so this reference is the only way unbind can
   * reach it to remove the listener.
   */
  private View viewBtnPrepClose;

  @UiThread
  public DatePrepDetailsActivity_ViewBinding(DatePrepDetailsActivity target) {
    // Uses the window's decor view as root, so the activity's content view must already be set
    // when this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DatePrepDetailsActivity_ViewBinding(final DatePrepDetailsActivity target, View source) {
    this.target = target;

    View view;
    // Each call finds the view by id under source and checks its class, throwing with the quoted
    // field name on failure; the order of these lines only affects which failure is reported
    // first.
    target.tvName = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvName, "field 'tvName'", TextView.class);
    target.tvOccupation = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvOccupation, "field 'tvOccupation'", TextView.class);
    target.tvTime = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvTime, "field 'tvTime'", TextView.class);
    target.tvMapPlace = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvMapPlace, "field 'tvMapPlace'", TextView.class);
    target.tvDuration = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvDuration, "field 'tvDuration'", TextView.class);
    target.tvPhotoAmount = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvPhotoAmount, "field 'tvPhotoAmount'", TextView.class);
    target.tvAboutMe = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvAboutMe, "field 'tvAboutMe'", TextView.class);
    target.tvNote = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvNote, "field 'tvNote'", TextView.class);
    target.tvPlaceTitle = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvPlaceTitle, "field 'tvPlaceTitle'", TextView.class);
    target.tvPlace = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvPlace, "field 'tvPlace'", TextView.class);
    target.tvInstagramPrompt = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvInstagramPrompt, "field 'tvInstagramPrompt'", TextView.class);
    target.tvInstagramUser = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvInstagramUser, "field 'tvInstagramUser'", TextView.class);
    // ImageView fields start here: place and avatar images, then four transport icons bound one by
    // one.
    target.ivPlace = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.ivPlace, "field 'ivPlace'", ImageView.class);
    target.ivAvatar = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.ivAvatar, "field 'ivAvatar'", ImageView.class);
    target.ivTransportDriving = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.ivTransportDriving, "field 'ivTransportDriving'", ImageView.class);
    target.ivTransportWalking = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.ivTransportWalking, "field 'ivTransportWalking'", ImageView.class);
    target.ivTransportBicycling = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.ivTransportBicycling, "field 'ivTransportBicycling'", ImageView.class);
    target.ivTransportPublic = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.ivTransportPublic, "field 'ivTransportPublic'", ImageView.class);
    target.rlFoursquare = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.rlFoursquare, "field 'rlFoursquare'", RelativeLayout.class);
    target.llNote = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.llNote, "field 'llNote'", LinearLayout.class);
    // Container views, a pager, a message list and a RecyclerView, are bound like any other view;
    // their adapters are not touched here.
    target.vpPager = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.vpPager, "field 'vpPager'", ViewPager.class);
    target.lvMessages = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.lvMessages, "field 'lvMessages'", ListView.class);
    target.rvInstagramPhotos = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.rvInstagramPhotos, "field 'rvInstagramPhotos'", RecyclerView.class);
    // The two Instagram controls are bound as LinearLayout, so the layout must declare them as
    // that class or a subclass.
    target.btnInstagramConnect = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.btnInstagramConnect, "field 'btnInstagramConnect'", LinearLayout.class);
    target.btnInstagramDisconnect = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.btnInstagramDisconnect, "field 'btnInstagramDisconnect'", LinearLayout.class);
    target.ivToolbarName = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.ivToolbarName, "field 'ivToolbarName'", TextView.class);
    target.rlPlacePhotoWrapper = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.rlPlacePhotoWrapper, "field 'rlPlacePhotoWrapper'", RelativeLayout.class);
    // Found as a plain View since no field receives it; only the click method uses it.
    view = butterknife.internal.Utils.findRequiredView(source, R.id.btnPrepClose, "method 'close'");
    viewBtnPrepClose = view;
    // The debouncing listener ignores further clicks until a re-enable posted to the main thread
    // runs, so close() is not entered twice by a quick double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // close() takes no View, so the clicked view is dropped here.
        target.close();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    DatePrepDetailsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so the binding reads as unbound even if a later line throws.
    this.target = null;

    // Nulling lets the activity's views be collected after unbinding; any later access to these
    // fields sees null.
    target.tvName = null;
    target.tvOccupation = null;
    target.tvTime = null;
    target.tvMapPlace = null;
    target.tvDuration = null;
    target.tvPhotoAmount = null;
    target.tvAboutMe = null;
    target.tvNote = null;
    target.tvPlaceTitle = null;
    target.tvPlace = null;
    target.tvInstagramPrompt = null;
    target.tvInstagramUser = null;
    target.ivPlace = null;
    target.ivAvatar = null;
    target.ivTransportDriving = null;
    target.ivTransportWalking = null;
    target.ivTransportBicycling = null;
    target.ivTransportPublic = null;
    target.rlFoursquare = null;
    target.llNote = null;
    target.vpPager = null;
    target.lvMessages = null;
    target.rvInstagramPhotos = null;
    target.btnInstagramConnect = null;
    target.btnInstagramDisconnect = null;
    target.ivToolbarName = null;
    target.rlPlacePhotoWrapper = null;

    // Detached after the fields are cleared; without this the listener would keep the activity
    // reachable through its captured target.
    viewBtnPrepClose.setOnClickListener(null);
    viewBtnPrepClose = null;
  }
}
