/*
 * FILL_AREA constraint that returns the width and height exactly as given, with no checks.
 */
package com.bridatra.touiteur.pictures;

public final class SizeConstraintFillArea implements SizeConstraint {
    private final int fillWidth;
    private final int fillHeight;

    public SizeConstraintFillArea(int fillWidth, int fillHeight) {
        this.fillWidth = fillWidth;
        // Neither value is checked, so zero or negative sizes pass straight through to whoever
        // reads them.
        this.fillHeight = fillHeight;
    }
    
    @Override
    public SizeConstraint.SizeType getSizeType() {
        return SizeType.FILL_AREA;
    }
    
    @Override
    public int getWidthConstraint() {
        return fillWidth;
    }
    
    @Override
    public int getHeightConstraint() {
        return fillHeight;
    }
}
