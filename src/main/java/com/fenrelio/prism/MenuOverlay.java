/*
 * Draws a menu whose rows of text labels lie on the faces of a cube, and turns the cube so the
 * chosen row's face is shown. init builds fixed-point vertex, texture-coordinate, color and index
 * buffers from BUTTON_IDS, then rebuildTrayVertices adds the value labels and toggle quads of the
 * options row. setViewSize projects each item's corners to screen pixels for hit tests. onTouch
 * only records the latest touch point and whether a finger is down; draw, called once per frame,
 * turns that into hover, click actions or rotation steps, fades the menu in and out, and returns
 * false once the fade-out that follows a chosen sequence ends. reset puts the menu back to its
 * intro state.
 */
package com.fenrelio.prism;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.opengl.Matrix;
import android.view.MotionEvent;
import android.view.View;

import com.fenrelio.engine.IntArrayBuffer;
import com.fenrelio.engine.Pool;
import com.fenrelio.glu.Color4Fixed;
import com.fenrelio.glu.GlMatrixUtil;
import com.fenrelio.glu.GlUtil;
import com.fenrelio.glu.MatrixStack;
import com.fenrelio.glu.spritetext.LabelMaker;
import com.fenrelio.glu.text.NumberFont;
import com.fenrelio.prism.grid.BoardSequence;
import com.fenrelio.util.SoundManager;
import com.fenrelio.util.TextureCache;

import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the menu as text quads on the faces of a cube and turns the cube to show a row's face.
 * Touches arrive in onTouch and are acted on in draw; both are synchronized, so the touch
 * fields are read together.
 */
public final class MenuOverlay implements View.OnTouchListener {
	
	/**
	 * Fixed-point 0.5, the midpoint of the tick texture on both axes in updateToggleTexCoords.
	 */
	private static final int HALF_PIXEL = GlUtil.floatToFixed(0.5f);
	
	// string ids of the menu entries, one row per face of the cube; a null entry leaves a gap
	private static final Integer BUTTON_IDS[][] = {
		{ R.string.menu_play, R.string.menu_options, R.string.menu_achievements, R.string.menu_help, R.string.menu_editor },
		{ R.string.menu_online_levels, R.string.menu_levels, R.string.menu_tiles, null, R.string.menu_my_levels, R.string.menu_endless },
		null,
		{ R.string.menu_sound, R.string.menu_slide, R.string.menu_vibrate, null, R.string.menu_quality, R.string.menu_sensitivity },
		null,
		null,
	};
	
	/**
	 * Crop rectangle passed to GlUtil.drawTexture for both exit-corner textures, in place of their
	 * own crops.
	 */
	private static final int [] CORNER_CROP = { 1, 63, 63, -63 };
	
	/**
	 * Color of enabled items, and the end color of the fade after an item is deselected.
	 */
	static final Color4Fixed WHITE = new Color4Fixed(1f, 1f, 1f, (byte) 0);
	
	/**
	 * Color of the selected item, and the start color of the 220 ms fade back to white.
	 */
	static final Color4Fixed BLUE = new Color4Fixed(0.5f, 0.7f, 1f, (byte) 0);
	
	/**
	 * Color of disabled items; it also tints the sensitivity and quality value labels.
	 */
	static final Color4Fixed GRAY = new Color4Fixed(0.6f, 0.6f, 0.6f, (byte) 0);
	
	/**
	 * Paint size for the title label only.
	 */
	private static final int LARGE_TEXT_SIZE = 76;
	
	/**
	 * Paint size for item labels, quality labels and the digit font.
	 */
	private static final int SMALL_TEXT_SIZE = 28;
	
	/**
	 * Pixel width that maps to a scale of 1: at 640 pixels wide, scale is 2. Label pixel sizes
	 * times 2.7 / 320 give world units, so a 64-pixel label is 0.54 units wide.
	 */
	private static final float REFERENCE_WIDTH = 320f;
	
	/**
	 * Exit-corner size in reference pixels, multiplied by scale in draw: 80 × 69 becomes 160 × 138
	 * at 640 pixels wide.
	 */
	private static final int CORNER_WIDTH = 80;
	
	private static final int CORNER_HEIGHT = 69;
	
	// since openTime is set in draw, a value of -1 is our flag
	// to fire the intro animation
	private long openTime = -1;
	
	/**
	 * Set by onBackPressed; the next draw turns the top rotation back to 0 and clears it.
	 */
	private boolean dismissing;
	
	/**
	 * Latched by draw once a sequence is set; starts the one-second fade-out and blocks touches
	 * until reset.
	 */
	private boolean closeRequested = false;
	
	/**
	 * True until one second after the first draw; while set, touches and the back key are ignored.
	 */
	private boolean introPending = true;
	
	/**
	 * Stack of composed rotations. draw applies every entry, so the cube's pose is the
	 * product of all of them.
	 */
	private Pool rotationPool = new Pool(6);
	
	/**
	 * Pool entry now turning toward its target; null means the cube is idle, and draw handles taps
	 * only then.
	 */
	private Offset activeRotation = null;
	
	// texture coordinates of the toggle quads
	private IntArrayBuffer toggleTexCoords = new IntArrayBuffer(24);
	
	/**
	 * Slots 0 to 9 hold the digit labels and slot 10 + Quality ordinal holds a quality
	 * label. With 13 slots the ordinal must stay below 3.
	 */
	private IntBuffer [] vertexArrays = new IntBuffer[13];
	
	/**
	 * Texture coordinates for vertexArrays, with the same slot layout.
	 */
	private IntBuffer [] texCoordArrays = new IntBuffer[13];
	
	private int titleTexture;
	
	private int lowTexture;
	
	private int mediumTexture;
	
	private int highTexture;
	
	/**
	 * Supplies the label ids for digits 0 to 9 used as sensitivity labels.
	 */
	private NumberFont numberFont;
	
	/**
	 * Slot in vertexArrays for the sensitivity digit; draw skips the label when that slot is null.
	 */
	private int sensitivity = 0;
	
