/*
 * Animation timing choices, each with a fixed integer code from 0 to 3.
 */
package app.animation

enum class InterpolatorType(val value: Int) {
    NORMAL(0),
    ACCELERATE(1),
    BOUNCE(2),
    OVERSHOOT(3)
}
