/*
 * Shows the dialog for a won level as a Material alert that cannot be cancelled, with a Lottie
 * background animation chosen by the number of stars earned. onCreate injects the view model
 * factory before onCreateDialog uses it to fetch GamePlayViewModel from the host activity. The
 * single Next Level button closes the dialog through navigation and then asks the view model for
 * the next level.
 */
package com.mivotor.hiddenobjects.ui.gameplay.win

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.navigation.fragment.findNavController
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.mivotor.hiddenobjects.BaseApplication
import app.viewmodel.ViewModelFactory
import app.gameplay.GamePlayViewModel
import com.mivotor.hiddenobjects.utils.findViewModel
import com.mivotor.hiddenobjects.utils.setSafeOnClickListener
import javax.inject.Inject
import puzzle.hidden.objects.game.R

class WinDialogFragment : DialogFragment() {

    /**
     * Assigned in onCreateDialog, not by injection, so it is usable only after the dialog has been
     * created.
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
        if (activity is AppCompatActivity) {
            viewModel = activity.findViewModel<GamePlayViewModel>(viewModelFactory = viewModelFactory)
        } else {
            throw RuntimeException("Incorrect activity class: ${activity.localClassName}")
        }

        val view = View.inflate(requireContext(), R.layout.dialog_win, null).apply {

            findViewById<View>(R.id.btnNextLevel).setSafeOnClickListener {
                findNavController().navigateUp()
                viewModel.nextLevel()
            }

            // The congratulation animation matches the number of stars earned
            when (viewModel.getCurrentStarsCount()) {
                // The star count is a Float compared exactly: only 1f and 2f pick their own files,
                // so 0f, 1.5f and 3f all fall through to the three-star animation.
                1f -> findViewById<LottieAnimationView>(R.id.ivBg)
                    .setAnimation("anims/congrats_1s.json")
                2f -> findViewById<LottieAnimationView>(R.id.ivBg)
                    .setAnimation("anims/congrats_2s.json")
                else -> findViewById<LottieAnimationView>(R.id.ivBg)
                    .setAnimation("anims/congrats_3s.json")
            }
        }

        // Neither back presses nor outside taps dismiss the dialog, which leaves Next Level as the
        // only way out.
        isCancelable = false

        return MaterialAlertDialogBuilder(requireContext())
            .setView(view)
            .create().apply {
                // The transparent window shows only the inflated layout's own background, with no
                // default dialog panel behind it.
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }.apply {
                setCancelable(false)
            }
    }
}
