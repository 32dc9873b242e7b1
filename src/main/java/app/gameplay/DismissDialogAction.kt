/*
 * Click handler that dismisses the given dialog through dismissSafely, whichever view was clicked.
 */
package app.gameplay

import android.view.View
import app.util.dismissSafely
import androidx.appcompat.app.AlertDialog

class DismissDialogAction(private val dialog: AlertDialog) : (View) -> Unit {
    override fun invoke(view: View) {
        dialog.dismissSafely()
    }
}
