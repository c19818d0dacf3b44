/*
 * Checks that isNougatOrLater is true from API level N upward and false at M, by overwriting
 * Build.VERSION.SDK_INT.
 */
package app.platform

import android.os.Build
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class VersionCheckerTest {
    @Test
    fun nougatAndLaterOnly() {
        // Runs under Robolectric's default SDK level, which this assert requires to be N or later.
        assertTrue(VersionChecker().isNougatOrLater())
        // Exactly N counts as Nougat or later.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.N)
        assertTrue(VersionChecker().isNougatOrLater())
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.M)
        assertFalse(VersionChecker().isNougatOrLater())
    }
}
