/*
 * Copies the five views of CheckinActivity's layout into its bound fields and clears them again.
 * The one-argument constructor searches the window's decor view; the two-argument one searches any
 * given root, and each lookup fails when the ID is missing or has the wrong type. unbind nulls the
 * fields and may run only once.
 */
package com.talnerix.meetcity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;

public class CheckinActivity_ViewBinding implements Unbinder {
  private CheckinActivity target;

  @UiThread
  public CheckinActivity_ViewBinding(CheckinActivity target) {
    // The decor view is the window's root, so the lookup covers the whole layout set by
    // setContentView.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CheckinActivity_ViewBinding(CheckinActivity target, View source) {
    this.target = target;

    target.tvToolbarName = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvToolbarName, "field 'tvToolbarName'", TextView.class);
    target.tvCheckin = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvCheckin, "field 'tvCheckin'", TextView.class);
    target.tvRecipient = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvRecipient, "field 'tvRecipient'", TextView.class);
    target.ivPlace = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.ivPlace, "field 'ivPlace'", ImageView.class);
    target.llLoader = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.llLoader, "field 'llLoader'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CheckinActivity target = this.target;
    // Clearing target first makes a second unbind throw instead of repeating silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvToolbarName = null;
    target.tvCheckin = null;
    target.tvRecipient = null;
    target.ivPlace = null;
    target.llLoader = null;
  }
}
