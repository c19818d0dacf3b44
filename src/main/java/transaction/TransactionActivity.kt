/*
 * Sets up the toolbar without a title and places the detail fragment for the intent's transaction
 * id in its container.
 */
package transaction

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import inspector.R

/**
 * Hosts the transaction detail screen for the id in its intent ("transaction_id").
 */
class TransactionActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transaction)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        // Only on first creation: after recreation the fragment manager restores the fragment, so
        // adding it again would double it. A missing id extra gives 0.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.transaction_container, TransactionDetailFragment.newInstance(intent.getLongExtra("transaction_id", 0)))
                .commit()
        }
    }
}
