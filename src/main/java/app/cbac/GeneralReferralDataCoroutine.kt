package app.cbac

/**
 * Body of the coroutine launched by showGeneralReferralData.
 */
suspend fun generalReferralDataCoroutine() {
    // The whole coroutine body is this one form refresh.
    CbacForm.refreshForm()
}
