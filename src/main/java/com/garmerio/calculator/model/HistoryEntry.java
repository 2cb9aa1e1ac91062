/*
 * Holds one calculation as an expression string and a result string, formats them for display, and
 * carries them through a Parcel. The Parcel constructor reads the two strings in the same order
 * that writeToParcel writes them.
 */
package com.garmerio.calculator.model;

import android.os.Parcel;
import android.os.Parcelable;

public class HistoryEntry implements Parcelable {
    private String expression;
    private String result;

    protected HistoryEntry(Parcel in) {
        expression = in.readString();
        result = in.readString();
    }

    public static final Creator<HistoryEntry> CREATOR = new Creator<HistoryEntry>() {
        @Override
        public HistoryEntry createFromParcel(Parcel in) {
            return new HistoryEntry(in);
        }

        @Override
        public HistoryEntry[] newArray(int size) {
            return new HistoryEntry[size];
        }
    };

    public HistoryEntry(String expression, String result) {
        this.expression = expression;
        this.result = result;
    }

    public String getDisplayText() {
        // For example, "2+3" and "5" give "2+3 = 5"; a null field appears as "null".
        return this.expression + " = " + getResult();
    }

    public String getExpression() {
        return this.expression;
    }

    public String getResult() {
        return this.result;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(expression);
        dest.writeString(result);
    }
}
