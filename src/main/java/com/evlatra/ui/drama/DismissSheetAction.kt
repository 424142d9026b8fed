/*
 * A no-argument callback that only dismisses the given bottom sheet.
 */
package com.evlatra.ui.drama

import com.google.android.material.bottomsheet.BottomSheetDialog

private class DismissSheetAction(
    private val sheet: BottomSheetDialog
) : () -> Unit {
    override fun invoke() {
        sheet.dismiss()
    }
}
