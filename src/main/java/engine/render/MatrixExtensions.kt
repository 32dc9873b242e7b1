package engine.render

import android.graphics.Matrix

/**
 * The matrix's vertical translation.
 */
fun Matrix.getTranslationY(): Float = FloatArray(9).also { getValues(it) }[Matrix.MTRANS_Y]
