/*
 * Stores a transaction through the same SQLite DAO the detail view model reads, opens
 * TransactionActivity for its id and renders the screen with native graphics into a PNG.
 */
package example

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import entity.TransactionEntity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import storage.SqliteTransactionDao
import transaction.TransactionActivity
import java.io.File

/**
 * Starts the transaction detail screen for a stored PUBLISH transaction and saves a picture of it.
 * Run: mvn -B -ntp test -Dtest=InspectorScreenshot   (writes target/inspector.png)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InspectorScreenshot {
    @Test
    fun picture() {
        val app = RuntimeEnvironment.getApplication()
        // Id 1 matches the intent extra below, so the lookup by that id finds this row. The row is
        // incoming, with headers in HTML-style markup.
        SqliteTransactionDao(app).insert(TransactionEntity(1, "PUBLISH", true, "<b>topic</b> sensors/temp<br><b>qos</b> 1", "{\"temp\": 21.5}"))
        val intent = Intent(app, TransactionActivity::class.java).putExtra("transaction_id", 1L)
        val activity = Robolectric.buildActivity(TransactionActivity::class.java, intent).setup().get()
        // Runs work still queued on the main looper, such as the asynchronous fragment commit,
        // before drawing.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        // Sized from the decor view after layout.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/inspector.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/inspector.png (${root.width}x${root.height})")
    }
}
