package com.ec.module;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The escapes of the alert script that tip messages build. */
public class ModuleContextlImplTest {

	@Test
	public void everyCharAboveLatin1TakesFourHexDigits() {
		assertEquals("\u00e9\\u0101\\u4e2d", ModuleContextlImpl.escapeUnicode("\u00e9\u0101\u4e2d"));
	}
}
