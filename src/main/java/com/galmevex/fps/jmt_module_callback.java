/*
 * Lets Jmt101.Mod_cb pass an image, its width, height and advice code to a listener.
 */
package com.galmevex.fps;

public interface jmt_module_callback {
	public boolean module_callback(byte[] fpImage, int fpWidth, int fpHeight, int advice);
}
