/*
 * Draws a menu in OpenGL as a title label above a column of item labels and turns touches into
 * selections. onTouch only records the latest position and whether a finger is down. Each draw
 * call hit-tests the visible items against it and highlights the one under the finger. Once the
 * finger lifts, it posts the highlighted item to the view. init must run before draw so the label
 * textures exist.
 */
package com.fenrelio.prism;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import com.fenrelio.glu.Color4Fixed;
import com.fenrelio.glu.spritetext.LabelMaker;
import com.fenrelio.glu.view.GLSurfaceView;

import javax.microedition.khronos.opengles.GL10;

public final class MenuRenderer implements View.OnTouchListener {
	private float touchX;
	private float touchY;
	private boolean touching;
	
	private GLSurfaceView view;
	private String[] labels;
	private int[] labelTextures;
	private CallbackRunnable[] items;
	private int selectedIndex;
	private Color4Fixed tmpColor = new Color4Fixed();
	
	IndexCallback callback;
	
	/**
	 * Drawing scales by view height over this value, so in a 480-pixel-high view every label is
	 * drawn 1.5 times its texture size.
	 */
	private static final float REFERENCE_WIDTH = 320.0f;
	private static final int LARGE_TEXT_SIZE = 32;
	private static final int SMALL_TEXT_SIZE = 20;
	
	public MenuRenderer(GLSurfaceView view, String label, String[] items, IndexCallback callback) {
		this(view, new String[] { label }, items, callback);
	}
	
	public MenuRenderer(GLSurfaceView view, String[] labels, String[] items, IndexCallback callback) {
		this.view = view;
		this.labels = labels;
		this.labelTextures = new int[labels.length];
		this.callback = callback;
		this.items = new CallbackRunnable[items.length];
		for (int i = 0; i < items.length; ++i) {
			this.items[i] = new CallbackRunnable(this, i, items[i]);
		}
	}
 		
	/**
	 * Resets every item, makes all items visible again and selects the first label.
	 */
	public final void reset() {
		for (int i = 0; i < items.length; ++i) {
			items[i].reset();
			items[i].hidden = false;
		}
		selectedIndex = 0;
	}
	
	public final void setTitle(int index) {
		this.selectedIndex = index;
	}
	
	public final void setItemVisible(int index, boolean visible) {
		items[index].hidden = !visible;
	}
	
	public final void setItemEnabled(int index, boolean enabled) {
		items[index].disabled = !enabled;
	}
	
	public final void init(GL10 gl, Context context, LabelMaker textRenderer) {
		Paint paint = new Paint();
		
		Typeface tf = Typeface.createFromAsset(context.getAssets(), "mo.ttf");
		paint.setTypeface(tf);
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		
		paint.setTextSize(LARGE_TEXT_SIZE);
		paint.setColor(Color.WHITE);
		
		for (int i = 0; i < labels.length; ++i) {
			labelTextures[i] = textRenderer.addText(gl, labels[i], paint);
		}
		
		paint.setTextSize(SMALL_TEXT_SIZE);
		
		for (int i = 0; i < items.length; ++i) {
			items[i].loadTexture(gl, textRenderer, paint);
		}
	}
	
