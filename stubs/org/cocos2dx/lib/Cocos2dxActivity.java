// Stand-in for the cocos2d-x engine's activity: there is no engine and no GL thread here, so work
// sent to the GL thread runs at once on the caller's thread.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cocos2dxHelper.init(this);
	}

	public void runOnGLThread(Runnable runnable) {
		runnable.run();
	}
}
