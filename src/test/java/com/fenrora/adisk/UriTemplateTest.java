package com.fenrora.adisk;

import static org.junit.Assert.*;

import com.fenrora.adisk.bean.ADisk;

import java.util.Collections;

import org.junit.Test;

public class UriTemplateTest {

	@Test
	public void variablesAreFilledAndUnknownOnesLeftOut() {
		assertEquals("http://h/a/7?s=96&t=", new UriTemplate("http://h/a/{id}?s={size}&t={t}")
				.expand(new java.util.HashMap<String, String>() {{ put("id", "7"); put("size", "96"); }}));
		assertEquals("http://h/$1", new UriTemplate("http://h/{x}").expand(Collections.singletonMap("x", "$1")));
		assertEquals("http://h/i?s=" + ADisk.IMAGE_SIZE, UriTemplate.resolve("http://h/i?s={size}"));
		assertEquals("", UriTemplate.resolve(null));
	}
}
