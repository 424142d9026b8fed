/*
 * Binds the activity_drama_detail layout to typed fields for its twenty-eight required child
 * views. Among them are an app bar, a scroll view, a RecyclerView, a ChipGroup, a shimmer
 * container, two progress bars and many TextViews. inflate builds the tree from the resource and
 * hands the root to bind, which looks each view up by id in a fixed order. bind then either builds
 * the object through the private constructor or throws, naming the first id it could not find.
 * Callers work on the real views in the tree through the public final fields.
 */
package com.evlatra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.chip.ChipGroup;
import com.evlatra.app.R;

public final class ActivityDramaDetailBinding implements ViewBinding {
  /**
   * The layout's outermost view, exposed through getRoot. bind casts the passed root to
   * FrameLayout, so the layout's top element must be of that class.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final LinearLayout btnFavorite;

  @NonNull
  public final FrameLayout btnPlayPoster;

  @NonNull
  public final LinearLayout btnReportInline;

  @NonNull
  public final LinearLayout btnSeasonSelector;

  @NonNull
  public final LinearLayout btnShare;

  /**
   * A ChipGroup from the Material components library. bind adds no chips, so its children are
   * whatever the layout declares until callers change them.
   */
  @NonNull
  public final ChipGroup chipGenres;

  @NonNull
  public final ProgressBar episodesProgress;

  @NonNull
  public final ImageView ivDramaPoster;

  /**
   * Declared, looked up and stored as a TextView. findChildViewById is generic, so if the view
   * under this id were of another class, the assignment in bind would throw ClassCastException.
   */
  @NonNull
  public final TextView ivFavoriteIcon;

  /**
   * A CoordinatorLayout found as a descendant of the FrameLayout root and of a different class, so
   * it is never the view getRoot returns.
   */
  @NonNull
  public final CoordinatorLayout mainContentContainer;

  @NonNull
  public final NestedScrollView nestedScrollView;

  /**
   * progressBar and episodesProgress are two distinct ProgressBar views under different ids.
   * Showing or hiding one leaves the other as it is.
   */
  @NonNull
  public final ProgressBar progressBar;

  /**
   * Only the RecyclerView widget is bound here; bind sets no adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView rvEpisodes;

  @NonNull
  public final LinearLayout seasonRowsContainer;

  /**
   * Comes from the shimmer library; bind calls no shimmer method on it and only stores the
   * reference.
   */
  @NonNull
  public final ShimmerFrameLayout shimmerViewContainer;

  @NonNull
  public final TextView tvDramaDesc;

  @NonNull
  public final TextView tvDramaTitle;

  @NonNull
  public final TextView tvDramaTitleFull;

  @NonNull
  public final TextView tvDubbing;

  @NonNull
  public final TextView tvNoEpisodes;

  @NonNull
  public final TextView tvRoundGenre;

  @NonNull
  public final TextView tvRoundQuality;

  @NonNull
  public final TextView tvRoundSeason;

  @NonNull
  public final TextView tvRoundYear;

  @NonNull
  public final TextView tvSeasonLabel;

  @NonNull
  public final TextView tvSubtitleSourceHeader;

