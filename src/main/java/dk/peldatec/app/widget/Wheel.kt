/*
 * Turns one-finger drags round the view's centre into a rotation counted in turns, clamped to
 * rotationMin..rotationMax, and maps that rotation onto discreetSteps evenly spaced steps. Each
 * touch move adds the change in the finger's angle to turns, calls the rotation listener, and
 * calls the discreet listener only when the rounded step changes. Setting discreetStep works the
 * other way: it moves turns to that step's rotation, either at once or, with animateOnLayout
 * before the first layout, through a decelerating animation that onLayout starts. onDraw reads
 * turns and its normalized fraction on each draw.
 */
package dk.peldatec.app.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import dk.peldatec.app.util.Interp
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * A wheel turned around its centre with one finger. Its rotation is counted in turns and held
 * within rotationMin..rotationMax, a range split into discreetSteps steps.
 */
class Wheel @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    interface RotationListener {
        fun onWheelRotated(wheel: Wheel, rotation: Float, normalized: Float?)
    }

    interface DiscreetListener {
        fun onDiscreetStep(wheel: Wheel, step: Int)
    }

    var rotationMin = 0f
    var rotationMax = 1f
    var discreetSteps = 1
    var animateOnLayout = false

    private var turns = 0f
    private var step = 0
    private var lastAngle = 0f
    private var pendingAnimation = false
    private var rotationListener: RotationListener? = null
    private var discreetListener: DiscreetListener? = null

    /**
     * Setting it turns the wheel to that step; before the first layout, with animateOnLayout, the
     * turn is animated once the wheel is laid out. Listeners hear only turns by touch.
     */
    var discreetStep: Int
        get() = step
        set(value) {
            // discreetSteps must be at least 1, since coerceIn throws on an empty range such as
            // 0..-1.
            step = value.coerceIn(0, discreetSteps - 1)
            if (animateOnLayout && !isLaidOut) {
                // onLayout reads the target from step, so a second set before layout replaces the
                // pending target rather than adding a second animation.
                pendingAnimation = true
                requestLayout()
            } else {
                turns = rotationOf(step)
                invalidate()
            }
        }

    fun setRotationListener(listener: RotationListener) {
        rotationListener = listener
    }

    fun setDiscreetListener(listener: DiscreetListener) {
        discreetListener = listener
    }

    /**
     * The fraction of the range already turned, for example 0.25 for turns 0.5 in a range of 0..2.
     */
    private fun normalized() = (turns - rotationMin) / (rotationMax - rotationMin)

    /**
     * With a range of 0..1 and 5 steps, step 2 gives 0 + 1 * 2 / 4 = 0.5. coerceAtLeast(1) keeps a
     * single step from dividing by zero, so that step maps to rotationMin.
     */
    private fun rotationOf(step: Int) =
        rotationMin + (rotationMax - rotationMin) * step / (discreetSteps - 1).coerceAtLeast(1)

    /**
     * Measured in turns from -0.5 to 0.5, starting from the positive x axis. Screen y grows
     * downward, so a point straight below the centre gives 0.25, and clockwise motion on screen
     * raises the value.
     */
    private fun angleOf(event: MotionEvent) =
        atan2(event.y - height / 2f, event.x - width / 2f) / (2 * PI.toFloat())

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The flag is cleared before the animator starts, so later layout passes do not start it
        // again.
        if (pendingAnimation) {
            pendingAnimation = false
            ValueAnimator.ofFloat(turns, rotationOf(step)).apply {
                interpolator = Interp.decelerate
                addUpdateListener {
                    turns = it.animatedValue as Float
                    invalidate()
                }
                start()
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps an ancestor that scrolls from taking over the drag while the finger is
                // down.
                parent?.requestDisallowInterceptTouchEvent(true)
                lastAngle = angleOf(event)
            }
            MotionEvent.ACTION_MOVE -> {
                val angle = angleOf(event)
                // A move across the half-turn boundary of atan2 is the short way round.
                var delta = angle - lastAngle
                // For example, lastAngle 0.48 and angle -0.48 give a raw delta of -0.96, which
                // becomes +0.04.
                if (delta > 0.5f) delta -= 1f
                if (delta < -0.5f) delta += 1f
                lastAngle = angle
                // A drag past either end leaves turns at that end. lastAngle is still updated, so
                // dragging back moves the wheel at once.
                turns = (turns + delta).coerceIn(rotationMin, rotationMax)
                invalidate()
                rotationListener?.onWheelRotated(this, turns, normalized())
                // Rounds to the nearest step: with 5 steps, normalized 0.6 gives 2.4, which
                // becomes step 2.
                val newStep = (normalized() * (discreetSteps - 1)).roundToInt()
                if (newStep != step) {
                    step = newStep
                    discreetListener?.onDiscreetStep(this, step)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                parent?.requestDisallowInterceptTouchEvent(false)
        }
        // Consuming every event, ACTION_DOWN included, makes the view receive the rest of the
        // gesture.
        return true
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bounds = RectF()

    /**
     * A placeholder: a grey disc, a red arc for how far the range is turned and a dark dot at the
     * wheel's angle.
     */
    override fun onDraw(canvas: Canvas) {
        val radius = min(width, height) / 2f
        val cx = width / 2f
        val cy = height / 2f
        bounds.set(cx - radius, cy - radius, cx + radius, cy + radius)
        paint.color = Color.LTGRAY
        canvas.drawOval(bounds, paint)
        paint.color = Color.rgb(0xD3, 0x2F, 0x2F)
        // Starts at the top and sweeps clockwise by the turned fraction, so the full range fills
        // the whole disc.
        canvas.drawArc(bounds, -90f, 360f * normalized(), true, paint)
        paint.color = Color.WHITE
        // The white inner disc leaves the arc showing only as a ring.
        canvas.drawCircle(cx, cy, radius * 0.6f, paint)
        canvas.save()
        // Rotates by 360° per turn, so the dot drawn at the top of the disc follows the wheel.
        canvas.rotate(360f * turns, cx, cy)
        paint.color = Color.DKGRAY
        canvas.drawCircle(cx, cy - radius * 0.8f, radius * 0.1f, paint)
        canvas.restore()
    }
}
