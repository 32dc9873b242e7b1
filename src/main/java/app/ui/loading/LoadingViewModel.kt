/*
 * Loading-screen view model that starts the initial story load on an io thread when it is created.
 * It holds a successful result for two seconds, then posts GoNext on the main thread. GoNext is
 * posted on failure too, so the screen always moves on.
 */
package app.ui.loading

import app.domain.usecase.LoadAllStoriesCallable
import app.domain.usecase.InitialLoading
import app.model.Story
import app.base.BaseViewModel
import app.base.SingleLiveEvent
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class LoadingViewModel(
    initialLoading: InitialLoading
) : BaseViewModel() {
    val singleEvent = SingleLiveEvent<SingleEvent>()

    init {
        compositeDisposable.add(Single.fromCallable(LoadAllStoriesCallable<List<Story>>(initialLoading))
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .delay(2000, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                singleEvent.value = SingleEvent.GoNext
            }, {
                // The error is dropped and treated like success.
                singleEvent.value = SingleEvent.GoNext
            }))
    }
}
