/*
 * Connects each annotated view field of FeedbackActivity to its view in the layout and can clear
 * those references again. The one-argument constructor searches the activity's window decor view.
 * The two-argument form looks up each ID under the given source view and casts the result to the
 * field's type. unbind nulls every field and the stored target, so a second call throws.
 */
package com.talnerix.meetcity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.Unbinder;

public class FeedbackActivity_ViewBinding implements Unbinder {
  private FeedbackActivity target;

  @UiThread
  public FeedbackActivity_ViewBinding(FeedbackActivity target) {
    // Looks up views under the whole window, so setContentView must already have run on the
    // activity.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public FeedbackActivity_ViewBinding(FeedbackActivity target, View source) {
    this.target = target;

    // Each lookup throws an exception naming the field if the ID is absent from source or the view
    // has another type, so layout changes must keep all twelve IDs and their types.
    target.tvName = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvName, "field 'tvName'", TextView.class);
    target.tvExperienceHint = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tvExperienceHint, "field 'tvExperienceHint'", TextView.class);
    target.rbPersonalityHint = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.rbPersonalityHint, "field 'rbPersonalityHint'", TextView.class);
    target.rbAppearanceHint = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.rbAppearanceHint, "field 'rbAppearanceHint'", TextView.class);
    target.rbExperience = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.rbExperience, "field 'rbExperience'", RatingBar.class);
    target.rbAppearance = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.rbAppearance, "field 'rbAppearance'", RatingBar.class);
    target.rbPersonality = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.rbPersonality, "field 'rbPersonality'", RatingBar.class);
    target.ivPhoto = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.ivPhoto, "field 'ivPhoto'", ImageView.class);
    target.llOverall = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.llOverall, "field 'llOverall'", LinearLayout.class);
    target.llPersonality = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.llPersonality, "field 'llPersonality'", LinearLayout.class);
    target.llAppearance = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.llAppearance, "field 'llAppearance'", LinearLayout.class);
    target.llLoader = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.llLoader, "field 'llLoader'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FeedbackActivity target = this.target;
    // The target is cleared first, so a null target doubles as the marker that bindings were
    // already removed.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvName = null;
    target.tvExperienceHint = null;
    target.rbPersonalityHint = null;
    target.rbAppearanceHint = null;
    target.rbExperience = null;
    target.rbAppearance = null;
    target.rbPersonality = null;
    target.ivPhoto = null;
    target.llOverall = null;
    target.llPersonality = null;
    target.llAppearance = null;
    target.llLoader = null;
  }
}
