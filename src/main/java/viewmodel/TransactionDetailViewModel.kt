/*
 * Turns intents into streams. Load emits a loading state, then the found transaction, and Share
 * emits a one-off effect. New observers of states get the latest state replayed, while effects
 * reach only the subscribers present when they fire.
 */
package viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import entity.TransactionEntity
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import mvi.TransactionEffect
import mvi.TransactionIntent
import mvi.TransactionState
import storage.SqliteTransactionDao
import storage.TransactionDao

/**
 * Loads a transaction by id through the DAO; Share hands its share text on as an effect.
 */
class TransactionDetailViewModel(application: Application) : AndroidViewModel(application) {
    private val dao: TransactionDao = SqliteTransactionDao(application)
    private val states = BehaviorSubject.create<TransactionState>()
    private val effects = PublishSubject.create<TransactionEffect>()
    private val disposables = CompositeDisposable()

    fun states(): Observable<TransactionState> = states

    fun effects(): Observable<TransactionEffect> = effects

    fun bindIntents(intents: Observable<TransactionIntent>) {
        disposables.add(intents.subscribe { intent ->
            when (intent) {
                is TransactionIntent.Load -> {
                    // Both states are emitted synchronously on the intent's thread, with the
                    // database read between them.
                    states.onNext(TransactionState(true, TransactionEntity()))
                    states.onNext(TransactionState(false, find(intent.transactionId)))
                }
                is TransactionIntent.Share -> effects.onNext(TransactionEffect.Share(find(intent.transactionId)))
            }
        })
    }

    /**
     * An id with no row yields a TransactionEntity built from the id alone, not an error.
     */
    private fun find(id: Long): TransactionEntity = dao.findByKeys(setOf(id.toString())).firstOrNull() ?: TransactionEntity(id)

    override fun onCleared() {
        // Ends the intent subscription when the view model is dropped.
        disposables.clear()
    }
}