	/**
	 * Ordinal of the current Quality; draw adds 10 to pick its label.
	 */
	private int quality = 0;
	
	/**
	 * Time of the previous draw; the gap to it, in seconds, sets the rotation step.
	 */
	private long lastFrameTime;
	
	/**
	 * Time the fade-out began; draw gives up after 1000 more.
	 */
	private long fadeStartTime;
	
	/**
	 * Quads of all items, 12 fixed-point ints each, at offset item.index × 12.
	 */
	private IntBuffer vertexBuffer;
	
	private IntBuffer texCoordBuffer;
	
	private IntArrayBuffer colorBuffer;
	
	/**
	 * Six indices per item, ordered so draw can also reuse the first 6 or 18 for smaller quad
	 * sets.
	 */
	private ShortBuffer indexBuffer;
	
	/**
	 * The three toggle quads of row 3, in toggleIndex order.
	 */
	private IntBuffer sideVertexBuffer;
	
	/**
	 * MenuItems of each non-null BUTTON_IDS row in column order, with null ids skipped; rows that
	 * are null in BUTTON_IDS stay null here.
	 */
	private ArrayList[] itemsByRow = new ArrayList[BUTTON_IDS.length];
	
	/**
	 * Row whose items take touches; it must name a row with items, as draw reads its size
	 * unchecked.
	 */
	private int currentRow = 0;
	
	private boolean cornerPressed;
	
	/**
	 * Last touch in view pixels, y growing downward; NaN after a cancel, so no bounds contain it
	 * and the corner test fails.
	 */
	private PointF touchPoint = new PointF();
	
	private boolean touchActive;
	
	/**
	 * Filled by setViewSize and used only to project item corners for hit tests, apart from the
	 * matrices draw sets in GL.
	 */
	private final float[] viewMatrix = new float[16];
	
	private final float[] projectionMatrix = new float[16];
	
	private final float[] tmpVector = new float[4];
	
	private final float[] tmpVector2 = new float[4];
	
	/**
	 * Scratch color reused while building per-frame colors in draw.
	 */
	private final Color4Fixed colorTween = new Color4Fixed();
	
	/**
	 * Source of settings, enabled checks and the screens the menu opens.
	 */
	private Main host;
	
	private LabelMaker textRenderer;
	
	private TextureCache iconLoader;
	
	/**
	 * Set from outside; while it is non-null, draw starts and runs the fade-out.
	 */
	private BoardSequence sequence;
	
	/**
	 * Gives the rotation pool six Offset objects for push to hand out.
	 */
	public MenuOverlay(Main host, LabelMaker textRenderer, TextureCache iconLoader) {
		this.host = host;
		this.textRenderer = textRenderer;
		this.iconLoader = iconLoader;
		
		for (int i = 0; i < 6; i++) {
			rotationPool.add(new Offset());
		}
	}
	
	/**
	 * Reuses the top entry when it turns about the same axis, so a new target continues from the
	 * current angle; e.g. a -90 turn about y followed by a 0 target on y animates back within one
	 * entry. A different axis, or an empty pool, pushes a fresh entry that starts at 0 degrees.
	 */
	private void startRotation(int axis, float degrees) {
		Offset rotation = (Offset) rotationPool.peek();
		
		// if there was a previous request pending, make sure to reuse its object
		if (rotation == null || rotation.axis != axis) {
			rotation = (Offset) rotationPool.push();
			rotation.axis = axis;
			rotation.angle = 0f;
		}
		
		rotation.target = degrees;
		
		activeRotation = rotation;
	}
	
	/**
	 * Builds a right-aligned text quad on the bottom face (y = -1) that ends at x = 1 and hangs
	 * down from y. The vertex order matches the index pattern built in init.
	 */
	private void fillTextVertices(int textItem, float y, int[] vertices, int[] texCoords) {
		// Pixel size to world units: a 64-pixel label is 2.7 × 64 / 320 = 0.54 wide, so the quad
		// spans x from 0.46 to 1.
		float width = 2.7f * textRenderer.getWidth(textItem) / REFERENCE_WIDTH;
		float height = 2.7f * textRenderer.getHeight(textItem) / REFERENCE_WIDTH;
		
		int left = GlUtil.floatToFixed(1f - width);
		int top = GlUtil.floatToFixed(y);
		int right = GlUtil.floatToFixed(1f);
		int bottom = GlUtil.floatToFixed(y - height);
		
		// Writes the label's eight texture coordinates into texCoords from offset 0.
		textRenderer.getTexCoords(textItem, texCoords, 0);
		
		vertices[0] = left;
		vertices[1] = -GlUtil.FIXED_ONE;
		vertices[2] = top;
		vertices[3] = right;
		vertices[4] = -GlUtil.FIXED_ONE;
		vertices[5] = top;
		vertices[6] = left;
		vertices[7] = -GlUtil.FIXED_ONE;
		vertices[8] = bottom;
		vertices[9] = right;
		vertices[10] = -GlUtil.FIXED_ONE;
		vertices[11] = bottom;
	}
	
	// picks the left (checked) or right (unchecked) half of the tick texture
	private void updateToggleTexCoords(MenuItem item, boolean commit) {
		final int[] pos = toggleTexCoords.data;
		// Each toggle owns four vertices of two coordinates, so toggle 2 starts at 16 in a buffer
		// sized for three toggles.
		int pindex = item.toggleIndex * 4 * 2;
		
		if (item.checked) {
			pos[pindex++] = GlUtil.FIXED_ZERO;
			pos[pindex++] = GlUtil.FIXED_ZERO;
			
			pos[pindex++] = HALF_PIXEL;
			pos[pindex++] = GlUtil.FIXED_ZERO;
			
			pos[pindex++] = GlUtil.FIXED_ZERO;
			pos[pindex++] = HALF_PIXEL;
			
			pos[pindex++] = HALF_PIXEL;
			pos[pindex++] = HALF_PIXEL;
		} else {
			pos[pindex++] = HALF_PIXEL;
			pos[pindex++] = GlUtil.FIXED_ZERO;
			
			pos[pindex++] = GlUtil.FIXED_ONE;
			pos[pindex++] = GlUtil.FIXED_ZERO;
			
			pos[pindex++] = HALF_PIXEL;
			pos[pindex++] = HALF_PIXEL;
			
			pos[pindex++] = GlUtil.FIXED_ONE;
			pos[pindex++] = HALF_PIXEL;
		}
		
		// Passing false lets rebuildTrayVertices write all toggles and upload once at the end.
		if (commit) {
			toggleTexCoords.update();
		}
	}
	
