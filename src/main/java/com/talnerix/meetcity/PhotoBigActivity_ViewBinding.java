/*
 * Binds the activity's ViewPager field to its view and clears it on unbind. The lookup runs under
 * the window's decor view unless another root is passed. A second unbind throws, because the first
 * one already set the target to null.
 */
package com.talnerix.meetcity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;

public class PhotoBigActivity_ViewBinding implements Unbinder {
  private PhotoBigActivity target;

  @UiThread
  public PhotoBigActivity_ViewBinding(PhotoBigActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PhotoBigActivity_ViewBinding(PhotoBigActivity target, View source) {
    this.target = target;

    target.vpPager = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.vpPager, "field 'vpPager'", ViewPager.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PhotoBigActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vpPager = null;
  }
}
