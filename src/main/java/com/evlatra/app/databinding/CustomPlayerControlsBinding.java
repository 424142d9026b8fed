/*
 * Wraps the view tree of the custom_player_controls layout in a holder that exposes twelve typed
 * child views and the FrameLayout root as final fields. Callers either inflate the layout through
 * one of the two inflate methods or pass an already-inflated tree to bind. Both routes end in
 * bind, which resolves every child by ID before calling the private constructor. A holder
 * therefore exists only when all twelve lookups succeeded, so its fields are never null and never
 * change after construction.
 */
package com.evlatra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.DefaultTimeBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evlatra.app.R;

public final class CustomPlayerControlsBinding implements ViewBinding {
  /**
   * Root of the inflated tree, kept private and reached only through getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout bottomControlsContainer;

  @NonNull
  public final TextView btnFullscreenBottom;

  @NonNull
  public final TextView btnQuality;

  @NonNull
  public final ImageView btnSpeaker;

  @NonNull
  public final TextView btnSpeed;

  @NonNull
  public final ProgressBar exoBuffering;

  @NonNull
  public final TextView exoDuration;

  @NonNull
  public final FrameLayout exoFfwd;

  @NonNull
  public final ImageButton exoPlayPause;

  @NonNull
  public final TextView exoPosition;

  /**
   * Typed as the media3 DefaultTimeBar class, so the view under exo_progress must be that class or
   * a subclass; any other class makes bind fail with a ClassCastException rather than the
   * missing-view error.
   */
  @NonNull
  public final DefaultTimeBar exoProgress;

  @NonNull
  public final FrameLayout exoRew;

  /**
   * Only bind calls this, after every lookup has returned a non-null view, so each field is
   * assigned exactly once with a resolved child.
   */
  private CustomPlayerControlsBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout bottomControlsContainer, @NonNull TextView btnFullscreenBottom,
      @NonNull TextView btnQuality, @NonNull ImageView btnSpeaker, @NonNull TextView btnSpeed,
      @NonNull ProgressBar exoBuffering, @NonNull TextView exoDuration,
      @NonNull FrameLayout exoFfwd, @NonNull ImageButton exoPlayPause,
      @NonNull TextView exoPosition, @NonNull DefaultTimeBar exoProgress,
      @NonNull FrameLayout exoRew) {
    this.rootView = rootView;
    this.bottomControlsContainer = bottomControlsContainer;
    this.btnFullscreenBottom = btnFullscreenBottom;
    this.btnQuality = btnQuality;
    this.btnSpeaker = btnSpeaker;
    this.btnSpeed = btnSpeed;
    this.exoBuffering = exoBuffering;
    this.exoDuration = exoDuration;
    this.exoFfwd = exoFfwd;
    this.exoPlayPause = exoPlayPause;
    this.exoPosition = exoPosition;
    this.exoProgress = exoProgress;
    this.exoRew = exoRew;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomPlayerControlsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container; same as
    // inflate(inflater, null, false).
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomPlayerControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and adding the view by hand keeps the returned root the inflated layout
    // itself, while a non-null parent can still supply layout params.
    View root = inflater.inflate(R.layout.custom_player_controls, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, and parent must then be non-null or this call
      // throws a NullPointerException.
      parent.addView(root);
    }
    // Binding runs after the optional attach, so a layout missing a required view has already been
    // added to parent when bind throws.
    return bind(root);
  }

  @NonNull
  public static CustomPlayerControlsBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing is reported by its ID.
    int id;
    // id always holds the ID of the lookup in progress, so after a break it names the view that
    // was not found. For example, if btnSpeaker and exoRew are both absent, the sequence stops at
    // btnSpeaker and only that name is reported.
    missingId: {
      id = R.id.bottomControlsContainer;
      LinearLayout bottomControlsContainer = ViewBindings.findChildViewById(rootView, id);
      if (bottomControlsContainer == null) {
        break missingId;
      }

      id = R.id.btnFullscreenBottom;
      TextView btnFullscreenBottom = ViewBindings.findChildViewById(rootView, id);
      if (btnFullscreenBottom == null) {
        break missingId;
      }

      id = R.id.btnQuality;
      TextView btnQuality = ViewBindings.findChildViewById(rootView, id);
      if (btnQuality == null) {
        break missingId;
      }

      id = R.id.btnSpeaker;
      ImageView btnSpeaker = ViewBindings.findChildViewById(rootView, id);
      if (btnSpeaker == null) {
        break missingId;
      }

      id = R.id.btnSpeed;
      TextView btnSpeed = ViewBindings.findChildViewById(rootView, id);
      if (btnSpeed == null) {
        break missingId;
      }

      id = R.id.exo_buffering;
      ProgressBar exoBuffering = ViewBindings.findChildViewById(rootView, id);
      if (exoBuffering == null) {
        break missingId;
      }

      id = R.id.exo_duration;
      TextView exoDuration = ViewBindings.findChildViewById(rootView, id);
      if (exoDuration == null) {
        break missingId;
      }

      id = R.id.exo_ffwd;
      FrameLayout exoFfwd = ViewBindings.findChildViewById(rootView, id);
      if (exoFfwd == null) {
        break missingId;
      }

      id = R.id.exo_play_pause;
      ImageButton exoPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (exoPlayPause == null) {
        break missingId;
      }

      id = R.id.exo_position;
      TextView exoPosition = ViewBindings.findChildViewById(rootView, id);
      if (exoPosition == null) {
        break missingId;
      }

      id = R.id.exo_progress;
      DefaultTimeBar exoProgress = ViewBindings.findChildViewById(rootView, id);
      if (exoProgress == null) {
        break missingId;
      }

      id = R.id.exo_rew;
      FrameLayout exoRew = ViewBindings.findChildViewById(rootView, id);
      if (exoRew == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a FrameLayout, and it runs only after all twelve
      // children were found.
      return new CustomPlayerControlsBinding((FrameLayout) rootView, bottomControlsContainer,
          btnFullscreenBottom, btnQuality, btnSpeaker, btnSpeed, exoBuffering, exoDuration,
          exoFfwd, exoPlayPause, exoPosition, exoProgress, exoRew);
    }
    // getResourceName turns the numeric ID back into its package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never receive a partially bound holder.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
