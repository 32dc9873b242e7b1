/*
 * Fits a level of levelWidth by levelHeight units into the screen area left after side padding,
 * and builds a matrix that maps level coordinates to screen pixels. New screen sizes pushed into
 * screenSize are applied on the main thread and then trigger updateLayout, which also decides
 * whether a native ad fits below the level.
 */
package engine.render

import android.content.Context
import android.content.res.Resources
import android.graphics.Matrix
import app.billing.BillingRepository
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.processors.PublishProcessor
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Вспомогательный класс для расчета размеров и расположения уровня при отображении в канве.
 */
class Viewport(private val appContext: Context,
               private val billingRepository: BillingRepository) {

    var screenWidth: Float = 0f
    var screenHeight: Float = 0f
    var surfaceWidth: Float = 0f
    var surfaceHeight: Float = 0f

    var levelWidth: Float = 0f
    var levelHeight: Float = 0f
    var paddingBottom: Int = (50 * Resources.getSystem().displayMetrics.density).toInt()
    val paddingSides: Float = (16 * appContext.resources.displayMetrics.density)
    var scaleCoef: Float = 0f

    private var nativeAdShouldBeDrawn: Boolean = false
    var adChangeCallback: ((Boolean) -> Unit)? = null

    var screenMatrix: Matrix = Matrix()
    val screenSize: PublishProcessor<Pair<Int, Int>> = PublishProcessor.create()

    /**
     * Size events that arrive within 250 ms of each other collapse to the last one, so the layout
     * runs once after resizing settles.
     */
    init {
        screenSize
                .subscribeOn(Schedulers.computation())
                .onBackpressureLatest()
                .debounce(250, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    screenWidth = it.first.toFloat()
                    screenHeight = it.second.toFloat()
                    surfaceWidth = screenWidth - paddingSides * 2
                    surfaceHeight = screenHeight
                    updateLayout()
                }
    }

    fun updateLayout() {
        val bottomFreeForAd: Float

        // Fits whichever side is tighter: a 100x100 level on a 1000x2000 surface gives ratios 0.1
        // and 0.05, so the width fills 1000 and scaleCoef becomes 10.
        val width = if (levelWidth / surfaceWidth >= levelHeight / surfaceHeight) {
            surfaceWidth
        } else {
            (surfaceHeight.toInt() / levelHeight) * levelWidth
        }

        scaleCoef = width.toInt() / levelWidth
        val fitHeight = levelHeight * scaleCoef
        bottomFreeForAd = surfaceHeight - fitHeight

        nativeAdShouldBeDrawn = bottomFreeForAd > paddingBottom
        adChangeCallback?.invoke(shouldDrawNativeAd())
        // Continuing the example with paddingBottom 150 and the ad shown: 1000 left over minus 150
        // gives 850, halved to 425, which centers the level in the space above the ad band.
        var bottomPadding = surfaceHeight - levelHeight * scaleCoef
        if (shouldDrawNativeAd()) {
            bottomPadding -= paddingBottom
        }
        bottomPadding /= 2f

        val offsetX = paddingSides / scaleCoef
        val offsetY = bottomPadding / scaleCoef
        // The translation is in level units and is applied before scaling, so offsets are divided
        // by scaleCoef first; with paddingSides 48, the offsets 4.8 and 42.5 end up as 48 and 425
        // pixels.
        screenMatrix = Matrix()
        screenMatrix.postTranslate(offsetX, offsetY)
        screenMatrix.postScale(scaleCoef, scaleCoef)
    }

    /**
     * A null purchase state counts as not purchased.
     */
    fun shouldDrawNativeAd() : Boolean = nativeAdShouldBeDrawn && !(billingRepository.isLifetimePurchased() ?: false)

    companion object
}
