// Stand-in for the floating action button library's scroll helper (not served by the registry):
// hides the button when the list scrolls one way and shows it when it scrolls back.
package com.faizmalkani.floatingactionbutton;

public class DirectionScrollListener {
    private final FloatingActionButton button;
    private final boolean reversed;

    public DirectionScrollListener(FloatingActionButton button, boolean reversed) {
        this.button = button;
        this.reversed = reversed;
    }

    public void onScrolled(int dy) {
        if (dy == 0) return;
        boolean down = dy > 0;
        hideActionButton(reversed ? !down : down);
    }

    /** @return whether the button state changed */
    public boolean hideActionButton(boolean hidden) {
        return button.hide(hidden);
    }
}
