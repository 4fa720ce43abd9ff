/*
 * Exercises the OAID readers under Robolectric. One test runs the manager and the lookup on a
 * device with no OAID provider and expects a null id and no callback. The other feeds a fake
 * cursor to the provider reader and serves a Binder to the class-service reader. It leaves the SDK
 * reader's connection undelivered and expects that reader to return on its own.
 */
package oaid

import android.content.ComponentName
import android.os.Binder
import android.os.Looper
import android.os.Parcel
import oaid.provider.ClassServiceReader
import oaid.provider.OaidLookup
import oaid.provider.OaidManager
import oaid.provider.ProviderCursorReader
import oaid.provider.SdkServiceReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowBuild
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class OaidTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Thread-safe, since the service readers call back from their own threads.
     */
    private val got = CopyOnWriteArrayList<String?>()

    @Test
    fun lookupRunsToItsEndOnADeviceWithoutAProvider() {
        assertNull(OaidManager.getInstance(app).getOaid())

        // a manufacturer whose id is read in the background gets no null id at once
        ShadowBuild.setManufacturer("")
        // Binding for this action is refused, so the lookup cannot reach a service.
        shadowOf(app).declareActionUnbindable("")
        OaidLookup { got += it }.loadOaid(app)
        // Not even a null reaches the callback.
        assertEquals(emptyList<String?>(), got)
    }

    @Test
    fun readersTakeTheFirstColumnWaitForTheirServiceAndGiveUpOnOneThatNeverConnects() {
        // Robolectric hands this cursor to any query; the reader returns the value in its only
        // column.
        shadowOf(app.contentResolver).setCursor(RoboCursor().apply {
            setColumnNames(listOf(""))
            setResults(arrayOf(arrayOf<Any>("20261213")))
        })
        ProviderCursorReader(app).requestOaid { got += it }
        assertEquals(listOf<String?>("20261213"), got)

        // the service connects after bindService has returned
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName("", ""), object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                // The reply is written the way an AIDL stub writes one: first no exception, then
                // the id string.
                reply!!.writeNoException()
                reply.writeString("bound-id")
                return true
            }
        })
        // The reader blocks until the connection arrives, which Robolectric delivers only when the
        // main looper runs, so the reader runs on its own thread while this thread idles the
        // looper until it ends.
        val reader = thread(isDaemon = true) { ClassServiceReader(app).requestOaid { got += it } }
        while (reader.isAlive) shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("20261213", "bound-id"), got)

        // the main looper is not run, so this one never connects
        val sdk = thread(isDaemon = true) { SdkServiceReader(app).requestOaid { got += it } }
        // Nothing idles the main looper now, so the reader must time out by itself within the 10
        // seconds joined.
        sdk.join(10_000)
        assertFalse(sdk.isAlive)
    }
}
