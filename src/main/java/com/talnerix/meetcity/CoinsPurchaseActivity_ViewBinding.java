/*
 * Connects CoinsPurchaseActivity's view fields to views found under a root view and wires two
 * click handlers, one on the continue button and one on the privacy text. unbind clears the
 * fields, detaches both handlers and drops the target, and can run only once per binding.
 */
package com.talnerix.meetcity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

public class CoinsPurchaseActivity_ViewBinding implements Unbinder {
  private CoinsPurchaseActivity target;

  /**
   * Kept apart from the target's fields because unbind nulls those first and still needs these
   * views to remove their listeners.
   */
  private View viewBtnContinue;

  private View viewTvPrivacy;

  @UiThread
  public CoinsPurchaseActivity_ViewBinding(CoinsPurchaseActivity target) {
    // Searches the whole window by starting from its decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CoinsPurchaseActivity_ViewBinding(final CoinsPurchaseActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws with the quoted description if the id is absent under source or
    // the view is not of the given class.
    target.llLoader = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.llLoader, "field 'llLoader'", LinearLayout.class);
    target.llError = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.llError, "field 'llError'", LinearLayout.class);
    target.tvErrorMessage = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvErrorMessage, "field 'tvErrorMessage'", TextView.class);
    target.llEmptyList = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.llEmptyList, "field 'llEmptyList'", LinearLayout.class);
    target.llNoInternet = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.llNoInternet, "field 'llNoInternet'", LinearLayout.class);
    // Found as a plain View first so one lookup serves both the btnContinue field cast and the
    // click listener.
    view = butterknife.internal.Utils.findRequiredView(source, R.id.btnContinue, "field 'btnContinue' and method 'clickContinue'");
    target.btnContinue = butterknife.internal.Utils.castView(view, R.id.btnContinue, "field 'btnContinue'", Button.class);
    viewBtnContinue = view;
    // The debouncing listener ignores further clicks until a re-enable posted to the main thread
    // runs, so a rapid double tap reaches clickContinue once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickContinue(p0);
      }
    });
    target.rvItems = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.rvItems, "field 'rvItems'", RecyclerView.class);
    view = butterknife.internal.Utils.findRequiredView(source, R.id.tvPrivacy, "field 'tvPrivacy' and method 'showPolicy'");
    target.tvPrivacy = butterknife.internal.Utils.castView(view, R.id.tvPrivacy, "field 'tvPrivacy'", TextView.class);
    viewTvPrivacy = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showPolicy(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    CoinsPurchaseActivity target = this.target;
    // A second unbind finds target null and throws, since this.target is cleared right after this
    // check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llLoader = null;
    target.llError = null;
    target.tvErrorMessage = null;
    target.llEmptyList = null;
    target.llNoInternet = null;
    target.btnContinue = null;
    target.rvItems = null;
    target.tvPrivacy = null;

    // Removing the listener stops the view from holding the anonymous class that captured the old
    // target.
    viewBtnContinue.setOnClickListener(null);
    viewBtnContinue = null;
    viewTvPrivacy.setOnClickListener(null);
    viewTvPrivacy = null;
  }
}
