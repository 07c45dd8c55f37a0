/*
 * Tests Jmt101 against a finger image the tests write to the file JMTFPS_FINGER names, so
 * rewriting or deleting that file between calls controls what each capture sees. Before each test
 * the file holds vertical ridges, the library and reader are open and the security level is 5. The
 * tests cover open and close ordering, capture errors, enrollment and matching at different
 * security levels, both callback kinds, and aborting a capture from another thread.
 */
package com.galmevex.fps;

import static com.galmevex.fps.Jmt101.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Goes through Jmt101 with the jni_jmtfps stand-in loaded; the finger is the file JMTFPS_FINGER names.
 */
public class Jmt101Test {
	
	/**
	 * If JMTFPS_FINGER is unset, new File(null) throws a NullPointerException and the class fails
	 * to initialize.
	 */
	private static final File FINGER = new File(System.getenv("JMTFPS_FINGER"));
	private final Jmt101 fp = new Jmt101();
	/**
	 * Shared output buffers; each capture writes the template here and its length into size[0].
	 */
	private final byte[] template = new byte[TEMPLATE_SIZE];
	private final int[] size = new int[1];
	
	/** Ridges 8 pixels wide, running up and down or across, brightened by add. */
	private static byte[] ridges(boolean vertical, int add) {
		byte[] image = new byte[FINGER_SIZE];
		for (int i = 0; i < FINGER_SIZE; i++)
			image[i] = (byte) (60 + add + 100 * ((vertical ? i % FINGER_WIDTH : i / FINGER_WIDTH) / 8 % 2));
		return image;
	}
	
	private static void put(byte[] image) throws Exception {
		Files.write(FINGER.toPath(), image);
	}
	
	@Before
	public void open() throws Exception {
		put(ridges(true, 0));
		assertEquals(E_OK, fp.OpenLibrary("any"));
		assertEquals(E_OK, Jmt101.OpenReader());
		assertEquals(E_OK, fp.SetSecurityLevel(5));
	}
	
	@Test
	public void openAndCloseLibraryAndReader() {
		assertTrue(fp.IsDeviceConnected());
		// A null name gives E_POINTER even while the library is already open.
		assertEquals(E_POINTER, fp.OpenLibrary(null));
		assertEquals(E_OK, Jmt101.CloseReader());
		assertFalse(fp.IsDeviceConnected());
		assertEquals(E_NODEVICE, fp.GetFinger(template, size));
		assertEquals(E_OK, fp.CloseLibrary());
		// Once the library is closed as well, E_LIBRARY is reported rather than E_NODEVICE.
		assertEquals(E_LIBRARY, fp.GetFinger(template, size));
	}
	
	@Test
	public void setUpReader() {
		Jmt101.CloseReader();
		assertEquals(E_NODEVICE, Jmt101.SetCalibration(true));
		assertEquals(E_NODEVICE, fp.SetConfig());
		Jmt101.OpenReader();
		assertEquals(E_OK, Jmt101.SetCalibration(true));
		assertEquals(E_OK, fp.SetConfig());
	}
	
	@Test
	public void captureFinger() throws Exception {
		assertEquals(E_OK, fp.GetFinger(template, size));
		assertEquals(TEMPLATE_SIZE, size[0]);
		// A blank image of zeros is rejected as E_POOR_IMG.
		put(new byte[FINGER_SIZE]);
		assertEquals(E_POOR_IMG, fp.GetFinger(template, size));
		FINGER.delete();
		// With no finger file, EnrollPiece returns E_TIMEOUT.
		assertEquals(E_TIMEOUT, fp.EnrollPiece(50, template, size));
	}
	
	@Test
	public void enrollAndMatch() throws Exception {
		// Pieces brightened by 0, 20 and 40 merge into the piece brightened by 20.
		byte[] enrolled = new byte[TEMPLATE_SIZE];
		// Each round feeds a copy of the template built so far together with its previous size, so
		// the first round starts from size 0.
		for (int round = 0; round < fp.GetEnrollPhaseCount(); round++) {
			put(ridges(true, 20 * round));
			assertEquals(E_OK, fp.EnrollFinger(enrolled.clone(), size[0], enrolled, size));
		}
		// At level 9 the capture brightened by 20 still matches, but horizontal ridges do not.
		fp.SetSecurityLevel(9);
		put(ridges(true, 20));
		assertEquals(E_OK, fp.GetFinger(template, size));
		assertEquals(E_OK, fp.MatchFinger(template, size[0], enrolled, size[0]));
		put(ridges(false, 0));
		assertEquals(E_OK, fp.GetFinger(template, size));
		assertEquals(E_NOMATCH, fp.MatchFinger(template, size[0], enrolled, size[0]));
		// A declared length of 10 instead of the template length gives E_SIZE.
		assertEquals(E_SIZE, fp.MatchFinger(template, 10, enrolled, size[0]));
	}
	
