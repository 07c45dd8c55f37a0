/*
 * Lets Jmt101.C_cb pass an event number to a listener and return its int.
 */
package com.galmevex.fps;

public interface jmtcallback {
	public int callback(int event);
}
