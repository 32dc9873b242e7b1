/*
 * Shows the dialog for a lost level as a Material alert that cannot be cancelled and has a
 * transparent window. onCreate injects the view model factory, and onCreateDialog later uses it to
 * fetch GamePlayViewModel from the host activity, so the two calls must keep that lifecycle order.
 * The Back and Retry buttons each close the dialog through navigation and then report the choice
 * to the view model.
 */
package com.mivotor.hiddenobjects.ui.gameplay.lose

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.mivotor.hiddenobjects.BaseApplication
import app.viewmodel.ViewModelFactory
import app.gameplay.GamePlayViewModel
import com.mivotor.hiddenobjects.utils.findViewModel
import com.mivotor.hiddenobjects.utils.setSafeOnClickListener
import javax.inject.Inject
import puzzle.hidden.objects.game.R

class LoseDialogFragment : DialogFragment() {

    /**
     * Set in onCreateDialog, not by injection, so reading it any earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var viewModel: GamePlayViewModel
    @Inject
    lateinit var viewModelFactory: ViewModelFactory

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (requireActivity().application as BaseApplication).appComponent.inject(this)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        // Only an AppCompatActivity host is accepted; any other activity makes dialog creation
        // fail with a RuntimeException naming its class.
        if (activity is AppCompatActivity) {
            viewModel = activity.findViewModel<GamePlayViewModel>(viewModelFactory = viewModelFactory)
        } else {
            throw RuntimeException("Incorrect activity class: ${activity.localClassName}")
        }

        val view = View.inflate(requireContext(), R.layout.dialog_lose, null).apply {
            findViewById<View>(R.id.btnBack).setSafeOnClickListener {
                findNavController().navigateUp()
                viewModel.backClick(true)
            }
            findViewById<View>(R.id.btnRetry).setSafeOnClickListener {
                findNavController().navigateUp()
                viewModel.retryClick()
            }
        }

        // Back presses and outside taps cannot dismiss the dialog, so the player leaves only
        // through one of the two buttons.
        isCancelable = false

        return MaterialAlertDialogBuilder(requireContext())
            .setView(view)
            .create().apply {
                // The transparent window lets the inflated layout's own background show in place
                // of the default dialog panel.
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }.apply {
                setCancelable(false)
            }
    }
}
