package com.soltenia.speedx;

/**
 * A player of the game's social service.
 */
public class User {

	public final String name;
	private final String id;

	public User(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String resourceID() {
		return id;
	}
}
