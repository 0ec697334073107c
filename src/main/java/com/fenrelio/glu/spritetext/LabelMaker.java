/*
 * Packs text labels, optionally drawn over a Drawable, into one bitmap that becomes a single GL
 * texture, then draws each label as a textured rectangle in screen pixels. A state counter
 * enforces the call order: initTexture, then beginBuild, any number of add calls and
 * uploadTexture, then repeated beginDraw, drawLabel calls and endDraw. A call made out of order
 * throws IllegalArgumentException. Labels are placed left to right in rows, and each gets an index
 * that the size and draw methods take. Drawing uses the draw-texture extension when the GL object
 * offers it and a per-label quad mesh otherwise.
 */
package com.fenrelio.glu.spritetext;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.opengl.GLUtils;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

import com.fenrelio.glu.GlUtil;
import com.fenrelio.glu.GridMesh;

public class LabelMaker {
    /**
     * Glyph records are kept in the order they were added, so a label's id is its position in this
     * list; beginBuild clears the list, which makes earlier ids invalid.
     */
    private ArrayList labels = new ArrayList();
    /**
     * When true the bitmap is ARGB_4444, and when false it is ALPHA_8; outlined text needs true.
     */
    private boolean fullColor;
    private int textureWidth;
    private int textureHeight;
    /**
     * cursorX and cursorY give where the next label's top-left corner goes in the bitmap, and
     * rowHeight is the tallest label in the current row, added to cursorY when a row wraps.
     */
    private int cursorX;
    private int cursorY;
    private int rowHeight;
    private Bitmap bitmap;
    private Canvas canvas;
    private Paint paint;
    private int textureId;
    /**
     * Reciprocal of the texture size, which turns pixel positions into texture coordinates; with a
     * texture 256 pixels wide, u = 64 gives 0.25.
     */
    private float uScale;
    private float vScale;
    /**
     * 0 after construction, 1 when idle with a texture name, 2 while building and 3 while drawing;
     * changeState moves between them.
     */
    private int state;
    /**
     * True when the GL object is not both GL11 and GL11Ext, which selects the mesh path instead of
     * glDrawTexiOES; only initTexture sets it, so it must run before labels are added.
     */
    private boolean legacyGl;

    public LabelMaker(boolean fullColor, int textureWidth, int textureHeight) {
        super();
        this.fullColor = fullColor;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        uScale = (float) (1/ (double) this.textureWidth);
        vScale = (float) (1/ (double) this.textureHeight);
        paint = new Paint();
        paint.setARGB(0, 0, 0, 0);
        paint.setStyle(Paint.Style.FILL);
        state = 0;
    }

    public void initTexture(GL10 gl) {
        // The state is set without a check, so a second call replaces textureId with a new texture
        // name.
        state = 1;
        int[] textures = new int[1];
        gl.glGenTextures(1, textures, 0);
        textureId = textures[0];
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        if(!(gl instanceof GL11) || !(gl instanceof GL11Ext)) {
        	legacyGl = true;
        }
    }

    public void beginBuild(GL10 gl) {
        changeState(1, 2);
        labels.clear();
        cursorX = 0;
        cursorY = 0;
        rowHeight = 0;
        Bitmap.Config config;
        if (fullColor) 
			config = Bitmap.Config.ARGB_4444;
		else 
			config = Bitmap.Config.ALPHA_8;
        // The bitmap covers the whole texture, and each build starts from a new transparent one
        // because uploadTexture recycles the previous bitmap.
        bitmap = Bitmap.createBitmap(textureWidth, textureHeight,
                config);
        canvas = new Canvas(bitmap);
        bitmap.eraseColor(Color.TRANSPARENT);
    }

    public int addText(GL10 gl, String text, Paint textPaint) {
        return addDrawableText(gl, null, text, textPaint);
    }
    
    public int addTextOutlined(GL10 gl, String text, Paint textPaint, int outlineColor) {
        return addLabel(gl, null, text, textPaint, 0, 0, true, outlineColor);
    }

    public int addResourceText(GL10 gl, Resources res, int resourceId, Paint textPaint) {
        return addDrawableText(gl, null, res.getString(resourceId), textPaint);
    }
    
