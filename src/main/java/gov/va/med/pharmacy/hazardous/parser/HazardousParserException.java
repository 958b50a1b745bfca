package gov.va.med.pharmacy.hazardous.parser;

/**
 * Thrown when a file can't be loaded; the reason has already been logged.
 */
public class HazardousParserException extends Exception {

	/**
	 * Fixed at 1; the exception adds no fields of its own.
	 */
	private static final long serialVersionUID = 1L;
}
