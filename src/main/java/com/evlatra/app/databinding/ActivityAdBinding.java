/*
 * Binds the activity_ad layout to typed view fields. inflate builds the view tree from that
 * resource and passes its root to bind, which finds an ImageView and three TextViews by id. An
 * object is returned only when all four are found, so its fields are never null.
 */
package com.evlatra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evlatra.app.R;

public final class ActivityAdBinding implements ViewBinding {
  /**
   * Private and reachable only through getRoot. bind casts the root to FrameLayout, so a layout
   * whose outermost view is another class fails with ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivAd;

  @NonNull
  public final TextView tvAdLabel;

  @NonNull
  public final TextView tvAdTimer;

  @NonNull
  public final TextView tvSkipAd;

  private ActivityAdBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivAd,
      @NonNull TextView tvAdLabel, @NonNull TextView tvAdTimer, @NonNull TextView tvSkipAd) {
    this.rootView = rootView;
    this.ivAd = ivAd;
    this.tvAdLabel = tvAdLabel;
    this.tvAdTimer = tvAdTimer;
    this.tvSkipAd = tvSkipAd;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAdBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, so the parent only supplies layout params and addView attaches
    // exactly once. An attachToParent of true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_ad, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAdBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the exception can name the missing view.
    int id;
    // Example: if ivAd and tvAdLabel are found but tvAdTimer is not, id holds R.id.tvAdTimer at
    // the break. The return is skipped, tvSkipAd is never looked up, and the message names
    // tvAdTimer.
    missingId: {
      id = R.id.ivAd;
      ImageView ivAd = ViewBindings.findChildViewById(rootView, id);
      if (ivAd == null) {
        break missingId;
      }

      id = R.id.tvAdLabel;
      TextView tvAdLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvAdLabel == null) {
        break missingId;
      }

      id = R.id.tvAdTimer;
      TextView tvAdTimer = ViewBindings.findChildViewById(rootView, id);
      if (tvAdTimer == null) {
        break missingId;
      }

      id = R.id.tvSkipAd;
      TextView tvSkipAd = ViewBindings.findChildViewById(rootView, id);
      if (tvSkipAd == null) {
        break missingId;
      }

      return new ActivityAdBinding((FrameLayout) rootView, ivAd, tvAdLabel, tvAdTimer, tvSkipAd);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
