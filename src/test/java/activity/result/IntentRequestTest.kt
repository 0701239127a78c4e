/*
 * Checks that an IntentRequest written to a Parcel and read back through its CREATOR keeps its
 * sender, intent action and both integer fields.
 */
package activity.result

import android.content.Intent
import android.content.IntentSender
import android.os.Binder
import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IntentRequestTest {
    @Test
    fun survivesAParcelRoundTrip() {
        // A sender backed by a binder, as the system hands out (Robolectric's PendingIntent has none).
        val sender = IntentSender(Binder())
        val parcel = Parcel.obtain()
        IntentRequest(sender, Intent("fill"), 3, 8).writeToParcel(parcel, 0)
        // The read must start at position 0, where writing began.
        parcel.setDataPosition(0)
        val back = IntentRequest.CREATOR.createFromParcel(parcel)
        assertEquals(sender, back.sender)
        assertEquals("fill", back.intent!!.action)
        // Using two distinct values, 3 and 8, shows the fields are not swapped.
        assertEquals(3, back.flagsValues)
        assertEquals(8, back.requestFlags)
    }
}