	/**
	 * Quality is disabled under the software renderer and the two level lists follow the host;
	 * everything else is enabled. init and updateItemColors both call it.
	 */
	private boolean isEnabled(int id) {
		boolean result;
		
		switch (id) {
		case R.string.menu_quality:
			result = !host.game.isSoftwareRenderer();
			break;
		
		case R.string.menu_online_levels:
			result = host.canShowOnlineLevels();
			break;
		
		case R.string.menu_my_levels:
			result = host.canShowMyLevels();
			break;
		
		default:
			result = true;
			break;
		}
		
		return result;
	}
	
	private void rebuildTrayVertices() {
		// Only row 3 carries the value labels and toggles. Its items must already have positions,
		// so this runs after init sets them.
		final ArrayList row = itemsByRow[3];
		
		// three toggle quads
		final int[] vertices = new int[3 * 4 * 3];
		// a single text quad
		final int[] vptr = new int[4 * 3];
		final int[] tptr = new int[4 * 2];
		
		// Next toggleIndex. The loop runs backwards, so vibrate gets 0, slide 1 and sound 2, and
		// each quad lands at vertices[k × 12] to match its tex coords at k × 8.
		int count = 0;
		int vindex = 0;
		
		// NOTE: we must create the vertices in reverse order for proper depth sorting
		for (int i = row.size() - 1; i >= 0; i--) {
			final MenuItem item = (MenuItem) row.get(i);
			
			switch (item.stringId) {
			case R.string.menu_quality:
				// All three quality labels are built right-aligned at the item's top, and draw
				// shows only the one matching quality.
				fillTextVertices(lowTexture, item.topLeft.y, vptr, tptr);
				vertexArrays[Quality.LOW.ordinal() + 10] = GlUtil.toIntBuffer(vptr);
				texCoordArrays[Quality.LOW.ordinal() + 10] = GlUtil.toIntBuffer(tptr);
				
				fillTextVertices(mediumTexture, item.topLeft.y, vptr, tptr);
				vertexArrays[Quality.MEDIUM.ordinal() + 10] = GlUtil.toIntBuffer(vptr);
				texCoordArrays[Quality.MEDIUM.ordinal() + 10] = GlUtil.toIntBuffer(tptr);
				
				fillTextVertices(highTexture, item.topLeft.y, vptr, tptr);
				vertexArrays[Quality.HIGH.ordinal() + 10] = GlUtil.toIntBuffer(vptr);
				texCoordArrays[Quality.HIGH.ordinal() + 10] = GlUtil.toIntBuffer(tptr);
				
				// Stretching the hit box to the face's right edge lets a touch on the value label
				// count as a touch on the item; setViewSize must run after this to pick it up.
				item.bottomRight.x = 1f;
				break;
			
			case R.string.menu_sensitivity:
				for (int n = 0; n < 10; n++) {
					fillTextVertices(numberFont.getTextId(n), item.topLeft.y, vptr, tptr);
					vertexArrays[n] = GlUtil.toIntBuffer(vptr);
					texCoordArrays[n] = GlUtil.toIntBuffer(tptr);
				}
				
				item.bottomRight.x = 1f;
				break;
			
			case R.string.menu_sound:
			case R.string.menu_slide:
			case R.string.menu_vibrate:
				// Toggle box inset by 10% top and bottom: with height 0.3 it runs from 0.03 below
				// the top to 0.03 above the bottom, and is 0.24 wide, ending at x = 1.
				final float height = item.topLeft.y - item.bottomRight.y;
				final float top = item.topLeft.y - 0.1f * height;
				final float bottom = item.bottomRight.y + 0.1f * height;
				final float width = height * 0.8f;
				
				item.toggleIndex = count++;
				
				// set checked state
				
				if (R.string.menu_sound == item.stringId) {
					item.checked = host.soundEnabled;
				} else if (R.string.menu_slide == item.stringId) {
					item.checked = host.slideEnabled;
				} else if (R.string.menu_vibrate == item.stringId) {
					item.checked = host.vibrateEnabled;
				}
				
				vertices[vindex++] = GlUtil.floatToFixed(1f - width);
				vertices[vindex++] = -GlUtil.FIXED_ONE;
				vertices[vindex++] = GlUtil.floatToFixed(top);
				
				vertices[vindex++] = GlUtil.FIXED_ONE;
				vertices[vindex++] = -GlUtil.FIXED_ONE;
				vertices[vindex++] = GlUtil.floatToFixed(top);
				
				vertices[vindex++] = GlUtil.floatToFixed(1f - width);
				vertices[vindex++] = -GlUtil.FIXED_ONE;
				vertices[vindex++] = GlUtil.floatToFixed(bottom);
				
				vertices[vindex++] = GlUtil.FIXED_ONE;
				vertices[vindex++] = -GlUtil.FIXED_ONE;
				vertices[vindex++] = GlUtil.floatToFixed(bottom);
				
				// Upload is deferred to the single update after the loop.
				updateToggleTexCoords(item, false);
				
				item.bottomRight.x = 1f;
				break;
			
			default:
				break;
			}
		}
		
		toggleTexCoords.update();
		sideVertexBuffer = GlUtil.toIntBuffer(vertices);
	}
	
