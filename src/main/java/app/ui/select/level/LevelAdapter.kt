/*
 * Binds each Level to a list row, filling in its name, star rating, a time text and a cover. The
 * cover is decoded and cropped with TransformUtil on io threads, then set on the main thread. A
 * row is greyed out and disabled until the level before it has a positive userTime. A tap passes
 * the level's id to the listener.
 */
package app.ui.select.level

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.gameplay.GamePlayViewModel
import app.model.Level
import app.ui.select.TransformUtil
import com.mivotor.tlmutils.view.RoundedImageView
import com.willy.ratingbar.ScaleRatingBar
import com.mivotor.hiddenobjects.utils.click
import com.mivotor.hiddenobjects.utils.inflate
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import puzzle.hidden.objects.game.R
import java.io.File
import java.util.concurrent.Callable

class LevelAdapter(
	private val appContext: Context,
	private val list: List<Level>,
	private val clickListener: (Long) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		return ViewHolder(parent.inflate(R.layout.item_level))
	}

	override fun getItemCount(): Int = list.size

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		// Position 0 is always open; any other row opens only once the previous level's userTime
		// is above zero, and a null time counts as 0.
		val isAvailable = if (position != 0) { (list[position - 1].userTime ?: 0L) > 0L } else true
		(holder as ViewHolder).bind(list[position], isAvailable)
	}

	inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
		// The cover load of the level last bound; a rebind disposes it, so it cannot set its cover later.
		private var coverLoad: Disposable? = null

		fun bind(item: Level, isAvailable: Boolean) = with(itemView) {
			findViewById<TextView>(R.id.tvLevelNumber).text = item.name


			coverLoad?.dispose()
			coverLoad = Single
				// создаем объект по коллбеку
				.fromCallable(Callable {
					// The cover path is read relative to the app's private files directory.
					BitmapFactory.decodeFile(appContext.filesDir.toString() + File.separator + item.cover)
				})
				// пул потоков в который помещают наш блок кода
				.subscribeOn(Schedulers.io())
				// пул потоков в котором наш коллбек отрабатывает и возвращает результат
				.observeOn(Schedulers.io())
				.map { bitmap ->
					val transformedBitmap = TransformUtil.cropBorders(bitmap)
					// The decoded original is recycled once the cropped copy exists, so only the
					// cropped bitmap goes on to the view.
					bitmap.recycle()
					transformedBitmap
				}

				.observeOn(AndroidSchedulers.mainThread())
				.doOnSuccess {
					findViewById<RoundedImageView>(R.id.ivLevelCover)?.setImageBitmap(it)
				}
				// подписка инициализируем работу с значениями
				.subscribe(
					{
					},
					{
						// A failure anywhere in the chain clears the cover rather than leaving a
						// reused row's old image; one example is decodeFile returning null, which
						// RxJava treats as an error.
						findViewById<RoundedImageView>(R.id.ivLevelCover)?.setImageDrawable(null)
					}
				)

			// The filter is set on every bind because rows are reused: saturation 1 keeps the
			// cover's colours, and 0 turns a locked level grey.
			if (isAvailable) {
				findViewById<RoundedImageView>(R.id.ivLevelCover).colorFilter =
					ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(1f) })
			} else {
				findViewById<RoundedImageView>(R.id.ivLevelCover).colorFilter =
					ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })
			}
			isEnabled = isAvailable
			// A null star count shows an empty rating.
			findViewById<ScaleRatingBar>(R.id.ratingBar).rating = item.stars?.toFloat() ?: 0f
			// Shows TIMEOUT_MILLIS minus userTime in whole seconds as m:ss; a difference of 125000
			// ms gives 125 s, shown as 2:05, and a null userTime shows no text.
			findViewById<TextView>(R.id.tvCompleteTime).text =
				if(item.userTime == null){
					""
				}else{
					((GamePlayViewModel.TIMEOUT_MILLIS - item.userTime!!)/1000).let {
						"${(it / 60)}:${String.format("%02d", it % 60)}"
					}
				}

			// The listener only ever receives the bound level's id.
			itemView.click {
				clickListener(item.id)
			}
		}

	}

}
