/*
 * Account that carries only a screen name, with both other constructor values null.
 */
package com.bridatra.socialapi;

public class InvalidAccount extends Account {

    public InvalidAccount(String screenName) {
        super(screenName, null, null);
    }

}
