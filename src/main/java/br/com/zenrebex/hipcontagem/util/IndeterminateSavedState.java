/*
 * Carries a view's saved state plus one indeterminate flag through a Parcel. writeToParcel appends
 * the flag as an int after the superclass's data. CREATOR uses the private Parcel constructor to
 * read it back in that same order.
 */
package br.com.zenrebex.hipcontagem.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 * Saved state of IndeterminateCheckBox: the superclass's state plus the indeterminate flag.
 */
public class IndeterminateSavedState extends View.BaseSavedState {

    private final boolean indeterminate;

    public IndeterminateSavedState(Parcelable superState, boolean indeterminate) {
        super(superState);
        this.indeterminate = indeterminate;
    }

    private IndeterminateSavedState(Parcel in) {
        super(in);
        // Reads the flag only after super(in) has consumed the superclass's data, so the order
        // matches writeToParcel; any nonzero int counts as true.
        indeterminate = in.readInt() != 0;
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(indeterminate ? 1 : 0);
    }

    public static final Parcelable.Creator<IndeterminateSavedState> CREATOR =
            new Parcelable.Creator<IndeterminateSavedState>() {
                @Override
                public IndeterminateSavedState createFromParcel(Parcel in) {
                    return new IndeterminateSavedState(in);
                }

                @Override
                public IndeterminateSavedState[] newArray(int size) {
                    return new IndeterminateSavedState[size];
                }
            };
}
