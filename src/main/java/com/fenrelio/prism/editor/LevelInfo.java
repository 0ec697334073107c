/*
 * Immutable record of one level's origin, ID, title and author; source is an Object, so one list
 * can mix Files with names, and callers tell them apart with instanceof.
 */
package com.fenrelio.prism.editor;

import java.util.UUID;

/**
 * Summary of a level file: where it came from (a File, an asset or private file name), its ID,
 * title and author, as EditorLevel.readSummary reads them.
 */
public final class LevelInfo {
	public final Object source;
	public final UUID levelId;
	public final String title;
	public final String author;

	public LevelInfo(Object source, UUID levelId, String title, String author) {
		this.source = source;
		this.levelId = levelId;
		this.title = title;
		this.author = author;
	}
}
