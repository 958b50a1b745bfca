package gov.va.med.pharmacy.hazardous.util;

public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * @return true for null, empty or whitespace only
	 */
	public static boolean isBlank(final String value) {
		// trim strips only characters up to U+0020, so a non-breaking space is not blank.
		return value == null || value.trim().isEmpty();
	}
}
