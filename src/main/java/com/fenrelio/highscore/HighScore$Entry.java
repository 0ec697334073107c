package com.fenrelio.highscore;

import android.os.Parcel;
import android.os.Parcelable;

import unnamed.EntryCreator;

/**
 * Represents an entry in a high score table.
 */
public class HighScore$Entry implements Parcelable {
	
	public int place;
	public String name;
	public String comment;
	public long date;
	public int score;
	public boolean selected;
	
	public HighScore$Entry(int place, String name, String comment, long date, int score, boolean selected) {
		this.place = place;
		this.name = name;
		this.comment = comment;
		this.date = date;
		this.score = score;
		this.selected = selected;
	}
	
	private HighScore$Entry(Parcel source) {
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
		dest.writeString(comment == null ? "" : comment);
		dest.writeInt(score);
		dest.writeByte((byte) (selected ? 1 : 0));
	}
	
	public int describeContents() {
		return 0;
	}
}
