/*
 * Gson-mapped page of user ids plus the cursor string for the next page.
 */
package com.galdenix.twitter;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserIdsArray {
	@SerializedName("ids")
    List<Long> ids;
	@SerializedName("next_cursor_str")
    String nextCursor;

}
