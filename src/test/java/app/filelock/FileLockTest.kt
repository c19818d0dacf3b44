/*
 * Checks FileLock on three points. A second holder of the same name waits until the first
 * releases. Exclusive mode creates and OS-locks name.lck in the directory. The lock still works
 * in-process when the directory cannot hold files.
 */
package app.filelock

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class FileLockTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun secondThreadWaitsUntilFirstReleases() {
        val dir = folder.root
        val first = FileLock("shared", dir, false)
        val order = mutableListOf<String>()
        first.acquire()
        val acquired = CountDownLatch(1)
        val other = Thread {
            val second = FileLock("shared", dir, false)
            second.acquire()
            synchronized(order) { order.add("second") }
            acquired.countDown()
            second.release()
        }
        other.start()
        // A false result after 200 ms shows the other thread is still blocked in acquire.
        assertFalse(acquired.await(200, TimeUnit.MILLISECONDS))
        // Recorded before release, so the expected order proves the second acquire returned only
        // afterwards.
        synchronized(order) { order.add("first released") }
        first.release()
        assertTrue(acquired.await(5, TimeUnit.SECONDS))
        assertEquals(listOf("first released", "second"), order)
    }

    @Test
    fun exclusiveCreatesAndLocksTheLockFile() {
        val lock = FileLock("db", folder.root, true)
        lock.acquire()
        val file = java.io.File(folder.root, "db.lck")
        assertTrue(file.exists())
        java.io.RandomAccessFile(file, "rw").channel.use { channel ->
            var overlapped = false
            try {
                // Within one JVM, tryLock on a region this process already locks throws
                // OverlappingFileLockException, which proves the lock is held.
                channel.tryLock()
            } catch (e: java.nio.channels.OverlappingFileLockException) {
                overlapped = true
            }
            assertTrue(overlapped)
        }
        lock.release()
    }

    @Test
    fun unwritableLockDirStillGivesTheInProcessLock() {
        // A plain file used as the directory means no lock file can be made there.
        val notADir = folder.newFile("plain")
        val lock = FileLock("x", notADir, true)
        lock.acquire()
        assertFalse(java.io.File(notADir, "x.lck").exists())
        lock.release()
    }
}