  private ActivityDramaDetailBinding(@NonNull FrameLayout rootView,
      @NonNull AppBarLayout appBarLayout, @NonNull TextView btnBack,
      @NonNull LinearLayout btnFavorite, @NonNull FrameLayout btnPlayPoster,
      @NonNull LinearLayout btnReportInline, @NonNull LinearLayout btnSeasonSelector,
      @NonNull LinearLayout btnShare, @NonNull ChipGroup chipGenres,
      @NonNull ProgressBar episodesProgress, @NonNull ImageView ivDramaPoster,
      @NonNull TextView ivFavoriteIcon, @NonNull CoordinatorLayout mainContentContainer,
      @NonNull NestedScrollView nestedScrollView, @NonNull ProgressBar progressBar,
      @NonNull RecyclerView rvEpisodes, @NonNull LinearLayout seasonRowsContainer,
      @NonNull ShimmerFrameLayout shimmerViewContainer, @NonNull TextView tvDramaDesc,
      @NonNull TextView tvDramaTitle, @NonNull TextView tvDramaTitleFull, @NonNull TextView tvDubbing,
      @NonNull TextView tvNoEpisodes, @NonNull TextView tvRoundGenre,
      @NonNull TextView tvRoundQuality, @NonNull TextView tvRoundSeason,
      @NonNull TextView tvRoundYear, @NonNull TextView tvSeasonLabel,
      @NonNull TextView tvSubtitleSourceHeader) {
    // Only bind calls this private constructor, and only after every lookup has succeeded, so no
    // field of a constructed instance is null.
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.btnBack = btnBack;
    this.btnFavorite = btnFavorite;
    this.btnPlayPoster = btnPlayPoster;
    this.btnReportInline = btnReportInline;
    this.btnSeasonSelector = btnSeasonSelector;
    this.btnShare = btnShare;
    this.chipGenres = chipGenres;
    this.episodesProgress = episodesProgress;
    this.ivDramaPoster = ivDramaPoster;
    this.ivFavoriteIcon = ivFavoriteIcon;
    this.mainContentContainer = mainContentContainer;
    this.nestedScrollView = nestedScrollView;
    this.progressBar = progressBar;
    this.rvEpisodes = rvEpisodes;
    this.seasonRowsContainer = seasonRowsContainer;
    this.shimmerViewContainer = shimmerViewContainer;
    this.tvDramaDesc = tvDramaDesc;
    this.tvDramaTitle = tvDramaTitle;
    this.tvDramaTitleFull = tvDramaTitleFull;
    this.tvDubbing = tvDubbing;
    this.tvNoEpisodes = tvNoEpisodes;
    this.tvRoundGenre = tvRoundGenre;
    this.tvRoundQuality = tvRoundQuality;
    this.tvRoundSeason = tvRoundSeason;
    this.tvRoundYear = tvRoundYear;
    this.tvSeasonLabel = tvSeasonLabel;
    this.tvSubtitleSourceHeader = tvSubtitleSourceHeader;
  }

