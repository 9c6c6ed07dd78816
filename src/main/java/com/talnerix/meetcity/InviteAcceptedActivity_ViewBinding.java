/*
 * Looks up the five views of InviteAcceptedActivity by id, each as its expected type, and assigns
 * them to the activity's fields. unbind sets those fields back to null. All lookups run in the
 * two-argument constructor, so the fields can be used as soon as the binding exists.
 */
package com.talnerix.meetcity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

public class InviteAcceptedActivity_ViewBinding implements Unbinder {
  private InviteAcceptedActivity target;

  @UiThread
  public InviteAcceptedActivity_ViewBinding(InviteAcceptedActivity target) {
    // With no root given, the lookup searches the whole window decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public InviteAcceptedActivity_ViewBinding(InviteAcceptedActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is missing or the view has another type; the
    // quoted field description names the binding that failed.
    target.tvLabel = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvLabel, "field 'tvLabel'", TextView.class);
    target.tvToolbarName = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvToolbarName, "field 'tvToolbarName'", TextView.class);
    target.etTime = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.etTime, "field 'etTime'", EditText.class);
    target.etPlace = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.etPlace, "field 'etPlace'", EditText.class);
    target.ivAvatar = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.ivAvatar, "field 'ivAvatar'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    InviteAcceptedActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared first, so a repeated unbind throws IllegalStateException instead of
    // nulling the fields twice.
    this.target = null;

    target.tvLabel = null;
    target.tvToolbarName = null;
    target.etTime = null;
    target.etPlace = null;
    target.ivAvatar = null;
  }
}
