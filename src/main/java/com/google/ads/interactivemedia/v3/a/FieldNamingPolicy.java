package com.google.ads.interactivemedia.v3.a;

import java.lang.reflect.Field;

/**
 * Enumeration that defines a few standard naming conventions for JSON field names.
 *
 * <p>The following shows how each of the policies formats the
 * JSON field name "sampleFieldNameInJava".</p>
 */
public enum FieldNamingPolicy
implements FieldNamingStrategy {

	/**
	 * Using this naming policy with Gson will ensure that the field name is
	 * unchanged.
	 */
	IDENTITY() {
		@Override
		public final String translateName(Field field) {
			return field.getName();
		}
	},

	/**
	 * Using this naming policy with Gson will ensure that the first "letter" of the Java
	 * Field name is capitalized when serialized to its JSON form.
	 *
	 * <p>Here's a few examples:</p>
	 * <ul>
	 *   <li>someFieldName ---&gt; SomeFieldName</li>
	 *   <li>_someFieldName ---&gt; _SomeFieldName</li>
	 * </ul>
	 */
	UPPER_CAMEL_CASE() {
		@Override
		public final String translateName(Field field) {
			return upperCamelCase(field.getName());
		}
	},

	/**
	 * Using this naming policy with Gson will ensure that the first "letter" of the Java
	 * Field name is capitalized when serialized to its JSON form and the words will be
	 * separated by a space.
	 *
	 * <p>Here's a few examples:</p>
	 * <ul>
	 *   <li>someFieldName ---&gt; Some Field Name</li>
	 *   <li>_someFieldName ---&gt; _Some Field Name</li>
	 * </ul>
	 */
	UPPER_CAMEL_CASE_WITH_SPACES() {
		@Override
		public final String translateName(Field field) {
			return upperCamelCase(separateWords(field.getName(), " "));
		}
	},

	/**
	 * Using this naming policy with Gson will modify the Java Field name from its camel cased
	 * form to a lower case field name where each word is separated by an underscore (_).
	 */
	LOWER_CASE_WITH_UNDERSCORES() {
		@Override
		public final String translateName(Field field) {
			// Lowercasing must come after separateWords, which finds word breaks by upper-case
			// letters. "someFieldName" becomes "some_Field_Name", then "some_field_name".
			return separateWords(field.getName(), "_").toLowerCase();
		}
	},

	/**
	 * Using this naming policy with Gson will modify the Java Field name from its camel cased
	 * form to a lower case field name where each word is separated by a dash (-).
	 */
	LOWER_CASE_WITH_DASHES() {
		@Override
		public final String translateName(Field field) {
			return separateWords(field.getName(), "-").toLowerCase();
		}
	};

	/**
	 * Converts the field name that uses camel-case define word separation into
	 * separate words that are separated by the provided {@code separator}.
	 */
	static String separateWords(String name, String separator) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// No separator goes before a leading capital, and a run of capitals splits per letter:
			// with " ", "URLValue" gives "U R L Value".
			if ((Character.isUpperCase(c)) && (builder.length() != 0))
				builder.append(separator);
			builder.append(c);
		}
		return builder.toString();
	}

	/**
	 * Ensures the JSON field names begins with an upper case letter.
	 */
	static String upperCamelCase(String name) {
		StringBuilder builder = new StringBuilder();
		int i = 0;
		// An empty name throws StringIndexOutOfBoundsException here.
		char c = name.charAt(i);
		// Skip over any leading characters that are non-letters. If
		// we reach the end of field name just return the field name.
		// If we encounter a non-upper case letter, then we uppercase
		// that character.
		while (true)
		{
			// Stops at the first letter or the last character, whichever comes first. The builder
			// then holds the skipped prefix: for "_someField" it holds "_" and c is 's'.
			if ((i >= name.length() - 1) || (Character.isLetter(c))) {
				if (i == name.length())
					break;
				if (!Character.isUpperCase(c)) {
					c = Character.toUpperCase(c);
					int j = i + 1;
					if (j < name.length()) {
						// Prefix plus the upper-cased letter plus the rest, so "_someField"
						// becomes "_SomeField".
						name = builder.append(c + name.substring(j)).toString();
					} else {
						name = builder.append(String.valueOf(c)).toString();
					}
				}
				// When the letter was already upper case nothing is rebuilt, so the original name
				// is returned unchanged.
				return name;
			}
			builder.append(c);
			i++;
			c = name.charAt(i);
		}
		return builder.toString();

	}
}
