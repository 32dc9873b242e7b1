/*
 * These extensions catch only IllegalArgumentException from navigate and from the dialog calls, so
 * a stale navigation or dismissal is dropped. Any other exception still reaches the caller.
 */
package app.util

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.navigation.NavController

/**
 * Navigates unless [resId] can't be reached from where the controller is, e.g. after a second quick tap.
 */
fun NavController.navigateSafely(resId: Int, args: Bundle?) {
    try {
        navigate(resId, args)
    } catch (e: IllegalArgumentException) {
    }
}

/**
 * Dismisses the dialog unless it is no longer shown or its window is already gone.
 */
fun AlertDialog.dismissSafely() {
    try {
        if (isShowing) dismiss()
    } catch (e: IllegalArgumentException) {
    }
}
