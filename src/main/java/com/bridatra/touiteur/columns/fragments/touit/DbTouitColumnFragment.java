package com.bridatra.touiteur.columns.fragments.touit;

import com.bridatra.socialapi.Account;
import androidx.annotation.NonNull;

import com.bridatra.socialapi.TouitListFromTouitDB;
import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.touiteur.AccountRegistry;
import com.bridatra.touiteur.ColumnID;
import com.bridatra.touiteur.TouiteurActivity;
import com.bridatra.touiteur.columns.ColumnRestorableTouit;
import com.bridatra.touiteur.TouitDatabase;
import com.bridatra.touiteur.touits.TouitListManager;
import com.bridatra.widgets.scroll.ExtendedListView;

/**
 * Base for the columns of the touits kept in the database: they restore their scroll position
 * under the kind of the column, and can be switched to another account.
 */
public abstract class DbTouitColumnFragment<D extends ColumnRestorableTouit<?, N>, L extends TouitListThreaded<?, ?, N>, N> extends FragmentTouitColumn<D, L, N> {

    @Override
    protected boolean usesRestorePosition() {
        return true;
    }

    @Override
    protected ColumnID[] getColumnIds() {
        return new ColumnID[] { new ColumnID(getColumn().getColumnType()) };
    }

    /**
     * The list reads the touits that the updates store in the database, for the account of the column.
     */
    @Override
    protected void initTouitList(@NonNull L touitList) {
        super.initTouitList(touitList);
        if (touitList instanceof TouitListFromTouitDB) {
            ((TouitListFromTouitDB<N>) touitList).setDbSource(TouitDatabase.getInstance());
            ((TouitListFromTouitDB<N>) touitList).setViewer(getColumn().getAccount());
        }
    }

    @Override
    protected TouitListManager<L, N> createTouitController(ExtendedListView listView, boolean restorable) {
        return new TouitListManager<L, N>((TouiteurActivity) getActivity(), listView, true, restorable);
    }

    /**
     * Shows the touits of another account in the column.
     */
    public void setAccount(Account<?> account) {
        getColumn().setAccountKey(AccountRegistry.getAccountKey(account));
    }
}
