/*
 * Tests TransactionActivity's detail screen under Robolectric, over two rows written to SQLite
 * before each test: a PUBLISH row with HTML headers and a body, and a SUBSCRIBE row with empty
 * headers. start launches the activity with or without the "transaction_id" extra and drains the
 * main looper, so work posted to it has run before any check. The tests then read the toolbar
 * title, icon and menu, the header and body texts, the search highlighting and the share chooser.
 */
package transaction

import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import entity.TransactionEntity
import inspector.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import storage.SqliteTransactionDao

@RunWith(RobolectricTestRunner::class)
class TransactionDetailFragmentTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun insertTransactions() {
        val dao = SqliteTransactionDao(app)
        // In these tests the third argument picks the icon and the share suffix: true gives
        // ic_incoming and "(in)", false gives ic_outgoing.
        dao.insert(TransactionEntity(1, "PUBLISH", true, "<b>topic</b> home/alarm<br><b>retain</b> true", "temp=21 and Temp=22"))
        dao.insert(TransactionEntity(2, "SUBSCRIBE", false, "", "sensors/#"))
    }

    private fun start(id: Long?): TransactionActivity {
        val intent = Intent(app, TransactionActivity::class.java)
        // The extra is left out for null, which withoutAnIdItAsksForTransactionZero relies on.
        id?.let { intent.putExtra("transaction_id", it) }
        val activity = Robolectric.buildActivity(TransactionActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun TransactionActivity.text(id: Int) = findViewById<TextView>(id)
    private fun TransactionActivity.menuItem(id: Int) = findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)

    @Test
    fun publishShowsTypeIconHeadersAndBody() {
        val activity = start(1)
        assertEquals("PUBLISH", activity.text(R.id.toolbar_title).text.toString())
        val icon = activity.findViewById<ImageView>(R.id.toolbar_icon).drawable
        assertEquals(R.drawable.ic_incoming, shadowOf(icon).createdFromResId)
        assertEquals(View.VISIBLE, activity.text(R.id.transaction_detail_headers).visibility)
        // The HTML headers are shown as text: <br> becomes a newline and the <b> tags drop out.
        assertEquals("topic home/alarm\nretain true", activity.text(R.id.transaction_detail_headers).text.toString())
        assertEquals("temp=21 and Temp=22", activity.text(R.id.transaction_detail_body).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.transaction_detail_loader).visibility)
    }

    @Test
    fun searchHighlightsEveryMatchAndBlankRestoresTheBody() {
        val activity = start(1)
        val search = activity.menuItem(R.id.search)
        assertTrue(search.isVisible)
        val searchView = search.actionView as SearchView
        // The match ignores case: "temp" finds both "temp" and "Temp", so each kind of span
        // appears twice.
        searchView.setQuery("temp", false)
        val body = activity.text(R.id.transaction_detail_body).text as Spanned
        assertEquals(2, body.getSpans(0, body.length, ForegroundColorSpan::class.java).size)
        assertEquals(2, body.getSpans(0, body.length, BackgroundColorSpan::class.java).size)

        // A query of only a space counts as blank and is expected to give back the plain body
        // without colour spans.
        searchView.setQuery(" ", false)
        val restored = activity.text(R.id.transaction_detail_body).text
        assertEquals("temp=21 and Temp=22", restored.toString())
        assertFalse(restored is Spanned && restored.getSpans(0, restored.length, ForegroundColorSpan::class.java).isNotEmpty())
    }

    @Test
    fun shareFiresAChooserWithTheShareText() {
        val activity = start(1)
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.share_text, 0)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The share text is the title with "(in)", a blank line, the headers as plain text,
        // another blank line, then the body.
        assertEquals("PUBLISH (in)\n\ntopic home/alarm\nretain true\n\ntemp=21 and Temp=22", shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun subscribeHasNoSearchAndHidesEmptyHeaders() {
        val activity = start(2)
        assertEquals("SUBSCRIBE", activity.text(R.id.toolbar_title).text.toString())
        assertEquals(R.drawable.ic_outgoing, shadowOf(activity.findViewById<ImageView>(R.id.toolbar_icon).drawable).createdFromResId)
        // Search stays hidden for this row, unlike for the PUBLISH row.
        assertFalse(activity.menuItem(R.id.search).isVisible)
        assertEquals(View.GONE, activity.text(R.id.transaction_detail_headers).visibility)
    }

    @Test
    fun withoutAnIdItAsksForTransactionZero() {
        val activity = start(null)
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.transaction_container)!!
        // With no extra, transactionId stays 0, read here by reflection from the fragment. No row
        // 0 exists, so the title stays empty.
        assertEquals(0L, ReflectionHelpers.getField<Long>(fragment, "transactionId"))
        assertEquals("", activity.text(R.id.toolbar_title).text.toString())
    }
}
