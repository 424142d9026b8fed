/*
 * Binds the dialog_speed layout, whose LinearLayout root must contain a ListView under speedList;
 * inflate and bind both yield a holder only when that view is found.
 */
package com.evlatra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evlatra.app.R;

public final class DialogSpeedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The only child this holder exposes; it is set once and is never null.
   */
  @NonNull
  public final ListView speedList;

  private DialogSpeedBinding(@NonNull LinearLayout rootView, @NonNull ListView speedList) {
    this.rootView = rootView;
    this.speedList = speedList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSpeedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSpeedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached and attached by hand below, so the returned root is the layout's own view.
    View root = inflater.inflate(R.layout.dialog_speed, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSpeedBinding bind(@NonNull View rootView) {
    int id;
    // With a single required view, the labeled block has one exit: a null speedList breaks out
    // with id still set, and the error path names it.
    missingId: {
      id = R.id.speedList;
      ListView speedList = ViewBindings.findChildViewById(rootView, id);
      if (speedList == null) {
        break missingId;
      }

      return new DialogSpeedBinding((LinearLayout) rootView, speedList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
