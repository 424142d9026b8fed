/*
 * Inflates or binds the sheet_download layout and keeps references to its LinearLayout root and
 * six required children: two LinearLayouts, three TextViews and a NestedScrollView. Both inflate
 * overloads pass through bind, which checks every child before building the object, so a returned
 * binding never holds a null field.
 */
package com.evlatra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evlatra.app.R;

public final class SheetDownloadBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout autoQualityContainer;

  @NonNull
  public final TextView autoQualityTitle;

  @NonNull
  public final TextView btnCloseSheet;

  @NonNull
  public final NestedScrollView downloadSheetScroll;

  @NonNull
  public final LinearLayout recommendedContainer;

  @NonNull
  public final TextView recommendedTitle;

  private SheetDownloadBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout autoQualityContainer, @NonNull TextView autoQualityTitle,
      @NonNull TextView btnCloseSheet, @NonNull NestedScrollView downloadSheetScroll,
      @NonNull LinearLayout recommendedContainer, @NonNull TextView recommendedTitle) {
    this.rootView = rootView;
    this.autoQualityContainer = autoQualityContainer;
    this.autoQualityTitle = autoQualityTitle;
    this.btnCloseSheet = btnCloseSheet;
    this.downloadSheetScroll = downloadSheetScroll;
    this.recommendedContainer = recommendedContainer;
    this.recommendedTitle = recommendedTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetDownloadBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attach, so the root's layout params are not built for any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetDownloadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while keeping attach false lets the root take layout params from that
    // container, yet it stays detached until the addView below. With attachToParent true, parent
    // must not be null.
    View root = inflater.inflate(R.layout.sheet_download, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetDownloadBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // findChildViewById searches the views below rootView for the id. A found view whose type
      // does not match the declared local type fails with a ClassCastException at this assignment,
      // rather than giving a null result.
      id = R.id.autoQualityContainer;
      LinearLayout autoQualityContainer = ViewBindings.findChildViewById(rootView, id);
      if (autoQualityContainer == null) {
        break missingId;
      }

      id = R.id.autoQualityTitle;
      TextView autoQualityTitle = ViewBindings.findChildViewById(rootView, id);
      if (autoQualityTitle == null) {
        break missingId;
      }

      // btnCloseSheet is bound as a TextView, so the layout element with this id must be a
      // TextView or a subclass of it.
      id = R.id.btnCloseSheet;
      TextView btnCloseSheet = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseSheet == null) {
        break missingId;
      }

      id = R.id.downloadSheetScroll;
      NestedScrollView downloadSheetScroll = ViewBindings.findChildViewById(rootView, id);
      if (downloadSheetScroll == null) {
        break missingId;
      }

      id = R.id.recommendedContainer;
      LinearLayout recommendedContainer = ViewBindings.findChildViewById(rootView, id);
      if (recommendedContainer == null) {
        break missingId;
      }

      id = R.id.recommendedTitle;
      TextView recommendedTitle = ViewBindings.findChildViewById(rootView, id);
      if (recommendedTitle == null) {
        break missingId;
      }

      // The root is cast to LinearLayout here, so a layout with a different root type throws
      // ClassCastException only after every child lookup has succeeded.
      return new SheetDownloadBinding((LinearLayout) rootView, autoQualityContainer,
          autoQualityTitle, btnCloseSheet, downloadSheetScroll, recommendedContainer,
          recommendedTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
