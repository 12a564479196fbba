/*
 * Runs FieldNamingPolicy.translateName on reflected fields of this very class and compares each
 * policy's output with the expected spelling.
 */
package com.google.ads.interactivemedia.v3.a;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Each naming policy turns a Java field name into its own form.
 */
public class FieldNamingPolicyTest {

	/**
	 * These fields exist only as reflection targets for the policies under test.
	 */
	private int someFieldName;
	private int _someFieldName;

	/**
	 * getDeclaredField throws NoSuchFieldException for an unknown name, which fails the test.
	 */
	private static String name(FieldNamingPolicy pPolicy, String pField) throws Exception {
		Field field = FieldNamingPolicyTest.class.getDeclaredField(pField);
		return pPolicy.translateName(field);
	}

	@Test
	public void policiesNameTheField() throws Exception {
		assertEquals("someFieldName", name(FieldNamingPolicy.IDENTITY, "someFieldName"));
		assertEquals("SomeFieldName", name(FieldNamingPolicy.UPPER_CAMEL_CASE, "someFieldName"));
		assertEquals("Some Field Name", name(FieldNamingPolicy.UPPER_CAMEL_CASE_WITH_SPACES, "someFieldName"));
		assertEquals("some_field_name", name(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES, "someFieldName"));
		assertEquals("some-field-name", name(FieldNamingPolicy.LOWER_CASE_WITH_DASHES, "someFieldName"));
	}

	@Test
	public void upperCamelCaseKeepsALeadingNonLetter() throws Exception {
		// The leading underscore is kept and the first letter after it is uppercased.
		assertEquals("_SomeFieldName", name(FieldNamingPolicy.UPPER_CAMEL_CASE, "_someFieldName"));
	}
}
