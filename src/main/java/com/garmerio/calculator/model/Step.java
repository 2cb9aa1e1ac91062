package com.garmerio.calculator.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One step of an expression, with its source text span, priority, flags, label and up to four
 * keys, any of which may be null.
 */
public class Step implements Parcelable {
    private Operation operation;
    private String text;
    /**
     * Fields not set by the chosen constructor keep these defaults, for example priority stays 0
     * with the label-only constructors.
     */
    private int start = 0;
    private int length = 0;
    private int priority = 0;
    private int flags = 0;
    private String label = "";
    private Key first = null;
    private Key second = null;
    private Key third = null;
    private Key fourth = null;

    public Step() {
    }

    /**
     * Read order must match writeToParcel exactly: ordinal, text, start, length, priority, flags,
     * label, then the four keys.
     */
    protected Step(Parcel in) {
        // Throws on a null operation when written, and on an ordinal outside the current enum when
        // read.
        operation = Operation.values()[in.readInt()];
        text = in.readString();
        start = in.readInt();
        length = in.readInt();
        priority = in.readInt();
        flags = in.readInt();
        label = in.readString();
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
     * Leaves label as the empty string; the label constructors leave flags at 0.
     */
    public Step(int flags, Operation operation, String text, int start, int length, Key first, Key second, Key third, Key fourth, int priority) {
        this.flags = flags;
        this.operation = operation;
        this.text = text;
        this.start = start;
        this.length = length;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.priority = priority;
    }

    public Step(String label, Operation operation, String text, int start, int length) {
        this.label = label;
        this.operation = operation;
        this.text = text;
        this.start = start;
        this.length = length;
    }

    public Step(String label, Operation operation, String text, int start, int length, Key first, Key second, Key third, Key fourth, int priority) {
        this.label = label;
        this.operation = operation;
        this.text = text;
        this.start = start;
        this.length = length;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.priority = priority;
    }

    public Step(String label, Operation operation, String text, int start, int length, Key first, Key second, Key third, Key fourth) {
        this.label = label;
        this.operation = operation;
        this.text = text;
        this.start = start;
        this.length = length;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getFlags() {
        return flags;
    }

    public String getLabel() {
        return label;
    }

    public int getStart() {
        return start;
    }

    public int getLength() {
        return length;
    }

    public Operation getOperation() {
        return operation;
    }

    public String getText() {
        return text;
    }

    public int getPriority() { return priority; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(operation.ordinal());
        dest.writeString(text);
        dest.writeInt(start);
        dest.writeInt(length);
        dest.writeInt(priority);
        // this.flags is the step's own value; the parameter flags is the parcel write flag passed
        // to the nested keys.
        dest.writeInt(this.flags);
        dest.writeString(label);
        // writeParcelable accepts null, so missing keys round-trip as null.
        dest.writeParcelable(first, flags);
        dest.writeParcelable(second, flags);
        dest.writeParcelable(third, flags);
        dest.writeParcelable(fourth, flags);
    }
}
