/*
 * Binds the views of PeopleActivity's layout to its fields and wires a click on the title text to
 * showCoins. The one-argument constructor looks views up under the window's decor view, so it
 * should run after the content view is set. The two-argument constructor does the lookups in order
 * and throws if a required id is missing or has the wrong type. unbind reverses this work once: it
 * clears every bound field, detaches the click listener and refuses a second call.
 */
package com.talnerix.meetcity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import org.florescu.android.rangeseekbar.RangeSeekBar;

public class PeopleActivity_ViewBinding implements Unbinder {
  private PeopleActivity target;

  /**
   * Keeps the title view after binding so unbind can remove the click listener set on it; it is
   * the only view here given a listener.
   */
  private View view2131231276;

  @UiThread
  public PeopleActivity_ViewBinding(PeopleActivity target) {
    // Delegates with the decor view as the search root, so every id must be found somewhere in the
    // activity's window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PeopleActivity_ViewBinding(final PeopleActivity target, View source) {
    this.target = target;

    View view;
    target.rvItems = Utils.findRequiredViewAsType(source, R.id.rvItems, "field 'rvItems'", RecyclerView.class);
    target.llLoader = Utils.findRequiredViewAsType(source, R.id.llLoader, "field 'llLoader'", LinearLayout.class);
    target.llFilterWrapper = Utils.findRequiredViewAsType(source, R.id.llFilterWrapper, "field 'llFilterWrapper'", LinearLayout.class);
    target.llNoInternet = Utils.findRequiredViewAsType(source, R.id.llNoInternet, "field 'llNoInternet'", LinearLayout.class);
    target.llEmptyList = Utils.findRequiredViewAsType(source, R.id.llEmptyList, "field 'llEmptyList'", LinearLayout.class);
    target.llLogo = Utils.findRequiredViewAsType(source, R.id.llLogo, "field 'llLogo'", LinearLayout.class);
    target.rlFilterWrapper = Utils.findRequiredViewAsType(source, R.id.rlFilterWrapper, "field 'rlFilterWrapper'", RelativeLayout.class);
    target.toolbarFilter = Utils.findRequiredViewAsType(source, R.id.toolbarFilter, "field 'toolbarFilter'", Toolbar.class);
    target.tvAge = Utils.findRequiredViewAsType(source, R.id.tvAge, "field 'tvAge'", TextView.class);
    // The title view is looked up untyped first because it serves both as a field, after the cast
    // below, and as the holder of the click listener kept in view2131231276.
    view = Utils.findRequiredView(source, R.id.tvTitle, "field 'tvTitle' and method 'showCoins'");
    target.tvTitle = Utils.castView(view, R.id.tvTitle, "field 'tvTitle'", TextView.class);
    view2131231276 = view;
    // The debouncing listener filters out rapid repeated taps before forwarding the tapped view to
    // showCoins.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.showCoins(clicked);
      }
    });
    target.mlAge = Utils.findRequiredViewAsType(source, R.id.mlAge, "field 'mlAge'", RangeSeekBar.class);
    target.rbFilterSex = Utils.findRequiredViewAsType(source, R.id.rbFilterSex, "field 'rbFilterSex'", RadioGroup.class);
    target.rbFilterStatus = Utils.findRequiredViewAsType(source, R.id.rbFilterStatus, "field 'rbFilterStatus'", RadioGroup.class);
    target.rbGuys = Utils.findRequiredViewAsType(source, R.id.rbGuys, "field 'rbGuys'", RadioButton.class);
    target.rbGirls = Utils.findRequiredViewAsType(source, R.id.rbGirls, "field 'rbGirls'", RadioButton.class);
    target.rbBoth = Utils.findRequiredViewAsType(source, R.id.rbBoth, "field 'rbBoth'", RadioButton.class);
    target.rbAll = Utils.findRequiredViewAsType(source, R.id.rbAll, "field 'rbAll'", RadioButton.class);
    target.rbReadyToMeet = Utils.findRequiredViewAsType(source, R.id.rbReadyToMeet, "field 'rbReadyToMeet'", RadioButton.class);
    // vv is bound as a plain View, so no type check is made for it.
    target.vv = Utils.findRequiredView(source, R.id.vv, "field 'vv'");
    target.collapsingToolbar = Utils.findRequiredViewAsType(source, R.id.collapsingToolbar, "field 'collapsingToolbar'", CollapsingToolbarLayout.class);
    target.appBar = Utils.findRequiredViewAsType(source, R.id.appBar, "field 'appBar'", AppBarLayout.class);
    target.tvInfoLine = Utils.findRequiredViewAsType(source, R.id.tvInfoLine, "field 'tvInfoLine'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PeopleActivity target = this.target;
    // A second unbind fails here instead of silently doing nothing, because target is cleared on
    // the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvItems = null;
    target.llLoader = null;
    target.llFilterWrapper = null;
    target.llNoInternet = null;
    target.llEmptyList = null;
    target.llLogo = null;
    target.rlFilterWrapper = null;
    target.toolbarFilter = null;
    target.tvAge = null;
    target.tvTitle = null;
    target.mlAge = null;
    target.rbFilterSex = null;
    target.rbFilterStatus = null;
    target.rbGuys = null;
    target.rbGirls = null;
    target.rbBoth = null;
    target.rbAll = null;
    target.rbReadyToMeet = null;
    target.vv = null;
    target.collapsingToolbar = null;
    target.appBar = null;
    target.tvInfoLine = null;

    // Removing the listener drops the title view's hold on the anonymous listener, which refers to
    // the activity.
    view2131231276.setOnClickListener(null);
    view2131231276 = null;
  }
}
