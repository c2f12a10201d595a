/*
 * Hosts a three-page swipeable pager with the main page in the middle and a PDF page on each side,
 * and keeps the toolbar in step with it. In onCreate it subscribes to the backend's state stream
 * so a failure shows a retry snackbar, then asks the backend to update. It then wires a
 * ViewPagerEventListener with one TabDescriptor per page, installs the adapter and starts on the
 * middle page. Scroll events are relayed through a companion PublishSubject that other code can
 * subscribe to, page selection switches the status bar style, and each toolbar view jumps to the
 * page at its own index. On the first run it opens the info screen once and records that in the
 * default shared preferences.
 */
package dk.peldatec.app.activity

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.viewpager.ViewPagerPageScrollEvent
import com.jakewharton.rxbinding3.viewpager.pageScrollEvents
import com.jakewharton.rxbinding3.viewpager.pageSelections
import dk.peldatec.R
import dk.peldatec.app.fragment.BaseFragment
import dk.peldatec.app.fragment.MainFragment
import dk.peldatec.app.fragment.PDFFragment
import dk.peldatec.app.service.AkutBackend
import dk.peldatec.app.service.PDF_REVIVE_CHILD
import dk.peldatec.app.service.PDF_REVIVE_INFANT
import dk.peldatec.app.view.ViewPagerEventListener
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

class MainActivity : BaseActivity(), BaseFragment.FragmentListener {

    companion object {
        /**
         * The page indices must match the order of the tab descriptors and of the clickable
         * toolbar views in onCreate, because both are matched to pages by position.
         */
        private const val PAGE_COUNT = 3
        private const val PAGE_REVIVE_INFANT = 0
        private const val PAGE_MAIN = 1
        private const val PAGE_REVIVE_CHILD = 2

        private const val SP_DID_SHOW_FIRST_RUN = "sp_did_show_first_run"

        /*
            Relays the view pager's page scroll events to anyone who
            registers through registerViewPagerScrollDelegate(),
            e.g. the pages' fragments.
         */
        private val viewPagerScrollDelegate = PublishSubject.create<ViewPagerPageScrollEvent>()
        /**
         * Hands out the subject itself as an Observable. Being a PublishSubject, it gives
         * subscribers only events emitted after they subscribe, and since it lives in the
         * companion it is shared by every MainActivity instance.
         */
        fun registerViewPagerScrollDelegate(): Observable<ViewPagerPageScrollEvent> {
            return viewPagerScrollDelegate
        }
    }

    /**
     * Holds the backend state subscription, which onDestroy disposes.
     */
    private var disposable: Disposable? = null

