package com.skplanet.cask.util;

/**
 * Stand-in for the service container's API: two values.
 */
public class Pair<F, S> {
	public F first;
	public S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}
}
