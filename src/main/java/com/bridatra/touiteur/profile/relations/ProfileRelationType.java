package com.bridatra.touiteur.profile.relations;

public enum ProfileRelationType {
	FOLLOW,
	BLOCK,
	BLOCK_RT
}
