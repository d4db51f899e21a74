/*
 * Names the relation a RelationshipController action toggles: following, blocking, or retweet
 * visibility.
 */
package com.bridatra.touiteur.profile.relations;

public enum RelationAction {
    FOLLOW,
    BLOCK,
    BLOCK_RT;
}
