/*
 * Checks two extensions of this package under Robolectric. applyLiftInterpolator turns BOUNCE,
 * OVERSHOOT and NORMAL into bounce, overshoot and linear interpolators. setVisible(false) makes a
 * view INVISIBLE rather than GONE, so it keeps its layout space. One animator takes all three
 * types, so each assertion shows the earlier interpolator was replaced.
 */
package app.animation

import android.animation.ValueAnimator
import android.view.View
import android.view.animation.BounceInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AnimationTest {

    @Test
    fun interpolatorFollowsTheTypeAndHiddenViewsKeepTheirPlace() {
        val animator = ValueAnimator()
        animator.applyLiftInterpolator(InterpolatorType.BOUNCE)
        assertTrue(animator.interpolator is BounceInterpolator)
        animator.applyLiftInterpolator(InterpolatorType.OVERSHOOT)
        assertTrue(animator.interpolator is OvershootInterpolator)
        animator.applyLiftInterpolator(InterpolatorType.NORMAL)
        assertTrue(animator.interpolator is LinearInterpolator)

        // Robolectric's application context lets a real View be built on the JVM.
        val view = View(RuntimeEnvironment.getApplication())
        view.setVisible(false)
        assertEquals(View.INVISIBLE, view.visibility)
        view.setVisible(true)
        assertEquals(View.VISIBLE, view.visibility)
    }
}
