/*
 * FILL_MAX_WIDTH constraint bound only by width. Height is -1, the same value the shared
 * SizeConstraint constants return for a dimension they do not set.
 */
package com.bridatra.touiteur.pictures;

public final class SizeConstraintFillWithMaxWidth implements SizeConstraint {
    private final int fillWidth;

    public SizeConstraintFillWithMaxWidth(int fillWidth) {
        this.fillWidth = fillWidth;
    }
    
    @Override
    public SizeConstraint.SizeType getSizeType() {
        return SizeType.FILL_MAX_WIDTH;
    }
    
    @Override
    public int getWidthConstraint() {
        return fillWidth;
    }
    
    @Override
    public int getHeightConstraint() {
        // Always -1, so only the width bounds the picture.
        return -1;
    }
}
