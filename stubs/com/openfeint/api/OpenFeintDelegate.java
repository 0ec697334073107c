// Stand-in for OpenFeint's login delegate (com.openfeint.api.OpenFeintDelegate): the base class an
// application extends to hear of sign-ins, which the stand-in service never makes.
package com.openfeint.api;

import com.openfeint.api.resource.CurrentUser;

public abstract class OpenFeintDelegate {

	public void userLoggedIn(CurrentUser user) {
	}
}