	/**
	 * This walks BUTTON_IDS in the same order as init, so the n-th non-null id is item n
	 * and its four colors start at n × 4.
	 */
	public final void updateItemColors() {
		final int[] colorPtr = colorBuffer.data;
		int cindex = 0;
		
		for (int row = 0; row < BUTTON_IDS.length; row++) {
			if (BUTTON_IDS[row] == null) {
				continue;
			}
			
			for (int i = 0, j = 0; i < BUTTON_IDS[row].length; i++) {
				if (BUTTON_IDS[row][i] == null) {
					continue;
				}
				
				final MenuItem item = (MenuItem) itemsByRow[row].get(j++);
				// Refreshes enabled from the host's current answers before the row is shown.
				item.enabled = isEnabled(item.stringId);
				
				final int newColor = item.enabled ? WHITE.getPackedNative() : GRAY.getPackedNative();
				
				colorPtr[cindex++] = newColor;
				colorPtr[cindex++] = newColor;
				colorPtr[cindex++] = newColor;
				colorPtr[cindex++] = newColor;
			}
		}
		
		colorBuffer.update();
	}
	
	/**
	 * Synchronized with draw, which indexes vertexArrays with it; 0 to 9 select a digit label.
	 */
	public final synchronized void setSensitivity(int level) {
		sensitivity = level;
	}
	
	/**
	 * init must run first; until then every row is null and is skipped. Each item corner
	 * is taken at z = 1, passed through both matrices, divided by w and mapped from -1..1 to
	 * pixels.
	 */
	public final void setViewSize(int screenWidth, int screenHeight) {
		// Projection comes from the aspect ratio and view from applyView; hit boxes follow these
		// matrices.
		MatrixStack matrix = new MatrixStack();
		matrix.loadIdentity();
		matrix.setFrustum((float) screenWidth / screenHeight);
		matrix.getMatrix(projectionMatrix);
		matrix.loadIdentity();
		matrix.applyView();
		matrix.getMatrix(viewMatrix);
		
		// Every row is projected as if it lay on the front face at z = 1, since only the row
		// turned toward the viewer takes touches.
		for (int row = 0; row < BUTTON_IDS.length; row++) {
			if (itemsByRow[row] == null) {
				continue;
			}
			
			for (int n = itemsByRow[row].size() - 1; n >= 0; n--) {
				final MenuItem item = (MenuItem) itemsByRow[row].get(n);
				
				tmpVector[0] = item.topLeft.x;
				tmpVector[1] = item.topLeft.y;
				tmpVector[2] = 1f;
				tmpVector[3] = 1f;
				
				Matrix.multiplyMV(tmpVector2, 0, viewMatrix, 0, tmpVector, 0);
				Matrix.multiplyMV(tmpVector, 0, projectionMatrix, 0, tmpVector2, 0);
				
				tmpVector[0] /= tmpVector[3];
				tmpVector[1] /= tmpVector[3];
				
				// From -1..1 to pixels: on a 480-pixel width, x = -0.5 gives -0.5 × 240 + 240 =
				// 120.
				item.bounds.left = tmpVector[0] * (screenWidth / 2) + (screenWidth / 2);
				// Y is flipped because view pixels grow downward: on an 800-pixel height, y = 0.5
				// gives 400 - 200 = 200.
				item.bounds.top = (screenHeight / 2) - tmpVector[1] * (screenHeight / 2);
				
				tmpVector[0] = item.bottomRight.x;
				tmpVector[1] = item.bottomRight.y;
				tmpVector[2] = 1f;
				tmpVector[3] = 1f;
				
				Matrix.multiplyMV(tmpVector2, 0, viewMatrix, 0, tmpVector, 0);
				Matrix.multiplyMV(tmpVector, 0, projectionMatrix, 0, tmpVector2, 0);
				
				tmpVector[0] /= tmpVector[3];
				tmpVector[1] /= tmpVector[3];
				
				item.bounds.right = tmpVector[0] * (screenWidth / 2) + (screenWidth / 2);
				item.bounds.bottom = (screenHeight / 2) - tmpVector[1] * (screenHeight / 2);
			}
		}
	}
	
	public final void setSequence(BoardSequence sequence) {
		this.sequence = sequence;
	}
	
	/**
	 * Stored as an ordinal; draw reads slot 10 plus this value.
	 */
	public final synchronized void setQuality(Quality quality) {
		this.quality = quality.ordinal();
	}
	
