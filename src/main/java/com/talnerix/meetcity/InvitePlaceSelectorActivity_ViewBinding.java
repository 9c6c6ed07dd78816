/*
 * Binds the activity's search-area button and loading spinner fields to their views and clears
 * them again through the Unbinder contract. The one-argument constructor looks both views up under
 * the window's decor view. unbind works once: it sets the target to null, so a second call throws.
 */
package com.talnerix.meetcity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import butterknife.Unbinder;

public class InvitePlaceSelectorActivity_ViewBinding implements Unbinder {
  private InvitePlaceSelectorActivity target;

  @UiThread
  public InvitePlaceSelectorActivity_ViewBinding(InvitePlaceSelectorActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public InvitePlaceSelectorActivity_ViewBinding(InvitePlaceSelectorActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is absent or the view has another type, so the
    // layout must hold both views.
    target.btnSearchArea = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.btnSearchArea, "field 'btnSearchArea'", Button.class);
    target.pbLoading = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.pbLoading, "field 'pbLoading'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    InvitePlaceSelectorActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnSearchArea = null;
    target.pbLoading = null;
  }
}
