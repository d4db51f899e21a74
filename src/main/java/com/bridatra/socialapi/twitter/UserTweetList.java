/*
 * Holds one Twitter list (numeric id, short name, full name, owning user and the account used to
 * reach it) and carries it across processes through Parcelable and into JSON through storeParams.
 * The JSON constructor reads back the keys storeParams writes, and the Parcel constructor reads
 * fields in the order writeToParcel writes them. Both restoring paths turn the stored user back
 * into an account through the account provider and fall back to the default Twitter account when
 * no account matches.
 */
package com.bridatra.socialapi.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import com.bridatra.socialapi.User;
import com.bridatra.socialapi.ParamsStorable;
import com.bridatra.socialapi.SocialApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * This is Container class for twitter list object
 */
public class UserTweetList implements Parcelable, ParamsStorable {
	/**
	 * name of the list as stored on twitter
	 */
    private final String name;
    private final String fullListname;
    private final User<TwitterNetwork> owner;
    private final long listId;
    private final TwitterAccount mAccount;
    
    public UserTweetList(TwitterAccount account, long id, User<TwitterNetwork> owner, String fullname, String name) {
    	// A null account is replaced by the provider's default Twitter account; if there is none,
    	// construction fails with NullPointerException, so this constructor never yields a list
    	// without an account.
    	if (account==null) account = SocialApi.getAccountProvider().getDefaultAccountForType(TwitterAccount.class);
    	//noinspection ConstantConditions
    	if (account==null) throw new NullPointerException();
    	this.mAccount = account;
        this.listId = id;
        this.owner = owner;
        this.fullListname = fullname;
        this.name = name;
    }
    
    /**
     * Expects the keys written by storeParams; getLong and getString throw JSONException when
     * listId, name, owner, fullname or account is missing. The default-account fallback here is
     * not checked for null, unlike in the first constructor.
     */
    public UserTweetList(JSONObject object) throws JSONException {
    	this.listId = object.getLong("listId");
    	this.name = object.getString("name");
    	this.owner = SocialApi.getAccountProvider().getUserForKey(object.getString("owner"));
    	this.fullListname = object.getString("fullname");
    	final String accountId = object.getString("account");
		User<?> account = SocialApi.getAccountProvider().getUserForKey(accountId);
		TwitterAccount storedAccount = (TwitterAccount) SocialApi.getAccountProvider().getAccountByUser(account);
		if (storedAccount==null) storedAccount = SocialApi.getAccountProvider().getDefaultAccountForType(TwitterAccount.class);
		this.mAccount = storedAccount; 
    }

    /**
     * Reads in the same order writeToParcel writes: id, full name, name, owner, then the account's
     * user. Changing one side without the other misaligns every later field.
     */
    private UserTweetList(Parcel in) {
		this.listId = in.readLong();
		this.fullListname = in.readString();
		this.name = in.readString();
		this.owner = in.readParcelable(getClass().getClassLoader());
		User<?> account = in.readParcelable(getClass().getClassLoader());
		TwitterAccount storedAccount = (TwitterAccount) SocialApi.getAccountProvider().getAccountByUser(account);
		if (storedAccount==null) storedAccount = SocialApi.getAccountProvider().getDefaultAccountForType(TwitterAccount.class);
		this.mAccount = storedAccount; 
	}
    
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.listId);
		dest.writeString(this.fullListname);
		dest.writeString(this.name);
		dest.writeParcelable(this.owner, 0);
		// Only the account's user is written; the Parcel constructor maps it back to a stored
		// account.
		dest.writeParcelable(mAccount==null ? null : mAccount.getUser(), 0);
	}

	public static final Parcelable.Creator<UserTweetList> CREATOR = new Creator<UserTweetList>() {
		@Override
		public UserTweetList createFromParcel(final Parcel source) {
			return new UserTweetList(source);
		}

		@Override
		public UserTweetList[] newArray(final int size) {
			return new UserTweetList[size];
		}
	};

	@Override
	public void storeParams(final JSONObject params) {
		try {
	    	params.put("name", this.name);
	    	params.put("listId", this.listId);
	    	params.put("owner", SocialApi.getAccountProvider().getKeyForUser(this.owner));
			// A missing account is stored as an empty key so the JSON constructor still finds an
			// account field.
			if (mAccount == null)
				params.put("account", "");
			else
				params.put("account", SocialApi.getAccountProvider().getKeyForUser(mAccount.getUser()));
	    	params.put("fullname", this.fullListname);
		} catch (JSONException e) {
			// A JSONException stops the writes at that point, so params may hold only some of the
			// keys.
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean equals(Object o) {
		if (this==o) return true;
		if (!(o instanceof UserTweetList)) return false;
		
		final UserTweetList that = (UserTweetList)o;
		
		return this.fullListname!=null 
		&& this.fullListname.equals(that.fullListname)
		&& this.owner!=null
		&& this.owner.equals(that.owner) 
		&& ((this.listId<0L) ? (this.listId==that.listId) : (this.name!=null && this.name.equals(that.name)) );
	}
	
	/** @return full name of the list as used by Twitter API */
	public String getFullname() {
		return this.fullListname;	
	}
	
	/** @return name of the list as stored on twitter */
	public String getName() {
		return this.name;
	}
	
	public TwitterAccount getAccount() {
		return mAccount;
	}
	
	public long getListId() {
		return this.listId;
	}
	
	/** @return user who created the list */
	public User<TwitterNetwork> getOwner() {
		return this.owner;
	}
	
	@Override
	public String toString() {
		return "list:" + fullListname + " id:" + listId + "/name:" + name + " owner:" + owner;
	}
}
