/*
 * Gives each subclass its own Paint starting fully transparent; RevealedObject raises its alpha to
 * fade in.
 */
package app.game.render

import android.graphics.Paint

abstract class PaintHolder {
    val paint = Paint().apply {
        alpha = 0
    }
}
