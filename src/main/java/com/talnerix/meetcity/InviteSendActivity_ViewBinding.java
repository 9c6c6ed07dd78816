/*
 * Binds InviteSendActivity's views and click handlers in one pass over a root view: each ID is
 * looked up, cast and stored in the activity's field, and views that trigger an action get a
 * debounced click listener calling the matching activity method. Three views open the place
 * selector and two open the date picker. The date background hides the picker, and the three
 * recommendation rows share pickPlace. unbind reverses everything, clearing the fields and then
 * each listener through the view references this class keeps.
 */
package com.talnerix.meetcity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class InviteSendActivity_ViewBinding implements Unbinder {
  private InviteSendActivity target;

  /**
   * Each view that received a click listener is stored here because unbind must reach it after the
   * activity's fields are nulled; ivTimePicker and ivPlacePicker have no activity field at all.
   */
  private View tvPlaceRatingView;
  private View etTimeView;
  private View etPlaceView;
  private View rlDateBackgroundView;
  private View llRecommendation1View;
  private View llRecommendation2View;
  private View llRecommendation3View;
  private View ivTimePickerView;
  private View ivPlacePickerView;

  @UiThread
  public InviteSendActivity_ViewBinding(InviteSendActivity target) {
    // Without an explicit root the window's decor view is searched, so the layout must already
    // have been set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public InviteSendActivity_ViewBinding(final InviteSendActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if an ID is missing from the layout or holds a view of another
    // type, so a layout change surfaces here at bind time rather than as a null later.
    target.tvSuggest1 = Utils.findRequiredViewAsType(source, R.id.tvSuggest1, "field 'tvSuggest1'", TextView.class);
    target.tvSuggestAddress1 = Utils.findRequiredViewAsType(source, R.id.tvSuggestAddress1, "field 'tvSuggestAddress1'", TextView.class);
    target.rbSuggestRating1 = Utils.findRequiredViewAsType(source, R.id.rbSuggestRating1, "field 'rbSuggestRating1'", RatingBar.class);
    target.tvSuggestRating1 = Utils.findRequiredViewAsType(source, R.id.tvSuggestRating1, "field 'tvSuggestRating1'", TextView.class);
    target.tvSuggest2 = Utils.findRequiredViewAsType(source, R.id.tvSuggest2, "field 'tvSuggest2'", TextView.class);
    target.tvSuggestAddress2 = Utils.findRequiredViewAsType(source, R.id.tvSuggestAddress2, "field 'tvSuggestAddress2'", TextView.class);
    target.rbSuggestRating2 = Utils.findRequiredViewAsType(source, R.id.rbSuggestRating2, "field 'rbSuggestRating2'", RatingBar.class);
    target.tvSuggestRating2 = Utils.findRequiredViewAsType(source, R.id.tvSuggestRating2, "field 'tvSuggestRating2'", TextView.class);
    target.tvSuggest3 = Utils.findRequiredViewAsType(source, R.id.tvSuggest3, "field 'tvSuggest3'", TextView.class);
    target.tvSuggestAddress3 = Utils.findRequiredViewAsType(source, R.id.tvSuggestAddress3, "field 'tvSuggestAddress3'", TextView.class);
    target.tvPlaceAddress = Utils.findRequiredViewAsType(source, R.id.tvPlaceAddress, "field 'tvPlaceAddress'", TextView.class);
    target.rbSuggestRating3 = Utils.findRequiredViewAsType(source, R.id.rbSuggestRating3, "field 'rbSuggestRating3'", RatingBar.class);
    target.tvSuggestRating3 = Utils.findRequiredViewAsType(source, R.id.tvSuggestRating3, "field 'tvSuggestRating3'", TextView.class);
    target.ivToolbarName = Utils.findRequiredViewAsType(source, R.id.ivToolbarName, "field 'ivToolbarName'", TextView.class);
    target.tvWeatherTemp = Utils.findRequiredViewAsType(source, R.id.tvWeatherTemp, "field 'tvWeatherTemp'", TextView.class);
    // Views with both a field and a click method are found once with findRequiredView and then
    // cast for the field, and the same uncast reference is kept for unbind. The description string
    // is what the error names if the ID is absent.
    view = Utils.findRequiredView(source, R.id.tvPlaceRating, "field 'tvPlaceRating' and method 'showPlaceSelector'");
    target.tvPlaceRating = Utils.castView(view, R.id.tvPlaceRating, "field 'tvPlaceRating'", TextView.class);
    tvPlaceRatingView = view;
    // DebouncingOnClickListener drops further clicks until the main thread runs its re-enable
    // post, and that flag is shared by all such listeners, so a quick double tap opens the place
    // selector only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showPlaceSelector();
      }
    });
    target.tvCity = Utils.findRequiredViewAsType(source, R.id.tvCity, "field 'tvCity'", TextView.class);
    target.ivWeather = Utils.findRequiredViewAsType(source, R.id.ivWeather, "field 'ivWeather'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.etTime, "field 'etTime' and method 'showDataPicker'");
    target.etTime = Utils.castView(view, R.id.etTime, "field 'etTime'", EditText.class);
    etTimeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showDataPicker();
      }
    });
    target.etNotes = Utils.findRequiredViewAsType(source, R.id.etNotes, "field 'etNotes'", EditText.class);
    view = Utils.findRequiredView(source, R.id.etPlace, "field 'etPlace' and method 'showPlaceSelector'");
    target.etPlace = Utils.castView(view, R.id.etPlace, "field 'etPlace'", EditText.class);
    etPlaceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showPlaceSelector();
      }
    });
    target.llRecommendations = Utils.findRequiredViewAsType(source, R.id.llRecommendations, "field 'llRecommendations'", LinearLayout.class);
    target.llNoRecommendations = Utils.findRequiredViewAsType(source, R.id.llNoRecommendations, "field 'llNoRecommendations'", LinearLayout.class);
    // Tapping the background behind the date picker closes it, pairing with showDataPicker on
    // etTime and ivTimePicker.
    view = Utils.findRequiredView(source, R.id.rlDateBackground, "field 'rlDateBackground' and method 'hideDataPicker'");
    target.rlDateBackground = Utils.castView(view, R.id.rlDateBackground, "field 'rlDateBackground'", RelativeLayout.class);
    rlDateBackgroundView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.hideDataPicker();
      }
    });
    target.llLoader = Utils.findRequiredViewAsType(source, R.id.llLoader, "field 'llLoader'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.llRecommendation1, "field 'llRecommendation1' and method 'pickPlace'");
    target.llRecommendation1 = Utils.castView(view, R.id.llRecommendation1, "field 'llRecommendation1'", LinearLayout.class);
    llRecommendation1View = view;
    // All three recommendation rows pass the clicked view p0 on, so pickPlace receives which row
    // was tapped.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.pickPlace(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.llRecommendation2, "field 'llRecommendation2' and method 'pickPlace'");
    target.llRecommendation2 = Utils.castView(view, R.id.llRecommendation2, "field 'llRecommendation2'", LinearLayout.class);
    llRecommendation2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.pickPlace(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.llRecommendation3, "field 'llRecommendation3' and method 'pickPlace'");
    target.llRecommendation3 = Utils.castView(view, R.id.llRecommendation3, "field 'llRecommendation3'", LinearLayout.class);
    llRecommendation3View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.pickPlace(p0);
      }
    });
    target.btnInvite = Utils.findRequiredViewAsType(source, R.id.btnInvite, "field 'btnInvite'", Button.class);
    // ivTimePicker is bound only for its click, so no activity field is set and the description
    // names just the method.
    view = Utils.findRequiredView(source, R.id.ivTimePicker, "method 'showDataPicker'");
    ivTimePickerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showDataPicker();
      }
    });
    view = Utils.findRequiredView(source, R.id.ivPlacePicker, "method 'showPlaceSelector'");
    ivPlacePickerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showPlaceSelector();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    InviteSendActivity target = this.target;
    // target is cleared before anything else, so a second unbind throws instead of running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling these fields releases the views from the activity.
    target.tvSuggest1 = null;
    target.tvSuggestAddress1 = null;
    target.rbSuggestRating1 = null;
    target.tvSuggestRating1 = null;
    target.tvSuggest2 = null;
    target.tvSuggestAddress2 = null;
    target.rbSuggestRating2 = null;
    target.tvSuggestRating2 = null;
    target.tvSuggest3 = null;
    target.tvSuggestAddress3 = null;
    target.tvPlaceAddress = null;
    target.rbSuggestRating3 = null;
    target.tvSuggestRating3 = null;
    target.ivToolbarName = null;
    target.tvWeatherTemp = null;
    target.tvPlaceRating = null;
    target.tvCity = null;
    target.ivWeather = null;
    target.etTime = null;
    target.etNotes = null;
    target.etPlace = null;
    target.llRecommendations = null;
    target.llNoRecommendations = null;
    target.rlDateBackground = null;
    target.llLoader = null;
    target.llRecommendation1 = null;
    target.llRecommendation2 = null;
    target.llRecommendation3 = null;
    target.btnInvite = null;

    // The listeners are anonymous classes holding target, so clearing them stops the views from
    // keeping the activity reachable. The stored references are used because the activity fields
    // were already nulled above, and two of these views never had one.
    tvPlaceRatingView.setOnClickListener(null);
    tvPlaceRatingView = null;
    etTimeView.setOnClickListener(null);
    etTimeView = null;
    etPlaceView.setOnClickListener(null);
    etPlaceView = null;
    rlDateBackgroundView.setOnClickListener(null);
    rlDateBackgroundView = null;
    llRecommendation1View.setOnClickListener(null);
    llRecommendation1View = null;
    llRecommendation2View.setOnClickListener(null);
    llRecommendation2View = null;
    llRecommendation3View.setOnClickListener(null);
    llRecommendation3View = null;
    ivTimePickerView.setOnClickListener(null);
    ivTimePickerView = null;
    ivPlacePickerView.setOnClickListener(null);
    ivPlacePickerView = null;
  }
}
