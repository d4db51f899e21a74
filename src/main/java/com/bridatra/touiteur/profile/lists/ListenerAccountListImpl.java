/*
 * Callbacks for list tasks: listLoaded gets AsyncLoadList's result, possibly null; listChanged
 * gets AsyncManageList's updated lists.
 */
package com.bridatra.touiteur.profile.lists;

import java.util.ArrayList;

public interface ListenerAccountListImpl {

	public void listLoaded(ArrayList<DTOAccountList> list);

	public void listChanged(ArrayList<DTOAccountList> list);

}