	/**
	 * Labels are created before any sizes are read, as quad widths and heights come from
	 * textRenderer; rebuildTrayVertices runs last because it needs the item positions and label
	 * ids set here.
	 */
	public final void init(GL10 gl) {
		Resources res = host.getResources();
		
		iconLoader.load(gl, res, R.drawable.menu_ticks);
		iconLoader.load(gl, res, R.drawable.menu_badge);
		iconLoader.load(gl, res, R.drawable.menu_footer);
		iconLoader.load(gl, res, R.drawable.exit_corner);
		iconLoader.load(gl, res, R.drawable.exit_corner_pressed);
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		paint.setTextSize(SMALL_TEXT_SIZE);
		paint.setTypeface(Typeface.createFromAsset(host.getAssets(), "mo.ttf"));
		paint.setColor(Color.WHITE);
		
		// Running count across rows becomes item.index, so the n-th non-null id is item n;
		// updateItemColors relies on walking in this same order.
		int itemCount = 0;
		
		for (int row = 0; row < BUTTON_IDS.length; row++) {
			if (BUTTON_IDS[row] == null) {
				continue;
			}
			
			itemsByRow[row] = new ArrayList<>();
			
			for (int n = 0; n < BUTTON_IDS[row].length; n++) {
				final Integer stringId = BUTTON_IDS[row][n];
				
				if (stringId == null) {
					continue;
				}
				
				final int gid = textRenderer.addResourceText(gl, res, stringId.intValue(), paint);
				final MenuItem item = new MenuItem(itemCount, stringId, gid, isEnabled(stringId.intValue()));
				itemsByRow[row].add(item);
				itemCount++;
			}
		}
		
		lowTexture = textRenderer.addResourceText(gl, res, R.string.quality_low, paint);
		mediumTexture = textRenderer.addResourceText(gl, res, R.string.quality_medium, paint);
		highTexture = textRenderer.addResourceText(gl, res, R.string.quality_high, paint);
		
		// Built while the paint is still at the small size, so digits match the item text.
		numberFont = new NumberFont(gl, textRenderer, paint, (byte) 0);
		
		paint.setTextSize(LARGE_TEXT_SIZE);
		titleTexture = textRenderer.addResourceText(gl, res, R.string.menu_title, paint);
		
		// Per item: 4 colors, 12 vertex ints, 8 texture ints and 6 indices; with 15 items that is
		// 60, 180, 120 and 90.
		colorBuffer = new IntArrayBuffer(itemCount * 4);
		
		final int[] vertices = new int[itemCount * 4 * 3];
		final int[] texCoords = new int[itemCount * 4 * 2];
		final short[] indices = new short[itemCount * 2 * 3];
		
		final int[] colorPtr = colorBuffer.data;
		int cindex = 0;
		
		for (int row = 0; row < BUTTON_IDS.length; row++) {
			if (BUTTON_IDS[row] == null) {
				continue;
			}
			
			// items stack downward from the top edge; a null entry leaves a gap of 0.2
			float y = 1f;
			
			for (int i = 0, j = 0; i < BUTTON_IDS[row].length; i++) {
				if (BUTTON_IDS[row][i] == null) {
					// Skipping a null id lowers the next item by 0.2 units.
					y -= 0.2f;
					continue;
				}
				
				final MenuItem item = (MenuItem) itemsByRow[row].get(j++);
				
				// compute dimension (in world space)
				float width = 2.7f * textRenderer.getWidth(item.textId) / REFERENCE_WIDTH;
				float height = 2.7f * textRenderer.getHeight(item.textId) / REFERENCE_WIDTH;
				
				int left = GlUtil.floatToFixed(-1f);
				int top = GlUtil.floatToFixed(y);
				int right = GlUtil.floatToFixed(-1f + width);
				int bottom = GlUtil.floatToFixed(y - height);
				
				// These are face coordinates before the quad is placed on a face; setViewSize and
				// the tray code read them.
				item.topLeft.set(-1f, y);
				// Face coordinates before the quad is placed on a face; row 3's value items later
				// get bottomRight.x = 1.
				item.bottomRight.set(width + -1f, y - height);
				
				textRenderer.getTexCoords(item.textId, texCoords, item.index * 4 * 2);
				
				// generate the vertex coordinates on the face of this row
				int vindex = item.index * 4 * 3;
				// Maps face coordinates onto a cube face: row 0 on z = +1, row 1 on x = +1 with z
				// = -x, row 2 on x = -1 with z = x, row 3 on y = -1 with face y as z, row 4 on y =
				// +1 with z = -y. A row 5 entry reaches the default and throws.
				switch (row) {
				case 0:
					vertices[vindex++] = left;
					vertices[vindex++] = top;
					vertices[vindex++] = GlUtil.FIXED_ONE;
					
					vertices[vindex++] = right;
					vertices[vindex++] = top;
					vertices[vindex++] = GlUtil.FIXED_ONE;
					
					vertices[vindex++] = left;
					vertices[vindex++] = bottom;
					vertices[vindex++] = GlUtil.FIXED_ONE;
					
					vertices[vindex++] = right;
					vertices[vindex++] = bottom;
					vertices[vindex++] = GlUtil.FIXED_ONE;
					break;
				
				case 1:
					vertices[vindex++] = GlUtil.FIXED_ONE;
					vertices[vindex++] = top;
					vertices[vindex++] = -left;
					
					vertices[vindex++] = GlUtil.FIXED_ONE;
					vertices[vindex++] = top;
					vertices[vindex++] = -right;
					
					vertices[vindex++] = GlUtil.FIXED_ONE;
					vertices[vindex++] = bottom;
					vertices[vindex++] = -left;
					
					vertices[vindex++] = GlUtil.FIXED_ONE;
					vertices[vindex++] = bottom;
					vertices[vindex++] = -right;
					break;
				
				case 2:
					vertices[vindex++] = -GlUtil.FIXED_ONE;
					vertices[vindex++] = top;
					vertices[vindex++] = left;
					
					vertices[vindex++] = -GlUtil.FIXED_ONE;
					vertices[vindex++] = top;
					vertices[vindex++] = right;
					
					vertices[vindex++] = -GlUtil.FIXED_ONE;
					vertices[vindex++] = bottom;
					vertices[vindex++] = left;
					
					vertices[vindex++] = -GlUtil.FIXED_ONE;
					vertices[vindex++] = bottom;
					vertices[vindex++] = right;
					break;
				
				case 3:
					vertices[vindex++] = left;
					vertices[vindex++] = -GlUtil.FIXED_ONE;
					vertices[vindex++] = top;
					
					vertices[vindex++] = right;
					vertices[vindex++] = -GlUtil.FIXED_ONE;
					vertices[vindex++] = top;
					
					vertices[vindex++] = left;
					vertices[vindex++] = -GlUtil.FIXED_ONE;
					vertices[vindex++] = bottom;
					
					vertices[vindex++] = right;
					vertices[vindex++] = -GlUtil.FIXED_ONE;
					vertices[vindex++] = bottom;
					break;
				
				case 4:
					vertices[vindex++] = left;
					vertices[vindex++] = GlUtil.FIXED_ONE;
					vertices[vindex++] = -top;
					
					vertices[vindex++] = right;
					vertices[vindex++] = GlUtil.FIXED_ONE;
					vertices[vindex++] = -top;
					
					vertices[vindex++] = left;
					vertices[vindex++] = GlUtil.FIXED_ONE;
					vertices[vindex++] = -bottom;
					
					vertices[vindex++] = right;
					vertices[vindex++] = GlUtil.FIXED_ONE;
					vertices[vindex++] = -bottom;
					break;
				
				default:
					throw new RuntimeException();
				}
				
				// Next item sits 10% of this label's height lower: a 40-pixel label is 0.3375
				// units tall, so y drops about 0.371.
				y -= 1.1f * height;
				
				final int color = item.enabled ? WHITE.getPackedNative() : GRAY.getPackedNative();
				
				colorPtr[cindex++] = color;
				colorPtr[cindex++] = color;
				colorPtr[cindex++] = color;
				colorPtr[cindex++] = color;
			}
		}
		
		int iindex = 0;
		
		for (int i = 0; i < itemCount; i++) {
			// Quad vertices are stored top-left, top-right, bottom-left, bottom-right, giving
			// triangles (0, 2, 1) and (1, 2, 3). draw reuses the first 6 and the first 18
			// entries for the single label quads and the three toggle quads.
			final int mark = i * 4;
			
			indices[iindex++] = (short) (mark);
			indices[iindex++] = (short) (mark + 2);
			indices[iindex++] = (short) (mark + 1);
			
			indices[iindex++] = (short) (mark + 1);
			indices[iindex++] = (short) (mark + 2);
			indices[iindex++] = (short) (mark + 3);
		}
		
		vertexBuffer = GlUtil.toIntBuffer(vertices);
		
		texCoordBuffer = GlUtil.toIntBuffer(texCoords);
		
		indexBuffer = GlUtil.toShortBuffer(indices);
		
		colorBuffer.update();
		
		rebuildTrayVertices();
	}
	
