/*
 * Contract for stepping through boards in order, locating a board, and checking or performing its
 * placement in a slot.
 */
package com.fenrelio.prism.grid;

/**
 * Level progression
 */
public interface BoardSequence {

    public int indexOf(Board level);
    
    public Board current();
    
    public boolean hasNext();
    
    public Board next();
    
    public boolean canPlace(Board level, int slot);
    
    public void place(Board level, int slot);
    
}
