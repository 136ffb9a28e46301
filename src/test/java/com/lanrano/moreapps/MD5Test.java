/*
 * Checks that MD5.digest returns lowercase hex and keeps a leading zero digit.
 */
package com.lanrano.moreapps;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MD5Test {
	@Test
	public void lowercaseHexOfUtf8WithLeadingZeros() {
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5.digest(""));
		assertEquals("0c8f5de8a9b3be14af198e0af81f0922", MD5.digest("\u00e910"));
	}
}
