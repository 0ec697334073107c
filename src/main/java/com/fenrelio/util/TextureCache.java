/*
 * Decodes drawable resources into bitmaps, uploads them through GlUtil.loadTexture and keeps the
 * resulting GL name with a crop rectangle under the resource id. load must run for an id before
 * get, getTexture or bind use it. On an id never loaded, get and bind fail with a
 * NullPointerException, while getTexture returns null.
 */
package com.fenrelio.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenrelio.glu.GlUtil;

import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

/**
 * GL textures loaded from drawable resources, kept by resource id.
 */
public final class TextureCache {

    public static final class Texture {
        final int name;
        private final int[] crop;

        Texture(int name, int width, int height) {
            this.name = name;
            // the whole image, upside down as glDrawTexiOES expects a bitmap's rows
            this.crop = new int[] { 0, height, width, -height };
        }

        public int[] getCrop() {
            return crop;
        }
    }

    private final HashMap<Integer, Texture> textures = new HashMap<>();

    public void load(GL10 gl, Resources res, int drawableId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding at the stored pixel size, without density scaling, keeps width and height, and
        // so the crop, matching the image's pixels; a 64 by 32 image gives the crop 0, 32, 64,
        // -32.
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(res, drawableId, options);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        textures.put(drawableId, new Texture(GlUtil.loadTexture(gl, bitmap), width, height));
    }

    public int get(int drawableId) {
        return textures.get(drawableId).name;
    }

    public Texture getTexture(int drawableId) {
        return textures.get(drawableId);
    }

    public void bind(GL10 gl, int drawableId) {
        gl.glBindTexture(GL10.GL_TEXTURE_2D, get(drawableId));
    }

    /** Forgets every texture; GL names of a lost context need no deleting. */
    public void clear() {
        textures.clear();
    }
}
