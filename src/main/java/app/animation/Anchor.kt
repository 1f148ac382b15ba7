/*
 * Two-value enum whose START and END carry the integer codes 0 and 1.
 */
package app.animation

enum class Anchor(val value: Int) {
    START(0),
    END(1)
}
