package com.google.ads.interactivemedia.v3.a;

import java.lang.reflect.Field;

/**
 * A mechanism for providing custom field naming, as the policies in {@link FieldNamingPolicy} do.
 */
public interface FieldNamingStrategy {

	/**
	 * Translates the field name into its JSON field name representation.
	 */
	public String translateName(Field f);
}
