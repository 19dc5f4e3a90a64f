/*
 * Robolectric unit tests of rules that need no server: the AuthCode round trip and its refusals,
 * level names by point bounds, file size units, type icons and blank checks.
 */
package com.qualevik.torrentsearcher;

import static org.junit.Assert.*;

import android.content.Context;

import com.baidu.mobads.appoffers.OffersManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void authCodeRoundTripAndRefusals() {
		String encoded = AuthCode.encode("大象之梦 Elephants", "KEY", 0);
		// The random 4-char prefix makes two encodings of one text differ.
		assertNotEquals(encoded, AuthCode.encode("大象之梦 Elephants", "KEY", 0));
		assertEquals("大象之梦 Elephants", AuthCode.decode(encoded, "KEY", 0));
		assertEquals("", AuthCode.decode(encoded, "OTHER", 0));
		char[] tampered = encoded.toCharArray();
		int last = tampered.length - 5;
		// Flipping a char near the end of the Base64 body changes the decrypted text, so the
		// 16-char check no longer matches.
		tampered[last] = tampered[last] == 'A' ? 'B' : 'A';
		assertEquals("", AuthCode.decode(new String(tampered), "KEY", 0));
		// Expiry 3600 stores a time an hour ahead, so the text decodes even though decode is given
		// 0.
		assertEquals("大象", AuthCode.decode(AuthCode.encode("大象", "KEY", 3600), "KEY", 0));
		// Expiry -10 stores a time 10 s in the past, so decode refuses it.
		assertEquals("", AuthCode.decode(AuthCode.encode("大象", "KEY", -10), "KEY", 0));
		assertNull(AuthCode.decode(null, "KEY", 0));
	}

	static String level(Context context, int points) {
		// Sets the balance to points by subtracting its difference from the current balance.
		OffersManager.subPoints(context, OffersManager.getPoints(context) - points);
		return Utils.getUserLv(context) + " " + Utils.getLvName(context);
	}

	@Test
	public void levelsAtTheirBounds() {
		Context context = RuntimeEnvironment.getApplication();
		// 0 to 49 points are level 1, 50 starts level 2, and 300 and above are level 7.
		assertEquals("1 新手", level(context, 0));
		assertEquals("1 新手", level(context, 49));
		assertEquals("2 学徒", level(context, 50));
		assertEquals("7 宗师", level(context, 300));
		assertEquals("7 宗师", level(context, 100000));
	}

	@Test
	public void fileSizeUnits() {
		assertEquals("1023 B", Utils.getFileSizeFormatted(1023));
		// Units change at each power of 1024 and show two decimals. 1048575 B is 1023.999 K, which
		// prints as 1024.00 K because M starts only at 1048576.
		assertEquals("1.00 K", Utils.getFileSizeFormatted(1024));
		assertEquals("1024.00 K", Utils.getFileSizeFormatted(1024 * 1024 - 1));
		assertEquals("1.00 M", Utils.getFileSizeFormatted(1024 * 1024));
		assertEquals("1.50 G", Utils.getFileSizeFormatted(1024L * 1024 * 1024 * 3 / 2));
	}

	@Test
	public void typeIcons() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(R.drawable.video, Utils.getIconIdentifier(context, "MP4 Video"));
		assertEquals(R.drawable.torrent, Utils.getIconIdentifier(context, "bt"));
		// An unknown type falls back to the unknown icon.
		assertEquals(R.drawable.unknown, Utils.getIconIdentifier(context, "pbf"));
	}

	@Test
	public void blanksAreEmpty() {
		assertTrue(Utils.isEmpty(null));
		assertTrue(Utils.isEmpty(""));
		// Whitespace alone counts as empty; text with spaces around it does not.
		assertTrue(Utils.isEmpty("   "));
		assertFalse(Utils.isEmpty(" a "));
	}
}
