/*
 * Binds the fragment_downloads layout to a holder that exposes its LinearLayout root and four
 * required children, among them a NestedScrollView and two LinearLayouts. Construction goes
 * through bind, reached directly or through either inflate overload. It succeeds only after every
 * child is located, so all fields are non-null for the life of the holder.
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

public final class FragmentDownloadsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as a TextView; if the view under btnExploreDownloads is of an unrelated class, the
   * typed assignment in bind throws a ClassCastException.
   */
  @NonNull
  public final TextView btnExploreDownloads;

  @NonNull
  public final LinearLayout downloadsContainer;

  @NonNull
  public final NestedScrollView downloadsScrollView;

  @NonNull
  public final LinearLayout emptyState;

  /**
   * Reachable only from bind, and the arguments arrive in the same order the lookups ran.
   */
  private FragmentDownloadsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnExploreDownloads, @NonNull LinearLayout downloadsContainer,
      @NonNull NestedScrollView downloadsScrollView, @NonNull LinearLayout emptyState) {
    this.rootView = rootView;
    this.btnExploreDownloads = btnExploreDownloads;
    this.downloadsContainer = downloadsContainer;
    this.downloadsScrollView = downloadsScrollView;
    this.emptyState = emptyState;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDownloadsBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach, the form to use when the caller places the root
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDownloadsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_downloads, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent throws here, since nothing guards the addView call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDownloadsBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing is reported by its ID.
    int id;
    // Lookups run btnExploreDownloads, downloadsContainer, downloadsScrollView, then emptyState,
    // and the first null ends the sequence. With only emptyState missing, all three earlier
    // lookups still run before the error.
    missingId: {
      id = R.id.btnExploreDownloads;
      TextView btnExploreDownloads = ViewBindings.findChildViewById(rootView, id);
      if (btnExploreDownloads == null) {
        break missingId;
      }

      id = R.id.downloadsContainer;
      LinearLayout downloadsContainer = ViewBindings.findChildViewById(rootView, id);
      if (downloadsContainer == null) {
        break missingId;
      }

      id = R.id.downloadsScrollView;
      NestedScrollView downloadsScrollView = ViewBindings.findChildViewById(rootView, id);
      if (downloadsScrollView == null) {
        break missingId;
      }

      id = R.id.emptyState;
      LinearLayout emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      // Casting the root to LinearLayout ties this holder to layouts whose top view is of that
      // class.
      return new FragmentDownloadsBinding((LinearLayout) rootView, btnExploreDownloads,
          downloadsContainer, downloadsScrollView, emptyState);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
