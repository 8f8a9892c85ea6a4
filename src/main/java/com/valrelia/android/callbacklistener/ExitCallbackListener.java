/*
 * One-method callback that runs after the player confirms quitting.
 */
package com.valrelia.android.callbacklistener;

/**
 * Told when the player confirms leaving the game.
 */
public interface ExitCallbackListener {
	void onExit();
}
