/*
 * Lists one story's levels: onCreate gets the view model from the app component and tells it which
 * story to show, and onViewCreated observes its states for the title and its levels for the list,
 * both bound to the view lifecycle.
 */
package com.mivotor.hiddenobjects.ui.select.level

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import app.ui.GameViewModelFragment
import app.ui.select.level.LevelAdapter
import app.ui.select.level.LevelOrderComparator
import app.ui.select.level.LevelSelectNavigator
import app.ui.select.level.SelectLevelViewModel
import app.ui.select.level.ViewState
import com.mivotor.hiddenobjects.di.app.ApplicationComponent
import puzzle.hidden.objects.game.R

/**
 * The levels of the story given in the arguments storyId and storyName; a tap opens one in gameplay.
 */
class LevelSelectFragment : GameViewModelFragment() {

    private lateinit var viewModel: SelectLevelViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must precede viewModel, which is built with this factory.
        viewModelFactory = getAppComponent<ApplicationComponent>().viewModelFactory.get()
        viewModel = viewModel(viewModelFactory)
        // Once per screen: the levels follow the database, so results saved in gameplay show on return.
        viewModel.storySelected(requireArguments().getLong("storyId"), requireArguments().getString("storyName")!!)
    }

    /**
     * Inflated without attaching; the fragment manager adds it to container.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_level_select, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every state stream is observed, but only Story states act, setting the title from their
        // name.
        viewModel.viewState.forEach { state ->
            state.observe(viewLifecycleOwner, Observer {
                if (it is ViewState.Story) view.findViewById<TextView>(R.id.tvTitle).text = it.name
            })
        }
        // Each emission builds a new adapter over a copy sorted by LevelOrderComparator, so every
        // new list replaces the whole one shown.
        viewModel.getLevels().observe(viewLifecycleOwner, Observer { levels ->
            view.findViewById<RecyclerView>(R.id.rvLevels).adapter = LevelAdapter(
                requireContext().applicationContext,
                levels.sortedWith(LevelOrderComparator()),
                LevelSelectNavigator(this)
            )
        })
    }
}
