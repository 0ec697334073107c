// Stand-in for OpenFeint's file part source (com.openfeint.internal.request.multipart.PartSource):
// where a FilePart reads its bytes, its file name and length.
package com.openfeint.internal.request.multipart;

import java.io.IOException;
import java.io.InputStream;

public interface PartSource {

	/**
	 * A fresh stream over all getLength() bytes on each call.
	 */
	InputStream createInputStream() throws IOException;

	String getFileName();

	long getLength();
}
