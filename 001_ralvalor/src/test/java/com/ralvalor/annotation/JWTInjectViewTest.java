/*
 * Checks that JWTInjectView is kept for reflection at run time and that its value is -1 when the
 * field gives none.
 */
package com.ralvalor.annotation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JWTInjectViewTest {

	static class Layout {
		@JWTInjectView(0x7f0a0001)
		Object title;

		@JWTInjectView
		Object unnamed;
	}

	@Test
	public void fieldsGiveTheirIdAtRunTime() throws Exception {
		assertEquals(0x7f0a0001, Layout.class.getDeclaredField("title").getAnnotation(JWTInjectView.class).value());
		assertEquals(-1, Layout.class.getDeclaredField("unnamed").getAnnotation(JWTInjectView.class).value());
	}
}