    public int addResourceTextOutlined(GL10 gl, Resources res, int resourceId, Paint textPaint, int outlineColor) {
        return addLabel(gl, null, res.getString(resourceId), textPaint, 0, 0, true, outlineColor);
    }
    
    public int addDrawableText(GL10 gl, Drawable drawable, String text, Paint textPaint) {
    	return addLabel(gl, drawable, text, textPaint, 0, 0, false, 0);
    }

    /**
     * Measures the label, places it in the bitmap, draws it and records its quad and sizes, then
     * returns the new label id; only valid between beginBuild and uploadTexture. Width is the
     * larger of minWidth, the drawable's minimum and text width plus padding, and height works the
     * same way; for example, ascent 12, descent 4 and text 50 wide with outline padding give 54 by
     * 22.
     */
    public int addLabel(GL10 gl, Drawable drawable, String text, Paint textPaint, int minWidth, int minHeight, boolean outline, int outlineColor) {
        changeState(2, 2);
        boolean hasDrawable = drawable != null;
        // Text is drawn only when both the string and the paint are present; otherwise ascent,
        // descent and text width stay zero and the label's size comes from the drawable or the
        // minimum size.
        boolean hasText = text != null && textPaint != null;
        Rect padding = new Rect();
        if(hasDrawable) {
        	drawable.getPadding(padding);
	        minWidth = Math.max(minWidth, drawable.getMinimumWidth());
	        minHeight = Math.max(minHeight, drawable.getMinimumHeight());
        } else if(outline) {
        	padding.top = 3;
        	padding.bottom = 3;
        	padding.left = 2;
        	padding.right = 2;
        }
        int ascent = 0;
        int descent = 0;
        int measuredTextWidth = 0;
        if(hasText) {
	        ascent = (int) Math.ceil(-textPaint.ascent());
	        descent = (int) Math.ceil(textPaint.descent());
	        measuredTextWidth = (int) Math.ceil(textPaint.measureText(text));
        }

        int textHeight = ascent + descent;
        // Text wider than the texture is clamped so that its measured width fits in one row.
        measuredTextWidth = Math.min(textureWidth, measuredTextWidth);
        int paddingHeight = padding.top + padding.bottom;
        int paddingWidth = padding.left + padding.right;
        int height = Math.max(minHeight, textHeight + paddingHeight);
        int width = Math.max(minWidth, measuredTextWidth + paddingWidth);

        // Centers the text when a minimum size or a drawable makes the label larger than text plus
        // padding; a minimum width of 70, with 50 of text and 4 of padding, gives an offset of 8.
        int centerOffsetHeight = (height - paddingHeight - textHeight) / 2;
        int centerOffsetWidth = (width - paddingWidth - measuredTextWidth) / 2;
        
        int u = cursorX;
        int v = cursorY;
        int rowHeight = this.rowHeight;
        if (width > textureWidth) {
            width = textureWidth;
        }
        // Wraps to a new row when the label would cross the right edge: with a texture 256 wide,
        // cursorX 200 and width 80, the label moves to u 0 and v grows by the finished row's
        // height.
        if (u + width > textureWidth) {
            u = 0;
            v += rowHeight;
            rowHeight = 0;
        }
        rowHeight = Math.max(rowHeight, height);
        // The layout fields are only written after this check, so a rejected label leaves the
        // layout unchanged.
        if (v + rowHeight > textureHeight) {
            throw new IllegalArgumentException("Out of texture space.");
        }
        int u2 = u + width;
        // vBaseline is the text baseline in bitmap rows, which grow downward.
        int vBaseline = v + ascent;
        int v2 = v + height;

        if(hasDrawable) {
        	drawable.setBounds(u, v, u + width, v + height);
        	drawable.draw(canvas);
        }
        
        if(hasText) {
        	int x = u + padding.left + centerOffsetWidth;
        	// The top padding and the vertical centering are added to the baseline, so the text
        	// sits inside the drawable's padding.
        	int y = vBaseline + padding.top + centerOffsetHeight;
        	
        	if(outline) {
        		// A colored outline needs a color bitmap, because an ALPHA_8 bitmap stores only
        		// alpha.
        		if(!fullColor) 
        			throw new IllegalArgumentException("Cannot use outline with L8 texture");
        		
        		// Save the original paint color
        		int textColor = textPaint.getColor();
        		
        		// Draw the outline
        		textPaint.setColor(outlineColor);
        		// Draws the text in the outline color at the eight neighboring one-pixel offsets,
        		// after which the text in its own color is drawn over the center.
        		for(int dx = -1; dx <= 1; dx++) {
        			for(int dy = -1; dy <= 1; dy++) {
        				if(dx == 0 && dy == 0) continue;
        				canvas.drawText(text, x + dx, y + dy, textPaint);
        			}
        		}
        		
        		// Restore the original paint color
        		textPaint.setColor(textColor);
        	}
        	canvas.drawText(text, x, y, textPaint);
        }
        
        GridMesh quad = new GridMesh();
        // Texture coordinates of the label's rectangle; v grows downward like the bitmap rows.
        float u1 = u * uScale;
        float v1 = v * vScale;
        float u2Tex = u2 * uScale;
        float v2Tex = v2 * vScale;
        // Row 0 holds the label's top, which GL's y-up labels draw at y = height.
        quad.setVertex(0, 0, 0, height, u1, v1);
        quad.setVertex(1, 0, width, height, u2Tex, v1);
        quad.setVertex(0, 1, 0, 0, u1, v2Tex);
        quad.setVertex(1, 1, width, 0, u2Tex, v2Tex);
        // Only the mesh path draws from these buffers; with the draw-texture extension the quad is
        // still kept for getTexCoords.
        if(legacyGl) {
        	quad.uploadBuffers(gl);
        }

        // The next label starts right after this one in the same row.
        this.cursorX = u + width;
        this.cursorY = v;
        this.rowHeight = rowHeight;

        // The values after ascent describe the label's rectangle from its bottom row, v + height,
        // with a negative height, which matches GL's upward-growing texture space.
        labels.add(new Glyph(quad, width, height, ascent, u, v + height, width, -height));
        return labels.size() - 1;
    }
    
