/*
 * Shows one PDF file from the backend by switching among three views: the PDF view, a progress bar
 * and a not-found text. On view creation the progress bar is shown at once. The PDF then loads
 * right away if the backend is initialized; otherwise the backend is asked to update, and its
 * state events, observed on the main thread, drive the same three view states. The file name and
 * subcategory come from the arguments that newInstance builds. An optional info overlay is shown
 * until it is tapped, after which a shared preference keeps it hidden on later screens.
 */
package dk.peldatec.app.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jakewharton.rxbinding3.view.clicks
import dk.peldatec.R
import dk.peldatec.app.service.AkutBackend
import dk.peldatec.app.util.setVisibility
import dk.peldatec.app.widget.PDFView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.io.File
import java.io.IOException
import timber.log.Timber

class PDFFragment : BaseFragment<BaseFragment.FragmentListener>() {

    override val layout: Int = R.layout.fragment_pdf

    /**
     * Subscription to backend state events. It is disposed in onDestroyView so that no handler,
     * each of which reaches views through requireView, runs after the view is gone.
     */
    private var disposable: Disposable? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Not animated, so the first frame already shows only the progress bar.
        onLoadStarted(false)
        // If the backend is not ready, wait for STATE_UPDATE_COMPLETE to load the PDF.
        if (AkutBackend.getInstance().isInitialized) {
            loadPDF(false)
        } else {
            AkutBackend.getInstance().updateIfNecessary()
        }

        // Handlers touch views, hence the main thread. Updating shows progress, completion loads
        // the PDF, failure shows not-found, and any other state is ignored.
        disposable = AkutBackend.statePublisher.observeOn(AndroidSchedulers.mainThread())
            .subscribe { state ->
                when (state) {
                    AkutBackend.STATE_UPDATING -> onLoadStarted(true)
                    AkutBackend.STATE_UPDATE_COMPLETE -> loadPDF(true)
                    AkutBackend.STATE_FAILED -> onFileNotFound(true)
                    else -> {
                    }
                }
            }

        // Restore state if any
        if (savedInstanceState != null) {
            // The PDFView reads back the state it wrote into this bundle in onSaveInstanceState.
            requireView().findViewById<PDFView>(R.id.pdf_view)
                .onRestoreInstanceState(savedInstanceState)
        }

        // Init toolbar info overlay
        requireView().findViewById<ConstraintLayout>(R.id.pdf_toolbar_info).visibility = View.GONE

