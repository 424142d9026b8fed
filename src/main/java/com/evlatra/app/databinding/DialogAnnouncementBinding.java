/*
 * Holds typed references to the nine named views of the dialog_announcement layout and to its
 * RelativeLayout root. The holder is built either by inflating that layout or by binding an
 * existing tree. Both inflate overloads funnel into bind, which looks the views up in a fixed
 * order and only then constructs the holder, so a returned instance always has every field filled.
 */
package com.evlatra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.evlatra.app.R;

public final class DialogAnnouncementBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * This and btnWhatsapp are MaterialButtons, while btnXClose is a plain ImageButton; bind checks
   * each against its own declared class.
   */
  @NonNull
  public final MaterialButton btnClose;

  @NonNull
  public final MaterialButton btnWhatsapp;

  @NonNull
  public final ImageButton btnXClose;

  @NonNull
  public final LinearLayout buttonRow;

  @NonNull
  public final CardView cardMain;

  @NonNull
  public final LinearLayout headerBox;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvMessage;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so instances come only from bind, which passes views already checked to be non-null.
   */
  private DialogAnnouncementBinding(@NonNull RelativeLayout rootView,
      @NonNull MaterialButton btnClose, @NonNull MaterialButton btnWhatsapp,
      @NonNull ImageButton btnXClose, @NonNull LinearLayout buttonRow,
      @NonNull CardView cardMain, @NonNull LinearLayout headerBox,
      @NonNull ProgressBar progressBar, @NonNull TextView tvMessage, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnWhatsapp = btnWhatsapp;
    this.btnXClose = btnXClose;
    this.buttonRow = buttonRow;
    this.cardMain = cardMain;
    this.headerBox = headerBox;
    this.progressBar = progressBar;
    this.tvMessage = tvMessage;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAnnouncementBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand that inflates the layout detached, with no parent to size the root against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAnnouncementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root itself, so root is always the layout's own top view
    // rather than parent.
    View root = inflater.inflate(R.layout.dialog_announcement, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAnnouncementBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing is reported by its ID.
    int id;
    // On the first null lookup, control jumps past the return to the error path below, with id
    // still set to that view's ID. For example, a tree lacking tv_message fails with tv_message
    // named, even if tv_title is missing too.
    missingId: {
      id = R.id.btn_close;
      MaterialButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btn_whatsapp;
      MaterialButton btnWhatsapp = ViewBindings.findChildViewById(rootView, id);
      if (btnWhatsapp == null) {
        break missingId;
      }

      id = R.id.btn_x_close;
      ImageButton btnXClose = ViewBindings.findChildViewById(rootView, id);
      if (btnXClose == null) {
        break missingId;
      }

      id = R.id.buttonRow;
      LinearLayout buttonRow = ViewBindings.findChildViewById(rootView, id);
      if (buttonRow == null) {
        break missingId;
      }

      id = R.id.card_main;
      CardView cardMain = ViewBindings.findChildViewById(rootView, id);
      if (cardMain == null) {
        break missingId;
      }

      id = R.id.headerBox;
      LinearLayout headerBox = ViewBindings.findChildViewById(rootView, id);
      if (headerBox == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tv_message;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root must itself be a RelativeLayout; any other class fails this cast with a
      // ClassCastException after all nine lookups passed.
      return new DialogAnnouncementBinding((RelativeLayout) rootView, btnClose, btnWhatsapp,
          btnXClose, buttonRow, cardMain, headerBox, progressBar, tvMessage, tvTitle);
    }
    // Converts the numeric ID into its resource name, so the message identifies the view by name
    // rather than by number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
