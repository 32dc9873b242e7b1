/*
 * Inflates the loading layout, takes the view model factory from the application component, and
 * observes LoadingViewModel's single events. GoNext navigates to the story select screen.
 */
package app.ui.loading

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import app.ui.GameViewModelFragment
import com.mivotor.hiddenobjects.di.app.ApplicationComponent
import puzzle.hidden.objects.game.R

/**
 * The start screen: shown while LoadingViewModel opens (and on first run seeds) the database.
 */
class LoadingFragment : GameViewModelFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_loading, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModelFactory = getAppComponent<ApplicationComponent>().viewModelFactory.get()
        // Observing with viewLifecycleOwner ties the observer to the view, so coming back from the
        // back stack does not add a second observer.
        viewModel<LoadingViewModel>(viewModelFactory).singleEvent.observe(viewLifecycleOwner, Observer {
            when (it) {
                SingleEvent.GoNext -> findNavController().navigate(R.id.action_loadingFragment_to_storySelectFragment)
            }
        })
    }
}