	@Test
	public void securityLevel() throws Exception {
		int[] range = new int[2];
		assertEquals(E_OK, fp.GetSecLevelRange(range));
		assertArrayEquals(new int[] {1, 9}, range);
		assertEquals(E_INVALIDARG, fp.SetSecurityLevel(0));
		byte[] brighter = new byte[TEMPLATE_SIZE];
		// The first capture uses the unbrightened ridges from open, the second the same ridges
		// brightened by 20; level 1 accepts this pair and level 9 rejects it.
		fp.GetFinger(template, size);
		put(ridges(true, 20));
		fp.GetFinger(brighter, size);
		fp.SetSecurityLevel(1);
		assertEquals(E_OK, fp.MatchFinger(template, TEMPLATE_SIZE, brighter, TEMPLATE_SIZE));
		fp.SetSecurityLevel(9);
		assertEquals(9, fp.GetSecurityLevel());
		assertEquals(E_NOMATCH, fp.MatchFinger(template, TEMPLATE_SIZE, brighter, TEMPLATE_SIZE));
	}
	
	@Test
	public void imagesThroughModuleCallback() {
		List<Integer> seen = new ArrayList<>();
		boolean[] accept = {true};
		fp.SetModCallback((image, width, height, advice) -> {
			seen.add(image.length);
			seen.add(width);
			seen.add(height);
			seen.add(advice);
			// The returned boolean decides whether the capture goes on; returning false makes
			// GetFinger return E_CANCELLED.
			return accept[0];
		});
		assertEquals(E_OK, fp.GetFinger(template, size));
		assertEquals(List.of(FINGER_SIZE, FINGER_WIDTH, FINGER_HEIGHT, QUALITY_ADVICE_GOODIMAGE), seen);
		accept[0] = false;
		assertEquals(E_CANCELLED, fp.GetFinger(template, size));
		accept[0] = true;
		seen.clear();
		// Getimage returns E_FALSE until SetDVREnable is called, then delivers one image through
		// the same callback.
		assertEquals(E_FALSE, fp.Getimage());
		assertEquals(E_OK, fp.SetDVREnable());
		assertEquals(E_OK, fp.Getimage());
		assertEquals(List.of(FINGER_SIZE, FINGER_WIDTH, FINGER_HEIGHT, QUALITY_ADVICE_GOODIMAGE), seen);
	}
	
	@Test
	public void enrollWithEvents() {
		List<Integer> events = new ArrayList<>();
		Jmt101 withEvents = new Jmt101(event -> {
			events.add(event);
			return 0;
		});
		// One call reports exactly one GOODIMAGE event to the constructor's listener, and a null
		// size array gives E_POINTER.
		assertEquals(E_OK, withEvents.test_enroll_callback(1000, template, size));
		assertEquals(List.of(QUALITY_ADVICE_GOODIMAGE), events);
		assertEquals(E_POINTER, withEvents.test_enroll_callback(1000, template, null));
	}
	
	@Test
	public void abortWhileWaiting() throws Exception {
		// With the file gone GetFinger keeps waiting until the other thread calls SetAbort after
		// about 200 ms, which ends it with E_CANCELLED.
		FINGER.delete();
		Thread abort = new Thread(() -> {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
			fp.SetAbort();
		});
		abort.start();
		assertEquals(E_CANCELLED, fp.GetFinger(template, size));
		abort.join();
	}
	
	@Test
	public void callbackRules() {
		byte[] image = new byte[FINGER_SIZE];
		// Without listeners C_cb returns -1 and Mod_cb returns true, and the same values come back
		// when the listeners throw, so their exceptions do not escape.
		assertEquals(-1, fp.C_cb(1));
		assertTrue(fp.Mod_cb(image, FINGER_WIDTH, FINGER_HEIGHT, 1));
		Jmt101 throwing = new Jmt101(event -> {
			throw new IllegalStateException();
		});
		throwing.SetModCallback((i, w, h, a) -> {
			throw new IllegalStateException();
		});
		assertEquals(-1, throwing.C_cb(1));
		assertTrue(throwing.Mod_cb(image, FINGER_WIDTH, FINGER_HEIGHT, 1));
	}
}
