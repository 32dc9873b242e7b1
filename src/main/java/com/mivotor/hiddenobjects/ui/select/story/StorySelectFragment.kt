/*
 * Shows a paging carousel of stories with a page indicator and a premium purchase button. onCreate
 * takes its dependencies from the application component, so they must be set before any view or
 * resume code runs. onViewCreated then observes the view model: the story list goes to
 * renderStories, and the current story is stored in pageToScroll and scrolled to by
 * animateCurrentItem. The billing repository's purchase-state callback shows or hides the buy
 * button. Tapping that button logs analytics events and opens a premium dialog sized to 80% of the
 * screen width.
 */
package com.mivotor.hiddenobjects.ui.select.story

import android.content.DialogInterface
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.airbnb.lottie.LottieAnimationView
import com.av.smoothviewpager.Smoolider.SmoothViewpager
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.billing.BillingRepository
import app.model.Story
import com.mivotor.hiddenobjects.di.app.ApplicationComponent
import app.domain.usecase.GetCompletedLevelsCountByStory
import app.ui.GameViewModelFragment
import app.ui.story.select.ScrollToPageRunnable
import app.ui.story.select.OnboardingDismissListener
import app.ui.story.select.PurchaseClickListener
import app.ui.story.select.SelectStoryViewModel
import app.ui.story.select.StoryClickHandler
import app.ui.story.select.StoryOrderComparator
import com.mivotor.hiddenobjects.ui.select.story.adapter.StoryPagerAdapter
import app.analytics.AnalyticsCore
import com.zhpan.indicator.IndicatorView
import puzzle.hidden.objects.game.R

class StorySelectFragment : GameViewModelFragment() {
    /**
     * Target page index for the pager, null until the view model reports a current story;
     * animateCurrentItem and the delayed scroll in renderStories both read it.
     */
    var pageToScroll: Int? = null
    lateinit var getCompletedLevelsCountByStory: GetCompletedLevelsCountByStory
    lateinit var analyticsCore: AnalyticsCore

    lateinit var billingRepository: BillingRepository

    /**
     * Fills the lateinit fields; onViewCreated and onResume read them, so this must run before
     * either of those.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appComponent = getAppComponent<ApplicationComponent>()
        viewModelFactory = appComponent.viewModelFactory.get()
        getCompletedLevelsCountByStory = GetCompletedLevelsCountByStory(appComponent.gameDao.get())
        analyticsCore = appComponent.getAnalyticsCore()
        billingRepository = appComponent.billingRepository.get()
    }

    override fun onResume() {
        super.onResume()

        // Sent on every resume, so returning to this screen counts again.
        analyticsCore.sendEvent("sets_shown")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_story_select, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val viewModel = viewModel<SelectStoryViewModel>(viewModelFactory)

        viewModel.stories.observe(viewLifecycleOwner, Observer { stories ->
            renderStories(stories)
        })

        viewModel.currentStory.observe(viewLifecycleOwner, Observer {
            // Reads the LiveData's value instead of the emitted argument, which is the same value
            // while this observer is being called.
            pageToScroll = viewModel.currentStory.value
            animateCurrentItem()
        })

        // Purchase observer
        val onPurchaseState = { isPurchased: Boolean ->
            val btnBuy: LottieAnimationView = view.findViewById(R.id.btnBuy)
            btnBuy.visibility = if (isPurchased) View.GONE else View.VISIBLE
        }

        // The callback covers later changes only, so the next line applies the state right away;
        // any result other than true leaves the button visible.
        billingRepository.onPurchaseStateChangeListener = onPurchaseState
        onPurchaseState(billingRepository.isLifetimePurchased() == true)

        // Purchase click observer
        val btnBuy: LottieAnimationView = view.findViewById(R.id.btnBuy)
        btnBuy.setOnClickListener {
            analyticsCore.sendEvent("go_premium_button_click")

            // show Premium dialog
            analyticsCore.sendEvent("premium_dialog_shown")
            val builder = MaterialAlertDialogBuilder(requireContext(), R.style.MaterialAlertDialog_Rounded).apply {
                setView(R.layout.dialog_premium)
                setOnDismissListener(OnboardingDismissListener(this@StorySelectFragment))
            }

            // show() creates the dialog and inflates dialog_premium, so findViewById only finds
            // btnPurchase after this call; the !! throws if that layout lacks the button.
            val dialog = builder.show()

            dialog.findViewById<AppCompatButton>(R.id.btnPurchase)!!
                .setOnClickListener(PurchaseClickListener(this, dialog))

            dialog.window?.apply {
                val display = windowManager.defaultDisplay

                val metrics = Point()
                display.getSize(metrics)

                val displayWidth = metrics.x
                // For example, a display 1080 px wide gives a dialog 864 px wide, with height
                // wrapping its content.
                setLayout((displayWidth * 0.8).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
                setGravity(Gravity.CENTER)
                setBackgroundDrawableResource(R.drawable.bg_round_white)
            }
        }

        val btnConsume = view.findViewById<MaterialButton>(R.id.btnConsume)
        btnConsume.setOnClickListener {
            // Consume the lifetime purchase
            billingRepository.billingProcessor?.consumePurchase("lifetime_0.99")
        }
    }

    /**
     * Scrolls only when the pager is not already on pageToScroll, so a repeated value does not
     * animate again; callers must set pageToScroll first because it is force-unwrapped here.
     */
    fun animateCurrentItem() {
        if (view?.findViewById<SmoothViewpager?>(R.id.viewpager)?.currentItem != pageToScroll) {
            view?.findViewById<SmoothViewpager?>(R.id.viewpager)?.setCurrentItem(pageToScroll!!, true)
        }
    }

