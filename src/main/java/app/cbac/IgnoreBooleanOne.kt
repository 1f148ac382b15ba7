package app.cbac

/**
 * A singleton [Function1] that accepts (and ignores) a [Boolean] value.
 */
internal object IgnoreBooleanOne : Function1<Boolean, Unit> {
    /**
     * Body is empty on purpose: the flag is received and dropped, returning Unit.
     */
    override fun invoke(b: Boolean) {}
}
