/*
 * Extension that sets an Animator's interpolator from an InterpolatorType, replacing any
 * interpolator the animator already had.
 */
package app.animation

import android.animation.Animator
import android.view.animation.AccelerateInterpolator
import android.view.animation.BounceInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator

/**
 * NORMAL maps to a linear interpolator, and the other three constants map to the platform
 * interpolator of the same name, each built with default parameters.
 */
fun Animator.applyLiftInterpolator(liftAnimation: InterpolatorType){
  when(liftAnimation) {
    InterpolatorType.NORMAL -> {
      interpolator = LinearInterpolator()
    }

    InterpolatorType.ACCELERATE -> {
      interpolator = AccelerateInterpolator()
    }

    InterpolatorType.BOUNCE -> {
      interpolator = BounceInterpolator()
    }

    InterpolatorType.OVERSHOOT -> {
      interpolator = OvershootInterpolator()
    }
    else -> {}
  }
}
