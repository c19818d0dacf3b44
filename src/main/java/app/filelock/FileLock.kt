package app.filelock

import android.annotation.SuppressLint

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.util.HashMap
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

/**
 * Pairs a per-path in-process lock with an optional OS lock on "<name>.lck"; the file is only
 * touched when acquire runs with exclusive = true.
 */
class FileLock(name: String, lockDir: File, private val exclusive: Boolean) {

    private val lockFile = File(lockDir, "$name.lck")

    @SuppressLint("SyntheticAccessor")
    private val lock = LockRegistry.getOrCreateLock(lockFile.absolutePath)

    private var channel: FileChannel? = null

    // Takes the in-process lock and, when requested, also locks the lock file itself.
    fun acquire(exclusive: Boolean = this@FileLock.exclusive) {
        lock.lock()

        if (exclusive) {
            try {
                lockFile.parentFile?.mkdirs()
                val channel = FileOutputStream(lockFile).channel
                this.channel = channel
                channel.lock()
            } catch (e: IOException) {
                // If the file cannot be opened or locked, the caller still holds the in-process
                // lock and continues without a file lock; a file opened but not locked is closed.
                channel?.close()
                channel = null
            }
        }
    }

    fun release() {
        try {
            channel?.close()
        } catch (ignored: IOException) {
            // do nothing
        }

        // Must run on the acquiring thread; ReentrantLock throws IllegalMonitorStateException
        // otherwise.
        lock.unlock()
    }

    companion object LockRegistry {

        private val locks = HashMap<String, Lock>()

        private fun getOrCreateLock(
            path: String,
        ): Lock {
            synchronized(locks) {
                var lock = locks[path]
                if (lock == null) {
                    lock = ReentrantLock()
                    locks[path] = lock
                }
                return lock
            }
        }
    }

}
