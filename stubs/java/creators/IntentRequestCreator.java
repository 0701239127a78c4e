package creators;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

import activity.result.IntentRequest;

/*
 * Stands in for androidx.activity's merged Parcelable creator (an R8 kind-dispatch class). Kind 6,
 * the only one used: IntentRequest, read back in the order writeToParcel wrote it.
 */
public final class IntentRequestCreator<T> implements Parcelable.Creator<T> {
    public final int kind;

    public IntentRequestCreator(int kind) {
        this.kind = kind;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T createFromParcel(Parcel source) {
        IntentSender sender = source.readParcelable(IntentSender.class.getClassLoader());
        Intent intent = source.readParcelable(Intent.class.getClassLoader());
        int flagsValues = source.readInt();
        int requestFlags = source.readInt();
        return (T) new IntentRequest(sender, intent, flagsValues, requestFlags);
    }

    @SuppressWarnings("unchecked")
    @Override
    public T[] newArray(int size) {
        return (T[]) new IntentRequest[size];
    }
}
