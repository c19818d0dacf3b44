/*
 * Turns intents bound through bindIntents into State values and a separate stream of Effect
 * values. Intents enter through intentSubject and are read by the pipeline from buildStates, which
 * starts from State.idle(). The pipeline and the reducer are each created lazily on first use, and
 * onCleared completes intentSubject.
 */
package app.mvi

import androidx.lifecycle.ViewModel

import fe.a_2

import id.h_2
import id.i_2
import id.j_2

import model.Action
import model.Effect
import model.Intent
import model.Result
import model.State
import model.mergeIntents

import od.b_2

import processor.ActionProcessorProvider

class StateViewModel(
    actionProcessorProvider: ActionProcessorProvider,
) : ViewModel() {

    private val processor = actionProcessorProvider

    private val intentSubject = a_2.S<Intent>()

    private val intents = intentSubject.g(Intent::class.java)

    private val effectSubject = a_2.S<Effect>()
    private val effects = effectSubject.g(Effect::class.java)

    override fun onCleared() {
        intentSubject.onComplete()
        super.onCleared()
    }

    fun getEffects(): h_2<Effect> = effects

    fun bindIntents(intents: h_2<Intent>) {
        intents.a(intentSubject)
    }

    fun getStates(): h_2<State> = getStatesStream()

    /**
     * Built on the first getStates call; later calls return the same object, so every caller
     * shares one pipeline.
     */
    private val statesLazy by lazy { buildStates() }

    private fun getStatesStream(): h_2<State> = statesLazy

    private val reducerLazy by lazy { buildReducer() }

    private fun getReducer(): b_2<State, Result, State> = reducerLazy

    // Intents become actions, run through the processor, emit effects and are reduced into states.
    private fun buildStates(): h_2<State> {
        // The chain starts from intents rather than intentSubject, and is given State.idle()
        // together with the reducer from getReducer().
        return intents
            .h(this.intentMapper())
            .z { it.toAction() }
            .h(processor.actionProcessor())
            .B(ld.a_2.a())
            .n { it.emitEffect() }
            .G(State.idle(), getReducer())
            .J(1L)
            .k()
            .I()
    }

    /**
     * The when has no else branch, so a new Intent subtype stops compilation until it gets a
     * branch. Only RemoveValue carries data, its id, into its Action.
     */
    private fun Intent.toAction(): Action {
        return when (this) {
            is Intent.LoadData -> Action.LoadData
            is Intent.RemoveValue -> Action.RemoveValue(id)
            is Intent.UpdateValue -> Action.UpdateValue
        }
    }

    /**
     * Only LoadDataFailure yields an effect; for example, LoadDataFailure(error) becomes
     * DataLoadingFailed(error). Every other result gives null and emits nothing.
     */
    private fun Result.toEffect(): Effect? {
        return when (this) {
            is Result.LoadDataFailure -> Effect.DataLoadingFailed(error)
            else -> null
        }
    }

    private fun Result.emitEffect() {
        toEffect()?.let { effectSubject.b(it) }
    }

    private fun intentMapper() = j_2<Intent, Intent> {
        it.F(this::sharedActions)
    }

    private fun sharedActions(shared: h_2<Intent>): i_2<Intent> {
        return mergeIntents(shared)
    }

    private fun buildReducer() = b_2<State, Result, State> { prevState, result ->
        reduce(prevState, result)
    }

    /**
     * Failures leave the state unchanged and are reported only as effects. Success and InProgress
     * first pass prevState through State.updateState, then set data or isLoading = true on the
     * copy.
     */
    private fun reduce(prevState: State, result: Result): State {
        return when (result) {
            is Result.LoadData.Success -> {
                State.updateState(prevState).copy(data = result.data)
            }
            is Result.LoadData.InProgress -> {
                State.updateState(prevState).copy(isLoading = true)
            }
            is Result.LoadDataFailure, is Result.NoChange -> prevState
        }
    }
}
