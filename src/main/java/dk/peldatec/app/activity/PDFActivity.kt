/*
 * Shows one PDF in a fragment under a toolbar with a title, a back button, an optional category
 * picker and an optional share button. Each of these is driven by intent extras that show()
 * writes. In onCreate it reads the extras, adds the PDFFragment unless the fragment manager
 * already holds it, and asks the backend for the file to decide whether sharing is offered. It
 * also subscribes to backend state so failures can be shown. A failure shows a red snackbar with a
 * retry action, and a flag lets only one be visible at a time. Sharing hands a FileProvider
 * content URI to the system chooser.
 */
package dk.peldatec.app.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentManager
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.view.clicks
import dk.peldatec.R
import dk.peldatec.app.fragment.PDFFragment
import dk.peldatec.app.service.AkutBackend
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.io.File
import timber.log.Timber

class PDFActivity : BaseActivity() {

    companion object {
        private const val FRAGMENT_TAG = "pdf_fragment"

        const val ARG_TITLE = "arg_title"
        const val ARG_PDF_FILE = "arg_pdf_file"
        const val ARG_SHOW_SHARE = "arg_show_share"
        const val ARG_SUBCATEGORY = "arg_category"
        const val ARG_SHOW_CATEGORIES = "arg_show_categories"

        /**
         * Defaults show the share button, use subcategory 0 and hide the category picker. When
         * pdfFile is null, onCreate skips the whole PDF block, so no fragment is added and the
         * share and category views are left at their layout visibility.
         */
        fun show(
            context: Context,
            title: String,
            pdfFile: String?,
            showShare: Boolean = true,
            subcategoryId: Long = 0L,
            showCategories: Boolean = false
        ) {
            val intent = Intent(context, PDFActivity::class.java).apply {
                putExtra(ARG_TITLE, title)
                putExtra(ARG_PDF_FILE, pdfFile)
                putExtra(ARG_SHOW_SHARE, showShare)
                putExtra(ARG_SHOW_CATEGORIES, showCategories)
                putExtra(ARG_SUBCATEGORY, subcategoryId)
            }
            context.startActivity(intent)
        }
    }

    private var disposable: Disposable? = null

    override val layout: Int = R.layout.activity_pdf

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Always light, unlike MainActivity, which switches it per page.
        setLightStatusBar(true)

        intent?.also {
            // The inner `it` is the title string; the outer `it` (the intent) is used again from
            // the next block on.
            it.getStringExtra(ARG_TITLE)?.also {
                findViewById<AppCompatTextView>(R.id.toolbar_title).text = it
            }

            // The lambda names its parameter pdfFile so that `it` inside still refers to the
            // intent.
            it.getStringExtra(ARG_PDF_FILE)?.also { pdfFile ->
                val subcategoryId = it.getLongExtra(
                    ARG_SUBCATEGORY,
                    0L
                )
                findViewById<LinearLayout>(R.id.toolbar_title_options)
                    .apply {
                        // Hidden first and made visible only when ARG_SHOW_CATEGORIES is true.
                        visibility = View.GONE
                        if (it.getBooleanExtra(ARG_SHOW_CATEGORIES, false)) {
                            visibility = View.VISIBLE
                            clicks()
                                .subscribe {
                                    // Taps do nothing while the backend returns no categories.
                                    if (AkutBackend.getInstance().getCategories().isNotEmpty()) {
                                        CategoryActivity.show(this@PDFActivity, pdfFile)
                                    }
                                }
                        }
                    }

                val fm: FragmentManager = supportFragmentManager
                // After recreation the manager restores the tagged fragment, so adding it again
                // would stack a duplicate. The toolbar info is offered only for subcategory 0.
                if (fm.findFragmentByTag(FRAGMENT_TAG) == null) {
                    fm.beginTransaction()
                        .add(
                            R.id.pdf_fragment_container,
                            PDFFragment.newInstance(
                                pdf = pdfFile,
                                subcategoryId = subcategoryId,
                                showToolbox = subcategoryId == 0L
                            ),
                            FRAGMENT_TAG
                        )
                        .commit()
                }

                // The share button is shown only if the share extra is true (default true), getPdf
                // returns a file and that file exists on disk; otherwise it is hidden.
                val pdf = AkutBackend.getInstance().getPdf(pdfFile, id = subcategoryId)
                if (it.getBooleanExtra(ARG_SHOW_SHARE, true) &&
                    pdf != null &&
                    pdf.exists()
                ) {
                    findViewById<AppCompatImageButton>(R.id.toolbar_share)
                        .apply {
                            visibility = View.VISIBLE
                            clicks()
                                .subscribe { share(pdf) }
                        }
                } else {
                    findViewById<AppCompatImageButton>(R.id.toolbar_share)
                        .visibility = View.GONE
                }
            }
        }

        // Delivered on the main thread because onFailedToGetData works with a Snackbar.
        disposable = AkutBackend.statePublisher
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (it == AkutBackend.STATE_FAILED) {
                    onFailedToGetData()
                }
            }

        // Back just finishes this activity.
        findViewById<AppCompatImageButton>(R.id.toolbar_back)
            .clicks()
            .subscribe { finish() }
    }

    /**
     * Keeps repeated failure states from stacking snackbars. It is reset when retry is tapped or
     * the snackbar goes away.
     */
    private var showingError = false
    /**
     * While a snackbar is up, later failure states are dropped.
     */
    private fun onFailedToGetData() {
        if (!showingError) {
            showingError = true
            val snackbar = Snackbar.make(
                findViewById<ConstraintLayout>(R.id.pdf_root),
                R.string.error_text,
                Snackbar.LENGTH_LONG
            )
            snackbar.setAction(R.string.error_retry) {
                // Retrying clears the flag, so a failure from this new attempt can show a fresh
                // snackbar.
                AkutBackend.getInstance().updateIfNecessary()
                showingError = false
            }
            snackbar.addCallback(object : Snackbar.Callback() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    showingError = false
                }
            })
            snackbar.show()
            snackbar.view.setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    R.color.theme_red
                )
            )
        }
    }

    private fun share(file: File) {
        var uri: Uri? = null
        try {
            // The authority comes from a string resource and has to match a FileProvider declared
            // for the app. A file outside that provider's configured paths throws
            // IllegalArgumentException, which is logged below, and then nothing is shared.
            uri = FileProvider.getUriForFile(
                this,
                getString(R.string.share_file_provider),
                file
            )
        } catch (e: IllegalArgumentException) {
            Timber.e(e, "The selected file can't be shared: $file")
        }
        if (uri != null) {
            val intent = Intent(Intent.ACTION_SEND).apply {
                // Lets the app that receives the intent read the content URI, which it could not
                // open otherwise.
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                putExtra(Intent.EXTRA_STREAM, uri)
                // FileProvider reports the MIME type from the file extension, e.g. application/pdf
                // for a .pdf file.
                type = contentResolver.getType(uri)
            }
            startActivity(Intent.createChooser(intent, getString(R.string.pdf_file_share_title)))
        }
    }

    /**
     * Disposes the backend state subscription.
     */
    override fun onDestroy() {
        disposable?.dispose()
        super.onDestroy()
    }
}
