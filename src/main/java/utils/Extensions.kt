package utils

import android.view.DisplayCutout
import android.view.View
import androidx.appcompat.app.AlertDialog

/**
 * Pads the view by the display cutout's safe insets, now and whenever the insets change (API 28+).
 */
fun View.applyCutoutInsets() {
    fun pad(cutout: DisplayCutout) =
        setPadding(cutout.safeInsetLeft, cutout.safeInsetTop, cutout.safeInsetRight, cutout.safeInsetBottom)
    rootWindowInsets?.displayCutout?.let { pad(it) }
    setOnApplyWindowInsetsListener { _, insets ->
        insets.displayCutout?.let { pad(it) }
        insets
    }
}

fun AlertDialog.showDialog() = show()
