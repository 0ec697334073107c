// Stand-in for OpenFeint's multipart request part (com.openfeint.internal.request.multipart.Part):
// a named part of a multipart/form-data body, handed on to Apache httpmime.
package com.openfeint.internal.request.multipart;

import org.apache.http.entity.mime.content.ContentBody;

public abstract class Part {

	final String name;

	protected Part(String name) {
		this.name = name;
	}

	/**
	 * The part's content as httpmime writes it.
	 */
	abstract ContentBody body();
}
