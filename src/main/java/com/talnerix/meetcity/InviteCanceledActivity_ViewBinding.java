/*
 * Looks up four views of InviteCanceledActivity by id and type, including the llLoader overlay,
 * stores them in its fields, and nulls them again on unbind.
 */
package com.talnerix.meetcity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;

public class InviteCanceledActivity_ViewBinding implements Unbinder {
  private InviteCanceledActivity target;

  @UiThread
  public InviteCanceledActivity_ViewBinding(InviteCanceledActivity target) {
    // With no root given, the lookups search the window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public InviteCanceledActivity_ViewBinding(InviteCanceledActivity target, View source) {
    this.target = target;

    // Each lookup throws when the id is absent or the view's class differs; the quoted field name
    // appears in that error.
    target.ivAvatar = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.ivAvatar, "field 'ivAvatar'", ImageView.class);
    target.tvToolbarName = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvToolbarName, "field 'tvToolbarName'", TextView.class);
    target.tvAux = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvAux, "field 'tvAux'", TextView.class);
    target.llLoader = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.llLoader, "field 'llLoader'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    InviteCanceledActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is nulled first, so a second unbind call throws IllegalStateException.
    this.target = null;

    target.ivAvatar = null;
    target.tvToolbarName = null;
    target.tvAux = null;
    target.llLoader = null;
  }
}
