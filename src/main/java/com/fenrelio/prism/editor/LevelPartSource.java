/*
 * Serves a level's saved bytes as a multipart file part for upload.
 */
package com.fenrelio.prism.editor;

import com.openfeint.internal.request.multipart.PartSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class LevelPartSource implements PartSource {
    private byte[] data;
    private String fileName;
    
    /**
     * The level is serialised once here, so later edits are not seen, and save's exceptions
     * surface from this constructor.
     */
    public LevelPartSource(final String name, final LevelData levelData) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        levelData.save(out);
        fileName = name;
        data = out.toByteArray();
    }
    @Override
    public final InputStream createInputStream() {
        // Each call starts a new stream over the same bytes, so the part can be read more than
        // once and always matches getLength.
        return new ByteArrayInputStream(data);
    }
    @Override
    public final String getFileName() {
        return fileName;
    }
    @Override
    public final long getLength() {
        return data.length;
    }
}
