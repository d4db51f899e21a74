/*
 * FILL_MAX_HEIGHT constraint bound only by height. Width is -1, the same value the shared
 * SizeConstraint constants return for a dimension they do not set.
 */
package com.bridatra.touiteur.pictures;

public final class SizeConstraintFillWithMaxHeight implements SizeConstraint {
    private final int fillHeight;

    public SizeConstraintFillWithMaxHeight(int fillHeight) {
        this.fillHeight = fillHeight;
    }
    
    @Override
    public SizeConstraint.SizeType getSizeType() {
        return SizeType.FILL_MAX_HEIGHT;
    }
    
    @Override
    public int getWidthConstraint() {
        // Always -1, so only the height bounds the picture.
        return -1;
    }
    
    @Override
    public int getHeightConstraint() {
        return fillHeight;
    }
}