    override val layout: Int = R.layout.activity_main

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Delivered on the main thread because onFailedToGetData builds and shows a Snackbar.
        disposable = AkutBackend.statePublisher
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Only STATE_FAILED is handled; every other state is ignored.
                if (it == AkutBackend.STATE_FAILED) {
                    onFailedToGetData()
                }
            }

        // Requested after the state subscription above so that a failure from this update can
        // reach onFailedToGetData.
        AkutBackend.getInstance().updateIfNecessary()

        val white = ContextCompat.getColor(this, R.color.white)
        val red = ContextCompat.getColor(this, R.color.theme_red)
        val black = ContextCompat.getColor(this, R.color.black)
        val vp = findViewById<ViewPager>(R.id.main_view_pager)
        // Descriptors are in page order: infant (0), title (1), child (2). The title descriptor
        // uses white for both tints, so the middle tab looks the same whether it is selected or
        // not.
        ViewPagerEventListener(
            viewPager = vp,
            tabIndicator = findViewById(R.id.main_view_pager_tab_indicator),
            background = findViewById(R.id.main_toolbar_background),
            tabDescriptors = arrayOf(
                ViewPagerEventListener.TabDescriptor(
                    view = findViewById<AppCompatImageButton>(R.id.main_toolbar_infant),
                    background = white,
                    tintSelected = red,
                    tintUnselected = black
                ),
                ViewPagerEventListener.TabDescriptor(
                    view = findViewById<AppCompatTextView>(R.id.main_toolbar_title),
                    background = red,
                    tintSelected = white,
                    tintUnselected = white
                ),
                ViewPagerEventListener.TabDescriptor(
                    view = findViewById<AppCompatImageButton>(R.id.main_toolbar_child),
                    background = white,
                    tintSelected = red,
                    tintUnselected = black
                )
            )
        )

        // With 3 pages the limit is 2, so every page stays created whichever page is shown, even
        // at either end.
        vp.offscreenPageLimit = PAGE_COUNT - 1
        vp.adapter = PagerAdapter(supportFragmentManager)
        // Starting on page 1 lets the user swipe to either PDF page.
        vp.currentItem = PAGE_MAIN

        // forwards the scroll events to the delegate, see above
        vp.pageScrollEvents()
            .subscribe {
                viewPagerScrollDelegate.onNext(it)
            }

        vp.pageSelections()
            .subscribe {
                // The light status bar is on for pages 0 and 2, whose descriptors have a white
                // background, and off on the main page with its red background.
                setLightStatusBar(it != PAGE_MAIN)
            }

        // The list order decides which page each view opens, because its index is passed straight
        // to setCurrentItem.
        listOf<View>(
            findViewById<AppCompatImageButton>(R.id.main_toolbar_infant),
            findViewById<AppCompatTextView>(R.id.main_toolbar_title),
            findViewById<AppCompatImageButton>(R.id.main_toolbar_child)
        ).forEachIndexed { index, view ->
            view.clicks()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    findViewById<ViewPager>(R.id.main_view_pager)
                        .setCurrentItem(index, true)
                }
        }

        /*
            Show the info screen on the first run.
         */
        PreferenceManager.getDefaultSharedPreferences(this).apply {
            // The default of false means a fresh install shows the info screen.
            if (!getBoolean(SP_DID_SHOW_FIRST_RUN, false)) {
                InfoActivity.show(this@MainActivity)

                // The flag is written right after launching the info screen, so it shows only once
                // even if the user leaves it at once.
                edit()
                    .putBoolean(SP_DID_SHOW_FIRST_RUN, true)
                    .apply()
            }
        }
    }

    override fun onDestroy() {
        disposable?.dispose()
        super.onDestroy()
    }

    /**
     * The retry action calls updateIfNecessary again; any failure from that attempt comes back
     * through the state subscription.
     */
    private fun onFailedToGetData() {
        val snackbar = Snackbar.make(
            findViewById<ConstraintLayout>(R.id.main_root),
            R.string.error_text,
            Snackbar.LENGTH_LONG
        )
        snackbar.setAction(R.string.error_retry) {
            AkutBackend.getInstance().updateIfNecessary()
        }
        snackbar.show()
        // The background is recolored after show() on the snackbar's own view.
        snackbar.view.setBackgroundColor(ContextCompat.getColor(this, R.color.theme_red))
    }

    /**
     * FragmentPagerAdapter calls getItem only when the fragment for a position is not already held
     * by the fragment manager.
     */
    inner class PagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getCount(): Int = PAGE_COUNT
        override fun getItem(position: Int): Fragment {
            // getCount returns 3, so the pager asks only for positions 0 to 2; any other position
            // throws.
            return when (position) {
                // Both PDF pages pass subcategory 0L.
                PAGE_REVIVE_INFANT -> PDFFragment.newInstance(PDF_REVIVE_INFANT, 0L)
                PAGE_MAIN -> MainFragment.newInstance()
                PAGE_REVIVE_CHILD -> PDFFragment.newInstance(PDF_REVIVE_CHILD, 0L)
                else -> throw IllegalArgumentException(
                    String.format("Unimplemented page: %d", position)
                )
            }
        }
    }
}
