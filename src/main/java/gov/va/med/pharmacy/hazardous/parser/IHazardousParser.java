/*
 * Declares one parse operation taking an input file, an error output file and a user name.
 */
package gov.va.med.pharmacy.hazardous.parser;

import java.io.File;

public interface IHazardousParser {

	public void parse(final File fileIn, final File errorOut, final String userName) throws HazardousParserException;
}
