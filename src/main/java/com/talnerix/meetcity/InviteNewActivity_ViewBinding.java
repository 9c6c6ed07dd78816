/*
 * Binds InviteNewActivity's views, thirty fields covering the sender's details, the place, the
 * timer and the Instagram section. It also attaches two debounced clicks: refuse runs refuseInvite
 * and accept runs acceptInvite. Everything is looked up once in the constructor, so a layout
 * change that removes or retypes one of these ids fails when the binding is made. unbind reverses
 * both parts and then refuses to run again.
 */
package com.talnerix.meetcity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

public class InviteNewActivity_ViewBinding implements Unbinder {
  /**
   * Non-null only between construction and the first unbind.
   */
  private InviteNewActivity target;

  /**
   * Neither button has a field on the activity; these references exist only so unbind can detach
   * their listeners.
   */
  private View viewBtnRefuse;

  private View viewBtnAccept;

  @UiThread
  public InviteNewActivity_ViewBinding(InviteNewActivity target) {
    // Roots the lookup at the window's decor view, so setContentView must have run before this
    // constructor.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public InviteNewActivity_ViewBinding(final InviteNewActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws with the quoted field name if the id is absent or the view is of another
    // class, so all thirty must exist in the layout.
    target.tvName = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvName, "field 'tvName'", TextView.class);
    target.tvOccupation = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvOccupation, "field 'tvOccupation'", TextView.class);
    target.tvPlace = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvPlace, "field 'tvPlace'", TextView.class);
    target.tvTime = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvTime, "field 'tvTime'", TextView.class);
    target.tvNote = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvNote, "field 'tvNote'", TextView.class);
    target.llNote = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.llNote, "field 'llNote'", LinearLayout.class);
    target.tvMapPlace = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvMapPlace, "field 'tvMapPlace'", TextView.class);
    target.tvDuration = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvDuration, "field 'tvDuration'", TextView.class);
    // The timer text and the clock arrow below are bound like the rest; nothing here starts or
    // updates them.
    target.tvTimer = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvTimer, "field 'tvTimer'", TextView.class);
    target.ivAvatar = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.ivAvatar, "field 'ivAvatar'", ImageView.class);
    target.ivPlace = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.ivPlace, "field 'ivPlace'", ImageView.class);
    target.ivClockArrow = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.ivClockArrow, "field 'ivClockArrow'", ImageView.class);
    target.tvAboutMe = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvAboutMe, "field 'tvAboutMe'", TextView.class);
    // Two loader views are bound separately, one per image area.
    target.llLoaderAvatar = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.llLoaderAvatar, "field 'llLoaderAvatar'", LinearLayout.class);
    target.llLoaderPlace = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.llLoaderPlace, "field 'llLoaderPlace'", LinearLayout.class);
    target.tvPhotoAmount = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvPhotoAmount, "field 'tvPhotoAmount'", TextView.class);
    target.vpPager = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.vpPager, "field 'vpPager'", ViewPager.class);
    target.tvPlaceTitle = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvPlaceTitle, "field 'tvPlaceTitle'", TextView.class);
    // Layout groups are bound as RelativeLayout, so the layout must declare them as that class or
    // a subclass.
    target.rlPlacePhotoWrapper = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.rlPlacePhotoWrapper, "field 'rlPlacePhotoWrapper'", RelativeLayout.class);
    target.rlFoursquare = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.rlFoursquare, "field 'rlFoursquare'", RelativeLayout.class);
    target.ivTransportDriving = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.ivTransportDriving, "field 'ivTransportDriving'", ImageView.class);
    target.ivTransportWalking = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.ivTransportWalking, "field 'ivTransportWalking'", ImageView.class);
    target.ivTransportBicycling = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.ivTransportBicycling, "field 'ivTransportBicycling'", ImageView.class);
    target.ivTransportPublic = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.ivTransportPublic, "field 'ivTransportPublic'", ImageView.class);
    target.ivToolbarName = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.ivToolbarName, "field 'ivToolbarName'", TextView.class);
    // The Instagram section's five views are bound together, two LinearLayouts, two texts and a
    // RecyclerView, but none of them gets a listener here.
    target.btnInstagramConnect = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.btnInstagramConnect, "field 'btnInstagramConnect'", LinearLayout.class);
    target.btnInstagramDisconnect = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.btnInstagramDisconnect, "field 'btnInstagramDisconnect'", LinearLayout.class);
    target.tvInstagramPrompt = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvInstagramPrompt, "field 'tvInstagramPrompt'", TextView.class);
    target.tvInstagramUser = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvInstagramUser, "field 'tvInstagramUser'", TextView.class);
    target.rvInstagramPhotos = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.rvInstagramPhotos, "field 'rvInstagramPhotos'", RecyclerView.class);
    // Found as a plain View because only the click method uses it; the local variable is reused
    // for the accept button below.
    view = butterknife.internal.Utils.findRequiredView(source, R.id.btnRefuse, "method 'refuseInvite'");
    viewBtnRefuse = view;
    // The debouncing listener ignores clicks until its re-enable, posted to the main thread, runs,
    // so a double tap calls refuseInvite once. The enabled flag is shared by all such listeners,
    // so a tap on accept in that same moment is dropped too.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.refuseInvite(p0);
      }
    });
    // Overwrites view only after viewBtnRefuse has taken the previous one.
    view = butterknife.internal.Utils.findRequiredView(source, R.id.btnAccept, "method 'acceptInvite'");
    viewBtnAccept = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The clicked view is passed on, matching acceptInvite's View parameter.
        target.acceptInvite(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    InviteNewActivity target = this.target;
    // Calling unbind twice throws rather than repeating the clearing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first so the binding counts as unbound from here on.
    this.target = null;

    // Nulls every field set in the constructor, in the same order, so the activity no longer holds
    // its views.
    target.tvName = null;
    target.tvOccupation = null;
    target.tvPlace = null;
    target.tvTime = null;
    target.tvNote = null;
    target.llNote = null;
    target.tvMapPlace = null;
    target.tvDuration = null;
    target.tvTimer = null;
    target.ivAvatar = null;
    target.ivPlace = null;
    target.ivClockArrow = null;
    target.tvAboutMe = null;
    target.llLoaderAvatar = null;
    target.llLoaderPlace = null;
    target.tvPhotoAmount = null;
    target.vpPager = null;
    target.tvPlaceTitle = null;
    target.rlPlacePhotoWrapper = null;
    target.rlFoursquare = null;
    target.ivTransportDriving = null;
    target.ivTransportWalking = null;
    target.ivTransportBicycling = null;
    target.ivTransportPublic = null;
    target.ivToolbarName = null;
    target.btnInstagramConnect = null;
    target.btnInstagramDisconnect = null;
    target.tvInstagramPrompt = null;
    target.tvInstagramUser = null;
    target.rvInstagramPhotos = null;

    // Listeners are removed last, through the kept views, since the activity has no fields for
    // these buttons.
    viewBtnRefuse.setOnClickListener(null);
    viewBtnRefuse = null;
    viewBtnAccept.setOnClickListener(null);
    viewBtnAccept = null;
  }
}
