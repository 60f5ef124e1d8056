/*
 * Lists the player's modes; STREAM is the only one defined.
 */
package com.mivorio.dev890831.app1053869;

public enum PlayerMode {
	STREAM
}
