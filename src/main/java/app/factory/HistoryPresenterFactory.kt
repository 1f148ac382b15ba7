/*
 * Each call to create returns a new HistoryPresenter, and every presenter shares the one
 * repository given to the constructor.
 */
package app.factory

import app.presenter.HistoryPresenter
import app.repository.HistoryRepository

/**
 * Builds the vitals history presenter over the given repository.
 */
class HistoryPresenterFactory(private val repository: HistoryRepository) {
    fun create(): HistoryPresenter = HistoryPresenter(repository)
}
