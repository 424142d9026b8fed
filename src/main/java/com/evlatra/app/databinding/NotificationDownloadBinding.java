/*
 * Inflates or binds the notification_download layout and keeps references to its LinearLayout root
 * and eight required children: two ImageButtons, an ImageView, a ProgressBar and four TextViews.
 * Both inflate overloads end in bind, which looks each child up under the root and throws if one
 * is absent. The notificationContainer field is not looked up; it holds the root itself, so it and
 * getRoot refer to the same view.
 */
package com.evlatra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evlatra.app.R;

public final class NotificationDownloadBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnNotifCancel;

  @NonNull
  public final ImageButton btnNotifPause;

  @NonNull
  public final LinearLayout notificationContainer;

  @NonNull
  public final ImageView notificationIcon;

  @NonNull
  public final TextView notificationPercent;

  @NonNull
  public final ProgressBar notificationProgress;

  @NonNull
  public final TextView notificationSize;

  @NonNull
  public final TextView notificationSubtitle;

  @NonNull
  public final TextView notificationTitle;

  private NotificationDownloadBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnNotifCancel, @NonNull ImageButton btnNotifPause,
      @NonNull LinearLayout notificationContainer, @NonNull ImageView notificationIcon,
      @NonNull TextView notificationPercent, @NonNull ProgressBar notificationProgress,
      @NonNull TextView notificationSize, @NonNull TextView notificationSubtitle,
      @NonNull TextView notificationTitle) {
    this.rootView = rootView;
    this.btnNotifCancel = btnNotifCancel;
    this.btnNotifPause = btnNotifPause;
    this.notificationContainer = notificationContainer;
    this.notificationIcon = notificationIcon;
    this.notificationPercent = notificationPercent;
    this.notificationProgress = notificationProgress;
    this.notificationSize = notificationSize;
    this.notificationSubtitle = notificationSubtitle;
    this.notificationTitle = notificationTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotificationDownloadBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root's layout params are not built for any container and the view
    // stays detached, so the caller must place it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationDownloadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied by hand after inflation rather than through the inflater, so the
    // view returned here is always the inflated layout root that bind expects. A true flag with a
    // null parent makes addView throw a NullPointerException.
    View root = inflater.inflate(R.layout.notification_download, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationDownloadBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Lookups run in a fixed order, with id set before each one. The first null jumps past the
      // return, so a layout missing several of these views reports only the earliest in this
      // sequence; for example, btn_notif_cancel is reported before notification_title.
      id = R.id.btn_notif_cancel;
      ImageButton btnNotifCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnNotifCancel == null) {
        break missingId;
      }

      id = R.id.btn_notif_pause;
      ImageButton btnNotifPause = ViewBindings.findChildViewById(rootView, id);
      if (btnNotifPause == null) {
        break missingId;
      }

      // No lookup or null check is needed because rootView is the value itself. The cast throws
      // ClassCastException if the layout's root is not a LinearLayout.
      LinearLayout notificationContainer = (LinearLayout) rootView;

      id = R.id.notification_icon;
      ImageView notificationIcon = ViewBindings.findChildViewById(rootView, id);
      if (notificationIcon == null) {
        break missingId;
      }

      id = R.id.notification_percent;
      TextView notificationPercent = ViewBindings.findChildViewById(rootView, id);
      if (notificationPercent == null) {
        break missingId;
      }

      id = R.id.notification_progress;
      ProgressBar notificationProgress = ViewBindings.findChildViewById(rootView, id);
      if (notificationProgress == null) {
        break missingId;
      }

      id = R.id.notification_size;
      TextView notificationSize = ViewBindings.findChildViewById(rootView, id);
      if (notificationSize == null) {
        break missingId;
      }

      id = R.id.notification_subtitle;
      TextView notificationSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (notificationSubtitle == null) {
        break missingId;
      }

      id = R.id.notification_title;
      TextView notificationTitle = ViewBindings.findChildViewById(rootView, id);
      if (notificationTitle == null) {
        break missingId;
      }

      return new NotificationDownloadBinding((LinearLayout) rootView, btnNotifCancel, btnNotifPause,
          notificationContainer, notificationIcon, notificationPercent, notificationProgress,
          notificationSize, notificationSubtitle, notificationTitle);
    }
    // getResourceName turns the numeric id into its full resource name so that the message names
    // the missing view. Throwing here, rather than returning a binding with a null field, keeps
    // every @NonNull field non-null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
