// Stand-in for the Facebook SDK: passes activity results on to the handler that sign-in registers.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new Registry();
		}
	}

	class Registry implements CallbackManager {
		public CallbackManager handler;

		@Override
		public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
			// Answers only through the handler that LoginManager.registerCallback sets, and gives
			// false until one is set.
			return handler != null && handler.onActivityResult(requestCode, resultCode, data);
		}
	}
}
