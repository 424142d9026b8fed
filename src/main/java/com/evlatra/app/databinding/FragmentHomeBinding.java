/*
 * Wraps the fragment_home layout: a LinearLayout root and sixteen required descendants, ranging
 * from text views and section containers to a horizontal scroller and a nested vertical scroller.
 * The two inflate overloads build the tree and hand it to bind, which resolves each child by ID in
 * a fixed sequence and only then calls the private constructor. The holder is created solely after
 * all sixteen lookups succeed, so every public field is non-null and final and callers can read
 * any of them without checks.
 */
package com.evlatra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evlatra.app.R;

public final class FragmentHomeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnClearRecent;

  @NonNull
  public final LinearLayout categoriesContainer;

  @NonNull
  public final LinearLayout categoryTabsLayout;

  @NonNull
  public final TextView heroArrowLeft;

  @NonNull
  public final TextView heroArrowRight;

  /**
   * Typed as plain View, so any view class under heroGradient satisfies bind, but no narrower
   * methods are available through this field.
   */
  @NonNull
  public final View heroGradient;

  @NonNull
  public final FrameLayout heroRoot;

  /**
   * heroRoot, heroScroll and heroTrack are separate lookups; bind checks each one independently
   * and does not verify how they nest.
   */
  @NonNull
  public final HorizontalScrollView heroScroll;

  @NonNull
  public final LinearLayout heroTrack;

  /**
   * homeScroll is an androidx NestedScrollView, a different class from the platform
   * HorizontalScrollView used for heroScroll.
   */
  @NonNull
  public final NestedScrollView homeScroll;

  /**
   * bind requires the view at ivSearch to be a LinearLayout or a subclass of it.
   */
  @NonNull
  public final LinearLayout ivSearch;

  @NonNull
  public final LinearLayout latestEpisodesContainer;

  @NonNull
  public final LinearLayout latestEpisodesSection;

  @NonNull
  public final LinearLayout recentWatchContainer;

  @NonNull
  public final LinearLayout recentWatchSection;

  @NonNull
  public final TextView tvAppName;

  /**
   * Parameter order matches the field order and the lookup order in bind, which calls this with
   * all sixteen views.
   */
  private FragmentHomeBinding(@NonNull LinearLayout rootView, @NonNull TextView btnClearRecent,
      @NonNull LinearLayout categoriesContainer, @NonNull LinearLayout categoryTabsLayout,
      @NonNull TextView heroArrowLeft, @NonNull TextView heroArrowRight,
      @NonNull View heroGradient, @NonNull FrameLayout heroRoot,
      @NonNull HorizontalScrollView heroScroll, @NonNull LinearLayout heroTrack,
      @NonNull NestedScrollView homeScroll, @NonNull LinearLayout ivSearch,
      @NonNull LinearLayout latestEpisodesContainer, @NonNull LinearLayout latestEpisodesSection,
      @NonNull LinearLayout recentWatchContainer, @NonNull LinearLayout recentWatchSection,
      @NonNull TextView tvAppName) {
    this.rootView = rootView;
    this.btnClearRecent = btnClearRecent;
    this.categoriesContainer = categoriesContainer;
    this.categoryTabsLayout = categoryTabsLayout;
    this.heroArrowLeft = heroArrowLeft;
    this.heroArrowRight = heroArrowRight;
    this.heroGradient = heroGradient;
    this.heroRoot = heroRoot;
    this.heroScroll = heroScroll;
    this.heroTrack = heroTrack;
    this.homeScroll = homeScroll;
    this.ivSearch = ivSearch;
    this.latestEpisodesContainer = latestEpisodesContainer;
    this.latestEpisodesSection = latestEpisodesSection;
    this.recentWatchContainer = recentWatchContainer;
    this.recentWatchSection = recentWatchSection;
    this.tvAppName = tvAppName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same LinearLayout that bind received and cast.
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): no parent for layout params and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is always done after inflation rather than by the inflater, so root stays the
    // layout's top view whatever attachToParent is.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null; the Nullable annotation holds only
      // for the false case.
      parent.addView(root);
    }
    // If bind throws, a root attached on the line above stays in parent.
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing is reported by its ID.
    int id;
    // The block is labeled so that one break from any of the sixteen checks skips the return and
    // lands on the error path, with id still naming the failed lookup. With recentWatchSection and
    // tvAppName both missing, the message names recentWatchSection because it is checked first.
    missingId: {
      id = R.id.btnClearRecent;
      TextView btnClearRecent = ViewBindings.findChildViewById(rootView, id);
      if (btnClearRecent == null) {
        break missingId;
      }

      id = R.id.categoriesContainer;
      LinearLayout categoriesContainer = ViewBindings.findChildViewById(rootView, id);
      if (categoriesContainer == null) {
        break missingId;
      }

      id = R.id.categoryTabsLayout;
      LinearLayout categoryTabsLayout = ViewBindings.findChildViewById(rootView, id);
      if (categoryTabsLayout == null) {
        break missingId;
      }

      id = R.id.heroArrowLeft;
      TextView heroArrowLeft = ViewBindings.findChildViewById(rootView, id);
      if (heroArrowLeft == null) {
        break missingId;
      }

      id = R.id.heroArrowRight;
      TextView heroArrowRight = ViewBindings.findChildViewById(rootView, id);
      if (heroArrowRight == null) {
        break missingId;
      }

      id = R.id.heroGradient;
      View heroGradient = ViewBindings.findChildViewById(rootView, id);
      if (heroGradient == null) {
        break missingId;
      }

      id = R.id.heroRoot;
      FrameLayout heroRoot = ViewBindings.findChildViewById(rootView, id);
      if (heroRoot == null) {
        break missingId;
      }

      id = R.id.heroScroll;
      HorizontalScrollView heroScroll = ViewBindings.findChildViewById(rootView, id);
      if (heroScroll == null) {
        break missingId;
      }

      id = R.id.heroTrack;
      LinearLayout heroTrack = ViewBindings.findChildViewById(rootView, id);
      if (heroTrack == null) {
        break missingId;
      }

      id = R.id.homeScroll;
      NestedScrollView homeScroll = ViewBindings.findChildViewById(rootView, id);
      if (homeScroll == null) {
        break missingId;
      }

      id = R.id.ivSearch;
      LinearLayout ivSearch = ViewBindings.findChildViewById(rootView, id);
      if (ivSearch == null) {
        break missingId;
      }

      id = R.id.latestEpisodesContainer;
      LinearLayout latestEpisodesContainer = ViewBindings.findChildViewById(rootView, id);
      if (latestEpisodesContainer == null) {
        break missingId;
      }

      id = R.id.latestEpisodesSection;
      LinearLayout latestEpisodesSection = ViewBindings.findChildViewById(rootView, id);
      if (latestEpisodesSection == null) {
        break missingId;
      }

      id = R.id.recentWatchContainer;
      LinearLayout recentWatchContainer = ViewBindings.findChildViewById(rootView, id);
      if (recentWatchContainer == null) {
        break missingId;
      }

      id = R.id.recentWatchSection;
      LinearLayout recentWatchSection = ViewBindings.findChildViewById(rootView, id);
      if (recentWatchSection == null) {
        break missingId;
      }

      id = R.id.tvAppName;
      TextView tvAppName = ViewBindings.findChildViewById(rootView, id);
      if (tvAppName == null) {
        break missingId;
      }

      // Reached only when all sixteen locals are non-null; the root cast throws a
      // ClassCastException if the layout's top view is not a LinearLayout.
      return new FragmentHomeBinding((LinearLayout) rootView, btnClearRecent, categoriesContainer,
          categoryTabsLayout, heroArrowLeft, heroArrowRight, heroGradient, heroRoot, heroScroll,
          heroTrack, homeScroll, ivSearch, latestEpisodesContainer, latestEpisodesSection,
          recentWatchContainer, recentWatchSection, tvAppName);
    }
    // Turns the numeric ID left in id into its resource name for a readable message.
    String missingId = rootView.getResources().getResourceName(id);
    // Reports the failure as an unchecked NullPointerException, so bind never returns null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
