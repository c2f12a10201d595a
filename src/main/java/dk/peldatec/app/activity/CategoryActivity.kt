/*
 * Shows the backend's current categories, except the first, as one flat list of header rows, each
 * followed by its subcategory rows. The PDF file name given to show travels as an intent extra.
 * When a subcategory row is tapped, the adapter looks the subcategory up again by id through the
 * backend and passes it to a callback that opens PDFActivity with that file, the subcategory's
 * name and its id.
 */
package dk.peldatec.app.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding3.view.clicks
import dk.peldatec.R
import dk.peldatec.app.model.Subcategory
import dk.peldatec.app.service.AkutBackend

class CategoryActivity : BaseActivity() {

    override val layout: Int
        get() = R.layout.activity_category

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set status bar text to dark
        setLightStatusBar(true)

        // Back button
        findViewById<ImageButton>(R.id.toolbar_back).clicks()
            .subscribe {
                finish()
            }

        // Gets categories list, skipping the first category
        val categories = mutableListOf<CategoryListItem>()
        // With zero or one category the list stays empty. Example: categories [A, B], where B
        // holds subcategories s1 and s2, give the rows B (header, id 0), s1 and s2.
        AkutBackend.getInstance().currentCategories.also {cats ->
            if (cats.size > 1) {
                categories.addAll(
                    cats.subList(1, cats.size).flatMap {
                        // Header rows keep id 0, and only subcategory rows carry the real id that
                        // is used for the lookup on click.
                        listOf(CategoryListItem(true, it.name, 0),
                            *it.sub_categories.map { sub ->
                                CategoryListItem(false, sub.name, sub.id)
                            }.toTypedArray()
                        )
                    }
                )
            }
        }

        // Adapter
        val adapter = CategoryAdapter(categories) { cat ->
            PDFActivity.show(
                this@CategoryActivity,
                cat.name,
                intent.getStringExtra(ARG_PDF_FILE),
                subcategoryId = cat.id
            )
        }
        findViewById<RecyclerView>(R.id.category_recyclerview).adapter = adapter
    }

    data class CategoryListItem(
        val isHeader: Boolean,
        val name: String,
        val id: Long = 0L
    )

    class CategoryAdapter(
        private val dataSet: List<CategoryListItem>,
        private val onClick: (data: Subcategory) -> Unit
    ): RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder =
            CategoryViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.row_category, parent, false)
            )

        override fun onBindViewHolder(viewHolder: CategoryViewHolder, position: Int) {
            with(dataSet[position]) {
                // A row counts as last when it is the final item or the next item is a header, and
                // bind then hides its separator. Example: in [H, s1, s2, H2], s2 at position 2 is
                // last because position 3 is a header.
                viewHolder.bind(this, position >= dataSet.size - 1 || dataSet[position+1].isHeader, onClick)
            }
        }

        override fun getItemCount() = dataSet.size

        class CategoryViewHolder(view: View): RecyclerView.ViewHolder(view) {

            private val header: ConstraintLayout = view.findViewById(R.id.row_category_header)
            private val title: TextView = view.findViewById(R.id.row_category_title)
            private val entry: TextView = view.findViewById(R.id.row_category_entry)
            private val sub: ConstraintLayout = view.findViewById(R.id.row_category_sub)
            private val subTitle: TextView = view.findViewById(R.id.row_category_sub_title)
            private val separator: View = view.findViewById(R.id.toolbar_separator)

            fun bind(category: CategoryListItem, isLast: Boolean, onClick: (data: Subcategory) -> Unit) {
                header.visibility = if (category.isHeader) View.VISIBLE else View.GONE
                sub.visibility = if (category.isHeader) View.GONE else View.VISIBLE
                if (category.isHeader) {
                    title.text = category.name
                    // The header badge shows the first character of the name, except for the two
                    // listed names, which leave it blank.
                    when(category.name) {
                        "General" -> entry.text = ""
                        "Generelt" -> entry.text = ""
                        else -> entry.text = category.name.toCharArray()[0].toString()
                    }
                }
                else {
                    subTitle.text = category.name
                }
                separator.visibility = if (isLast) View.GONE else View.VISIBLE
                // Header rows hide the sub view, so clicks come only from subcategory rows. If the
                // backend finds no subcategory for the id, the callback is not called.
                sub.clicks().subscribe {
                    AkutBackend.getInstance().getSubcategoryById(category.id)?.let { onClick(it) }
                }
            }
        }
    }

    companion object {

        private const val ARG_PDF_FILE = "arg_pdf_file"

        /**
         * Start activity
         * @param context Context
         * @param pdfFile String
         */
        fun show(context: Context, pdfFile: String) {
            // onCreate reads this extra back and forwards it to PDFActivity whenever a subcategory
            // is chosen.
            context.startActivity(Intent(context, CategoryActivity::class.java).also {
                it.putExtra(ARG_PDF_FILE, pdfFile)
            })
        }
    }
}
