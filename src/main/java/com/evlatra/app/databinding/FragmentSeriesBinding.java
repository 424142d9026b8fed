package com.evlatra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evlatra.app.R;

/**
 * Binding for fragment_series: the drama grid and its empty text.
 */
public final class FragmentSeriesBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView rvSeriesDramas;

  @NonNull
  public final TextView tvEmpty;

  private FragmentSeriesBinding(@NonNull FrameLayout rootView, @NonNull RecyclerView rvSeriesDramas, @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.rvSeriesDramas = rvSeriesDramas;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSeriesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSeriesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_series, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Fails on the first required view that is missing, in field order.
   */
  @NonNull
  public static FragmentSeriesBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.rvSeriesDramas;
      RecyclerView rvSeriesDramas = ViewBindings.findChildViewById(rootView, id);
      if (rvSeriesDramas == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      return new FragmentSeriesBinding((FrameLayout) rootView, rvSeriesDramas, tvEmpty);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
