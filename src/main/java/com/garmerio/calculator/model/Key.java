/*
 * Describes one calculator key by its symbol, text, operation and image resource; the fields
 * default to empty strings, NA and 0. writeToParcel writes symbol, imageResource, text and then
 * the operation's ordinal, and the Parcel constructor reads them back in that order. Because the
 * operation is restored by indexing Operation.values(), reordering the enum changes which
 * operation a parcelled key comes back with.
 */
package com.garmerio.calculator.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Key implements Parcelable {
    /**
     * No constructor or setter shown assigns imageResource, so it stays 0 unless read from a
     * parcel.
     */
    private int imageResource = 0;
    private String symbol = "";
    private String text = "";
    /**
     * A null operation passed to the three-argument constructor makes writeToParcel throw
     * NullPointerException at ordinal().
     */
    private Operation operation = Operation.NA;

    public Key() {
    }

    public Key(String symbol, String text, Operation operation) {
        this.symbol = symbol;
        this.text = text;
        this.operation = operation;
    }

    /**
     * Symbol is read before imageResource, matching writeToParcel; swapping either side misaligns
     * every later field.
     */
    protected Key(Parcel in) {
        symbol = in.readString();
        imageResource = in.readInt();
        text = in.readString();
        // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
        operation = Operation.values()[in.readInt()];
    }

    public static final Creator<Key> CREATOR = new Creator<Key>() {
        @Override
        public Key createFromParcel(Parcel in) {
            return new Key(in);
        }

        @Override
        public Key[] newArray(int size) {
            return new Key[size];
        }
    };

    public int getImageResource() {
        return imageResource;
    }

    public String getText() {
        return text;
    }

    public Operation getOperation() {
        return operation;
    }

    public String getSymbol() {
        return symbol;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(symbol);
        dest.writeInt(imageResource);
        dest.writeString(text);
        dest.writeInt(operation.ordinal());
    }
}
