/*
 * Fills InviteWaitActivity's @BindView fields from its layout and clears them again on unbind;
 * ButterKnife.bind in the activity's onCreate uses this class. Each lookup must find a view of the
 * stated type, and the quoted field text is used in the failure message.
 */
package com.talnerix.meetcity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class InviteWaitActivity_ViewBinding implements Unbinder {
  private InviteWaitActivity target;

  @UiThread
  public InviteWaitActivity_ViewBinding(InviteWaitActivity target) {
    // Uses the window's decor view as the root, so every view in the activity's content layout can
    // be found by ID.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public InviteWaitActivity_ViewBinding(InviteWaitActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws rather than returning null when an ID is absent, so a layout
    // missing any of these IDs fails at bind time.
    target.ivClockArrow = Utils.findRequiredViewAsType(source, R.id.ivClockArrow, "field 'ivClockArrow'", ImageView.class);
    target.tvWait = Utils.findRequiredViewAsType(source, R.id.tvWait, "field 'tvWait'", TextView.class);
    target.tvTimer = Utils.findRequiredViewAsType(source, R.id.tvTimer, "field 'tvTimer'", TextView.class);
    target.tvLabel = Utils.findRequiredViewAsType(source, R.id.tvLabel, "field 'tvLabel'", TextView.class);
    target.ivToolbarName = Utils.findRequiredViewAsType(source, R.id.ivToolbarName, "field 'ivToolbarName'", TextView.class);
    target.ivAvatar = Utils.findRequiredViewAsType(source, R.id.ivAvatar, "field 'ivAvatar'", ImageView.class);
    target.llLoader = Utils.findRequiredViewAsType(source, R.id.llLoader, "field 'llLoader'", LinearLayout.class);
    target.llTimer = Utils.findRequiredViewAsType(source, R.id.llTimer, "field 'llTimer'", LinearLayout.class);
    target.btnCancelInvite = Utils.findRequiredViewAsType(source, R.id.btnCancelInvite, "field 'btnCancelInvite'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    InviteWaitActivity target = this.target;
    // target is nulled before the fields, so a second unbind call reaches this check and throws
    // instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivClockArrow = null;
    target.tvWait = null;
    target.tvTimer = null;
    target.tvLabel = null;
    target.ivToolbarName = null;
    target.ivAvatar = null;
    target.llLoader = null;
    target.llTimer = null;
    target.btnCancelInvite = null;
  }
}
