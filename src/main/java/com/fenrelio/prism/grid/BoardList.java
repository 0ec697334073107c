/*
 * Keeps boards in a list with a cursor that starts at the first board and only moves forward;
 * subclasses supply canPlace and place.
 */
package com.fenrelio.prism.grid;

import java.util.ArrayList;

public abstract class BoardList implements BoardSequence {
    private int index;
    protected ArrayList boards;

    public BoardList(Board ... initialBoards) {
        index = 0;
        boards = new ArrayList();
        for (Board b : initialBoards) {
            boards.add(b);
        }
    }

    /**
     * Matches by identity, not equals, and throws if the board is absent.
     */
    public int indexOf(Board level) {
        for (int i = boards.size() - 1; i >= 0; --i) {
            if (level == boards.get(i)) return i;
        }
        throw new RuntimeException();
    }

    public final Board current() {
        return (Board) boards.get(index);
    }

    /**
     * Advances the cursor before reading, so call hasNext first; past the end, the list throws.
     */
    public final Board next() {
        return (Board) boards.get(++index);
    }

    public final boolean hasNext() {
        return boards.size() > index + 1;
    }

}
