/*
 * Packs up to 64 on/off options into one long next to a title, and carries both through Android
 * Parcels. Each named accessor reads or writes one fixed bit index through hasFlag or setFlag.
 * writeToParcel writes the long and then the string, in the same order the Parcel constructor
 * reads them back.
 */
package app.bluetooth;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.FlagSetCreator;

public final class FlagSet implements Parcelable
{
    public static final Parcelable.Creator<FlagSet> CREATOR = new FlagSetCreator(26);

    public long flagBits;
    public String title;

    public FlagSet()
    {
        flagBits = 0L;
        title = "";
    }

    public final boolean isAutoAccept()
    {
        return hasFlag(17L);
    }

    public final boolean isDebugTrace()
    {
        return hasFlag(30L);
    }

    public final boolean isPrintPrompt()
    {
        return hasFlag(6L);
    }

    public final void setForceViewAdjustments(boolean valueToSet)
    {
        setFlag(valueToSet, 3L);
    }

    @Override
    public final int describeContents()
    {
        return 0;
    }

    public final void setIgnoreStartDex(boolean valueToSet)
    {
        setFlag(valueToSet, 10L);
    }

    /**
     * Java uses only the low six bits of the shift count, so indices 0 to 63 name distinct bits
     * and 64 maps back to bit 0. For example, index 3 gives mask 8. setFlag builds the same mask.
     */
    public final boolean hasFlag(long flagIndex)
    {
        long setBit = 1L << (int) flagIndex;
        return (setBit & flagBits) != 0;
    }
    public final void setFlag(boolean valueToSet, long flagIndex)
    {
        if (valueToSet)
        {
            flagBits = flagBits | (1L << (int) flagIndex);
        }
        else
            flagBits = flagBits & (~(1L << (int) flagIndex));
    }

    @Override
    public final void writeToParcel(Parcel paramParcel, int paramInt)
    {
        paramParcel.writeLong(flagBits);
        paramParcel.writeString(title);
    }

    public FlagSet(Parcel paramParcel)
    {
        flagBits = paramParcel.readLong();
        title = paramParcel.readString();
    }

}
