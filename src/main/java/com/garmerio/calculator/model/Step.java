/*
 * Builds the operation-page key through whichever of four constructors supplies the fields it
 * needs; the other fields keep their defaults. writeToParcel writes the operation ordinal, text,
 * three colours, image resource and label, then each corner Key as a nested Parcelable. The Parcel
 * constructor reads everything back in the same order. A null Key is written as a null marker and
 * read back as null, so missing corners survive a round trip.
 */
package com.garmerio.calculator.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One key of the operation page: its label or image, the operation and text it stands for, its
 * colours and up to four corner keys, any of which may be null.
 */
public class Step implements Parcelable {
    /**
     * This field has no default: the no-argument constructor leaves it null, and writeToParcel
     * then throws NullPointerException at ordinal().
     */
    private Operation operation;
    /**
     * Text may be null, since writeString and readString carry null through.
     */
    private String text;
    /**
     * Fields not set by the chosen constructor keep these defaults, for example subOperationColor
     * stays 0 with the label-only constructors.
     */
    private int backgroundColor = 0;
    private int foregroundColor = 0;
    private int subOperationColor = 0;
    private int imageResource = 0;
    private String label = "";
    private Key first = null;
    private Key second = null;
    private Key third = null;
    private Key fourth = null;

    public Step() {
    }

    /**
     * Read order must match writeToParcel exactly: ordinal, text, backgroundColor, foregroundColor,
     * subOperationColor, imageResource, label, then the four keys.
     */
    protected Step(Parcel in) {
        // The index into Operation.values() depends on enum order; an out-of-range ordinal throws
        // ArrayIndexOutOfBoundsException.
        operation = Operation.values()[in.readInt()];
        text = in.readString();
        backgroundColor = in.readInt();
        foregroundColor = in.readInt();
        subOperationColor = in.readInt();
        imageResource = in.readInt();
        label = in.readString();
        // Key's class loader lets readParcelable find Key.CREATOR to rebuild each nested key.
        first = in.readParcelable(Key.class.getClassLoader());
        second = in.readParcelable(Key.class.getClassLoader());
        third = in.readParcelable(Key.class.getClassLoader());
        fourth = in.readParcelable(Key.class.getClassLoader());
    }

    public static final Creator<Step> CREATOR = new Creator<Step>() {
        @Override
        public Step createFromParcel(Parcel in) {
            return new Step(in);
        }

        @Override
        public Step[] newArray(int size) {
            return new Step[size];
        }
    };

    public Key getFirst() {
        return first;
    }

    public Key getSecond() {
        return second;
    }

    public Key getThird() {
        return third;
    }

    public Key getFourth() {
        return fourth;
    }

    /**
     * Leaves label as the empty string; the label constructors leave imageResource at 0.
     */
    public Step(int imageResource, Operation operation, String text, int backgroundColor, int foregroundColor, Key first, Key second, Key third, Key fourth, int subOperationColor) {
        this.imageResource = imageResource;
        this.operation = operation;
        this.text = text;
        this.backgroundColor = backgroundColor;
        this.foregroundColor = foregroundColor;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.subOperationColor = subOperationColor;
    }

    /**
     * The label-only form leaves all four keys null, and subOperationColor and imageResource stay
     * 0.
     */
    public Step(String label, Operation operation, String text, int backgroundColor, int foregroundColor) {
        this.label = label;
        this.operation = operation;
        this.text = text;
        this.backgroundColor = backgroundColor;
        this.foregroundColor = foregroundColor;
    }

    /**
     * This is the label form that sets every field except imageResource.
     */
    public Step(String label, Operation operation, String text, int backgroundColor, int foregroundColor, Key first, Key second, Key third, Key fourth, int subOperationColor) {
        this.label = label;
        this.operation = operation;
        this.text = text;
        this.backgroundColor = backgroundColor;
        this.foregroundColor = foregroundColor;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.subOperationColor = subOperationColor;
    }

    /**
     * This form sets the four keys but leaves subOperationColor at 0.
     */
    public Step(String label, Operation operation, String text, int backgroundColor, int foregroundColor, Key first, Key second, Key third, Key fourth) {
        this.label = label;
        this.operation = operation;
        this.text = text;
        this.backgroundColor = backgroundColor;
        this.foregroundColor = foregroundColor;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getImageResource() {
        return imageResource;
    }

    public String getLabel() {
        return label;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getForegroundColor() {
        return foregroundColor;
    }

    public Operation getOperation() {
        return operation;
    }

    public String getText() {
        return text;
    }

    /**
     * This value is 0 unless the value came from a constructor taking subOperationColor or from a
     * parcel.
     */
    public int getSubOperationColor() { return subOperationColor; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // For example, PLUS is written as 0 and DIVISION as 3.
        dest.writeInt(operation.ordinal());
        dest.writeString(text);
        dest.writeInt(backgroundColor);
        dest.writeInt(foregroundColor);
        dest.writeInt(subOperationColor);
        dest.writeInt(imageResource);
        dest.writeString(label);
        // The same flags are passed to each nested Key, which writes its own four fields inside
        // this parcel.
        dest.writeParcelable(first, flags);
        dest.writeParcelable(second, flags);
        dest.writeParcelable(third, flags);
        dest.writeParcelable(fourth, flags);
    }
}
