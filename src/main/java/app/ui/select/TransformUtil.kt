/*
 * Crops a cover bitmap to keep about the middle two thirds of the width and the lower two thirds
 * of the height; for example, 600x300 gives 400x200 from (100,100).
 */
package app.ui.select

import android.graphics.Bitmap

class TransformUtil {
    companion object {
        fun cropBorders(toTransform: Bitmap): Bitmap =
            Bitmap.createBitmap(
                toTransform,
                //расстояние, на которое смещается картинка по ширине
                toTransform.width / 6,
                toTransform.height / 3,
                toTransform.width - toTransform.width / 3,
                toTransform.height - toTransform.height / 3
            )
    }
}
