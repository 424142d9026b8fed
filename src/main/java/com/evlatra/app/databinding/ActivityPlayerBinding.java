package com.evlatra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evlatra.app.R;

/**
 * Binding for activity_player: the player view, its top bar and the gesture overlays on a FrameLayout root.
 */
public final class ActivityPlayerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView actionNotice;

  @NonNull
  public final LinearLayout brightnessOverlay;

  @NonNull
  public final TextView brightnessPercent;

  @NonNull
  public final SeekBar brightnessSeekBar;

  @NonNull
  public final TextView btnResizeMode;

  @NonNull
  public final ImageView ivVolumeIcon;

  @NonNull
  public final ProgressBar loadingSpinner;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final TextView seekHint;

  @NonNull
  public final LinearLayout topControls;

  @NonNull
  public final TextView tvClose;

  @NonNull
  public final TextView tvEpisodeTitle;

  @NonNull
  public final TextView tvNext;

  @NonNull
  public final LinearLayout volumeOverlay;

  @NonNull
  public final TextView volumePercent;

  @NonNull
  public final SeekBar volumeSeekBar;

  private ActivityPlayerBinding(@NonNull FrameLayout rootView, @NonNull TextView actionNotice, @NonNull LinearLayout brightnessOverlay, @NonNull TextView brightnessPercent, @NonNull SeekBar brightnessSeekBar, @NonNull TextView btnResizeMode, @NonNull ImageView ivVolumeIcon, @NonNull ProgressBar loadingSpinner, @NonNull PlayerView playerView, @NonNull TextView seekHint, @NonNull LinearLayout topControls, @NonNull TextView tvClose, @NonNull TextView tvEpisodeTitle, @NonNull TextView tvNext, @NonNull LinearLayout volumeOverlay, @NonNull TextView volumePercent, @NonNull SeekBar volumeSeekBar) {
    this.rootView = rootView;
    this.actionNotice = actionNotice;
    this.brightnessOverlay = brightnessOverlay;
    this.brightnessPercent = brightnessPercent;
    this.brightnessSeekBar = brightnessSeekBar;
    this.btnResizeMode = btnResizeMode;
    this.ivVolumeIcon = ivVolumeIcon;
    this.loadingSpinner = loadingSpinner;
    this.playerView = playerView;
    this.seekHint = seekHint;
    this.topControls = topControls;
    this.tvClose = tvClose;
    this.tvEpisodeTitle = tvEpisodeTitle;
    this.tvNext = tvNext;
    this.volumeOverlay = volumeOverlay;
    this.volumePercent = volumePercent;
    this.volumeSeekBar = volumeSeekBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Fails on the first required view that is missing, in field order.
   */
  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.actionNotice;
      TextView actionNotice = ViewBindings.findChildViewById(rootView, id);
      if (actionNotice == null) {
        break missingId;
      }

      id = R.id.brightnessOverlay;
      LinearLayout brightnessOverlay = ViewBindings.findChildViewById(rootView, id);
      if (brightnessOverlay == null) {
        break missingId;
      }

      id = R.id.brightnessPercent;
      TextView brightnessPercent = ViewBindings.findChildViewById(rootView, id);
      if (brightnessPercent == null) {
        break missingId;
      }

      id = R.id.brightnessSeekBar;
      SeekBar brightnessSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (brightnessSeekBar == null) {
        break missingId;
      }

      id = R.id.btnResizeMode;
      TextView btnResizeMode = ViewBindings.findChildViewById(rootView, id);
      if (btnResizeMode == null) {
        break missingId;
      }

      id = R.id.ivVolumeIcon;
      ImageView ivVolumeIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivVolumeIcon == null) {
        break missingId;
      }

      id = R.id.loadingSpinner;
      ProgressBar loadingSpinner = ViewBindings.findChildViewById(rootView, id);
      if (loadingSpinner == null) {
        break missingId;
      }

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.seekHint;
      TextView seekHint = ViewBindings.findChildViewById(rootView, id);
      if (seekHint == null) {
        break missingId;
      }

      id = R.id.topControls;
      LinearLayout topControls = ViewBindings.findChildViewById(rootView, id);
      if (topControls == null) {
        break missingId;
      }

      id = R.id.tvClose;
      TextView tvClose = ViewBindings.findChildViewById(rootView, id);
      if (tvClose == null) {
        break missingId;
      }

      id = R.id.tvEpisodeTitle;
      TextView tvEpisodeTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvEpisodeTitle == null) {
        break missingId;
      }

      id = R.id.tvNext;
      TextView tvNext = ViewBindings.findChildViewById(rootView, id);
      if (tvNext == null) {
        break missingId;
      }

      id = R.id.volumeOverlay;
      LinearLayout volumeOverlay = ViewBindings.findChildViewById(rootView, id);
      if (volumeOverlay == null) {
        break missingId;
      }

      id = R.id.volumePercent;
      TextView volumePercent = ViewBindings.findChildViewById(rootView, id);
      if (volumePercent == null) {
        break missingId;
      }

      id = R.id.volumeSeekBar;
      SeekBar volumeSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (volumeSeekBar == null) {
        break missingId;
      }

      return new ActivityPlayerBinding((FrameLayout) rootView, actionNotice, brightnessOverlay, brightnessPercent, brightnessSeekBar, btnResizeMode, ivVolumeIcon, loadingSpinner, playerView, seekHint, topControls, tvClose, tvEpisodeTitle, tvNext, volumeOverlay, volumePercent, volumeSeekBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