        arguments?.let {
            if (it.getBoolean(ARG_PDF_SHOW_TOOLBOX, false)) {
                // Show toolbar info on first run
                context?.let { context ->
                    toolbarInfoShown = PreferenceManager.getDefaultSharedPreferences(context)
                        .getBoolean(SP_PDF_TOOLBAR_INFO, false)
                }

                // With no context the preference is not read, so the field keeps its earlier
                // value, false at first, and the overlay is shown.
                if (!toolbarInfoShown) {
                    requireView().findViewById<ConstraintLayout>(R.id.pdf_toolbar_info).visibility =
                        View.VISIBLE

                    // A tap fades the overlay out and records the dismissal in the preference.
                    requireView().findViewById<ConstraintLayout>(R.id.pdf_toolbar_info).clicks()
                        .subscribe {
                            hideToolbarInfo()
                        }
                }
            }
        }
    }

    /**
     * Set from the preference in onViewCreated and used only there to decide whether the overlay
     * appears; hideToolbarInfo never changes it.
     */
    private var toolbarInfoShown = false
    private fun hideToolbarInfo() {
        // The view stays VISIBLE until the fade ends, so a second tap within the 500 ms fade
        // passes this check again.
        if (requireView().findViewById<ConstraintLayout>(R.id.pdf_toolbar_info).visibility != View.GONE) {
            requireView().findViewById<ConstraintLayout>(R.id.pdf_toolbar_info).animate()
                .setDuration(500)
                .alpha(0.0f)
                .setInterpolator(DecelerateInterpolator(1.2f))
                .withEndAction {
                    // At alpha 0 the view still takes touches, so GONE is needed to release them.
                    // The screen may have been left during the fade, taking the view with it.
                    view?.findViewById<ConstraintLayout>(R.id.pdf_toolbar_info)?.visibility =
                        View.GONE
                }

            // Written at tap time rather than when the fade ends, so the dismissal is kept even if
            // the screen closes mid-fade.
            context?.let {
                PreferenceManager.getDefaultSharedPreferences(it)
                    .edit {
                        putBoolean(SP_PDF_TOOLBAR_INFO, true)
                    }
            }
        }
    }

    /**
     * The PDFView keeps its own state in this bundle, which onViewCreated restores. A fragment
     * whose view is already destroyed has none to save.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // Save state
        view?.findViewById<PDFView>(R.id.pdf_view)?.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        // Disposed before super, while the view still exists.
        disposable?.dispose()
        super.onDestroyView()
    }

    /**
     * Each of these three helpers shows exactly one of the three views and hides the other two,
     * passing animated on to setVisibility.
     */
    private fun onLoadStarted(animated: Boolean) {
        requireView().findViewById<PDFView>(R.id.pdf_view)
            .setVisibility(View.GONE, animated)
        requireView().findViewById<ProgressBar>(R.id.pdf_progress_bar)
            .setVisibility(View.VISIBLE, animated)
        requireView().findViewById<TextView>(R.id.pdf_file_not_found).setVisibility(
            View.GONE,
            animated
        )
    }

    private fun onLoadComplete(pdf: File, animated: Boolean) {
        // The file is handed to the PDFView before it is made visible.
        requireView().findViewById<PDFView>(R.id.pdf_view).loadPDF(pdf)
        requireView().findViewById<PDFView>(R.id.pdf_view).setVisibility(View.VISIBLE, animated)
        requireView().findViewById<ProgressBar>(R.id.pdf_progress_bar)
            .setVisibility(View.GONE, animated)
        requireView().findViewById<TextView>(R.id.pdf_file_not_found).setVisibility(
            View.GONE,
            animated
        )
    }

    private fun onFileNotFound(animated: Boolean) {
        requireView().findViewById<PDFView>(R.id.pdf_view)
            .setVisibility(View.GONE, animated)
        requireView().findViewById<ProgressBar>(R.id.pdf_progress_bar)
            .setVisibility(View.GONE, animated)
        requireView().findViewById<TextView>(R.id.pdf_file_not_found).setVisibility(
            View.VISIBLE,
            animated
        )
    }

    /**
     * With no arguments or no file name nothing changes, so loading stays shown.
     */
    private fun loadPDF(animated: Boolean) {
        // A missing name keeps the progress bar up. An empty name, a null result from getPdf, or
        // an IOException all show not-found, and the pdf3, pdf1 and pdf2 log tags tell these cases
        // apart. A missing subcategory reads as 0.
        arguments?.let { arg ->
            arg.getString(ARG_PDF_FILE)?.let { pdf ->
                val subcategory = arg.getLong(ARG_PDF_SUBCATEGORY, 0)
                Timber.d("PDF: $pdf")
                if (!TextUtils.isEmpty(pdf)) {
                    try {
                        val pdfFile = AkutBackend.getInstance().getPdf(pdf, subcategory)
                        if (pdfFile != null) {
                            onLoadComplete(pdfFile, animated)
                        } else {
                            Timber.e("Error loading pdf1: $pdf")
                            FirebaseCrashlytics.getInstance().log("Error loading pdf1: $pdf")
                            onFileNotFound(animated)
                        }
                    } catch (e: IOException) {
                        Timber.e(e, "Error loading pdf2: $pdf")
                        FirebaseCrashlytics.getInstance().log("Error loading pdf2: $pdf")

                        onFileNotFound(animated)
                    }
                } else {
                    Timber.e("Error loading pdf3: $pdf")
                    FirebaseCrashlytics.getInstance().log("Error loading pdf3: $pdf")

                    onFileNotFound(animated)
                }
            }
        }
    }

    companion object {

        /**
         * Argument keys, written only by newInstance and read in onViewCreated and loadPDF.
         */
        const val ARG_PDF_FILE = "arg_pdf_file"
        const val ARG_PDF_SUBCATEGORY = "arg_pdf_subcategory"
        const val ARG_PDF_SHOW_TOOLBOX = "arg_pdf_show_toolbox"

        /**
         * Preference key set to true once the overlay has been dismissed.
         */
        const val SP_PDF_TOOLBAR_INFO = "arg_pdf_toolbar_info"

        /**
         * showToolbox defaults to false, so the overlay appears only when a caller asks for it.
         */
        fun newInstance(
            pdf: String,
            subcategoryId: Long,
            showToolbox: Boolean = false
        ) =
            PDFFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_PDF_SHOW_TOOLBOX, showToolbox)
                    putString(ARG_PDF_FILE, pdf)
                    putLong(ARG_PDF_SUBCATEGORY, subcategoryId)
                }
            }
    }
}
