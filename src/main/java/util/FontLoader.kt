/*
 * Wraps ResourcesCompat.getFont and passes its nullable Typeface straight to the caller.
 */
package util

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat

/**
 * Loads font resources.
 */
object FontLoader {
    fun getFont(context: Context, fontRes: Int): Typeface? = ResourcesCompat.getFont(context, fontRes)
}
