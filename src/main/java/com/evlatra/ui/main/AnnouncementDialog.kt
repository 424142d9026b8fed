/*
 * Shows an announcement dialog whose title, message, button labels and optional link come from the
 * arguments bundle that newInstance builds. onCreateDialog removes the window title, onCreateView
 * inflates the binding, onViewCreated fills the views and wires the buttons, and onStart sizes the
 * window once it exists. The binding is valid only between onCreateView and onDestroyView, so any
 * code that touches it must run inside that span. The action button stores its link in its tag,
 * and a click opens that link through an ACTION_VIEW intent.
 */
package com.evlatra.ui.main

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment

import com.evlatra.app.databinding.DialogAnnouncementBinding

class AnnouncementDialog : DialogFragment() {

    private var _binding: DialogAnnouncementBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, because the backing field is null
     * then.
     */
    private val binding get() = _binding!!

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The no-title feature has to be requested before the dialog's content is set, which is
        // why this runs here and not in onViewCreated.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = DialogAnnouncementBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dialog?.setCanceledOnTouchOutside(true)
        isCancelable = true

        val title = arguments?.getString(ARG_TITLE).orEmpty()
        val message = arguments?.getString(ARG_MESSAGE).orEmpty()
        // Blank or missing labels fall back to fixed defaults, while a missing title or message
        // becomes an empty string and its view is hidden below.
        val closeText = arguments?.getString(ARG_CLOSE_TEXT).orEmpty().ifBlank { "CLOSE" }
        val actionText = arguments?.getString(ARG_ACTION_TEXT).orEmpty().ifBlank { "JOIN WHATSAPP" }
        val actionLink = arguments?.getString(ARG_ACTION_LINK).orEmpty()
        // arguments is null only when the fragment was created without newInstance, and in that
        // case the flag counts as false.
        val actionEnabled = arguments?.getBoolean(ARG_ACTION_ENABLED, false) ?: false

        binding.progressBar.isVisible = false

        if (title.isBlank()) {
            binding.tvTitle.isVisible = false
        } else {
            binding.tvTitle.isVisible = true
            binding.tvTitle.text = title
        }

        if (message.isBlank()) {
            binding.tvMessage.isVisible = false
        } else {
            binding.tvMessage.isVisible = true
            binding.tvMessage.text = message
        }

        binding.btnClose.text = closeText

        // The action button appears only when the flag is set and the link is non-blank. Otherwise
        // its tag is cleared, so the click handler below does nothing.
        if (actionEnabled && actionLink.isNotBlank()) {
            binding.btnWhatsapp.isVisible = true
            binding.btnWhatsapp.text = actionText
            binding.btnWhatsapp.tag = actionLink
            binding.btnWhatsapp.isEnabled = true
            binding.btnWhatsapp.alpha = 1f
        } else {
            binding.btnWhatsapp.isVisible = false
            binding.btnWhatsapp.tag = ""
        }

        binding.btnXClose.setOnClickListener {
            dismissAllowingStateLoss()
        }

        binding.btnClose.setOnClickListener {
            dismissAllowingStateLoss()
        }

        binding.btnWhatsapp.setOnClickListener {
            // The link is read back from the tag when the button is clicked, not captured from
            // actionLink.
            val uriString = binding.btnWhatsapp.tag?.toString().orEmpty()
            if (uriString.isNotBlank()) {
                openLink(uriString)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            // The width is 88% of the screen width in pixels. For example, 1080 px gives 950.4,
            // which is truncated to 950.
            val width = (resources.displayMetrics.widthPixels * 0.88).toInt()
            setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Removes the default window background so that only the inflated layout is drawn.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    /**
     * Any failure to start the activity, such as no app being able to handle the URI, is swallowed
     * and the dialog stays open.
     */
    private fun openLink(link: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        } catch (_: Exception) {
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the field stops the fragment from holding the destroyed view hierarchy.
        _binding = null
    }

    companion object {
        const val TAG = "AnnouncementDialog"

        private const val ARG_TITLE = "arg_title"
        private const val ARG_MESSAGE = "arg_message"
        private const val ARG_CLOSE_TEXT = "arg_close_text"
        private const val ARG_ACTION_TEXT = "arg_action_text"
        private const val ARG_ACTION_LINK = "arg_action_link"
        private const val ARG_ACTION_ENABLED = "arg_action_enabled"

        /**
         * Puts every value into the arguments bundle, so the values survive when the framework
         * recreates the fragment through its no-argument constructor.
         */
        fun newInstance(
            title: String,
            message: String,
            closeText: String,
            actionText: String,
            actionLink: String,
            actionEnabled: Boolean
        ): AnnouncementDialog {
            return AnnouncementDialog().apply {
                arguments = Bundle().apply {
                    putString(ARG_TITLE, title)
                    putString(ARG_MESSAGE, message)
                    putString(ARG_CLOSE_TEXT, closeText)
                    putString(ARG_ACTION_TEXT, actionText)
                    putString(ARG_ACTION_LINK, actionLink)
                    putBoolean(ARG_ACTION_ENABLED, actionEnabled)
                }
            }
        }
    }
}
