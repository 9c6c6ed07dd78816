/*
 * Binds ProfileManagementActivity's view fields to views found under a root view and connects
 * clicks on tvSex, tvLookingFor and six add buttons to the matching activity methods. The
 * one-argument constructor uses the window's decor view as that root. Each clickable view is also
 * kept in a field of this class, so that unbind() can remove its listener after it has nulled the
 * activity's fields; a second unbind() call throws. Utils here refers to
 * butterknife.internal.Utils, because a single-type import takes precedence over the package's own
 * Utils class.
 */
package com.talnerix.meetcity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Binds the views and click handlers of {@link ProfileManagementActivity}.
 */

public class ProfileManagementActivity_ViewBinding implements Unbinder
{
  /**
   * The activity being bound; unbind sets it to null, and that is how a repeated unbind is
   * detected.
   */
  private ProfileManagementActivity target;


  /**
   * Clickable views held here so unbind can still reach them after it has nulled the matching
   * fields on target.
   */
  private View viewTvSex;
  private View viewTvLookingFor;
  private View viewBtnAdd1;
  private View viewBtnAdd2;
  private View viewBtnAdd3;
  private View viewBtnAdd4;
  private View viewBtnAdd5;
  private View viewBtnAdd6;



  @UiThread
  public ProfileManagementActivity_ViewBinding(ProfileManagementActivity target)
  {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ProfileManagementActivity_ViewBinding(final ProfileManagementActivity target, View source)
  {
    this.target = target;

    // findRequiredViewAsType throws if the ID is missing or the view has another type, and the
    // description string is used in that error message.
    target.etAboutMe = Utils.findRequiredViewAsType(source, R.id.etAboutMe, "field 'etAboutMe'", EditText.class);
    target.etOccupation = Utils.findRequiredViewAsType(source, R.id.etOccupation, "field 'etOccupation'", EditText.class);
    View view;
    // For clickable views the view is looked up once, cast for the field, and that same instance
    // gets the listener; the message names both the field and the method.
    view = Utils.findRequiredView(source, R.id.tvSex,"field 'tvSex' and method 'changeGender'");
    target.tvSex = Utils.castView(view, R.id.tvSex, "field 'tvSex'", TextView.class);
    viewTvSex = view;
    // DebouncingOnClickListener ignores further clicks on any such listener until the main thread
    // runs a re-enable step it posts, so a rapid double tap calls changeGender at most once.
    view.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick(View v)
      {
        target.changeGender(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tvLookingFor,"field 'tvLookingFor' and method 'changeLookingFor'");
    target.tvLookingFor = Utils.castView(view, R.id.tvLookingFor, "field 'tvLookingFor'", TextView.class);
    viewTvLookingFor = view;
    view.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick(View v)
      {
        target.changeLookingFor(v);
      }
    });
    // The six add buttons follow the same pattern, and each one routes to buttonAddN with the same
    // index.
    view = Utils.findRequiredView(source, R.id.btnAdd1,"field 'btnAdd1' and method 'buttonAdd1'");
    target.btnAdd1 = Utils.castView(view, R.id.btnAdd1, "field 'btnAdd1'", Button.class);
    viewBtnAdd1 = view;
    view.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick(View v)
      {
        target.buttonAdd1(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnAdd2,"field 'btnAdd2' and method 'buttonAdd2'");
    target.btnAdd2 = Utils.castView(view, R.id.btnAdd2, "field 'btnAdd2'", Button.class);
    viewBtnAdd2 = view;
    view.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick(View v)
      {
        target.buttonAdd2(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnAdd3,"field 'btnAdd3' and method 'buttonAdd3'");
    target.btnAdd3 = Utils.castView(view, R.id.btnAdd3, "field 'btnAdd3'", Button.class);
    viewBtnAdd3 = view;
    view.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick(View v)
      {
        target.buttonAdd3(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnAdd4,"field 'btnAdd4' and method 'buttonAdd4'");
    target.btnAdd4 = Utils.castView(view, R.id.btnAdd4, "field 'btnAdd4'", Button.class);
    viewBtnAdd4 = view;
    view.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick(View v)
      {
        target.buttonAdd4(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnAdd5,"field 'btnAdd5' and method 'buttonAdd5'");
    target.btnAdd5 = Utils.castView(view, R.id.btnAdd5, "field 'btnAdd5'", Button.class);
    viewBtnAdd5 = view;
    view.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick(View v)
      {
        target.buttonAdd5(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnAdd6,"field 'btnAdd6' and method 'buttonAdd6'");
    target.btnAdd6 = Utils.castView(view, R.id.btnAdd6, "field 'btnAdd6'", Button.class);
    viewBtnAdd6 = view;
    view.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick(View v)
      {
        target.buttonAdd6(v);
      }
    });
    // Photo views, Instagram labels and the loader layout get no listeners, so unbind only has to
    // null them.
    target.ivPhoto1 = Utils.findRequiredViewAsType(source, R.id.ivPhoto1, "field 'ivPhoto1'", ImageView.class);
    target.ivPhoto2 = Utils.findRequiredViewAsType(source, R.id.ivPhoto2, "field 'ivPhoto2'", ImageView.class);
    target.ivPhoto3 = Utils.findRequiredViewAsType(source, R.id.ivPhoto3, "field 'ivPhoto3'", ImageView.class);
    target.ivPhoto4 = Utils.findRequiredViewAsType(source, R.id.ivPhoto4, "field 'ivPhoto4'", ImageView.class);
    target.ivPhoto5 = Utils.findRequiredViewAsType(source, R.id.ivPhoto5, "field 'ivPhoto5'", ImageView.class);
    target.ivPhoto6 = Utils.findRequiredViewAsType(source, R.id.ivPhoto6, "field 'ivPhoto6'", ImageView.class);
    target.tvSetInstagram = Utils.findRequiredViewAsType(source, R.id.tvSetInstagram, "field 'tvSetInstagram'", TextView.class);
    target.tvUnsetInstagram = Utils.findRequiredViewAsType(source, R.id.tvUnsetInstagram, "field 'tvUnsetInstagram'", TextView.class);
    target.llPhotoLoader = Utils.findRequiredViewAsType(source, R.id.llPhotoLoader, "field 'llPhotoLoader'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind()
  {
    ProfileManagementActivity target = this.target;
    // A second call fails here, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etAboutMe = null;
    target.etOccupation = null;
    target.tvSex = null;
    target.tvLookingFor = null;
    target.btnAdd1 = null;
    target.btnAdd2 = null;
    target.btnAdd3 = null;
    target.btnAdd4 = null;
    target.btnAdd5 = null;
    target.btnAdd6 = null;
    target.ivPhoto1 = null;
    target.ivPhoto2 = null;
    target.ivPhoto3 = null;
    target.ivPhoto4 = null;
    target.ivPhoto5 = null;
    target.ivPhoto6 = null;
    target.tvSetInstagram = null;
    target.tvUnsetInstagram = null;
    target.llPhotoLoader = null;

    // Clearing the listeners drops the anonymous classes that capture target, so the views no
    // longer reference the activity.
    viewTvSex.setOnClickListener(null);
    viewTvSex = null;
    viewTvLookingFor.setOnClickListener(null);
    viewTvLookingFor = null;
    viewBtnAdd1.setOnClickListener(null);
    viewBtnAdd1 = null;
    viewBtnAdd2.setOnClickListener(null);
    viewBtnAdd2 = null;
    viewBtnAdd3.setOnClickListener(null);
    viewBtnAdd3 = null;
    viewBtnAdd4.setOnClickListener(null);
    viewBtnAdd4 = null;
    viewBtnAdd5.setOnClickListener(null);
    viewBtnAdd5 = null;
    viewBtnAdd6.setOnClickListener(null);
    viewBtnAdd6 = null;

  }
}
