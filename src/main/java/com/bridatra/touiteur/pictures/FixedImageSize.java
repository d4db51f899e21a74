/*
 * Immutable ImageSize that returns the width and height given at construction unchanged; values
 * are not range-checked, so negatives pass through.
 */
package com.bridatra.touiteur.pictures;

public final class FixedImageSize implements ImageSize {
    private final int width;
    private final int height;

    public FixedImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public int width() {
        return width;
    }

    @Override
    public int height() {
        return height;
    }
}
