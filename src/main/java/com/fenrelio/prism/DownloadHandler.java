package com.fenrelio.prism;

import com.fenrelio.prism.grid.BoardList;
import com.fenrelio.prism.grid.ScrollingBoard;

/**
 * Board list of the endless board. It does not place boards itself; place hands the score to the
 * activity.
 */
final class DownloadHandler extends BoardList {

    private Main activity;

    public DownloadHandler(Main activity) {
        super(new ScrollingBoard());
        this.activity = activity;
    }

    @Override
    public final int indexOf(com.fenrelio.prism.grid.Board board) {
        super.indexOf(board);
        // Always reports -2, whatever super returns.
        return -2;
    }

    @Override
    public final boolean canPlace(com.fenrelio.prism.grid.Board board, int position) {
        // Always throws when called.
        throw new RuntimeException();
    }

    @Override
    public final void place(com.fenrelio.prism.grid.Board board, int score) {
        super.indexOf(board);

        activity.submitEndlessScore("p3dinf", score);
    }
}
