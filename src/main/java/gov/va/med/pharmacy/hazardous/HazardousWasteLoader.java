/*
 * Reads the connection properties named by the first argument and passes them, with the input
 * file, error file and user name, to HazardousWasteParser, which carries out the load.
 */
package gov.va.med.pharmacy.hazardous;

import gov.va.med.pharmacy.hazardous.parser.HazardousParserException;
import gov.va.med.pharmacy.hazardous.parser.HazardousWasteParser;
import gov.va.med.pharmacy.hazardous.parser.IHazardousParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Starts the hazardous waste load from the command line.
 */
public final class HazardousWasteLoader {

	private HazardousWasteLoader() {
	}

	public static void main(final String[] args) throws IOException, HazardousParserException {
		// Any count other than four prints the usage and exits with status 1.
		if (args.length != 4) {
			System.err.println("Usage: HazardousWasteLoader <connection properties file> <input file> <error file> <user name>");
			System.exit(1);
		}
		Properties connectionProperties = new Properties();
		// The stream is closed even if load throws.
		try (InputStream in = new FileInputStream(args[0])) {
			connectionProperties.load(in);
		}
		IHazardousParser parser = new HazardousWasteParser(connectionProperties);
		parser.parse(new File(args[1]), new File(args[2]), args[3]);
	}
}
