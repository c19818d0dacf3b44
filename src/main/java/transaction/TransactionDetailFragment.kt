/*
 * Shows one transaction, loaded by id, through an intent, state and effect loop with a view model.
 * onViewCreated subscribes render and handleViewEffects to the view model's state and effect
 * streams, binds the intent stream, and then pushes a Load intent for the id read from the
 * fragment arguments. render toggles the loader, fills the toolbar title and direction icon, the
 * headers (parsed as HTML) and the body, and turns on the search menu for PUBLISH transactions.
 * Query text highlights matches in a stored copy of the body, and the share item sends a Share
 * intent whose resulting effect opens a plain-text chooser.
 */
package transaction

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.app.ShareCompat
import androidx.core.text.HtmlCompat
import base.BaseFragment
import extensions.hide
import extensions.show
import io.reactivex.Observable
import inspector.R
import mvi.TransactionEffect
import mvi.TransactionIntent
import mvi.TransactionState
import util.highlight
import viewmodel.TransactionDetailViewModel
import kotlin.reflect.KClass

class TransactionDetailFragment : BaseFragment<TransactionIntent, TransactionState, TransactionDetailViewModel>(),
    androidx.appcompat.widget.SearchView.OnQueryTextListener {

    companion object {

        /**
         * Stores the id under the "transaction_id" key that onViewCreated reads back; fragment
         * arguments persist when the fragment is re-created.
         */
        fun newInstance(transactionId: Long): TransactionDetailFragment {
            val fragment = TransactionDetailFragment()
            val args = Bundle()
            args.putLong("transaction_id", transactionId)
            fragment.arguments = args
            return fragment
        }
    }

    override fun getViewModelClass(): KClass<TransactionDetailViewModel> = TransactionDetailViewModel::class

    /**
     * Set by render and read by onCreateOptionsMenu; once set to true, it is never reset in this
     * class.
     */
    private var searchEnabled = false

    /**
     * Holds the unhighlighted body from the latest state, so each query highlights a fresh copy
     * and earlier highlights do not build up.
     */
    private var original: String? = null

    /**
     * These are the colors passed to highlight for matched text; they are never changed in this
     * class.
     */
    private var highlightForegroundColor: Int = -0x100

    private var highlightBackgroundColor: Int = -0x10000

    /**
     * Stays -1 until onViewCreated runs; Share intents send whatever value it holds.
     */
    private var transactionId: Long = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_transaction_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Streams are subscribed and intents are bound before the Load intent is accepted below.
        subscribeToViewModel()
        // A missing argument bundle or key yields 0, not the field's -1 default.
        transactionId = arguments?.getLong("transaction_id", 0) ?: 0
        intentRelay.accept(TransactionIntent.Load(transactionId))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This call is needed so that onCreateOptionsMenu and onOptionsItemSelected are called for
        // this fragment.
        setHasOptionsMenu(true)
    }

    override fun getIntents(): Observable<TransactionIntent> = intentSource()

    override fun render(state: TransactionState) {
        // Every state redraws the whole screen, so repeated or unchanged states simply repaint the
        // same content.
        val progressView = view!!.findViewById<View>(R.id.transaction_detail_loader)
        if (state.isLoading) {
            progressView.show()
        } else {
            progressView.hide()
        }

        // Searching the body is only offered for PUBLISH transactions
        val enableSearch = state.transaction.type == "PUBLISH"
        if (enableSearch) {
            searchEnabled = true
            // Forces onCreateOptionsMenu to run again so the search item becomes visible; a later
            // non-PUBLISH state does not hide it again.
            requireActivity().invalidateOptionsMenu()
        }
        val transaction = state.transaction
        requireActivity().findViewById<TextView>(R.id.toolbar_title).text = transaction.type
        if (transaction.isIncoming) {
            requireActivity().findViewById<ImageView>(R.id.toolbar_icon)
                .setImageResource(R.drawable.ic_incoming)
        } else {
            requireActivity().findViewById<ImageView>(R.id.toolbar_icon)
                .setImageResource(R.drawable.ic_outgoing)
        }
        // Empty headers hide the view; otherwise the headers are shown as HTML parsed with flag 0,
        // the legacy mode.
        view!!.findViewById<TextView>(R.id.transaction_detail_headers).visibility =
            if (transaction.headers.isEmpty()) View.GONE else View.VISIBLE
        view!!.findViewById<TextView>(R.id.transaction_detail_headers).text = HtmlCompat.fromHtml(transaction.headers, 0)
        // A new state replaces the stored body and resets the displayed text, which drops any
        // highlighting from an earlier query.
        original = transaction.body
        view!!.findViewById<TextView>(R.id.transaction_detail_body).text = transaction.body
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.transaction_detail, menu)
        val menuItem = menu.findItem(R.id.search)
        // The search item is shown and wired only once searchEnabled is true; otherwise its
        // visibility comes from the menu resource.
        if (searchEnabled) {
            menuItem.isVisible = true
            val searchView = menuItem.actionView as SearchView
            searchView.setOnQueryTextListener(this)
            // The search view stays collapsed to an icon until it is tapped.
            searchView.setIconifiedByDefault(true)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Sharing goes through the view model, which answers with a Share effect handled in
        // handleViewEffects.
        if (item.itemId == R.id.share_text) {
            intentRelay.accept(TransactionIntent.Share(transactionId))
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Returning false leaves submit handling to the SearchView, because highlighting already
     * happens on every text change.
     */
    override fun onQueryTextSubmit(query: String): Boolean = false

    /**
     * Blank or whitespace-only queries restore the plain body. Otherwise matches of newText in
     * original are highlighted; for example, typing "id" marks each occurrence in the stored body.
     * A null original sets the body to null.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        if (newText.isNotBlank()) {
            view!!.findViewById<TextView>(R.id.transaction_detail_body).text =
                original?.let { highlight(it, newText, highlightForegroundColor, highlightBackgroundColor) }
        } else {
            view!!.findViewById<TextView>(R.id.transaction_detail_body).text = original
        }

        return true
    }

    private fun subscribeToViewModel() {
        // Both subscriptions are added to disposables so they can be released together.
        disposables.add(vm.states().subscribe { state: TransactionState -> render(state) })
        disposables.add(vm.effects().subscribe { e: TransactionEffect -> handleViewEffects(e) })
        vm.bindIntents(getIntents())
    }

    private fun handleViewEffects(e: TransactionEffect) {
        // Only Share effects are acted on; any other effect is ignored.
        if (e is TransactionEffect.Share) {
            shareText(e.transaction.shareText)
        }
    }

    private fun shareText(text: String) {
        // Builds a text/plain chooser intent so the user picks which app receives the
        // transaction's share text.
        val shareIntent = ShareCompat.IntentBuilder(requireActivity())
            .setType("text/plain")
            .setChooserTitle(getString(R.string.share_title))
            .setSubject(getString(R.string.share_subject))
            .setText(text).createChooserIntent()
        startActivity(shareIntent)
    }
}
