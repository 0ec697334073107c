/*
 * Holds one high score table and the player's new place in it, and carries both across process
 * boundaries as a Parcelable. writeToParcel and the Parcel constructor must write and read fields
 * in the same order. The entry count is written before the typed array so the reader can size the
 * array. Entry follows the same rule for its own fields.
 */
package com.fenrelio.highscore;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stores a high score table, and the player's place in it (-1 when the
 * player has no new place in the table). 
 */
public class HighScore implements Parcelable {
	
	private String id;
	private Entry[] entries;
	/**
	 * -1 when there is no new place; the two-argument constructor sets both this field and
	 * newPlacePosition to -1.
	 */
	private int newPlace;
	private int newPlacePosition;
	
	public HighScore(String id, Entry[] entries, int newPlace, int newPlacePosition) {
		this.id = id;
		this.entries = entries;
		this.newPlace = newPlace;
		this.newPlacePosition = newPlacePosition;
	}
	
	public HighScore(String id, Entry[] entries) {
		this(id, entries, -1, -1);
	}
	
	public String getId() {
		return id;
	}
	
	public Entry[] getEntries() {
		return entries;
	}

	public int getNewPlace() {
		return newPlace;
	}
	
	public int getNewPlacePosition() {
		// Clamps the -1 default to 0, so callers get 0 both when there is no new place and when
		// the position is 0.
		return Math.max(0, newPlacePosition);
	}
	
	private HighScore(Parcel source) {
		id = source.readString();
		newPlace = source.readInt();
		newPlacePosition = source.readInt();
		entries = new Entry[source.readInt()];
		source.readTypedArray(entries, Entry.CREATOR);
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

	/**
	 * Represents an entry in a high score table.
	 */
	public static class Entry implements Parcelable {
	
		public int place;
		public String name;
		public String comment;
		public long date;
		public int score;
		/**
		 * parseHighScore sets this to true when the row's aid matches the device's ANDROID_ID.
		 */
		public boolean selected;
	
		public Entry(int place, String name, String comment, long date, int score, boolean selected) {
			this.place = place;
			this.name = name;
			this.comment = comment;
			this.date = date;
			this.score = score;
			this.selected = selected;
		}
	
		private Entry(Parcel source) {
			place = source.readInt();
			name = source.readString();
			date = source.readLong();
			comment = source.readString();
			score = source.readInt();
			selected = source.readByte() != 0;
		}
	
		public static final Parcelable.Creator CREATOR = new EntryCreator();	
	
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(place);
			dest.writeString(name);
			dest.writeLong(date);
			// A null comment is written as an empty string, so after a round trip a missing
			// comment reads back as "" rather than null.
			dest.writeString(comment == null ? "" : comment);
			dest.writeInt(score);
			dest.writeByte((byte) (selected ? 1 : 0));
		}
	
		public int describeContents() {
			return 0;
		}
	}
}
