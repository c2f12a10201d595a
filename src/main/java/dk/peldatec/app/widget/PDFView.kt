/*
 * Shows a PDF as a vertical list of page images with pinch zoom, drag and fling on top. loadPDF
 * opens a PdfRenderer and measures every page's aspect off the UI thread under a lock on this
 * view. update() then hands the Page list to the adapter once layout has given a page width. Each
 * bound page queues a PageTask, tasks render one at a time on a background thread under the same
 * lock, and bitmaps come back through a notifyItemChanged payload. Touch handling scales and
 * translates the whole RecyclerView rather than single pages, and asks for sharper renders of the
 * centred page past 2x.
 */
package dk.peldatec.app.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.core.view.ViewCompat
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.FlingAnimation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import dk.peldatec.R

import java.io.File
import java.io.IOException

import kotlin.math.abs
import kotlin.math.roundToInt

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import timber.log.Timber

/**
 * Hosts one RecyclerView that fills it; all zoom and pan is applied as that child's scale and
 * translation.
 */
class PDFView : FrameLayout {
    private val pdfRecyclerView = RecyclerView(context)
    private val pdfLayoutManager = PDFLayoutManager(context)
    private var pdfAdapter: PDFAdapter = PDFAdapter()

    /**
     * Upper clamp for pinch zoom in onScale; callers may change it.
     */
    var maxScale: Float = DEFAULT_MAX_SCALE

    /**
     * renderer and pages are shared with background threads and are written only inside
     * synchronized(this).
     */
    internal var renderer: PdfRenderer? = null
    internal var pages: List<Page>? = null
    /**
     * Width of each page image in pixels, -1 until the first layout; update() does nothing while
     * it is not positive.
     */
    internal var pageWidth: Int = -1

    private var pageMargins: Int = 0
    private var pageBackgroundColor: Int = Color.WHITE
    private var pageElevation: Float = context.resources.getDimension(R.dimen.pdf_page_default_elevation)

    private var valueAnimator: ValueAnimator? = null
    private val interp: Interpolator = DecelerateInterpolator(1.6f)

    private enum class Mode { NONE, DRAG, ZOOM }

    private var mode = Mode.NONE
    /**
     * 1 means unzoomed; pinching keeps it between MIN_SCALE and maxScale, 0.5 to 4 by default.
     */
    private var scale = 1f

    /**
     * Touch point minus the saved translation, so dx = ev.x - startX continues from where the last
     * drag or fling left off.
     */
    private var startX = 0f
    private var startY = 0f
    /**
     * Current translation, clamped to maxDx..0 and maxDy..0 before it is applied.
     */
    private var dx = 0f
    private var dy = 0f
    private var prevDx = 0f
    private var prevDy = 0f
    /**
     * Furthest negative translation: with width 1000 and scale 2 it is -1000, which brings the
     * zoomed content's right edge to the view's right edge.
     */
    private var maxDx = 0f
    private var maxDy = 0f
    private var prevScaleFactor: Float = 0f

    private var flingX: FlingAnimation? = null
    private var flingY: FlingAnimation? = null

    private val scaleDetector: ScaleGestureDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val scaleFactor = detector.scaleFactor

            // If direction changed, reset
            if (prevScaleFactor != 0f && Math.signum(scaleFactor) != Math.signum(prevScaleFactor)) {
                prevScaleFactor = 0f
                return true
            }

            val prevScale = scale
            // Scale is clamped before scaleChange is taken, so a pinch past the limits moves
            // nothing.
            scale *= scaleFactor
            scale = Math.max(MIN_SCALE, Math.min(scale, maxScale))

            prevScaleFactor = scaleFactor

            val scaleChange = (scale/prevScale) - 1
            // Keeps the content point under the focus fixed, since the pivot is 0 at scale ≥ 1.
            // Scale 2 to 3 gives scaleChange 0.5; with dx -100 and focusX 500, dx becomes -100 +
            // (-600 × 0.5) = -400, and (500 + 400) / 3 = 300 = (500 + 100) / 2.
            dx += (dx - detector.focusX)*scaleChange
            dy += (dy - detector.focusY)*scaleChange
            maxDx = (-width * (scale - 1))
            maxDy = (-height * (scale - 1))

