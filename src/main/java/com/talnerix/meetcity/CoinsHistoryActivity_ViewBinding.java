/*
 * Connects CoinsHistoryActivity to its layout: it looks up rcCoins as a RecyclerView and sends fab
 * clicks to gotoBilling. unbind clears both the field and the click listener.
 */
package com.talnerix.meetcity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

public class CoinsHistoryActivity_ViewBinding implements Unbinder {
  private CoinsHistoryActivity target;

  private View view2131230884;

  @UiThread
  public CoinsHistoryActivity_ViewBinding(CoinsHistoryActivity target) {
    // With no source view given, the activity's decor view is the root that ids are searched
    // under.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CoinsHistoryActivity_ViewBinding(final CoinsHistoryActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView calls throw if the id is absent from the layout, naming the field or method
    // in the message.
    target.rcCoins = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.rcCoins, "field 'rcCoins'", RecyclerView.class);
    view = butterknife.internal.Utils.findRequiredView(source, R.id.fab, "method 'gotoBilling'");
    view2131230884 = view;
    // The debouncing listener drops a click that comes right after another, so rapid taps do not
    // open the purchase screen twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.gotoBilling(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    CoinsHistoryActivity target = this.target;
    // A second unbind throws, because target is cleared on the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rcCoins = null;

    view2131230884.setOnClickListener(null);
    view2131230884 = null;
  }
}
