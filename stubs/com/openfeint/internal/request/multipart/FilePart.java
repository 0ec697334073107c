// Stand-in for OpenFeint's file upload part (com.openfeint.internal.request.multipart.FilePart):
// a binary part read from a PartSource, handed on to Apache httpmime.
package com.openfeint.internal.request.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.ContentBody;

public class FilePart extends Part {

	private final PartSource source;

	public FilePart(String name, PartSource source) {
		super(name);
		this.source = source;
	}

	@Override
	ContentBody body() {
		// The known length lets httpmime send a Content-Length and write the body again on a retry.
		return new AbstractContentBody(ContentType.APPLICATION_OCTET_STREAM) {
			public String getFilename() {
				return source.getFileName();
			}

			public String getTransferEncoding() {
				return MIME.ENC_BINARY;
			}

			public long getContentLength() {
				return source.getLength();
			}

			public void writeTo(OutputStream out) throws IOException {
				try (InputStream in = source.createInputStream()) {
					in.transferTo(out);
				}
			}
		};
	}
}
