/*
 * Signals a malformed level stream; as an IOException it reaches load's callers with other read
 * errors.
 */
package com.fenrelio.prism.editor;

import java.io.IOException;

public final class LevelFormatException extends IOException {
	public LevelFormatException(String detail) {
		super(detail);
	}
}