  /**
   * Returns the stored FrameLayout, narrowing ViewBinding's View return type so callers get a
   * FrameLayout without a cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDramaDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater builds no layout params for the root, so the root's layout_
    // attributes in the XML are dropped.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDramaDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false lets the inflater derive layout params from it without
    // attaching, so the explicit addView is the single attach step. An attachToParent of true
    // therefore requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_drama_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDramaDetailBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the exception can name the missing view.
    int id;
    // Example: the first seventeen lookups, appBarLayout through shimmerViewContainer, succeed and
    // tvDramaDesc is missing. id holds R.id.tvDramaDesc when the break runs, the ten lookups after
    // it are skipped and no binding is built. The exception names tvDramaDesc even if later views
    // are missing too.
    missingId: {
      // The lookup order below decides which id is reported when several are absent: only the
      // first missing one in this sequence reaches the message.
      id = R.id.appBarLayout;
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnFavorite;
      LinearLayout btnFavorite = ViewBindings.findChildViewById(rootView, id);
      if (btnFavorite == null) {
        break missingId;
      }

      id = R.id.btnPlayPoster;
      FrameLayout btnPlayPoster = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPoster == null) {
        break missingId;
      }

      id = R.id.btnReportInline;
      LinearLayout btnReportInline = ViewBindings.findChildViewById(rootView, id);
      if (btnReportInline == null) {
        break missingId;
      }

      id = R.id.btnSeasonSelector;
      LinearLayout btnSeasonSelector = ViewBindings.findChildViewById(rootView, id);
      if (btnSeasonSelector == null) {
        break missingId;
      }

      id = R.id.btnShare;
      LinearLayout btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.chipGenres;
      ChipGroup chipGenres = ViewBindings.findChildViewById(rootView, id);
      if (chipGenres == null) {
        break missingId;
      }

      id = R.id.episodesProgress;
      ProgressBar episodesProgress = ViewBindings.findChildViewById(rootView, id);
      if (episodesProgress == null) {
        break missingId;
      }

      id = R.id.ivDramaPoster;
      ImageView ivDramaPoster = ViewBindings.findChildViewById(rootView, id);
      if (ivDramaPoster == null) {
        break missingId;
      }

      id = R.id.ivFavoriteIcon;
      TextView ivFavoriteIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivFavoriteIcon == null) {
        break missingId;
      }

      id = R.id.mainContentContainer;
      CoordinatorLayout mainContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (mainContentContainer == null) {
        break missingId;
      }

      id = R.id.nestedScrollView;
      NestedScrollView nestedScrollView = ViewBindings.findChildViewById(rootView, id);
      if (nestedScrollView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rvEpisodes;
      RecyclerView rvEpisodes = ViewBindings.findChildViewById(rootView, id);
      if (rvEpisodes == null) {
        break missingId;
      }

      id = R.id.seasonRowsContainer;
      LinearLayout seasonRowsContainer = ViewBindings.findChildViewById(rootView, id);
      if (seasonRowsContainer == null) {
        break missingId;
      }

      id = R.id.shimmerViewContainer;
      ShimmerFrameLayout shimmerViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (shimmerViewContainer == null) {
        break missingId;
      }

      id = R.id.tvDramaDesc;
      TextView tvDramaDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvDramaDesc == null) {
        break missingId;
      }

      id = R.id.tvDramaTitle;
      TextView tvDramaTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDramaTitle == null) {
        break missingId;
      }

      id = R.id.tvDramaTitleFull;
      TextView tvDramaTitleFull = ViewBindings.findChildViewById(rootView, id);
      if (tvDramaTitleFull == null) {
        break missingId;
      }

      id = R.id.tvDubbing;
      TextView tvDubbing = ViewBindings.findChildViewById(rootView, id);
      if (tvDubbing == null) {
        break missingId;
      }

      id = R.id.tvNoEpisodes;
      TextView tvNoEpisodes = ViewBindings.findChildViewById(rootView, id);
      if (tvNoEpisodes == null) {
        break missingId;
      }

      id = R.id.tvRoundGenre;
      TextView tvRoundGenre = ViewBindings.findChildViewById(rootView, id);
      if (tvRoundGenre == null) {
        break missingId;
      }

      id = R.id.tvRoundQuality;
      TextView tvRoundQuality = ViewBindings.findChildViewById(rootView, id);
      if (tvRoundQuality == null) {
        break missingId;
      }

      id = R.id.tvRoundSeason;
      TextView tvRoundSeason = ViewBindings.findChildViewById(rootView, id);
      if (tvRoundSeason == null) {
        break missingId;
      }

      id = R.id.tvRoundYear;
      TextView tvRoundYear = ViewBindings.findChildViewById(rootView, id);
      if (tvRoundYear == null) {
        break missingId;
      }

      id = R.id.tvSeasonLabel;
      TextView tvSeasonLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvSeasonLabel == null) {
        break missingId;
      }

      id = R.id.tvSubtitleSourceHeader;
      TextView tvSubtitleSourceHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitleSourceHeader == null) {
        break missingId;
      }

      // Reached only when all twenty-eight lookups returned views. The cast of rootView to
      // FrameLayout is the last check and throws ClassCastException for any other root class.
      return new ActivityDramaDetailBinding((FrameLayout) rootView, appBarLayout, btnBack,
          btnFavorite, btnPlayPoster, btnReportInline, btnSeasonSelector, btnShare, chipGenres,
          episodesProgress, ivDramaPoster, ivFavoriteIcon, mainContentContainer, nestedScrollView,
          progressBar, rvEpisodes, seasonRowsContainer, shimmerViewContainer, tvDramaDesc,
          tvDramaTitle, tvDramaTitleFull, tvDubbing, tvNoEpisodes, tvRoundGenre, tvRoundQuality,
          tvRoundSeason, tvRoundYear, tvSeasonLabel, tvSubtitleSourceHeader);
    }
    // getResourceName turns the stored int id into a full package:id/name string for the message.
    // The local String reuses the block label's name, which Java allows because labels and
    // variables live in separate namespaces.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
