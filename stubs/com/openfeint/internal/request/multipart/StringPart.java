// Stand-in for OpenFeint's text form field (com.openfeint.internal.request.multipart.StringPart):
// a UTF-8 text part, handed on to Apache httpmime.
package com.openfeint.internal.request.multipart;

import org.apache.http.Consts;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;

public class StringPart extends Part {

	private final String value;

	public StringPart(String name, String value) {
		super(name);
		this.value = value;
	}

	@Override
	ContentBody body() {
		return new StringBody(value, ContentType.create("text/plain", Consts.UTF_8));
	}
}
