/*
 * Runs the gameplay screen. It places the single injected game view inside its own layout and
 * sends button and back presses to a GamePlayViewModel that belongs to the activity. It turns the
 * model's view states and one-off events into widget updates, navigation, vibration and an
 * onboarding dialog. Banner visibility follows the viewport's decision, which is read on each
 * resume and also pushed through a callback that is set in onViewCreated and cleared in
 * onDestroyView. Injection in onCreate must happen before any injected field is read.
 */
package com.mivotor.hiddenobjects.ui.gameplay

import android.graphics.Point
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.viewpager.widget.ViewPager
import com.airbnb.lottie.LottieAnimationView
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.android.CASBannerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.game.Game
import device.vibration.VibrationHelper
import engine.render.Viewport
import app.ui.GameViewModelFragment
import com.mivotor.hiddenobjects.utils.click
import app.util.navigateSafely
import com.mivotor.hiddenobjects.utils.observe
import app.analytics.AnalyticsCore
import app.view.click.CallbackObserver
import app.gameplay.*
import com.mivotor.hiddenobjects.di.app.ApplicationComponent
import com.willy.ratingbar.ScaleRatingBar
import javax.inject.Inject
import puzzle.hidden.objects.game.R

class GamePlayFragment : GameViewModelFragment() {

    @Inject
    lateinit var game: Game

    @Inject
    lateinit var viewport: Viewport

    @Inject
    lateinit var vibrateManager: VibrationHelper

    @Inject
    lateinit var analyticsCore: AnalyticsCore

    /**
     * Returning true marks the back press as handled here. The view model decides what follows,
     * and executeEvent pops the back stack when a BackEvent arrives. This relies on viewModel
     * having been set in onViewCreated.
     */
    override fun onBackPressed(): Boolean {
        viewModel.backClick()
        return true
    }

