/*
 * Binds the activity_folder_dramas layout to typed fields. inflate builds the tree from the
 * resource and passes its root to bind, which looks up five views by id: a back TextView, an
 * empty-state LinearLayout, a ProgressBar, a RecyclerView and a title TextView. Only when all five
 * are found does it return an object holding them with the LinearLayout root; otherwise it throws
 * naming the first missing id.
 */
package com.evlatra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evlatra.app.R;

public final class ActivityFolderDramasBinding implements ViewBinding {
  /**
   * Private and reached through getRoot. bind casts the root to LinearLayout, so another root
   * class causes ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final LinearLayout emptyState;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView rvFolderDramas;

  @NonNull
  public final TextView tvFolderTitle;

  private ActivityFolderDramasBinding(@NonNull LinearLayout rootView, @NonNull TextView btnBack,
      @NonNull LinearLayout emptyState, @NonNull ProgressBar progressBar,
      @NonNull RecyclerView rvFolderDramas, @NonNull TextView tvFolderTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.emptyState = emptyState;
    this.progressBar = progressBar;
    this.rvFolderDramas = rvFolderDramas;
    this.tvFolderTitle = tvFolderTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFolderDramasBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout_ attributes in the XML are dropped, as the inflater
    // has no container to build params for.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFolderDramasBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_folder_dramas, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFolderDramasBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the exception can name the missing view.
    int id;
    // Example: if the first four views exist and tvFolderTitle does not, id ends as
    // R.id.tvFolderTitle. The return is skipped and the message names tvFolderTitle.
    missingId: {
      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.emptyState;
      LinearLayout emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rvFolderDramas;
      RecyclerView rvFolderDramas = ViewBindings.findChildViewById(rootView, id);
      if (rvFolderDramas == null) {
        break missingId;
      }

      id = R.id.tvFolderTitle;
      TextView tvFolderTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvFolderTitle == null) {
        break missingId;
      }

      // Reached only after all five lookups returned non-null views, so every field of the new
      // object is set.
      return new ActivityFolderDramasBinding((LinearLayout) rootView, btnBack, emptyState,
          progressBar, rvFolderDramas, tvFolderTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
