// Stand-in for OpenFeint's multipart request body
// (com.openfeint.internal.request.multipart.MultipartHttpEntity): a multipart/form-data
// HttpEntity of the given parts, built by Apache httpmime.
package com.openfeint.internal.request.multipart;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class MultipartHttpEntity extends HttpEntityWrapper {

	public MultipartHttpEntity(Part[] parts) {
		super(build(parts));
	}

	private static HttpEntity build(Part[] parts) {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		for (Part part : parts) {
			builder.addPart(part.name, part.body());
		}
		return builder.build();
	}
}