            return true
        }
    })
    private val flingDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // At scale 1 or less the RecyclerView scrolls itself, so no translation fling is
            // started.
            if (scale > 1f) {
                fling(velocityX, velocityY)
            }
            return true
        }
    })

    constructor(context: Context) : this(context, null)
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        if (attrs != null) {
            context.obtainStyledAttributes(attrs, R.styleable.PDFView).apply {
                pageMargins = getDimensionPixelSize(R.styleable.PDFView_pageMargins, pageMargins)
                pageBackgroundColor = getColor(R.styleable.PDFView_pageBackgroundColor, pageBackgroundColor)
                pageElevation = getDimension(R.styleable.PDFView_pageElevation, pageElevation)
                recycle()
            }
        }

        // Setup recycler view
        addView(pdfRecyclerView, RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        with(pdfRecyclerView) {
            setHasFixedSize(true)
            // Unclipped so page shadows from the elevation can draw into the margins.
            clipChildren = false
            addItemDecoration(PageMargins(pageMargins))
            layoutManager = pdfLayoutManager
            adapter = pdfAdapter
        }

        // pageWidth needs the real width. The listener removes itself on first call, so pageWidth
        // comes from the first layout only.
        if (!ViewCompat.isLaidOut(this)|| isLayoutRequested) {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    view.removeOnLayoutChangeListener(this)
                    pageWidth = width - pageMargins * 2
                    Timber.d("View layed out. Page width: $pageWidth")
                    update()
                }
            })
        } else {
            pageWidth = width - pageMargins * 2
            Timber.d("View layed out. Page width: $pageWidth")
            update()
        }
    }

    @Throws(IOException::class)
    fun loadPDF(file: File) {
        // Opening runs here, so a missing or invalid file throws to the caller. Measuring every
        // page runs off the UI thread. The adapter is filled back on the UI thread.
        Timber.d("Opening PDF file: $file")
        // The descriptor is handed to PdfRenderer, which closes it when the renderer is closed.
        val renderer = PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))
        doAsync {
            // Page renders hold the same lock, so no two threads open pages at once and the
            // previous renderer is closed only while none of its pages is open.
            synchronized(this@PDFView) {
                this@PDFView.renderer?.close()
                this@PDFView.renderer = renderer
                val pageList: ArrayList<Page> = ArrayList(renderer.pageCount)
                Timber.d("File opened. Page count: ${renderer.pageCount}")
                for (i in 0 until renderer.pageCount) {
                    val p = renderer.openPage(i)
                    // Aspect is width over height: a 595 × 842 page gives about 0.707. pages is
                    // assigned only after the loop, so the adapter never sees a partial list.
                    pageList.add(Page(i, p.width.toFloat() / p.height))
                    p.close()
                }

                Timber.d("Page aspects calculated.")

                pages = pageList
            }
            // If layout has not happened yet, update() waits and the layout listener calls it
            // again.
            uiThread { update() }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The view is discarded, so its renderer and file are closed once no page is open.
        doAsync {
            synchronized(this@PDFView) {
                renderer?.close()
                renderer = null
            }
        }
    }

    /**
     * Restored position kept until the next update() that has pages. It is cleared there whether
     * or not the scroll could run.
     */
    private var pendingPageSelection: Int? = null
    fun onSaveInstanceState(outState: Bundle) {
        // The page nearest the vertical middle is saved. Nothing is saved when no item is visible.
        val currentPage = currentPage()
        if (currentPage != -1) {
            outState.putInt(ARG_CURRENT_POSITION, currentPage)
        }
    }

    fun onRestoreInstanceState(state: Bundle) {
        val currentPosition = state.getInt(ARG_CURRENT_POSITION, -1)
        if (currentPosition != -1) {
            Timber.d("Saving page state: $currentPosition")
            // Pages load after this, so update() scrolls to it once they are there.
            pendingPageSelection = currentPosition
            scrollToPage(currentPosition)
        }
    }

    /**
     * Positions at or beyond itemCount are ignored. The scroll is posted so it runs after any
     * pending layout of the new items.
     */
    fun scrollToPage(page: Int, smooth: Boolean = false) {
        if (page < pdfAdapter.itemCount) {
            Timber.d("Scrolling to page: $page")
            post {
                if (smooth) {
                    pdfRecyclerView.smoothScrollToPosition(page)
                } else {
                    pdfRecyclerView.scrollToPosition(page)
                }
            }
        }
    }

    /**
     * Picks the visible page whose centre is closest to the view's middle. With height 1000 the
     * middle is 500; a child at y 300 with height 800 has centre 700 and distance 200. It returns
     * 0 if no visible position has a view.
     */
    fun currentPage(): Int {
        val middle = height/2

        val (start, end) = pdfLayoutManager.run { Pair(findFirstVisibleItemPosition(), findLastVisibleItemPosition()) }
        if (start == -1) {
            return -1
        }

        var closestDist = Integer.MAX_VALUE
        var closestPos = 0

        for (pos in start..end) {
            val child = pdfLayoutManager.findViewByPosition(pos) ?: continue
            val dist = abs((child.y + child.height/2).toInt() - middle)
            if (dist < closestDist) {
                closestPos = pos
                closestDist = dist
            }
        }

        return closestPos
    }

    internal fun update() {
        if (pageWidth > 0) {
            pages?.let {
                // setPages replaces all items, so calling update() again with the same list
                // rebinds every page.
                pdfAdapter.setPages(it)
                if (pendingPageSelection != null) {
                    scrollToPage(pendingPageSelection!!)
                }
                pendingPageSelection = null
            }
        } else {
            Timber.d("Awaiting dimensions...")
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Any touch stops a running reset or fling. Their listeners have already written the
        // translation back, so the content stays where it stopped.
        valueAnimator?.cancel()
        valueAnimator = null

        flingX?.cancel()
        flingX = null
        flingY?.cancel()
        flingY = null

        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Drag starts only when the content is larger than its minimum scale.
                if (scale > MIN_SCALE) {
                    mode = Mode.DRAG
                    startX = ev.x - prevDx
                    startY = ev.y - prevDy
                }
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                mode = Mode.NONE
                prevDx = dx
                prevDy = dy
                // Releasing below 1x springs back to 1x.
                if(scale <= 1f) {
                    resetAnimated()
                }
            }

            // Lifting one finger of a pinch ends zoom without entering drag, so the remaining
            // finger does not jump the content.
            MotionEvent.ACTION_POINTER_UP -> mode = Mode.NONE

            MotionEvent.ACTION_POINTER_DOWN -> mode = Mode.ZOOM

            MotionEvent.ACTION_MOVE -> {
                if (mode == Mode.DRAG) {
                    dx = ev.x - startX
                    dy = ev.y - startY
                }
            }
        }

        // Both detectors see every event, whatever the mode.
        scaleDetector.onTouchEvent(ev)
        flingDetector.onTouchEvent(ev)
        if ((mode == Mode.DRAG && scale >= MIN_SCALE) || mode == Mode.ZOOM) {
            // Stops a scrolling parent from taking the gesture while zooming or panning.
            parent.requestDisallowInterceptTouchEvent(true)
            applyScaleAndTranslation()
        }

        // The event is kept from the RecyclerView when shrunk below 1x, or when zoomed with dy
        // strictly between maxDy and 0. At a vertical edge the pages scroll normally: at scale 2
        // with dy -300 and maxDy -1000 it is consumed, at dy 0 it is not.
        return if (scale != 1f && (scale < 1f || dy != maxDy && dy != 0f)) {
            true
        } else {
            super.dispatchTouchEvent(ev)
        }
    }

    private fun applyScaleAndTranslation() = with(pdfRecyclerView) {
        // Below 1x maxDx is positive: at scale 0.5 and width 1000 it is +500, so dx clamps to 0
        // and the centre pivot shrinks the pages toward the middle.
        dx = Math.min(Math.max(dx, maxDx), 0f)
        dy = Math.min(Math.max(dy, maxDy), 0f)

        scaleX = scale
        scaleY = scale
        translationX = dx
        translationY = dy
        pivotX = if (scale >= 1f) 0f else 0.5f * width
        pivotY = if (scale >= 1f) 0f else 0.5f * height

        // The scaled RecyclerView is clipped to this view only at scale ≥ 1.
        this@PDFView.clipChildren = scale >= 1f
        if (scale == 1f) {
            this@PDFView.parent.requestDisallowInterceptTouchEvent(false)
        } else if (scale > 2f) {
            val currentPage = currentPage()
            if (currentPage != -1) {
                pdfAdapter.notifyItemChanged(currentPage, ScalePayload(2))
            }
        }
    }

    /**
     * Moves scale linearly by the interpolated fraction from its start to 1 over 200 ms: starting
     * at 0.6, half way gives 0.8. Each frame reapplies the clamp, so translation is pulled back
     * into bounds too.
     */
    private fun resetAnimated() {
        valueAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 200L
            interpolator = interp
            val startScale = scale
            addUpdateListener {
                scale = startScale + (1-startScale)*it.animatedFraction
                applyScaleAndTranslation()
            }
            start()
        }
    }

    private fun fling(vx: Float, vy: Float) {
        Timber.d("flinging: $vx, $vy")
        // Moves the RecyclerView's translation directly within the same bounds as maxDx and maxDy.
        // The listeners copy it back into dx/prevDx and dy/prevDy so the next drag and clamp start
        // from it.
        flingX = FlingAnimation(pdfRecyclerView, DynamicAnimation.TRANSLATION_X).apply {
            startX = dx
            friction = 1.1f
            setStartVelocity(vx)
            setMaxValue(0f)
            setMinValue(-(pdfRecyclerView.width*(scale-1f)))
            addUpdateListener { _, value, _ ->
                this@PDFView.dx = pdfRecyclerView.translationX
                this@PDFView.prevDx = dx
            }
            start()
        }

        flingY = FlingAnimation(pdfRecyclerView, DynamicAnimation.TRANSLATION_Y).apply {
            startY = dy
            friction = 1.1f
            setStartVelocity(vy)
            setMaxValue(0f)
            setMinValue(-(pdfRecyclerView.height*(scale-1f)))
            addUpdateListener { _, value, _ ->
                this@PDFView.dy = pdfRecyclerView.translationY
                this@PDFView.prevDy = dy
            }
            start()
        }
    }

    // ViewHolder, adapter & task

    private inner class PageMargins(private val margins: Int) : RecyclerView.ItemDecoration() {
        /**
         * Every item gets the margin on all four sides. Neighbouring offsets add up, so pages are
         * two margins apart, matching the two margins taken from pageWidth.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            with(outRect) {
                bottom = margins
                left = margins
                right = margins
                top = margins
            }
        }
    }

    /**
     * Payload asking a bound page to re-render at this integer scale.
     */
    private data class ScalePayload(val scale: Int)

    private inner class PDFLayoutManager(context: Context) : LinearLayoutManager(context) {
        /**
         * Vertical scrolling is allowed only while this flag, true at start, is set.
         */
        private var mScrollEnabled = true

        internal fun setScrollEnabled(flag: Boolean) {
            mScrollEnabled = flag
        }

        override fun canScrollVertically(): Boolean = mScrollEnabled && super.canScrollVertically()
    }

    internal data class Page(val position: Int, val aspect: Float)

    internal inner class PDFAdapter : RecyclerView.Adapter<PDFAdapter.PageViewHolder>() {
        private val pages: ArrayList<Page> = ArrayList()
        /**
         * Old items are reported removed before the new ones are inserted, so the RecyclerView
         * sees a full replacement.
         */
        fun setPages(pages: List<Page>) {
            if (this.pages.isNotEmpty()) {
                notifyItemRangeRemoved(0, this.pages.size)
                this.pages.clear()
            }

            this.pages.addAll(pages)
            notifyItemRangeInserted(0, pages.size)
        }

        override fun getItemCount(): Int = pages.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder =
                PageViewHolder(ImageView(parent.context).apply {
                    setBackgroundColor(pageBackgroundColor)
                    elevation = pageElevation
                })

        override fun onBindViewHolder(holder: PageViewHolder, position: Int) = holder.bind(position)
        override fun onBindViewHolder(holder: PageViewHolder, position: Int, payloads: MutableList<Any>) {
            // An empty payload list means a full rebind. Otherwise only a scale-up or a finished
            // render is applied, and currentScale is kept.
            if (payloads.isEmpty()) {
                super.onBindViewHolder(holder, position, payloads)
            } else {
                for (payload in payloads) {
                    when (payload) {
                        is ScalePayload -> holder.scaleUp(payload.scale)
                        is PageTask -> holder.onPageTaskComplete(payload)
                    }
                }
            }
        }

        /**
         * Task management
         */
        private var runningTask: PageTask? = null
        /**
         * Queued tasks keyed by page position in insertion order. Putting a task for a page
         * already queued keeps that page's place, so older pages run first.
         */
        private val tasks: LinkedHashMap<Int, PageTask> = LinkedHashMap()

        private fun pageRender(position: Int, scaleFactor: Int) {
            startTask(position, scaleFactor)
        }

        private fun startTask(position: Int, scaleFactor: Int) {
            // A queued or running task for the page at another scale is only flagged. Its bitmap
            // is recycled when it completes.
            tasks[position]?.let {
                if (it.scale != scaleFactor) {
                    it.cancel()
                }
            }
            tasks[position] = PageTask(position, scaleFactor)
            nextTask()
        }

        private fun nextTask() {
            // At most one task runs at a time. The running task stays in the map until
            // onTaskComplete.
            if (runningTask == null) {
                tasks.entries.iterator().let {
                    if (it.hasNext()) {
                        val entry = it.next()
                        runningTask = entry.value
                        entry.value.start()
                    }
                }
            }
        }

        /**
         * Runs on the UI thread. Finished bitmaps reach the holder as a payload; cancelled ones
         * are recycled.
         */
        internal fun onTaskComplete(task: PageTask) {
            runningTask = null
            // A task queued for this page at another scale meanwhile stays in the map.
            if (tasks[task.position] === task) {
                tasks.remove(task.position)
            }
            if (task.cancelled) {
                task.result?.recycle()
            } else {
                notifyItemChanged(task.position, task)
            }
            nextTask()
        }

        inner class PageViewHolder(val iv: ImageView) : RecyclerView.ViewHolder(iv) {
            /**
             * Highest scale requested since the last bind, and the bitmap now shown, which is
             * recycled when replaced.
             */
            private var currentScale: Int = 0
            private var currentBitmap: Bitmap? = null

            fun bind(position: Int) {
                Timber.d("Binding page: $position")
                val page = pages[position]
                // Reset so bind always queues a fresh 1x render of the new position.
                currentScale = 0
                val width = pageWidth
                // Height follows the page aspect: pageWidth 1048 and aspect 0.707 give 1482.
                val height = (pageWidth/page.aspect).roundToInt()
                if (iv.width != width || iv.height != height) {
                    if (iv.layoutParams == null) {
                        iv.layoutParams = RecyclerView.LayoutParams(width, height)
                    } else {
                        iv.layoutParams = iv.layoutParams.apply { this.width = width; this.height = height }
                    }
                }

                renderWithScale(position, 1)
            }

            fun onPageTaskComplete(task: PageTask) {
                // A holder rebound to another page while the task ran ignores the result. The new
                // image is set before the old bitmap is recycled.
                if (task.position == adapterPosition) {
                    iv.setImageBitmap(task.result)
                    currentBitmap?.recycle()
                    currentBitmap = task.result
                }
            }

            fun scaleUp(scale: Int) {
                // adapterPosition is -1 while the holder has no position, and then nothing is
                // rendered.
                adapterPosition.let {
                    if (it >= 0) {
                        Timber.d("Pos: $it scaling up to ${scale}x")
                        renderWithScale(it, scale)
                    }
                }
            }

            private fun renderWithScale(position: Int, scale: Int) {
                // Only upward changes render, so zooming back out keeps the sharper bitmap.
                if (scale <= currentScale) {
                    return
                }

                currentScale = scale
                pageRender(position, scale)
            }
        }

        inner class PageTask(val position: Int, val scale: Int) {
            /**
             * Written on the background thread and read on the UI thread only after uiThread hands
             * the task back.
             */
            var result: Bitmap? = null
            internal var cancelled = false
            var aspect: Float = 0f

            fun start() {
                if (cancelled) {
                    onTaskComplete(this)
                }
                doAsync {
                    // renderer is assigned before pages, and the adapter has no items until pages
                    // is set. The lock keeps loadPDF from opening or closing it meanwhile.
                    synchronized(this@PDFView) {
                        val p = renderer!!.openPage(position)
                        aspect = p.width.toFloat()/p.height

                        // Size grows with scale: pageWidth 1048 at 2x and aspect 0.707 gives 2096
                        // × 2965, about 24.9 MB at four bytes per pixel.
                        result = Bitmap.createBitmap(pageWidth*scale, (pageWidth/aspect*scale).roundToInt(), Bitmap.Config.ARGB_8888).also {
                            // With no clip or matrix the whole page is fitted to the bitmap.
                            p.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        }

                        p.close()
                    }

                    uiThread {
                        onTaskComplete(this@PageTask)
                    }
                }
            }

            fun cancel() {
                // Only sets a flag; the result is recycled in onTaskComplete instead of being
                // shown.
                cancelled = true
            }
        }

    }

    companion object {
        /**
         * Smallest pinch scale. Anything under 1 springs back to 1 on release.
         */
        private const val MIN_SCALE = 0.5f
        private const val DEFAULT_MAX_SCALE: Float = 4.0f
        private const val ARG_CURRENT_POSITION: String = "arg_current_position"
    }
}
