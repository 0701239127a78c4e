/*
 * Packs an IntentSender, an optional Intent and two int values into a Parcel, and CREATOR supplies
 * the reverse step.
 */
package activity.result

import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable
import creators.IntentRequestCreator

public class IntentRequest(
    public val sender: IntentSender,
    public val intent: Intent?,
    public val flagsValues: Int,
    public val requestFlags: Int,
) : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * Field order here is the wire format, so the reading side must take sender, intent,
     * flagsValues and requestFlags in this same order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(sender, flags)
        dest.writeParcelable(intent, flags)
        dest.writeInt(flagsValues)
        dest.writeInt(requestFlags)
    }

    public companion object {
        @JvmField
        public val CREATOR: Parcelable.Creator<IntentRequest> = IntentRequestCreator(6)
    }
}
