package com.bridatra.touiteur;

/**
 * type of input for the source of the tweets
 */
enum ColumnType {
	SearchText,
	SearchUser
}
