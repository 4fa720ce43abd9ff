package oaid

import oaid.provider.OaidManager
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OaidTest {

    @Test
    fun lookupRunsToItsEndOnADeviceWithoutAProvider() {
        assertNull(OaidManager.getInstance(RuntimeEnvironment.getApplication()).getOaid())
    }
}
