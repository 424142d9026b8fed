/*
 * Inflates or binds the item_search_result layout and keeps direct references to its LinearLayout
 * root and three required children, one ImageView and two TextViews. Both inflate overloads end in
 * bind, which can also be called on a view the caller already has. After it returns, callers read
 * the public fields instead of searching the view tree.
 */
package com.evlatra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evlatra.app.R;

public final class ItemSearchResultBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivResultThumb;

  @NonNull
  public final TextView tvResultSub;

  @NonNull
  public final TextView tvResultTitle;

  private ItemSearchResultBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivResultThumb, @NonNull TextView tvResultSub,
      @NonNull TextView tvResultTitle) {
    this.rootView = rootView;
    this.ivResultThumb = ivResultThumb;
    this.tvResultSub = tvResultSub;
    this.tvResultTitle = tvResultTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSearchResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSearchResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never told to attach, so the layout root comes back on its own for bind,
    // while parent still supplies layout params for that root. When attachToParent is true, parent
    // must be non-null, or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.item_search_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSearchResultBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Each lookup stores its id first, so a null result leaves the block with id naming the
      // first missing child, which is later turned into a resource name for the exception message.
      id = R.id.ivResultThumb;
      ImageView ivResultThumb = ViewBindings.findChildViewById(rootView, id);
      if (ivResultThumb == null) {
        break missingId;
      }

      id = R.id.tvResultSub;
      TextView tvResultSub = ViewBindings.findChildViewById(rootView, id);
      if (tvResultSub == null) {
        break missingId;
      }

      id = R.id.tvResultTitle;
      TextView tvResultTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvResultTitle == null) {
        break missingId;
      }

      return new ItemSearchResultBinding((LinearLayout) rootView, ivResultThumb, tvResultSub,
          tvResultTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
