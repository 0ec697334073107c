/*
 * Rebuilds a score table from a Parcel. The entry count is read before the entries so that the
 * array handed to readTypedArray has the length that was written.
 */
package com.fenrelio.highscore;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a HighScore in the order HighScore.writeToParcel writes it.
 */
public final class HighScoreCreator implements Parcelable.Creator<HighScore> {

	public HighScore createFromParcel(Parcel source) {
		String id = source.readString();
		int newPlace = source.readInt();
		int newPlacePosition = source.readInt();
		HighScore.Entry[] entries = new HighScore.Entry[source.readInt()];
		source.readTypedArray(entries, HighScore.Entry.CREATOR);
		return new HighScore(id, entries, newPlace, newPlacePosition);
	}

	public HighScore[] newArray(int size) {
		return new HighScore[size];
	}
}