    /**
     * Assigned only in onViewCreated. It is obtained from the activity's provider, so it outlives
     * this fragment's view.
     */
    lateinit var viewModel: GamePlayViewModel


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fills the four @Inject fields. onViewCreated and onResume read game, viewport and
        // analyticsCore, so this must run first.
        getAppComponent<ApplicationComponent>().inject(this)
    }

    /**
     * When true, shows and enables the banner. When false, sets it GONE, so it takes no layout
     * space, and disables it. One analytics event is sent on every call either way, and because
     * the lookups are null-safe the event is still sent when there is no view.
     */
    private fun ensureAd(shouldBeDrawn: Boolean) {
        if (shouldBeDrawn) {
            // Mostrar el anuncio
            view?.findViewById<CASBannerView>(R.id.bannerView)?.let {
                it.visibility = View.VISIBLE
            }
            view?.findViewById<CASBannerView>(R.id.bannerView)?.let {
                it.isEnabled = true
            }
            analyticsCore.sendEvent("gameplay_banner_ad_can_be_shown")
        } else {
            // Ocultar el anuncio
            view?.findViewById<CASBannerView>(R.id.bannerView)?.let {
                it.visibility = View.GONE
            }
            view?.findViewById<CASBannerView>(R.id.bannerView)?.let {
                it.isEnabled = false
            }
            analyticsCore.sendEvent("gameplay_banner_ad_can_not_shown")
        }
    }

    override fun onPause() {
        super.onPause()
        // Hides the shared game view while paused; onResume makes it visible again.
        game.gameView.visibility = View.INVISIBLE
    }

    override fun onResume() {
        super.onResume()

        game.gameView.visibility = View.VISIBLE

        // Applies the current ad decision on every resume, alongside the change callback
        // registered in onViewCreated.
        ensureAd(viewport.shouldDrawNativeAd())
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the viewport from calling ensureAd after the view is gone. Otherwise each change
        // would still send an analytics event with no banner to update.
        viewport.adChangeCallback = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_game_play, container, false)
    }

    // This event is triggered soon after onCreateView().
    // Any view setup should occur here.  E.g., view lookups and attaching view listeners.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Create the observer which updates the UI.
        val activity = requireActivity()
        // Fails fast with the activity's class name when the host is not an AppCompatActivity.
        if (activity !is AppCompatActivity) {
            throw RuntimeException("Incorrect activity class: ${activity.localClassName}")
        }
        // Scoping to the activity returns the same GamePlayViewModel instance each time this view
        // is recreated under that activity.
        val vm = ViewModelProviders.of(activity, viewModelFactory)
            .get(GamePlayViewModel::class.java)
        observe(vm.viewState) { viewState ->
            renderUI(viewState)
        }
        // Tied to viewLifecycleOwner, so events stop when the view is destroyed. The cast assumes
        // every emitted event is a SingleEvent.
        vm.singleEvent.observe(
            this.viewLifecycleOwner, CallbackObserver { event ->
                executeEvent(event as SingleEvent)
            })

        viewModel = vm

        val arguments = arguments
        // Clearing the bundle after use means a later view recreation, such as returning from the
        // back stack, does not select the level again. If the bundle is non-empty but has no
        // "levelId", getLong yields 0.
        if (arguments != null && arguments.size() > 0) {
            val levelId = arguments.getLong("levelId")
            viewModel.levelSelected(levelId, fromLevelsScreen = true)
            // Limpiar el paquete cuando ya no sea necesario.
            arguments.clear()
        }

        requireView().findViewById<LottieAnimationView>(R.id.btnWatchReward).click {
            viewModel.hintClick()
        }
        requireView().findViewById<AppCompatImageButton>(R.id.btnBack).click {
            viewModel.backClick()
        }

        (game.gameView.parent as ViewGroup?)?.removeAllViews()
        // Ad visibility changes after onResume arrive through this callback, until onDestroyView
        // clears it.
        viewport.adChangeCallback = { ad ->
            ensureAd(ad)
        }
        // Añadir game.gameView a la vista principal
        requireView().findViewById<FrameLayout>(R.id.parentForGameView).removeAllViews()
        // game.gameView is one instance reused across views. It is first detached from any old
        // parent, because addView throws IllegalStateException for a view that already has a
        // parent.
        requireView().findViewById<FrameLayout>(R.id.parentForGameView)
            .addView(game.gameView)

        // The listener only reports analytics events; a failed show also carries its message under
        // "error".
        requireView().findViewById<CASBannerView>(R.id.bannerView).setListener(object :
            AdCallback {
            override fun onClicked() {
                analyticsCore.sendEvent("banner_clicked")
            }

            override fun onClosed() {
                analyticsCore.sendEvent("banner_closed")
            }

            override fun onComplete() {
                analyticsCore.sendEvent("banner_complete")
            }

            override fun onShowFailed(message: String) {
                analyticsCore.sendEvent("banner_failed_to_show") {
                    this["error"] = message
                }
            }

            override fun onShown(ad: AdStatusHandler) {
                analyticsCore.sendEvent("banner_shown")
            }

        })
    }


    /**
     * Method that will update the state of the different views from the received view state.
     */
    private fun renderUI(viewState: ViewState) {
        // Each state updates exactly one widget. For example, TimeLeft writes its value into
        // tvTimeLeft and Stars sets the rating bar.
        when (viewState) {
            is ViewState.TimeLeft -> {
                requireView().findViewById<TextView>(R.id.tvTimeLeft).text = viewState.value
            }
            is ViewState.Stars -> {
                requireView().findViewById<ScaleRatingBar>(R.id.ratingBar).rating =
                    viewState.value
            }
            is ViewState.HintButton -> {
                val isOn: Boolean = viewState.visible
                requireView().findViewById<LottieAnimationView>(R.id.btnWatchReward).isEnabled =
                    isOn
                // A visible hint enables the button and plays the Lottie asset. Otherwise the
                // button is disabled and shows a static drawable.
                if (isOn)
                    requireView().findViewById<LottieAnimationView>(R.id.btnWatchReward)
                        .setAnimation("anims/ad_btn.json")
                else requireView().findViewById<LottieAnimationView>(R.id.btnWatchReward)
                    .setImageResource(
                        R.drawable.btn_hint_ad_disabled
                    )
            }
        }
    }

    /**
     * Method that will execute the actions of the received single event.
     */
    private fun executeEvent(event: SingleEvent) {
        when (event) {
            is SingleEvent.StepEvent -> {
                // Navigates with event.index as the target and no arguments, then vibrates for 250
                // ms.
                findNavController().navigateSafely(event.index, null)
                vibrateManager.vibrate(250L)
            }

            is SingleEvent.BackEvent -> {
                findNavController().popBackStack()
            }

            is SingleEvent.ShowOnboardingEvent -> {
                val onDismissListener = event.callback
                analyticsCore.sendEvent("onboarding_shown")
                val builder =
                    MaterialAlertDialogBuilder(requireContext(), R.style.MaterialAlertDialog_Rounded)
                        .setView(R.layout.dialog_onboarding)
                // The dismiss listener receives this fragment and the event's callback, and it
                // fires however the dialog is dismissed, including via ivClose.
                builder.setOnDismissListener(
                    OnboardingDismissListener(
                        this,
                        onDismissListener
                    )
                )
                // The dialog's views exist only after show(). The !! lookups below assume
                // dialog_onboarding contains viewPager, ivClose and btnNext.
                val dialog = builder.show()
                val viewPager = dialog.findViewById<ViewPager>(R.id.viewPager)!!
                viewPager.adapter = OnboardingPagerAdapter()
                val ivClose = dialog.findViewById<AppCompatImageView>(R.id.ivClose)!!
                ivClose.click(
                    onClick = DismissDialogAction(dialog)
                )
                val btnNext = dialog.findViewById<AppCompatButton>(R.id.btnNext)!!
                btnNext.click(
                    onClick = OnboardingNextAction(this, dialog)
                )
                // Configurar el ancho del diálogo al 80% de la pantalla
                val window = dialog.window
                if (window != null) {
                    val size = Point()
                    val display = window.windowManager
                    display.defaultDisplay.getSize(size)
                    // For example, a 1080 px wide display gives 864; the height wraps the content.
                    val width = (size.x * 0.8).toInt()
                    window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
                    window.setGravity(Gravity.CENTER)
                    window.setBackgroundDrawableResource(R.drawable.bg_round_white)
                }

            }
        }
    }


}
