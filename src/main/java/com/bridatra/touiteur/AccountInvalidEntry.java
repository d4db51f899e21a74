/*
 * Identifies a stored account row that could not be read back, by its raw NAME value, which
 * getSelectArgs returns as the single selection argument.
 */
package com.bridatra.touiteur;

import org.calrevio.asyncdb.InvalidEntry;

final class AccountInvalidEntry implements InvalidEntry {
    AccountInvalidEntry(AccountDbHandler accountDbHandler, String key) {
        this.outer = accountDbHandler;
        this.name = key;
    }

    final AccountDbHandler outer;
    final String name;
    
    @Override
    public String[] getSelectArgs() {
        return new String[]{name};
    }
}
