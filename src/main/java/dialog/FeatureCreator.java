/*
 * Rebuilds a Feature from a Parcel written as numbered fields. It reads where the object ends,
 * then loops over field headers, keeping fields 1 to 3 as name, old version and version and
 * skipping any other id. Finally it checks that reading stopped exactly at that end.
 */
package dialog;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;

import parcel.ParcelReader;

public final class FeatureCreator implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        final int end = ParcelReader.readObjectEnd(parcel);
        String name = null;
        int oldVersion = 0;
        // Version stays -1 when field 3 is absent; oldVersion defaults to 0 and name to null.
        long version = -1L;
        while (parcel.dataPosition() < end)
        {
            final int header = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(header))
            {
                case 1:
                    name = ParcelReader.readString(parcel, header);
                    break;
                case 2:
                    oldVersion = ParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    version = ParcelReader.readLong(parcel, header);
                    break;
                default:
                    ParcelReader.skipField(parcel, header);
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new Feature(name, oldVersion, version);
    }

    @Override
    public final Object[] newArray(final int size)
    {
        return new Feature[size];
    }
}
