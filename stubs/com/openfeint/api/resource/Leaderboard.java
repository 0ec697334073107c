// Stand-in for an OpenFeint leaderboard (com.openfeint.api.resource.Leaderboard): names the board
// a Score is submitted to.
package com.openfeint.api.resource;

public class Leaderboard {

	public final String resourceId;

	public Leaderboard(String resourceId) {
		this.resourceId = resourceId;
	}
}