    /**
     * Writes the first eight texture coordinates of the label's mesh into vs starting at offset,
     * each multiplied by GlUtil.FIXED_ONE and truncated to int; vs needs at least offset + 8
     * entries.
     */
    public void getTexCoords(int index, int[] vs, int offset) {
    	float[] src = ((Glyph)labels.get(index)).mesh.getTexCoords();
    	for(int i = 0; i < 8; i++) {
    		vs[offset + i] = (int) (src[i] * GlUtil.FIXED_ONE);
    	}
    }
    
    public void uploadTexture(GL10 gl) {
    	// Ends the build and returns to state 1, so more labels need a new beginBuild.
    	changeState(2, 1);
    	gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
    	GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
    	gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);  
    	gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);  
    	// GL now holds the uploaded pixels, so the bitmap and canvas are released; addLabel has
    	// nothing to draw on until beginBuild creates new ones.
    	bitmap.recycle();
    	bitmap = null;
    	canvas = null;
    }

    public float getWidth(int labelId) {
        return ((Glyph) labels.get(labelId)).width;
    }

    public float getHeight(int labelId) {
        return ((Glyph) labels.get(labelId)).height;
    }

    /**
     * Sets up pixel-space drawing with alpha blending, an orthographic projection whose origin is
     * the bottom-left corner and whose size is viewWidth by viewHeight, and an identity modelview.
     * Both matrices are pushed here and popped in endDraw, so every beginDraw needs a matching
     * endDraw.
     */
    public void beginDraw(GL10 gl, float viewWidth, float viewHeight) {
        changeState(1, 3);
        gl.glShadeModel(GL10.GL_FLAT);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glOrthof(0.0f, viewWidth, 0.0f, viewHeight, 0.0f, 1.0f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        // Sub-pixel offset applied before drawing the labels.
        gl.glTranslatef(0.375f, 0.375f, 0.0f);
        // The array setup happens once per batch rather than once per label, and endDraw undoes it
        // with GridMesh.clearArrays.
        if(legacyGl) {
        	GridMesh.setArrays(gl, true);
        }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
    }
    
    public void drawLabelScaled(GL10 gl, float x, float y, float scale, Anchor anchor, int labelId) {
    	drawLabel(gl, x, y, scale, scale, anchor, labelId);
    }
    
    /**
     * Places label labelId so that its anchor point sits at (x, y) in the pixel space set by
     * beginDraw, where y grows upward, and scales it by scalex and scaley; only valid between
     * beginDraw and endDraw.
     */
    public void drawLabel(GL10 gl, float x, float y, float scalex, float scaley, Anchor anchor, int labelId) {
        changeState(3, 3);
        Glyph glyph = (Glyph) labels.get(labelId);
        gl.glPushMatrix();
        // These starting values are always replaced, because every case assigns both and the
        // default case throws.
        float ox = (float) Math.floor(x);
        float oy = (float) Math.floor(y - (glyph.height * scaley));
        switch(anchor) {
        case BOTTOM_LEFT:
        	ox = (float) Math.floor(x);
        	oy = (float) Math.floor(y);
        	break;
        // Example: a 54 by 22 label at scale 2 centered on (100, 50) gets ox = floor(100 - 54) =
        // 46 and oy = floor(50 - 22) = 28.
        case CENTER:
        	ox = (float) Math.floor(x - (glyph.width * scalex / 2));
        	oy = (float) Math.floor(y - (glyph.height * scaley / 2));
        	break;
        case TOP_LEFT:
        	ox = (float) Math.floor(x);
        	oy = (float) Math.floor(y) - glyph.height * scaley;
        	break;
        case TOP_RIGHT:
        	ox = (float) Math.floor(x) - glyph.width * scalex;
        	oy = (float) Math.floor(y) - glyph.height * scaley;
        	break;
        // Baseline anchors lower the label by the part of its height below glyph.baseline; with
        // height 22 and baseline 12 at scale 1, oy is floor(y) - 10.
        case BASELINE_RIGHT:
        	ox = (float) Math.floor(x) - glyph.width * scalex;
        	oy = (float) Math.floor(y) - (glyph.height - glyph.baseline) * scaley;
        	break;
        case BASELINE_LEFT:
        	ox = (float) Math.floor(x);
        	oy = (float) Math.floor(y) - (glyph.height - glyph.baseline) * scaley;
        	break;
        case CENTER_RIGHT:
        	ox = (float) Math.floor(x - (glyph.width * scalex));
        	oy = (float) Math.floor(y - (glyph.height * scaley / 2));
        	break;
        case CENTER_LEFT:
        	ox = (float) Math.floor(x);
        	oy = (float) Math.floor(y - (glyph.height * scaley / 2));
        	break;
        default:
        	throw new IllegalArgumentException("Invalid anchor "+anchor);
        }
        gl.glTranslatef(ox, oy, 0);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        // The extension path draws at window position (ox, oy) with the scaled width and height
        // truncated to ints, and uses glyph.crop to pick the label out of the texture.
        if(legacyGl) {
        	// Without the draw-texture extension the label's quad is drawn at the translation.
        	gl.glScalef(scalex, scaley, 1.0f);
        	glyph.mesh.draw(gl);
        } else {
        	((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, glyph.crop, 0);
        	((GL11Ext) gl).glDrawTexiOES((int) ox, (int) oy, 0, (int) (glyph.width * scalex), (int) (glyph.height * scaley));
        }
        // Popping restores the modelview set in beginDraw, so no translation or scale carries over
        // to the next label.
        gl.glPopMatrix();
    }

    public void endDraw(GL10 gl) {
        changeState(3, 1);
        gl.glDisable(GL10.GL_BLEND);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        // Restores both matrices pushed in beginDraw; the state returns to 1, so either another
        // beginDraw or a new beginBuild may follow.
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glPopMatrix();
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glPopMatrix();
        if(legacyGl) {
        	GridMesh.clearArrays(gl);
        }
    }

    public int getTextureId() {
        return textureId;
    }

    /**
     * Throws unless the current state equals oldState, then moves to newState; addLabel and
     * drawLabel pass the same value twice, which only checks the state.
     */
    private void changeState(int oldState, int newState) {
        if (state != oldState) {
            throw new IllegalArgumentException("Can't call this method now. Current state " + state);
        }
        state = newState;
    }

    /**
     * The point of a label that LabelMaker.drawLabel places at the given x and y.
     */
    public enum Anchor {
        BOTTOM_LEFT, CENTER, TOP_LEFT, TOP_RIGHT, BASELINE_RIGHT, BASELINE_LEFT, CENTER_RIGHT, CENTER_LEFT
    }
}
