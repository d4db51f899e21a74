package com.bridatra.touiteur.appwidgets;

import com.bridatra.socialapi.Account;

/**
 * One column of a widget: the kind of touits it shows and the account they are read for (null for
 * all accounts).
 */
public final class WidgetColumn {
    /**
     * Compared by reference in equals, not with equals().
     */
    final WidgetColumnType type;
    final Account<?> account;

    WidgetColumn(WidgetColumnType type, Account<?> account) {
        this.type = type;
        this.account = account;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WidgetColumn)) return false;
        WidgetColumn other = (WidgetColumn) o;
        // A null account (all accounts) only equals another null account, and a null type only
        // equals another null type.
        return type == other.type && (account == null ? other.account == null : account.equals(other.account));
    }

    @Override
    public int hashCode() {
        // Kept in step with equals: a null type or account hashes as 0, so equal columns hash
        // alike.
        return (type == null ? 0 : type.hashCode()) * 31 + (account == null ? 0 : account.hashCode());
    }

    @Override
    public String toString() {
        return "WidgetColumn{" + type + " " + account + '}';
    }
}
