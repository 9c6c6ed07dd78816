/*
 * Binds PeopleDetailActivity's profile views to its fields and connects two handlers: a long press
 * on the toolbar name goes to doOnLongClickName, and a debounced click on the filter button goes
 * to showList. Lookups run against the window's decor view unless another root is passed. Each
 * required id must exist with the stated type, or construction throws. unbind may be called once:
 * it nulls the fields, removes both listeners and then fails on any later call.
 */
package com.talnerix.meetcity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class PeopleDetailActivity_ViewBinding implements Unbinder {
  private PeopleDetailActivity target;

  /**
   * Holds the toolbar name view so unbind can detach its long-click listener.
   */
  private View view2131230950;

  /**
   * Holds the filter button, which has no field on the activity and is kept only so its click
   * listener can be removed later.
   */
  private View view2131230789;

  @UiThread
  public PeopleDetailActivity_ViewBinding(PeopleDetailActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PeopleDetailActivity_ViewBinding(final PeopleDetailActivity target, View source) {
    this.target = target;

    View view;
    target.rvInstagramPhotos = Utils.findRequiredViewAsType(source, R.id.rvInstagramPhotos, "field 'rvInstagramPhotos'", RecyclerView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tvName, "field 'tvName'", TextView.class);
    // Although the field is named like an image, it is cast to TextView, so the layout must
    // declare a TextView or a subclass under this id.
    view = Utils.findRequiredView(source, R.id.ivToolbarName, "field 'ivToolbarName' and method 'doOnLongClickName'");
    target.ivToolbarName = Utils.castView(view, R.id.ivToolbarName, "field 'ivToolbarName'", TextView.class);
    view2131230950 = view;
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View clicked) {
        // The activity's boolean result is returned as is: true consumes the long press, and false
        // lets the view carry on with its normal long-click handling.
        return target.doOnLongClickName(clicked);
      }
    });
    target.tvDistance = Utils.findRequiredViewAsType(source, R.id.tvDistance, "field 'tvDistance'", TextView.class);
    target.tvDescription = Utils.findRequiredViewAsType(source, R.id.tvDescription, "field 'tvDescription'", TextView.class);
    target.tvWork = Utils.findRequiredViewAsType(source, R.id.tvWork, "field 'tvWork'", TextView.class);
    target.tvStatus = Utils.findRequiredViewAsType(source, R.id.tvStatus, "field 'tvStatus'", TextView.class);
    target.ivLike = Utils.findRequiredViewAsType(source, R.id.ivLike, "field 'ivLike'", ImageView.class);
    target.tvPhotoAmount = Utils.findRequiredViewAsType(source, R.id.tvPhotoAmount, "field 'tvPhotoAmount'", TextView.class);
    target.tvInstagramUser = Utils.findRequiredViewAsType(source, R.id.tvInstagramUser, "field 'tvInstagramUser'", TextView.class);
    target.tvInstagramPrompt = Utils.findRequiredViewAsType(source, R.id.tvInstagramPrompt, "field 'tvInstagramPrompt'", TextView.class);
    target.tvShareLocationTime = Utils.findRequiredViewAsType(source, R.id.tvShareLocationTime, "field 'tvShareLocationTime'", TextView.class);
    target.ivAvatar = Utils.findRequiredViewAsType(source, R.id.ivAvatar, "field 'ivAvatar'", ImageView.class);
    target.vpPager = Utils.findRequiredViewAsType(source, R.id.vpPager, "field 'vpPager'", ViewPager.class);
    target.btnInvite = Utils.findRequiredViewAsType(source, R.id.btnInvite, "field 'btnInvite'", Button.class);
    target.btnBlock = Utils.findRequiredViewAsType(source, R.id.btnBlock, "field 'btnBlock'", Button.class);
    // The two Instagram buttons are bound as LinearLayout containers rather than Button widgets.
    target.btnInstagramConnect = Utils.findRequiredViewAsType(source, R.id.btnInstagramConnect, "field 'btnInstagramConnect'", LinearLayout.class);
    target.btnInstagramDisconnect = Utils.findRequiredViewAsType(source, R.id.btnInstagramDisconnect, "field 'btnInstagramDisconnect'", LinearLayout.class);
    target.svWrapper = Utils.findRequiredViewAsType(source, R.id.svWrapper, "field 'svWrapper'", NestedScrollView.class);
    target.rlShareLocationTime = Utils.findRequiredViewAsType(source, R.id.rlShareLocationTime, "field 'rlShareLocationTime'", RelativeLayout.class);
    // Only the method is bound here, so the view is kept in view2131230789 rather than assigned to
    // the activity.
    view = Utils.findRequiredView(source, R.id.btnFilter, "method 'showList'");
    view2131230789 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.showList(clicked);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    PeopleDetailActivity target = this.target;
    // Fails on repeat calls because target is nulled just below on the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvInstagramPhotos = null;
    target.tvName = null;
    target.ivToolbarName = null;
    target.tvDistance = null;
    target.tvDescription = null;
    target.tvWork = null;
    target.tvStatus = null;
    target.ivLike = null;
    target.tvPhotoAmount = null;
    target.tvInstagramUser = null;
    target.tvInstagramPrompt = null;
    target.tvShareLocationTime = null;
    target.ivAvatar = null;
    target.vpPager = null;
    target.btnInvite = null;
    target.btnBlock = null;
    target.btnInstagramConnect = null;
    target.btnInstagramDisconnect = null;
    target.svWrapper = null;
    target.rlShareLocationTime = null;

    // Each listener removed matches one set in the constructor; the long-click one is cleared with
    // setOnLongClickListener, not the click setter.
    view2131230950.setOnLongClickListener(null);
    view2131230950 = null;
    view2131230789.setOnClickListener(null);
    view2131230789 = null;
  }
}
