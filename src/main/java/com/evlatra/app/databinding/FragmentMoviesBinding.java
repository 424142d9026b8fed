/*
 * Binds the fragment_movies layout, giving typed access to its LinearLayout root and three
 * required children: a LinearLayout, a ProgressBar and a RecyclerView. Both inflate paths end in
 * bind, which must find all three before it builds the holder.
 */
package com.evlatra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evlatra.app.R;

public final class FragmentMoviesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout emptyMovies;

  @NonNull
  public final ProgressBar moviesProgress;

  /**
   * RecyclerView comes from androidx, and the view under rvMovies must be that class or a
   * subclass.
   */
  @NonNull
  public final RecyclerView rvMovies;

  private FragmentMoviesBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout emptyMovies, @NonNull ProgressBar moviesProgress,
      @NonNull RecyclerView rvMovies) {
    this.rootView = rootView;
    this.emptyMovies = emptyMovies;
    this.moviesProgress = moviesProgress;
    this.rvMovies = rvMovies;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMoviesBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation through the three-argument overload, with a null parent and false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMoviesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_movies, parent, false);
    if (attachToParent) {
      // Manual attach, which needs a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMoviesBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing is reported by its ID.
    int id;
    // Checks run emptyMovies, moviesProgress, then rvMovies. A tree missing only rvMovies passes
    // two lookups, then breaks with id set to rvMovies' ID.
    missingId: {
      id = R.id.emptyMovies;
      LinearLayout emptyMovies = ViewBindings.findChildViewById(rootView, id);
      if (emptyMovies == null) {
        break missingId;
      }

      id = R.id.moviesProgress;
      ProgressBar moviesProgress = ViewBindings.findChildViewById(rootView, id);
      if (moviesProgress == null) {
        break missingId;
      }

      id = R.id.rvMovies;
      RecyclerView rvMovies = ViewBindings.findChildViewById(rootView, id);
      if (rvMovies == null) {
        break missingId;
      }

      // The holder is created only on this path, so its three fields are always resolved views.
      return new FragmentMoviesBinding((LinearLayout) rootView, emptyMovies, moviesProgress,
          rvMovies);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message names the first view in the sequence that was missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
