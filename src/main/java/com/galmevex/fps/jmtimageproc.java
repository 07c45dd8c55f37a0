/*
 * Declares one operation that takes a fingerprint image byte array and returns an int.
 */
package com.galmevex.fps;

public interface jmtimageproc {
	public int jmt_proc_image(byte[] fpImage);
}
