/*
 * Rebuilds an entry from a Parcel. Parcel fields carry no names, so the reads must follow the
 * write order exactly, or every later field is read wrong.
 */
package com.fenrelio.highscore;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a HighScore.Entry in the order HighScore.Entry.writeToParcel writes it.
 */
public final class EntryCreator implements Parcelable.Creator<HighScore.Entry> {

	public HighScore.Entry createFromParcel(Parcel source) {
		int place = source.readInt();
		String name = source.readString();
		long date = source.readLong();
		String comment = source.readString();
		int score = source.readInt();
		// The flag travels as a byte; any non-zero byte reads as true.
		boolean selected = source.readByte() != 0;
		// The constructor takes comment before date, unlike the order they are read in.
		return new HighScore.Entry(place, name, comment, date, score, selected);
	}

	public HighScore.Entry[] newArray(int size) {
		return new HighScore.Entry[size];
	}
}
