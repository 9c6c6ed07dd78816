/*
 * Binds the filter panel of PeopleMapActivity to the activity's fields: the age text and range
 * bar, the sex and status radio groups with their buttons, and the wrapping layouts. The same ids
 * appear in PeopleActivity's binding, but here no listeners are attached, so unbind only clears
 * the fields. Lookups use the window's decor view by default, and a missing or mistyped view makes
 * construction throw.
 */
package com.talnerix.meetcity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import org.florescu.android.rangeseekbar.RangeSeekBar;

public class PeopleMapActivity_ViewBinding implements Unbinder {
  private PeopleMapActivity target;

  @UiThread
  public PeopleMapActivity_ViewBinding(PeopleMapActivity target) {
    // Uses the decor view as root, so this constructor must run after setContentView, once every
    // id is inflated.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PeopleMapActivity_ViewBinding(PeopleMapActivity target, View source) {
    this.target = target;

    target.rlFilterWrapper = Utils.findRequiredViewAsType(source, R.id.rlFilterWrapper, "field 'rlFilterWrapper'", RelativeLayout.class);
    target.toolbarFilter = Utils.findRequiredViewAsType(source, R.id.toolbarFilter, "field 'toolbarFilter'", Toolbar.class);
    target.tvAge = Utils.findRequiredViewAsType(source, R.id.tvAge, "field 'tvAge'", TextView.class);
    // mlAge is a RangeSeekBar from an outside library, so its layout entry must be that widget
    // type for the cast check to pass.
    target.mlAge = Utils.findRequiredViewAsType(source, R.id.mlAge, "field 'mlAge'", RangeSeekBar.class);
    target.rbFilterSex = Utils.findRequiredViewAsType(source, R.id.rbFilterSex, "field 'rbFilterSex'", RadioGroup.class);
    target.rbFilterStatus = Utils.findRequiredViewAsType(source, R.id.rbFilterStatus, "field 'rbFilterStatus'", RadioGroup.class);
    target.rbGuys = Utils.findRequiredViewAsType(source, R.id.rbGuys, "field 'rbGuys'", RadioButton.class);
    target.rbGirls = Utils.findRequiredViewAsType(source, R.id.rbGirls, "field 'rbGirls'", RadioButton.class);
    target.rbBoth = Utils.findRequiredViewAsType(source, R.id.rbBoth, "field 'rbBoth'", RadioButton.class);
    target.rbAll = Utils.findRequiredViewAsType(source, R.id.rbAll, "field 'rbAll'", RadioButton.class);
    target.rbReadyToMeet = Utils.findRequiredViewAsType(source, R.id.rbReadyToMeet, "field 'rbReadyToMeet'", RadioButton.class);
    target.llFilterWrapper = Utils.findRequiredViewAsType(source, R.id.llFilterWrapper, "field 'llFilterWrapper'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PeopleMapActivity target = this.target;
    // Calling unbind twice throws, since target is set to null on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After nulling, any later use of these fields in the activity hits a NullPointerException
    // rather than touching old views.
    target.rlFilterWrapper = null;
    target.toolbarFilter = null;
    target.tvAge = null;
    target.mlAge = null;
    target.rbFilterSex = null;
    target.rbFilterStatus = null;
    target.rbGuys = null;
    target.rbGirls = null;
    target.rbBoth = null;
    target.rbAll = null;
    target.rbReadyToMeet = null;
    target.llFilterWrapper = null;
  }
}
