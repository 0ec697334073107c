/*
 * Runs the level editor screen, with the LevelView board editing the LevelData in currentLevel.
 * Board changes and menu actions call refresh, which writes a named level with valid segments to
 * levelFile and then updates the title, the undo button and the board. Replacing the level goes
 * through pendingFile, which replaceLevel sets and discardChanges loads, with a question first
 * when the board has unsaved changes. Testing writes the level to a private file and starts Main
 * with its name; uploading runs on a LevelUploadThread whose result comes back to uploadHandler on
 * the main thread.
 */
package com.fenrelio.prism.editor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;

import com.fenrelio.prism.Main;
import com.fenrelio.prism.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The level editor. A level with a name is written to its file in the levels folder after every
 * change; a level without one is only kept until it is saved with a name, or discarded.
 */
public final class Editor extends Activity {
	/**
	 * Private file name that testLevel writes and passes to Main, so each test overwrites the
	 * previous one.
	 */
	static final String TEST_FILE = "editor_test.p3dl";

	/**
	 * tileAdapter feeds the tile choice dialog with names and labels; the toolbox grid gets its
	 * own icons-only adapter.
	 */
	TileAdapter tileAdapter;
	LevelView levelView;
	LevelData currentLevel;
	boolean toolboxOpen;
	Animation toolboxHideAnimation;
	private Animation toolboxShowAnimation;
	private View toolbox;
	private ImageButton toolButton, undoButton;
	private TileType previousTool = TileType.BLOCK;
	/**
	 * levelFile is where refresh writes, null until a named level is first written; pendingFile is
	 * the file discardChanges loads next, null for a new level.
	 */
	private File levelFile, pendingFile;
	private LevelListAdapter levelList;
	/**
	 * Bound to the main looper, so the upload thread's result message runs uploadDone on the UI
	 * thread.
	 */
	private final Handler uploadHandler = new Handler(Looper.getMainLooper(), this::uploadDone);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editor);
		enterFullScreenMode();
		tileAdapter = new TileAdapter(this, false);
		levelList = new LevelListAdapter(this);
		levelView = (LevelView) findViewById(R.id.editor_board);
		toolbox = findViewById(R.id.editor_toolbox);
		// Black with alpha 0xe0, so the board shows faintly behind the open toolbox.
		toolbox.setBackgroundColor(0xe0000000);
		toolButton = (ImageButton) findViewById(R.id.editor_tool);
		undoButton = (ImageButton) findViewById(R.id.editor_undo);
		ImageButton toggle = (ImageButton) findViewById(R.id.editor_toolbox_button);

		toolboxShowAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		toolboxHideAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		toolboxShowAnimation.setAnimationListener(new FadeOutListener(this, toolbox, toggle));
		toolboxHideAnimation.setAnimationListener(new FadeOutListener(this, toolbox, toggle));

		GridView tiles = (GridView) findViewById(R.id.editor_tiles);
		tiles.setAdapter(new TileAdapter(this, true));
		tiles.setOnItemClickListener(new TileItemClickListener(this));
		toggle.setOnClickListener(new ToggleButtonListener(this, toggle));
		findViewById(R.id.editor_wall).setOnClickListener(new WallButtonListener(this));
		findViewById(R.id.editor_eraser).setOnClickListener(new EmptyButtonListener(this));
		toolButton.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle(R.string.editor_choose_tile)
			.setAdapter(tileAdapter, new ChoiceClickListener(this))
			.setOnCancelListener(new EditorDismissListener(this)).show());
		undoButton.setOnClickListener(new UndoButtonListener(this, undoButton));
		findViewById(R.id.editor_test).setOnClickListener(new TestLevelListener(this));

		// pendingFile is still null here, so the editor starts with a new empty level.
		discardChanges();
	}

	void enterFullScreenMode() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	void openToolbox() {
		toolboxOpen = true;
		// The board is disabled while the toolbox is open, so its onTouchEvent ignores touches.
		levelView.setEnabled(false);
		toolbox.setVisibility(View.VISIBLE);
		toolbox.startAnimation(toolboxShowAnimation);
	}

	void closeToolbox() {
		// The flag keeps the hide animation from starting a second time on a closed toolbox.
		if (toolboxOpen) {
			toolboxOpen = false;
			toolbox.startAnimation(toolboxHideAnimation);
		}
	}

	void setTool(TileType tool) {
		levelView.setTool(tool);
		toolButton.setImageResource(tool.iconRes);
	}

	/** Picked from the toolbox's icons, so it is named. */
	void selectTool(TileType tool) {
		setTool(tool);
		Toast.makeText(this, getString(R.string.editor_tool_hint, getString(tool.nameRes),
			getString(tool.labelRes)), Toast.LENGTH_SHORT).show();
	}

	/** The eraser toggles: picked again, it gives back the tool it replaced. */
	void selectEraser(TileType eraser) {
		TileType tool = levelView.getTool();
		if (tool == eraser) {
			setTool(previousTool);
		} else {
			previousTool = tool;
			setTool(eraser);
		}
	}

	/** Writes a named level whose segments are all valid (the game can't read an invalid one). */
	void refresh() {
		LevelData level = currentLevel;
		if (level.getTitle() != null && level.segmentsValid()) {
			try {
				// The level is serialized to memory first, so if save throws, the file on disk is
				// never opened or truncated.
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				level.save(data);
				// The file is named from the level ID once and kept, so a later rename still
				// writes the same file.
				if (levelFile == null) {
					levelFile = new File(LevelFileAdapter.getLevelsDir(), level.getLevelId() + ".p3dl");
				}
				try (OutputStream out = new FileOutputStream(levelFile)) {
					out.write(data.toByteArray());
				}
				// Only a completed write clears changed; an unnamed or invalid level stays marked
				// as changed.
				levelView.changed = false;
			} catch (IOException e) {
				message(getString(R.string.editor_save_failed));
			}
		}
		// Runs whether or not anything was written, so the title and undo button always follow the
		// board.
		showState();
	}

	/** Save from the save dialog: a level that can't be written for its invalid segments asks to clear them. */
	void save() {
		refresh();
		// refresh skipped the write in this case, so the clear question is asked instead.
		if (!currentLevel.segmentsValid()) {
			question(R.string.editor_clear_question, new ClearLevelClickListener(this));
		}
	}

	private void showState() {
		String title = currentLevel.getTitle();
		setTitle(title == null ? getString(R.string.editor_untitled) : title);
		undoButton.setEnabled(levelView.canUndo());
		levelView.invalidate();
	}

	/** Replaces the level by the one in pendingFile, or by a new one when that is null. */
	void discardChanges() {
		LevelData level = new LevelData();
		if (pendingFile != null) {
			try {
				FileInputStream in = new FileInputStream(pendingFile);
				try {
					level.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				// The return leaves the current level and levelFile as they were when the file
				// can't be read.
				message(getString(R.string.editor_open_failed));
				return;
			}
		}
		currentLevel = level;
		// The loaded file becomes the write target, so refresh overwrites the opened file; a new
		// level has none until it gets a name.
		levelFile = pendingFile;
		levelView.setLevel(level);
		setTool(levelView.getTool());
		showState();
	}

	private void replaceLevel(File file) {
		// Stored so discardChanges can load it; with unsaved changes the user is asked first.
		pendingFile = file;
		if (levelView.changed) {
			question(R.string.editor_discard, new ConfirmDiscardListener(this));
		} else {
			discardChanges();
		}
	}

	/** Refuses a level the game can't play, with the reason; true when it can be played. */
	private boolean checkLevel(LevelData level) {
		if (!level.hasStartAndFinish()) {
			message(getString(R.string.editor_no_start_finish));
			return false;
		}
		if (!level.segmentsValid()) {
			question(R.string.editor_clear_question, new ClearLevelClickListener(this));
			return false;
		}
		return true;
	}

	void testLevel(LevelData level) {
		if (!checkLevel(level)) {
			return;
		}
		// The title is kept so an untitled level can be written under a placeholder name for the
		// test, then restored in finally even when writing fails.
		String title = level.title;
		try {
			if (title == null) {
				level.title = getString(R.string.editor_untitled);
			}
			OutputStream out = openFileOutput(TEST_FILE, MODE_PRIVATE);
			level.save(out);
			out.close();
		} catch (IOException e) {
			message(getString(R.string.editor_save_failed));
			return;
		} finally {
			level.title = title;
		}
		// Main gets only the private file name; it reads the level from that file.
		startActivity(new Intent(this, Main.class).putExtra(Main.EXTRA_TEST_LEVEL, TEST_FILE));
	}

	private boolean uploadDone(Message msg) {
		// what equal to 1 means success; any other value formats arg1 into the failure message.
		message(1 == msg.what ? getString(R.string.editor_uploaded)
			: getString(R.string.editor_upload_failed, msg.arg1));
		return true;
	}

	private void message(String text) {
		new AlertDialog.Builder(this).setMessage(text)
			.setPositiveButton(R.string.button_ok, new EditorOkClickListener(this))
			.setOnCancelListener(new EditorCancelListener(this)).show();
	}

	private void question(int text, DialogInterface.OnClickListener yes) {
		new AlertDialog.Builder(this).setMessage(text).setPositiveButton(R.string.button_ok, yes)
			.setNegativeButton(android.R.string.cancel, new EditorOkClickListener(this))
			.setOnCancelListener(new EditorCancelListener(this)).show();
	}

	/**
	 * The chosen value is read back with progress from the dialog that the OK listener receives.
	 */
	private void seekBarDialog(int title, int progress, DialogInterface.OnClickListener ok) {
		View view = getLayoutInflater().inflate(R.layout.editor_seekbar, null);
		((SeekBar) view.findViewById(R.id.seek_bar)).setProgress(progress);
		new AlertDialog.Builder(this).setTitle(title).setView(view)
			.setPositiveButton(R.string.button_ok, ok)
			.setNegativeButton(android.R.string.cancel, new EditorOkClickListener(this))
			.setOnCancelListener(new EditorCancelListener(this)).show();
	}

	/**
	 * Works because the seek bar belongs to the dialog's content view.
	 */
	private static int progress(DialogInterface dialog) {
		return ((SeekBar) ((Dialog) dialog).findViewById(R.id.seek_bar)).getProgress();
	}

	private void saveDialog() {
		LevelData level = currentLevel;
		View view = getLayoutInflater().inflate(R.layout.editor_save, null);
		EditText name = (EditText) view.findViewById(R.id.save_editor_name);
		EditText author = (EditText) view.findViewById(R.id.save_editor_author);
		name.setText(level.getTitle());
		author.setText(level.getAuthor());
		// A value of -1 leaves the par field empty.
		if (level.getLevel() != -1) {
			((EditText) view.findViewById(R.id.save_editor_par)).setText(String.valueOf(level.getLevel()));
		}
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.editor_save).setView(view)
			.setPositiveButton(R.string.editor_save, new SaveLevelClickListener(this, name, author, level, view))
			.setNegativeButton(android.R.string.cancel, new EditorOkClickListener(this))
			.setOnCancelListener(new EditorCancelListener(this)).show();
		NameTextWatcher watcher = new NameTextWatcher(this, author, level, dialog);
		name.addTextChangedListener(watcher);
		// Called once by hand, so the watcher sees the initial name and not only later edits.
		watcher.onTextChanged(name.getText(), 0, 0, 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.editor, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (R.id.editor_new == id) {
			// null asks for a new, empty level.
			replaceLevel(null);
		} else if (R.id.editor_open == id) {
			// Reloaded on every open, so level files added since the last open are listed.
			levelList.reload();
			if (levelList.isEmpty()) {
				message(getString(R.string.editor_no_levels));
			} else {
				new AlertDialog.Builder(this).setTitle(R.string.editor_open)
					.setAdapter(levelList, (d, which) -> replaceLevel((File) levelList.getLevel(which).source))
					.setOnCancelListener(new EditorDismissListener(this)).show();
			}
		} else if (R.id.editor_save == id) {
			saveDialog();
		} else if (R.id.editor_zoom == id) {
			// The seek bar starts at (zoom - 0.5) * 100, so zoom 1.0 shows 50 and zoom 0.5 shows
			// 0.
			seekBarDialog(R.string.editor_zoom, Math.round((levelView.getZoom() - 0.5f) * 100),
				new ZoomSeekBarClickListener(this));
		} else if (R.id.editor_randomize == id) {
			// changed is set before refresh, so an unnamed result still counts as unsaved.
			seekBarDialog(R.string.editor_randomize, 50, (d, which) -> {
				currentLevel.randomize(progress(d));
				levelView.changed = true;
				refresh();
			});
		} else if (R.id.editor_generate == id) {
			seekBarDialog(R.string.editor_generate, 50, (d, which) -> {
				// Generates from row 0 across all the rows the board shows, margin included.
				currentLevel.generate(0, levelView.getRows(), progress(d));
				levelView.changed = true;
				refresh();
			});
		} else if (R.id.editor_clear == id) {
			question(R.string.editor_clear_question, new ClearLevelClickListener(this));
		} else if (R.id.editor_upload == id) {
			// Uploading needs a title, which is checked before start, finish and segments.
			if (currentLevel.getTitle() == null) {
				message(getString(R.string.editor_save_first));
			} else if (checkLevel(currentLevel)) {
				new LevelUploadThread(this, uploadHandler, currentLevel).start();
			}
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// Unsaved changes are confirmed through a question before leaving.
		if (levelView.changed) {
			question(R.string.editor_discard, new ExitDialogListener(this));
		} else {
			finish();
		}
	}
}
