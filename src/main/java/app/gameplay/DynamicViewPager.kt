package app.gameplay

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/**
 * The onboarding dialog's pager.
 */
class DynamicViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs)
