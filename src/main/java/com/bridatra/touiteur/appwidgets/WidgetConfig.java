/*
 * Holds one widget's stored settings, filled field by field on a WidgetConfigBuilder and fixed by
 * build(). The private constructor turns the builder's three type and account pairs into three
 * WidgetColumn objects, and getColumn() picks one of them with the current index.
 */
package com.bridatra.touiteur.appwidgets;

import com.bridatra.socialapi.Account;

/**
 * Stored configuration of one widget: whether it scrolls, its three columns and the column it
 * currently shows.
 */
public final class WidgetConfig {
    final boolean scrollable;
    /**
     * Index into columns, expected to be 0 to 2; getColumn() does no range check, so any other
     * value throws ArrayIndexOutOfBoundsException there.
     */
    final int current;
    private final WidgetColumn[] columns;

    private WidgetConfig(WidgetConfigBuilder builder) {
        this.scrollable = builder.scrollable;
        this.current = builder.current;
        // Pairs 1, 2 and 3 become indexes 0, 1 and 2, so type1 with account1 is column 0; a type
        // or account left unset stays null in its column.
        this.columns = new WidgetColumn[] {
                new WidgetColumn(builder.type1, builder.account1),
                new WidgetColumn(builder.type2, builder.account2),
                new WidgetColumn(builder.type3, builder.account3),
        };
    }

    /**
     * @param index 0 to 2
     */
    WidgetColumn getColumn(int index) {
        return columns[index];
    }

    /**
     * the column the widget currently shows
     */
    WidgetColumn getColumn() {
        return getColumn(current);
    }

    @Override
    public String toString() {
        return "WidgetConfig{scrollable=" + scrollable + " current=" + current + " " + columns[0] + " " + columns[1] + " " + columns[2] + '}';
    }

    /**
     * Mutable holder read once by the private constructor; only current has a setter, the other
     * fields are assigned directly within the package.
     */
    static final class WidgetConfigBuilder {
        boolean scrollable;
        int current;
        WidgetColumnType type1;
        WidgetColumnType type2;
        WidgetColumnType type3;
        Account<?> account1;
        Account<?> account2;
        Account<?> account3;

        WidgetConfigBuilder setCurrent(int current) {
            this.current = current;
            return this;
        }

        WidgetConfig build() {
            return new WidgetConfig(this);
        }
    }
}