	public final void draw(GL10 gl, LabelMaker textRenderer, long timeMs, int width, int height, float alpha) {
		float scaledHeight = height;
		float scale = scaledHeight / REFERENCE_WIDTH;
		
		float primaryLabelHeight = scale * textRenderer.getHeight(labelTextures[selectedIndex]);
		// Every row is spaced by the first item's height, even when that item is hidden, so at
		// least one item is required.
		float secondaryLabelHeight = scale * textRenderer.getHeight(items[0].texture);
		
		int itemCount = 0;
		for (int i = 0; i < items.length; ++i) {
			if (! items[i].hidden) {
				itemCount += 1;
			}
		}
		
		textRenderer.beginDraw(gl, width, height);
		gl.glColor4f(1, 1, 1, alpha);
		
		// Centre the label and the visible items vertically.
		float y = scaledHeight - (scaledHeight - ((itemCount+1)*secondaryLabelHeight + primaryLabelHeight))/2.0f - primaryLabelHeight/2.0f;
		// The block counts one empty row plus the visible items plus the title. With height 320,
		// scale 1, a 40-high title, 20-high items and 3 visible items, the block is 120 tall, so
		// the title centre is 320-100-20 = 200.
		textRenderer.drawLabelScaled(gl, width/2, y, scale, LabelMaker.Anchor.CENTER, labelTextures[selectedIndex]);
		
		// Moves from the title centre past its lower half and one empty row to the first item's
		// centre: 200-20-20-10 = 150 in the example.
		y -= primaryLabelHeight/2.0f;
		y -= secondaryLabelHeight;
		y -= secondaryLabelHeight/2.0f;
		float firstItemY = y;
		
		int mouseOver = -1;
		
		for (int i = 0; i < items.length; ++i) {
			CallbackRunnable item = items[i];
			if (item.hidden) {
				continue;
			}
			
			// The hit box is the label's scaled size centred at mid-width. Touch y is flipped to
			// the drawing's bottom-up y before comparing.
			if (touching) {
				float x = width/2;
				float w = scale * textRenderer.getWidth(item.texture);
				float h = scale * textRenderer.getHeight(item.texture);
				
				float testY = scaledHeight - touchY;
				
				if (touchX >= x-w/2.0f && touchX <= x+w/2.0f && testY >= y-h/2.0f && testY <= y+h/2.0f) {
					// Disabled items never highlight, and highlightTime marks when a highlight
					// starts or ends.
					if (! item.highlighted && ! item.disabled) {
						item.highlighted = true;
						item.highlightTime = timeMs;
					}
					
					mouseOver = i;
				}
			} else {
				
				// With no finger down, an item still highlighted from the last frame is posted to
				// the view. The loop below then clears its highlight, so it fires once per
				// release.
				if (item.highlighted) {
					view.post(item);
				}
			}
			
			// Rows step 1.1 item heights apart; the drawing loop below must use the same step to
			// match the hit boxes.
			y -= secondaryLabelHeight*1.1f;
		}
		
		// Clears the highlight of every item not under the finger, restarting its timer for the
		// fade back.
		for (int i = 0; i < items.length; ++i) {
			CallbackRunnable item = items[i];
			if (mouseOver != i && item.highlighted) {
				item.highlighted = false;
				item.highlightTime = timeMs;
			}
		}
		
		y = firstItemY;
		
		for (int i = 0; i < items.length; ++i) {
			CallbackRunnable item = items[i];
			if (item.hidden) {
				continue;
			}
			
			if (item.highlighted) {
				// Colour priority is highlighted blue, then disabled gray, then a 300 ms fade from
				// blue to white after a highlight ends, then white, each scaled by alpha.
				gl.glColor4f(MenuOverlay.BLUE.getR(), MenuOverlay.BLUE.getG(), MenuOverlay.BLUE.getB(), MenuOverlay.BLUE.getA() * alpha);
			} else if (item.disabled) {
				gl.glColor4f(MenuOverlay.GRAY.getR(), MenuOverlay.GRAY.getG(), MenuOverlay.GRAY.getB(), MenuOverlay.GRAY.getA() * alpha);
			} else if (timeMs-item.highlightTime < 300) {
				// time runs from 0 to just under 1 over the 300 ms, for example 0.5 at 150 ms.
				float time = (timeMs-item.highlightTime)/300.0f;				
				Color4Fixed.interpolate(MenuOverlay.BLUE, MenuOverlay.WHITE, time, tmpColor);
				gl.glColor4f(tmpColor.getR(), tmpColor.getG(), tmpColor.getB(), tmpColor.getA() * alpha);
			} else {
				gl.glColor4f(MenuOverlay.WHITE.getR(), MenuOverlay.WHITE.getG(), MenuOverlay.WHITE.getB(), MenuOverlay.WHITE.getA() * alpha);
			}
			
			textRenderer.drawLabelScaled(gl, width/2, y, scale, LabelMaker.Anchor.CENTER, item.texture);
			y -= secondaryLabelHeight*1.1f;
		}
		
		textRenderer.endDraw(gl);
	}
	
	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		// A cancelled touch goes on nowhere, so no item is released; lifting the last finger
		// releases the item under it.
		touchX = MotionEvent.ACTION_CANCEL == event.getActionMasked() ? Float.NaN : event.getX();
		touchY = event.getY();
		// Any event other than lifting the last finger counts as touching, including cancel, whose
		// NaN x then matches no item.
		touching = MotionEvent.ACTION_UP != event.getActionMasked();
		return true;
	}
}
