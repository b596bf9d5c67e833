package shop.dejavupediem.vpn

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator

import de.blinkt.openvpn.R

/**
 * Rolling throughput mini-graph — ≤[maxN] bars growing right-to-left,
 * one per push. The y-axis is the running max × 1.1 with a 32 KiB/s floor.
 */
class ThroughputGraph @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null,
) : View(ctx, attrs) {

    private val maxN = 40
    private val ins = ArrayDeque<Long>()
    private val outs = ArrayDeque<Long>()
    /**
     * Floor keeps near-idle traffic from filling the full height.
     */
    private val minScale = 32768f       // 32 KiB/s
    private var scale = 0f              // instant until first push
    private var scaleAnim: ValueAnimator? = null
    private val pIn = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ctx.getColor(R.color.deja_accent)
    }
    private val pOut = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ctx.getColor(R.color.deja_blue)
    }

    /** One sample of incoming and outgoing bytes. */
    fun push(inB: Long, outB: Long) {
        // ins and outs always stay the same length, which onDraw relies on when it reads outs[i].
        ins.addLast(inB); outs.addLast(outB)
        while (ins.size > maxN) ins.removeFirst()
        while (outs.size > maxN) outs.removeFirst()
        // Ease the scale toward max × 1.1 (600 ms decel) —
        // bars chase the target instead of snapping.
        easeScaleTo((maxOf(ins.maxOrNull() ?: 0L, outs.maxOrNull() ?: 0L)
            .toFloat().coerceAtLeast(minScale)) * 1.1f)
    }

    /**
     * Cancel before zeroing so a running animator's update can't overwrite scale = 0.
     */
    fun clear() { ins.clear(); outs.clear(); scaleAnim?.cancel(); scale = 0f; invalidate() }

    private fun easeScaleTo(target: Float) {
        // Cancel first so two animators never fight over scale.
        scaleAnim?.cancel()
        val from = scale
        // Zero scale means empty or cleared, so there is nothing to ease from.
        if (from <= 0f) { scale = target; invalidate(); return }  // first push: instant
        scaleAnim = ValueAnimator.ofFloat(from, target).apply {
            duration = 600
            interpolator = DecelerateInterpolator()
            addUpdateListener { scale = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    override fun onDraw(cv: Canvas) {
        // Nothing to draw until the first push, or after clear().
        if (scale <= 0f || ins.isEmpty()) return
        val h = height.toFloat()
        val slot = width.toFloat() / maxN   // growing right-to-left
        // On narrow views the gap is capped at a third of the slot, so bars never vanish.
        val gap = minOf(dp(3f), slot / 3f)
        val corner = dp(2f)
        val minBarPx = dp(2f)               // a visible tick on the floor, even at true 0
        val last = ins.size - 1
        for (i in ins.indices) {
            // With width 400, slot is 10, and the newest bar starts at 390 + gap/2.
            val left = width - (ins.size - i) * slot + gap / 2f
            val right = left + slot - gap
            // While easing upward, scale lags the sample, so the ratio is clamped to 1 and the bar
            // stops at full height.
            val barH = maxOf(minBarPx, (ins[i] / scale).coerceIn(0f, 1f) * h)
            pIn.alpha = if (i == last) 255 else 150   // newest bar full strength, history dimmer
            cv.drawRoundRect(left, h - barH, right, h, corner, corner, pIn)
            if (outs[i] > 0)  // outgoing bar only when sending
                cv.drawRoundRect(left, h - maxOf(dp(1f), (outs[i] / scale).coerceIn(0f, 1f) * h),
                                 right, h, corner, corner, pOut)
        }
    }

    private fun dp(v: Float) = v * resources.displayMetrics.density
}
