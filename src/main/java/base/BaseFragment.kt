/*
 * Base screen whose subclasses name the view model class, supply their intents and render states.
 * Subscriptions kept in disposables are cleared in onDestroyView, before the superclass call.
 */
package base

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import kotlin.reflect.KClass

/**
 * A screen that sends intents to its view model and renders the states it gets back.
 */
abstract class BaseFragment<I : Any, S : Any, VM : ViewModel> : Fragment() {
    protected val intentRelay: PublishRelay<I> = PublishRelay.create()
    protected val disposables = CompositeDisposable()

    /**
     * Created on first access, so the fragment must already be attached to an activity;
     * ViewModelProvider scopes the view model to this fragment.
     */
    protected val vm: VM by lazy {
        ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application))
            .get(getViewModelClass().java)
    }

    abstract fun getViewModelClass(): KClass<VM>

    abstract fun getIntents(): Observable<I>

    abstract fun render(state: S)

    protected fun intentSource(): Observable<I> = intentRelay.hide()

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }
}
