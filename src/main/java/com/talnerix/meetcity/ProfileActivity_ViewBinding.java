/*
 * Connects ProfileActivity to its layout. It looks up each required view in the given root,
 * assigns it to the matching activity field and attaches click or long-click handlers that call
 * the activity's methods. unbind later clears those fields and detaches the handlers. The activity
 * must be in a state where the views exist when the constructor runs, and unbind may be called
 * only once.
 */
package com.talnerix.meetcity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ProfileActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind. A null value marks the bindings as cleared.
   */
  private ProfileActivity target;

  /**
   * The views that have listeners are kept here so unbind can detach those listeners after the
   * activity fields are nulled.
   */
  private View viewTvCoins;
  private View viewBtnBuy;
  private View viewBtnHistory;
  private View viewTvVersion;
  private View viewTvCoinsHint;

  @UiThread
  public ProfileActivity_ViewBinding(ProfileActivity target) {
    // Uses the window's decor view as the search root, so the content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ProfileActivity_ViewBinding(final ProfileActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws when the id is absent or the view has another type. The quoted
    // text names the field or method in that error.
    target.tvUsername = Utils.findRequiredViewAsType(source, R.id.tvUsername, "field 'tvUsername'", TextView.class);
    target.tvOccupation = Utils.findRequiredViewAsType(source, R.id.tvOccupation, "field 'tvOccupation'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tvCoins, "field 'tvCoins' and method 'showCoinsHistory'");
    target.tvCoins = Utils.castView(view, R.id.tvCoins, "field 'tvCoins'", TextView.class);
    viewTvCoins = view;
    // DebouncingOnClickListener suppresses rapid repeat clicks, so a double tap opens the coins
    // history only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showCoinsHistory();
      }
    });
    target.ivAvatar = Utils.findRequiredViewAsType(source, R.id.ivAvatar, "field 'ivAvatar'", ImageView.class);
    target.rlImageWrapper = Utils.findRequiredViewAsType(source, R.id.rlImageWrapper, "field 'rlImageWrapper'", RelativeLayout.class);
    target.llLoader = Utils.findRequiredViewAsType(source, R.id.llLoader, "field 'llLoader'", LinearLayout.class);
    target.tvPhotoAmount = Utils.findRequiredViewAsType(source, R.id.tvPhotoAmount, "field 'tvPhotoAmount'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btnBuy, "field 'btnBuy' and method 'buyCoins'");
    target.btnBuy = Utils.castView(view, R.id.btnBuy, "field 'btnBuy'", ImageButton.class);
    viewBtnBuy = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.buyCoins();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnHistory, "field 'btnHistory' and method 'showCoinsHistory'");
    target.btnHistory = Utils.castView(view, R.id.btnHistory, "field 'btnHistory'", ImageButton.class);
    viewBtnHistory = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showCoinsHistory();
      }
    });
    target.ivNoInternet = Utils.findRequiredViewAsType(source, R.id.ivNoInternet, "field 'ivNoInternet'", ImageView.class);
    target.swReadyToMeet = Utils.findRequiredViewAsType(source, R.id.swReadyToMeet, "field 'swReadyToMeet'", SwitchCompat.class);
    view = Utils.findRequiredView(source, R.id.tvVersion, "field 'tvVersion' and method 'doOnLongClickVersion'");
    target.tvVersion = Utils.castView(view, R.id.tvVersion, "field 'tvVersion'", TextView.class);
    viewTvVersion = view;
    // The long click returns the activity's result, which is true, so the event is consumed.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.doOnLongClickVersion(p0);
      }
    });
    // tvCoinsHint has only a handler and no field, so only its view reference is kept.
    view = Utils.findRequiredView(source, R.id.tvCoinsHint, "method 'showCoinsHistory'");
    viewTvCoinsHint = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showCoinsHistory();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ProfileActivity target = this.target;
    // A second call fails here rather than acting on already-null views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvUsername = null;
    target.tvOccupation = null;
    target.tvCoins = null;
    target.ivAvatar = null;
    target.rlImageWrapper = null;
    target.llLoader = null;
    target.tvPhotoAmount = null;
    target.btnBuy = null;
    target.btnHistory = null;
    target.ivNoInternet = null;
    target.swReadyToMeet = null;
    target.tvVersion = null;

    viewTvCoins.setOnClickListener(null);
    viewTvCoins = null;
    viewBtnBuy.setOnClickListener(null);
    viewBtnBuy = null;
    viewBtnHistory.setOnClickListener(null);
    viewBtnHistory = null;
    viewTvVersion.setOnLongClickListener(null);
    viewTvVersion = null;
    viewTvCoinsHint.setOnClickListener(null);
    viewTvCoinsHint = null;
  }
}
