/*
 * Binds HistoryActivity's view fields by looking up each id under a root view and casting the
 * result to the field's type, and later clears those fields. The one-argument constructor uses the
 * activity's window decor view as the root. The two-argument constructor does the lookups and
 * fails if any view is missing or has another type. unbind nulls every field it set and may be
 * called only once per binding.
 */
package com.talnerix.meetcity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;

public class HistoryActivity_ViewBinding implements Unbinder {
  /**
   * The activity whose fields are set; unbind sets it to null, which marks the binding as cleared.
   */
  private HistoryActivity target;

  @UiThread
  public HistoryActivity_ViewBinding(HistoryActivity target) {
    // The decor view is the window's root, so any id in the activity's layout can be found from
    // it.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public HistoryActivity_ViewBinding(HistoryActivity target, View source) {
    this.target = target;

    // The quoted field name is used only to describe the failure when the view is missing or has a
    // different type.
    target.rvVisitors = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.rvVisitors, "field 'rvVisitors'", RecyclerView.class);
    target.rvLikes = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.rvLikes, "field 'rvLikes'", RecyclerView.class);
    target.rvAll = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.rvAll, "field 'rvAll'", RecyclerView.class);
    target.rvDates = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.rvDates, "field 'rvDates'", RecyclerView.class);
    target.rlAll = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.rlAll, "field 'rlAll'", RelativeLayout.class);
    target.rlVisitors = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.rlVisitors, "field 'rlVisitors'", RelativeLayout.class);
    target.rlLikes = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.rlLikes, "field 'rlLikes'", RelativeLayout.class);
    target.rlDates = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.rlDates, "field 'rlDates'", RelativeLayout.class);
    target.tvBadgeAll = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvBadgeAll, "field 'tvBadgeAll'", TextView.class);
    target.tvBadgeDates = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvBadgeDates, "field 'tvBadgeDates'", TextView.class);
    target.tvBadgeLikes = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvBadgeLikes, "field 'tvBadgeLikes'", TextView.class);
    target.tvBadgeVisitors = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvBadgeVisitors, "field 'tvBadgeVisitors'", TextView.class);
    target.tvMainHeader = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvMainHeader, "field 'tvMainHeader'", TextView.class);
    target.llLoader = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.llLoader, "field 'llLoader'", LinearLayout.class);
    target.llOtherHeaders = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.llOtherHeaders, "field 'llOtherHeaders'", LinearLayout.class);
    target.svItems = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.svItems, "field 'svItems'", ScrollView.class);
    target.ivArrowDown = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.ivArrowDown, "field 'ivArrowDown'", ImageView.class);
    target.ivArrowUp = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.ivArrowUp, "field 'ivArrowUp'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    HistoryActivity target = this.target;
    // A second unbind finds target null and throws rather than clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so the binding keeps no reference to the activity; the local copy
    // serves the rest of the method.
    this.target = null;

    target.rvVisitors = null;
    target.rvLikes = null;
    target.rvAll = null;
    target.rvDates = null;
    target.rlAll = null;
    target.rlVisitors = null;
    target.rlLikes = null;
    target.rlDates = null;
    target.tvBadgeAll = null;
    target.tvBadgeDates = null;
    target.tvBadgeLikes = null;
    target.tvBadgeVisitors = null;
    target.tvMainHeader = null;
    target.llLoader = null;
    target.llOtherHeaders = null;
    target.svItems = null;
    target.ivArrowDown = null;
    target.ivArrowUp = null;
  }
}