	/**
	 * Synchronized with onTouch so the touch point and touchActive are read as a pair. A frame
	 * first resolves input or steps the rotation, then sets alpha from the intro and fade-out
	 * timers, recolors the items and draws the 2D sprites, the cube and the exit corner.
	 */
	public final synchronized boolean draw(GL10 gl, int surfaceWidth, int surfaceHeight, long currentTime) {
		float elapsed = (currentTime - lastFrameTime) / 1000f;
		
		lastFrameTime = currentTime;
		
		// 120 degrees per second, so a 90-degree turn takes 0.75 s; at 16 ms frames each step is
		// about 1.9 degrees.
		float rotationSpeed = 120.0f * elapsed;
		
		// Read before a dismiss resets currentRow; activeRotation is then set, so this frame does
		// no hit tests with it.
		final ArrayList row = itemsByRow[currentRow];
		
		// rotate back to the first row
		if (dismissing) {
			// Only the top pool entry is turned back, and the pool must not be empty here.
			activeRotation = (Offset) rotationPool.peek();
			activeRotation.target = 0f;
			currentRow = 0;
			dismissing = false;
		}
		
		// Taps are handled only while the cube is idle; a release during a turn is dropped,
		// because touchActive is already false once the turn ends.
		if (activeRotation == null) {
			MenuItem clickedItem = null;
			
			// find the previously selected item, could be none at all
			for (int i = row.size() - 1; i >= 0; i--) {
				final MenuItem item = (MenuItem) row.get(i);
				
				if (item.selected) {
					clickedItem = item;
					break;
				}
			}
			
			// While a finger is down, selection follows it: the item under the finger turns blue
			// and a sound plays on each change.
			if (touchActive) {
				MenuItem hoverItem = null;
				
				for (int i = row.size() - 1; i >= 0; i--) {
					final MenuItem item = (MenuItem) row.get(i);
					
					// bounds are in screen pixels from setViewSize, so it must have run for the
					// current surface size.
					if (item.bounds.contains(touchPoint.x, touchPoint.y)) {
						hoverItem = item;
						break;
					}
				}
				
				// check if items changed
				if (clickedItem != hoverItem) {
					if (clickedItem != null) {
						clickedItem.selected = false;
						clickedItem.changeTime = currentTime;
					}
					
					if (hoverItem != null) {
						SoundManager.getInstance().play(R.raw.menu_select, 0.8f, 0.8f);
						
						hoverItem.selected = true;
						hoverItem.changeTime = currentTime;
					}
				}
			} else if (clickedItem != null) {
				// On release the selected item is acted on; a disabled item is only deselected.
				if (clickedItem.enabled) {
					// skip the sound if the item was selected only a moment ago
					if (currentTime - clickedItem.changeTime > 600) {
						SoundManager.getInstance().play(R.raw.menu_select, 0.8f, 0.8f);
					}
					
					host.vibrate(40);
					
					// Play and Options change the row and turn the cube, the toggles flip and
					// report to the host, and most other entries drop the touch listener before
					// handing control to the host.
					switch (clickedItem.stringId) {
					case R.string.menu_play:
						currentRow = 1;
						updateItemColors();
						// Row 1 is reached by turning -90 degrees about y, row 3 by -90 about x.
						startRotation(2, -90f);
						break;
					
					case R.string.menu_options:
						currentRow = 3;
						startRotation(1, -90f);
						break;
					
					case R.string.menu_achievements:
						host.setTouchListener(null);
						host.openDashboard();
						break;
					
					case R.string.menu_help:
						host.setTouchListener(null);
						host.showHelp();
						break;
					
					case R.string.menu_editor:
						host.setTouchListener(null);
						host.openEditor();
						break;
					
					case R.string.menu_quality:
						host.setTouchListener(null);
						host.showQualityDialog();
						break;
					
					case R.string.menu_sensitivity:
						host.setTouchListener(null);
						host.showSensitivityDialog();
						break;
					
					case R.string.menu_sound:
						clickedItem.checked = !clickedItem.checked;
						
						host.setSoundEnabled(clickedItem.checked);
						
						updateToggleTexCoords(clickedItem, true);
						break;
					
					case R.string.menu_slide:
						clickedItem.checked = !clickedItem.checked;
						
						host.setSlideEnabled(clickedItem.checked);
						
						updateToggleTexCoords(clickedItem, true);
						break;
					
					case R.string.menu_vibrate:
						clickedItem.checked = !clickedItem.checked;
						
						host.setVibrateEnabled(clickedItem.checked);
						
						updateToggleTexCoords(clickedItem, true);
						break;
					
					case R.string.menu_levels:
						host.setTouchListener(null);
						host.showLevels();
						break;
					
					case R.string.menu_online_levels:
						host.setTouchListener(null);
						host.showOnlineLevels();
						break;
					
					case R.string.menu_my_levels:
						host.setTouchListener(null);
						host.showMyLevels();
						break;
					
					case R.string.menu_endless:
						host.setTouchListener(null);
						host.startEndless();
						break;
					
					case R.string.menu_tiles:
						host.showTiles();
						break;
					
					default:
						break;
					}
				}
				
				// Setting changeTime makes the item fade from blue to white over the next 220 ms.
				clickedItem.selected = false;
				clickedItem.changeTime = currentTime;
			}
		} else {
			// Steps toward the target and clamps on arrival; clearing activeRotation lets the next
			// frame take input. From 0 to -90 at about 2 degrees per frame that is 45 frames.
			final Offset rotation = activeRotation;
			
			// ensure that the rotation moves in the correct direction
			if (rotation.target > rotation.angle) {
				rotation.angle = rotationSpeed + rotation.angle;
				
				if (rotation.angle >= rotation.target) {
					rotation.angle = rotation.target;
					
					activeRotation = null;
					
					// if this rotation was reduced to 0, recycle it
					if (0f == rotation.angle) {
						// Only an entry that ends at 0 is removed, so an open row keeps its -90
						// entry, which draw goes on applying.
						rotationPool.pop();
					}
				}
			} else {
				rotation.angle -= rotationSpeed;
				
				if (rotation.angle <= rotation.target) {
					rotation.angle = rotation.target;
					
					activeRotation = null;
					
					// if this rotation was reduced to 0, recycle it
					if (0f == rotation.angle) {
						rotationPool.pop();
					}
				}
			}
		}
		
		// once a destination was assigned, start fading out
		if (sequence != null && !closeRequested) {
			// Latched once; only reset clears it.
			closeRequested = true;
			fadeStartTime = currentTime;
		}
		
		float alpha = 1f;
		
		// check if need to fire intro animation
		if (introPending) {
			// First draw after construction or reset: a y-axis turn from 90 back to 0, which takes
			// 0.75 s and is removed on arrival, while alpha ramps from 0 to 1 over 1000 ms (0.25
			// at 250 ms).
			if (openTime < 0) {
				openTime = currentTime;
				startRotation(2, 0f);
				// Set after startRotation, which starts a new entry at 0.
				activeRotation.angle = 90.0f;
			}
			
			// intro animation takes one second to complete
			if (currentTime - openTime > 1000) {
				introPending = false;
			} else {
				alpha = (currentTime - openTime) / 1000f;
			}
		}
		
		// Fade-out overrides the intro alpha: 0.6 at 400 ms; after 1000 ms draw returns false
		// without drawing.
		if (closeRequested) {
			if (currentTime - fadeStartTime > 1000) {
				return false;
			}
			
			alpha = 1f - (currentTime - fadeStartTime) / 1000f;
		}
		
		// White and gray with this frame's alpha, worked out once for all items.
		colorTween.set(WHITE.getR(), WHITE.getG(), WHITE.getB(), alpha);
		final int fadeInWhite = colorTween.getPackedNative();
		colorTween.set(GRAY.getR(), GRAY.getG(), GRAY.getB(), alpha);
		final int disabledColor = colorTween.getPackedNative();
		
		final int[] colorPtr = colorBuffer.data;
		
		// now animate the items
		for (int rowIndex = 0; rowIndex < BUTTON_IDS.length; rowIndex++) {
			if (itemsByRow[rowIndex] == null) {
				continue;
			}
			
			final ArrayList rowItems = itemsByRow[rowIndex];
			
			for (int n = rowItems.size() - 1; n >= 0; n--) {
				final MenuItem item = (MenuItem) rowItems.get(n);
				// Matches the layout of four colors per item written in init.
				final int mark = item.index * 4;
				
				int color;
				
				if (item.enabled) {
					if (item.selected) {
						color = BLUE.getPackedNative();
					} else {
						// A recently deselected item blends from blue to white: at 110 ms the
						// ratio is 0.5.
						if (currentTime - item.changeTime < 220) {
							float ratio = (currentTime - item.changeTime) / 220f;
							
							Color4Fixed.interpolate(BLUE, WHITE, ratio, colorTween);
							
							colorTween.setAlpha(alpha);
							
							color = colorTween.getPackedNative();
						} else {
							color = fadeInWhite;
						}
					}
				} else {
					color = disabledColor;
				}
				
				colorPtr[mark] = color;
				colorPtr[mark + 1] = color;
				colorPtr[mark + 2] = color;
				colorPtr[mark + 3] = color;
			}
		}
		
		colorBuffer.update();
		
		// Screen pixels per reference pixel, used for the 2D sprites, the title and the corner.
		float scale = surfaceWidth / REFERENCE_WIDTH;
		
		gl.glClearColor(0f, 0f, 0f, 1f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		
		gl.glColor4f(1f, 1f, 1f, alpha);
		
		gl.glShadeModel(GL10.GL_FLAT);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		
		// Pixel-space projection with y up, for the footer, badge and title.
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(0, surfaceWidth, 0, surfaceHeight, 0, 1);
		
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		
		GlUtil.drawTexture(gl, iconLoader.get(R.drawable.menu_footer), (int) (-52 * scale), (int) (10 * scale), (int) (256 * scale), (int) (32 * scale), iconLoader.getTexture(R.drawable.menu_footer).getCrop()
				);
		
		GlUtil.drawTexture(gl, iconLoader.get(R.drawable.menu_badge), surfaceWidth - (int) (128 * scale), 0, (int) (128 * scale), (int) (64 * scale), iconLoader.getTexture(
				R.drawable.menu_badge).getCrop());
		
		textRenderer.beginDraw(gl, surfaceWidth, surfaceHeight);
		textRenderer.drawLabelScaled(gl, surfaceWidth / 2, surfaceHeight - 1f * scale * textRenderer.getHeight(titleTexture), scale, LabelMaker.Anchor.CENTER, titleTexture);
		textRenderer.endDraw(gl);
		
		gl.glViewport(0, 0, surfaceWidth, surfaceHeight);
		gl.glEnable(GL10.GL_BLEND);
		
		// switch to 3D mode and draw the button tray
		
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glViewport(0, 0, surfaceWidth, surfaceHeight);
		
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		GlMatrixUtil.setPerspective(gl, 90f, (float) surfaceWidth / surfaceHeight, 0.2f, 10.2f);
		
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		GlMatrixUtil.lookAt(gl, 0f, 0.15f, 3f, 0f, 0.15f);
		
		// Each pool entry multiplies onto the modelview, so the cube's pose combines all kept
		// rotations.
		for (int n = rotationPool.size() - 1; n >= 0; n--) {
			final Offset rotation = (Offset) rotationPool.get(n);
			
			switch (rotation.axis) {
			case 1: // x axis
				gl.glRotatef(rotation.angle, 1f, 0f, 0f);
				break;
			
			case 2: // y axis
				gl.glRotatef(rotation.angle, 0f, 1f, 0f);
				break;
			
			case 3: // z axis
				gl.glRotatef(rotation.angle, 0f, 0f, 1f);
				break;
			
			default:
				break;
			}
		}
		
		gl.glEnable(GL10.GL_TEXTURE_2D);
		
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textRenderer.getTextureId());
		
		gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, texCoordBuffer);
		gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, colorBuffer.buffer);
		
		// All item quads in one call, colored per vertex from colorBuffer.
		gl.glDrawElements(GL10.GL_TRIANGLES, indexBuffer.capacity(), GL10.GL_UNSIGNED_SHORT, indexBuffer);
		
		// Without the color array, the value labels and toggles take the single color set by
		// glColor4f.
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		
		gl.glColor4f(GRAY.getR(), GRAY.getG(), GRAY.getB(), alpha);
		
		// The first 6 indices reference vertices 0 to 3, exactly one stand-alone label quad; the
		// label texture bound above is still in use.
		if (vertexArrays[sensitivity] != null) {
			gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertexArrays[sensitivity]);
			gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, texCoordArrays[sensitivity]);
			gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, indexBuffer);
		}
		
		// quality must be a valid Quality ordinal, or this slot is null or out of range.
		gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertexArrays[quality + 10]);
		gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, texCoordArrays[quality + 10]);
		gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, indexBuffer);
		
		gl.glVertexPointer(3, GL10.GL_FIXED, 0, sideVertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, toggleTexCoords.buffer);
		gl.glColor4f(WHITE.getR(), WHITE.getG(), WHITE.getB(), alpha);
		
		// Bound only after the value labels are drawn, as those use the label texture.
		iconLoader.bind(gl, R.drawable.menu_ticks);
		gl.glDrawElements(GL10.GL_TRIANGLES, (6 + 6 + 6), GL10.GL_UNSIGNED_SHORT, indexBuffer);
		
		// the corner button fires once the touch is released over it
		float xSize = CORNER_WIDTH * scale;
		float ySize = CORNER_HEIGHT * scale;
		
		// Bottom-left origin, matching the pixel projection set below.
		int x = surfaceWidth - (int) (xSize);
		int y = surfaceHeight - (int) (ySize);
		
		if (touchActive) {
			// Touch y is flipped into the same space: at 800 pixels high with scale 2, y is 662,
			// and a touch at 100 gives 700, inside the corner. NaN from a cancel fails both tests.
			cornerPressed = touchPoint.x >= x && ((surfaceHeight - touchPoint.y) >= y);
		} else {
			if (cornerPressed) {
				// The exit fires on the first frame after a release that ends with the corner
				// pressed.
				host.exitGame();
			}
			
			cornerPressed = false;
		}
		
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(0, surfaceWidth, 0, surfaceHeight, 0, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		
		gl.glEnable(GL10.GL_BLEND);
		
		gl.glColor4f(1f, 1f, 1f, 0.9f * alpha);
		
		GlUtil.drawTexture(gl, iconLoader.get(cornerPressed ? R.drawable.exit_corner_pressed : R.drawable.exit_corner), x, y, (int) xSize, (int) ySize, CORNER_CROP);
		
		return true;
	}
	
	/**
	 * Consumes back only when the intro is done and a row other than 0 is showing; during fade-out
	 * it still consumes it but starts no turn. The turn itself happens on the next draw.
	 */
	public final synchronized boolean onBackPressed() {
		boolean result = false;
		
		if (!introPending && currentRow != 0) {
			result = true;
			
			if (!closeRequested) {
				dismissing = true;
			}
		}
		
		return result;
	}
	
	public final BoardSequence getSequence() {
		return sequence;
	}
	
	/**
	 * The game has taken the chosen sequence: the overlay lets go of it. It stays faded out
	 * until reset.
	 */
	public final void onGameStarted() {
		sequence = null;
	}
	
	/**
	 * Next draw replays the intro, as openTime is -1 again, and the cleared pool makes the intro
	 * start a fresh entry.
	 */
	final void reset() {
		closeRequested = false;
		
		introPending = true;
		
		openTime = -1;
		
		activeRotation = null;
		
		rotationPool.clear();
		
		currentRow = 0;
		
		sequence = null;
		
		dismissing = false;
		
		touchActive = false;
	}
	
	@Override
	public final synchronized boolean onTouch(View v, MotionEvent event) {
		// Touches are ignored during the intro and the fade-out; every event is reported as
		// handled.
		if (!closeRequested && !introPending) {
			touchPoint.x = event.getX();
			touchPoint.y = event.getY();
			// Lifting the last finger ends the touch, and the next frame treats it as a release
			// over whatever item was last selected. A cancelled touch goes on nowhere, so the next
			// frame lets go of the item and the corner without a release.
			if (MotionEvent.ACTION_CANCEL == event.getActionMasked()) {
				touchPoint.set(Float.NaN, Float.NaN);
			}
			touchActive = MotionEvent.ACTION_UP != event.getActionMasked();
		}
		
		return true;
	}
}
