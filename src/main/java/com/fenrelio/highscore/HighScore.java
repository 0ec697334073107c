package com.fenrelio.highscore;

import android.os.Parcel;
import android.os.Parcelable;

import unnamed.HighScoreCreator;

/**
 * Stores a high score table, and the player's place in it (-1 when the
 * player has no new place in the table). 
 */
public class HighScore implements Parcelable {
	
	private String id;
	private HighScore$Entry[] entries;
	private int newPlace;
	private int newPlacePosition;
	
	public HighScore(String id, HighScore$Entry[] entries, int newPlace, int newPlacePosition) {
		this.id = id;
		this.entries = entries;
		this.newPlace = newPlace;
		this.newPlacePosition = newPlacePosition;
	}
	
	public HighScore(String id, HighScore$Entry[] entries) {
		this(id, entries, -1, -1);
	}
	
	public String getId() {
		return id;
	}
	
	public HighScore$Entry[] getEntries() {
		return entries;
	}

	public int getNewPlace() {
		return newPlace;
	}
	
	public int getNewPlacePosition() {
		return Math.max(0, newPlacePosition);
	}
	
	private HighScore(Parcel source) {
		id = source.readString();
		newPlace = source.readInt();
		newPlacePosition = source.readInt();
		entries = new HighScore$Entry[source.readInt()];
		source.readTypedArray(entries, HighScore$Entry.CREATOR);
	}
	
	public static final Parcelable.Creator CREATOR = new HighScoreCreator(); 
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeInt(newPlace);
		dest.writeInt(newPlacePosition);
		dest.writeInt(entries.length);
		dest.writeTypedArray(entries, 0);
	}	
}
