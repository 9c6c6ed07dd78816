/*
 * Binds InviteRefusedActivity's avatar, toolbar-name and loader views: the constructor looks each
 * up by ID in the given root, or the window's decor view by default, and stores it in the
 * activity's field. unbind sets them back to null, and because it clears target first, a second
 * unbind throws.
 */
package com.talnerix.meetcity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class InviteRefusedActivity_ViewBinding implements Unbinder {
  private InviteRefusedActivity target;

  @UiThread
  public InviteRefusedActivity_ViewBinding(InviteRefusedActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public InviteRefusedActivity_ViewBinding(InviteRefusedActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the ID is absent or holds a view of another type.
    target.ivAvatar = Utils.findRequiredViewAsType(source, R.id.ivAvatar, "field 'ivAvatar'", ImageView.class);
    target.tvToolbarName = Utils.findRequiredViewAsType(source, R.id.tvToolbarName, "field 'tvToolbarName'", TextView.class);
    target.llLoader = Utils.findRequiredViewAsType(source, R.id.llLoader, "field 'llLoader'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    InviteRefusedActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivAvatar = null;
    target.tvToolbarName = null;
    target.llLoader = null;
  }
}
