/*
 * Wires a DatePrepLocationActivity's views to its fields and click handlers, then undoes that
 * wiring. The one-argument constructor uses the window's decor view as the root. The two-argument
 * constructor looks each view up by id under that root and casts it into the matching activity
 * field. For each clickable view it also keeps the view in a view… field and attaches a listener
 * that forwards to a method on the activity. unbind clears the fields, detaches each listener
 * attached here and drops the references, so it can run only once per binding.
 */
package com.talnerix.meetcity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class DatePrepLocationActivity_ViewBinding implements Unbinder {
  /**
   * Activity that receives the bindings; unbind sets it to null, which is how a second unbind call
   * is detected.
   */
  private DatePrepLocationActivity target;

  /**
   * Keeps the tvToolbarName view so unbind can remove its long-click listener; each view… field
   * below does the same for one clickable view.
   */
  private View view2131231278;

  private View view2131230783;

  private View view2131230876;

  private View view2131230875;

  private View view2131230787;

  private View view2131230788;

  private View view2131230803;

  private View view2131230780;

  private View view2131230781;

  private View view2131230796;

  private View view2131230949;

  private View view2131230943;

  private View view2131230797;

  @UiThread
  public DatePrepLocationActivity_ViewBinding(DatePrepLocationActivity target) {
    // Binds against the whole window content, so the activity's layout must already be set before
    // this runs, or the required lookups below throw.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DatePrepLocationActivity_ViewBinding(final DatePrepLocationActivity target,
      View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is not found under source; the description string names
    // the field and method in that error.
    view = Utils.findRequiredView(source, R.id.tvToolbarName, "field 'tvToolbarName' and method 'onToolbarLongClick'");
    target.tvToolbarName = Utils.castView(view, R.id.tvToolbarName, "field 'tvToolbarName'", TextView.class);
    view2131231278 = view;
    // The value from onToolbarLongClick is returned unchanged, so that method decides whether the
    // long press is consumed.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.onToolbarLongClick(p0);
      }
    });
    // Views without handlers are bound in one step with findRequiredViewAsType and get no view…
    // field, since unbind has no listener to remove from them.
    target.tvMeetTime = Utils.findRequiredViewAsType(source, R.id.tvMeetTime, "field 'tvMeetTime'", TextView.class);
    view = Utils.findRequiredView(source, R.id.etModifyTime, "field 'etModifyTime' and method 'showDataPicker'");
    target.etModifyTime = Utils.castView(view, R.id.etModifyTime, "field 'etModifyTime'", EditText.class);
    view2131230876 = view;
    // DebouncingOnClickListener ignores clicks fired in quick succession, so a fast double tap
    // opens showDataPicker only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showDataPicker();
      }
    });
    view = Utils.findRequiredView(source, R.id.etModifyPlace, "field 'etModifyPlace' and method 'showPlaceSelector'");
    target.etModifyPlace = Utils.castView(view, R.id.etModifyPlace, "field 'etModifyPlace'", EditText.class);
    view2131230875 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showPlaceSelector();
      }
    });
    target.llModifyCancel = Utils.findRequiredViewAsType(source, R.id.llModifyCancel, "field 'llModifyCancel'", LinearLayout.class);
    target.llCheckIn = Utils.findRequiredViewAsType(source, R.id.llCheckIn, "field 'llCheckIn'", LinearLayout.class);
    target.toolbarMain = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbarMain'", Toolbar.class);
    target.toolbarCancel = Utils.findRequiredViewAsType(source, R.id.toolbarCancel, "field 'toolbarCancel'", Toolbar.class);
    target.rlCancelWrapper = Utils.findRequiredViewAsType(source, R.id.rlCancelWrapper, "field 'rlCancelWrapper'", RelativeLayout.class);
    target.llCancelWrapper = Utils.findRequiredViewAsType(source, R.id.llCancelWrapper, "field 'llCancelWrapper'", LinearLayout.class);
    target.rgCancel = Utils.findRequiredViewAsType(source, R.id.rgCancel, "field 'rgCancel'", RadioGroup.class);
    target.toolbarModifyDate = Utils.findRequiredViewAsType(source, R.id.toolbarModifyDate, "field 'toolbarModifyDate'", Toolbar.class);
    target.rlModifyDateWrapper = Utils.findRequiredViewAsType(source, R.id.rlModifyDateWrapper, "field 'rlModifyDateWrapper'", RelativeLayout.class);
    target.llModifyDateWrapper = Utils.findRequiredViewAsType(source, R.id.llModifyDateWrapper, "field 'llModifyDateWrapper'", LinearLayout.class);
    target.llAfterCheekin = Utils.findRequiredViewAsType(source, R.id.llAfterCheekin, "field 'llAfterCheekin'", LinearLayout.class);
    target.rlDateBackground = Utils.findRequiredViewAsType(source, R.id.rlDateBackground, "field 'rlDateBackground'", RelativeLayout.class);
    target.btnCheckInMe = Utils.findRequiredViewAsType(source, R.id.btnCheckInMe, "field 'btnCheckInMe'", Button.class);
    view = Utils.findRequiredView(source, R.id.btnCheckIn, "field 'btnCheckIn' and method 'clickCheckIn'");
    target.btnCheckIn = Utils.castView(view, R.id.btnCheckIn, "field 'btnCheckIn'", Button.class);
    view2131230783 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickCheckIn(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnDateDetails, "field 'btnDateDetails' and method 'showDateDetails'");
    target.btnDateDetails = Utils.castView(view, R.id.btnDateDetails, "field 'btnDateDetails'", Button.class);
    view2131230787 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showDateDetails(p0);
      }
    });
    target.chMeetTime = Utils.findRequiredViewAsType(source, R.id.chMeetTime, "field 'chMeetTime'", Chronometer.class);
    target.tvInfoLine = Utils.findRequiredViewAsType(source, R.id.tvInfoLine, "field 'tvInfoLine'", TextView.class);
    target.rlContent = Utils.findRequiredViewAsType(source, R.id.rlContent, "field 'rlContent'", RelativeLayout.class);
    // btnEndDate is needed only for its handler, so it is looked up but not stored on the
    // activity.
    view = Utils.findRequiredView(source, R.id.btnEndDate, "method 'endDate'");
    view2131230788 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.endDate(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnSendMessage, "method 'sendMessage'");
    view2131230803 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sendMessage(p0);
      }
    });
    // btnCancelDate and btnCancelDateAndCheckIn both route to cancelDate, which gets the pressed
    // view as its argument.
    view = Utils.findRequiredView(source, R.id.btnCancelDate, "method 'cancelDate'");
    view2131230780 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancelDate(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnCancelDateAndCheckIn, "method 'cancelDate'");
    view2131230781 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancelDate(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnModifyDate, "method 'modifyDate'");
    view2131230796 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.modifyDate(p0);
      }
    });
    // ivTimePicker and etModifyTime both call showDataPicker, and ivPlacePicker and etModifyPlace
    // both call showPlaceSelector, so either view of a pair opens the same picker.
    view = Utils.findRequiredView(source, R.id.ivTimePicker, "method 'showDataPicker'");
    view2131230949 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showDataPicker();
      }
    });
    view = Utils.findRequiredView(source, R.id.ivPlacePicker, "method 'showPlaceSelector'");
    view2131230943 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showPlaceSelector();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnPreCheckIn, "method 'preCheckIn'");
    view2131230797 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // preCheckIn takes no argument, so the clicked view p0 is not passed on.
        target.preCheckIn();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    DatePrepLocationActivity target = this.target;
    // A second unbind fails fast here instead of nulling fields and listeners again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first so the binding itself no longer holds the activity.
    this.target = null;

    // Nulling the activity's fields lets the views be collected even if the activity object is
    // still reachable.
    target.tvToolbarName = null;
    target.tvMeetTime = null;
    target.etModifyTime = null;
    target.etModifyPlace = null;
    target.llModifyCancel = null;
    target.llCheckIn = null;
    target.toolbarMain = null;
    target.toolbarCancel = null;
    target.rlCancelWrapper = null;
    target.llCancelWrapper = null;
    target.rgCancel = null;
    target.toolbarModifyDate = null;
    target.rlModifyDateWrapper = null;
    target.llModifyDateWrapper = null;
    target.llAfterCheekin = null;
    target.rlDateBackground = null;
    target.btnCheckInMe = null;
    target.btnCheckIn = null;
    target.btnDateDetails = null;
    target.chMeetTime = null;
    target.tvInfoLine = null;
    target.rlContent = null;

    // Each listener is removed before its reference is dropped, because each listener captures
    // target and would otherwise keep the activity reachable through the view.
    view2131231278.setOnLongClickListener(null);
    view2131231278 = null;
    view2131230876.setOnClickListener(null);
    view2131230876 = null;
    view2131230875.setOnClickListener(null);
    view2131230875 = null;
    view2131230783.setOnClickListener(null);
    view2131230783 = null;
    view2131230787.setOnClickListener(null);
    view2131230787 = null;
    view2131230788.setOnClickListener(null);
    view2131230788 = null;
    view2131230803.setOnClickListener(null);
    view2131230803 = null;
    view2131230780.setOnClickListener(null);
    view2131230780 = null;
    view2131230781.setOnClickListener(null);
    view2131230781 = null;
    view2131230796.setOnClickListener(null);
    view2131230796 = null;
    view2131230949.setOnClickListener(null);
    view2131230949 = null;
    view2131230943.setOnClickListener(null);
    view2131230943 = null;
    view2131230797.setOnClickListener(null);
    view2131230797 = null;
  }
}
