/*
 * Passes only if JunkClass963's throwNpe ends in a NullPointerException.
 */
package com.elrizo.protector.junkcode;

import org.junit.Test;

public class JunkClassTest {
	@Test(expected = NullPointerException.class)
	public void throwNpeThrows() {
		new JunkClass963().throwNpe();
	}
}
