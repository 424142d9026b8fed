/*
 * Inflates or binds the sheet_server_select layout and keeps references to its LinearLayout root
 * and seven required children: three LinearLayouts, three TextViews and a NestedScrollView. Both
 * inflate overloads end in bind, which searches the root for each child in turn. It throws on the
 * first absent child, naming it by its resource name.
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

public final class SheetServerSelectBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnCloseServerSheet;

  @NonNull
  public final LinearLayout moreServersContainer;

  @NonNull
  public final TextView moreServersLabel;

  @NonNull
  public final LinearLayout server1QualityContainer;

  @NonNull
  public final LinearLayout server1Section;

  @NonNull
  public final NestedScrollView serverSheetScroll;

  @NonNull
  public final TextView tvServer1Title;

  private SheetServerSelectBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnCloseServerSheet, @NonNull LinearLayout moreServersContainer,
      @NonNull TextView moreServersLabel, @NonNull LinearLayout server1QualityContainer,
      @NonNull LinearLayout server1Section, @NonNull NestedScrollView serverSheetScroll,
      @NonNull TextView tvServer1Title) {
    this.rootView = rootView;
    this.btnCloseServerSheet = btnCloseServerSheet;
    this.moreServersContainer = moreServersContainer;
    this.moreServersLabel = moreServersLabel;
    this.server1QualityContainer = server1QualityContainer;
    this.server1Section = server1Section;
    this.serverSheetScroll = serverSheetScroll;
    this.tvServer1Title = tvServer1Title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetServerSelectBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attach; the caller then places getRoot()
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetServerSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done below with addView instead of by the inflater. Inflating with attach set
    // would return the parent rather than the layout root that bind needs to cast to LinearLayout.
    View root = inflater.inflate(R.layout.sheet_server_select, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetServerSelectBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block acts as a single exit for failures: break jumps to the code after it,
    // where id still holds the id whose lookup failed.
    missingId: {
      id = R.id.btnCloseServerSheet;
      TextView btnCloseServerSheet = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseServerSheet == null) {
        break missingId;
      }

      id = R.id.moreServersContainer;
      LinearLayout moreServersContainer = ViewBindings.findChildViewById(rootView, id);
      if (moreServersContainer == null) {
        break missingId;
      }

      id = R.id.moreServersLabel;
      TextView moreServersLabel = ViewBindings.findChildViewById(rootView, id);
      if (moreServersLabel == null) {
        break missingId;
      }

      // Every id in this sequence is required. A layout variant that omits any of them, such as
      // server1QualityContainer, makes bind throw instead of returning a partial binding.
      id = R.id.server1QualityContainer;
      LinearLayout server1QualityContainer = ViewBindings.findChildViewById(rootView, id);
      if (server1QualityContainer == null) {
        break missingId;
      }

      id = R.id.server1Section;
      LinearLayout server1Section = ViewBindings.findChildViewById(rootView, id);
      if (server1Section == null) {
        break missingId;
      }

      id = R.id.serverSheetScroll;
      NestedScrollView serverSheetScroll = ViewBindings.findChildViewById(rootView, id);
      if (serverSheetScroll == null) {
        break missingId;
      }

      id = R.id.tvServer1Title;
      TextView tvServer1Title = ViewBindings.findChildViewById(rootView, id);
      if (tvServer1Title == null) {
        break missingId;
      }

      return new SheetServerSelectBinding((LinearLayout) rootView, btnCloseServerSheet,
          moreServersContainer, moreServersLabel, server1QualityContainer, server1Section,
          serverSheetScroll, tvServer1Title);
    }
    // id is assigned before every break, so it is definitely set when this line runs. The
    // resulting message names the exact view that was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