    /**
     * Builds a new adapter each time the list is emitted, passing the stories in
     * StoryOrderComparator order rather than the order received.
     */
    private fun renderStories(stories: List<Story>) {

        val viewPager: SmoothViewpager = requireView().findViewById(R.id.viewpager)
        viewPager.apply {
            val baseContext = requireActivity().application.baseContext
            adapter = StoryPagerAdapter(
                baseContext,
                stories.sortedWith(StoryOrderComparator()),
                getCompletedLevelsCountByStory,
                StoryClickHandler(this@StorySelectFragment)
            )
            clipToPadding = false;

            // Raw pixel paddings; with clipToPadding off, the neighbouring pages stay visible
            // inside the 100 px left and 175 px right margins. The hand animation gets the same
            // right padding and a 50 px left padding.
            setPadding(100, 0, 175, 0);
            val pad = 50;
            requireView().findViewById<LottieAnimationView>(R.id.animHand)
                .setPadding(pad, 0, 175, 0);
        }

        // Slider height and width are passed as given, while page size and gap are first converted
        // with dp.
        val indicator = requireView().findViewById<IndicatorView>(R.id.indicator)
            .setSliderHeight(4)
            .setSliderWidth(2 )
            .setSliderColor(
                requireContext().getColor(R.color.slider_default),
                requireContext().getColor(R.color.slider_selected)
            )
            .setPageSize(dp(40).toFloat())
            .setSliderGap(dp(5).toFloat())


        indicator.setupWithViewPager(viewPager)

        // A page requested before the stories arrived is applied 300 ms later, giving the new
        // adapter time to lay out its pages; Handler() binds to the current thread's looper.
        if (pageToScroll != null) {
            val handler = Handler()
            // Scroll to the requested page once the pager is laid out
            handler.postDelayed(ScrollToPageRunnable(this), 300)
        }
    }
}

class OnboardingDismissListener(fragment: Fragment) : DialogInterface.OnDismissListener {

    private val fragment: Fragment = fragment

    override fun onDismiss(dialog: DialogInterface) {

    }
}

class PurchaseClickListener(fragment: Fragment, dialog: AlertDialog) : View.OnClickListener {

    private val fragment: Fragment = fragment
    private val dialog: AlertDialog = dialog

    override fun onClick(v: View?) {

    }
}
