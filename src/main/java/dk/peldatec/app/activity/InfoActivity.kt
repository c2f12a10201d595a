/*
 * Builds an info screen. Its buttons and logos open web pages, and one button opens the terms PDF
 * in PDFActivity with categories hidden. Anchor tags in the terms text become clickable links.
 * createHrefSequence splits the formatted string at each anchor match and uses append to add the
 * pieces to a SpannableStringBuilder, attaching a LinkSpan only to the link text. Tapping a
 * LinkSpan starts an email compose intent.
 */
package dk.peldatec.app.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.jakewharton.rxbinding3.view.clicks
import dk.peldatec.R
import dk.peldatec.app.service.PDF_TERMS
import java.util.regex.Pattern
import timber.log.Timber

/**
 * Info screen
 */
class InfoActivity : BaseActivity() {

    override val layout: Int
        get() = R.layout.activity_info

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set status bar text to dark
        setLightStatusBar(true)

        // Back button
        findViewById<ImageButton>(R.id.toolbar_back).clicks().subscribe {
            finish()
        }

        // Link to web
        findViewById<AppCompatTextView>(R.id.info_button_web).clicks().subscribe {
            val browserIntent = Intent(
                Intent.ACTION_VIEW, Uri.parse(getString(R.string.info_url_parat))
            )
            // The activity starts only when some installed app can handle the view intent, so with
            // no browser present the tap does nothing.
            if (browserIntent.resolveActivity(packageManager) != null) {
                startActivity(browserIntent)
            }
        }

        // Link to web
        findViewById<ImageView>(R.id.info_button_web_icon).clicks().subscribe {
            val browserIntent = Intent(
                Intent.ACTION_VIEW, Uri.parse(getString(R.string.info_url_parat))
            )
            if (browserIntent.resolveActivity(packageManager) != null) {
                startActivity(browserIntent)
            }
        }

        // Button test guide
        findViewById<AppCompatButton>(R.id.info_button_show_guide).clicks()
            .subscribe {
                PDFActivity.show(
                    this@InfoActivity,
                    getString(R.string.guide_title),
                    PDF_TERMS,
                    false,
                    showCategories = false
                )
            }

        // Logo link

        findViewById<AppCompatImageView>(R.id.info_novasa).clicks().subscribe {
            val browserIntent = Intent(
                Intent.ACTION_VIEW, Uri.parse(getString(R.string.info_url_novasa))
            )
            if (browserIntent.resolveActivity(packageManager) != null) {
                startActivity(browserIntent)
            }
        }
        // Logo linking to hospital

        findViewById<AppCompatImageView>(R.id.info_hospital).clicks().subscribe {
            val browserIntent = Intent(
                Intent.ACTION_VIEW, Uri.parse(getString(R.string.info_url_rishospitalet))
            )
            if (browserIntent.resolveActivity(packageManager) != null) {
                startActivity(browserIntent)
            }
        }

        // Build text with hrefs
        findViewById<AppCompatTextView>(R.id.info_terms).movementMethod = LinkMovementMethod.getInstance()
        // String.format fills the placeholders in the terms string with the long and short app
        // names before the anchor tags are parsed.
        findViewById<AppCompatTextView>(R.id.info_terms).text = createHrefSequence(
            String.format(
                getString(R.string.info_terms),
                getString(R.string.app_name_long),
                getString(R.string.app_name)
            )
        )
    }

    /**
     * Example: "Mail <a href='mailto:x'>us</a>." becomes a plain "Mail ", then "us" carrying a
     * LinkSpan for mailto:x, then a plain ".". The tag markup is dropped. Quotes around the href
     * are optional, and the lazy groups stop at the first closing tag.
     */
    private fun createHrefSequence(text: CharSequence): CharSequence {
        val spannable = SpannableStringBuilder()
        val matcher = Pattern.compile("<a href=[\"\']?(.*?)[\"\']?>(.*?)</a>").matcher(text)
        var start = 0
        while (matcher.find()) {
            append(text.subSequence(start, matcher.start()), null, spannable)
            append(matcher.group(2), LinkSpan(Uri.parse(matcher.group(1))), spannable)
            // Moving start past the whole match keeps the tag text out of the result.
            start = matcher.end()
        }
        // This adds the text after the last anchor, or the whole text when no anchor matched.
        append(text.subSequence(start, text.length), null, spannable)
        return spannable
    }

    private fun append(append: CharSequence?, span: ClickableSpan?, sb: SpannableStringBuilder) {
        // Empty pieces are skipped, such as the gap between two adjacent anchors or before a link
        // at the very start, so no zero-length spans are set.
        if (append.isNullOrEmpty()) {
            return
        }
        val start = sb.length
        sb.append(append)
        val end = sb.length
        if (span != null) {
            // With EXCLUSIVE_EXCLUSIVE, text appended right after the link does not join its span.
            sb.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    private inner class LinkSpan(val uri: Uri): ClickableSpan() {
        override fun onClick(widget: View) {
            Timber.d("Clicked $uri")
            with (widget.context) {
                // Any link, whatever its scheme, opens an email compose intent. The href with
                // "mailto:" removed becomes the recipient, and the feedback subject is added only
                // when the scheme is mailto.
                val intent = Intent(Intent.ACTION_SENDTO).also {
                    it.data = Uri.parse("mailto:")
                    it.putExtra(
                        Intent.EXTRA_EMAIL,
                        arrayOf(uri.toString().replace("mailto:", ""))
                    )
                    if ("mailto".equals(uri.scheme, true)) {
                        it.putExtra(Intent.EXTRA_SUBJECT, this@InfoActivity.getString(R.string.feedback_email_subject))
                    }
                }
                // The intent starts only when an email app can resolve it, and otherwise the click
                // is ignored.
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(intent)
                }
            }
        }
    }

    companion object {

        /**
         * Start activity
         * @param context Context
         */
        fun show(context: Context) {
            context.startActivity(Intent(context, InfoActivity::class.java))
        }
    }
}
