/*
 * Runs HazardousWasteLoader.main end to end against a fresh in-memory database built from
 * schema.sql and seeded with two products. Each test writes a properties file and an input CSV,
 * loads as user jdoe, then checks tables and the error file with plain SQL, comparing rows as
 * pipe-joined strings.
 */
package gov.va.med.pharmacy.hazardous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gov.va.med.pharmacy.hazardous.parser.HazardousParserException;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the loader as a user starts it, against H2 in memory in Oracle mode, made from schema.sql.
 */
public class HazardousWasteLoaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Static so the count survives JUnit's new instance per test, giving each test its own
	 * database name.
	 */
	private static int databaseCount = 0;
	private String url;
	private Connection connection;
	private File errorFile;

	@Before
	public void createDatabase() throws Exception {
		url = "jdbc:h2:mem:epl" + (databaseCount++) + ";MODE=Oracle";
		connection = DriverManager.getConnection(url, "sa", "");
		sql("RUNSCRIPT FROM 'classpath:/schema.sql'");
		// Product 1 is not hazardous to dispose and has no sub-fields; product 2 already holds the
		// values its input line repeats.
		sql("INSERT INTO EPL_PRODUCTS (EPL_ID, VUID, VA_PRODUCT_NAME, NDF_PRODUCT_IEN, HAZARDOUS_TO_HANDLE, HAZARDOUS_TO_DISPOSE, "
				+ "PRIMARY_EPA, WASTE_SORT_CODE, DOT_SHIPPING_NAME) VALUES "
				+ "(1, '4000001', 'WARFARIN 5MG TAB', 501, 'N', NULL, NULL, NULL, NULL), "
				+ "(2, '4000002', 'LITHIUM 300MG CAP', 502, 'Y', 'Y', 'U248', 'HW01', 'UN3249')");
		errorFile = new File(folder.getRoot(), "errors.csv");
	}

	@After
	public void dropDatabase() throws Exception {
		connection.close();
	}

	@Test
	public void updatesChangedProductAndLeavesMatchingOne() throws Exception {
		// Same VUID as product 1 but another name; the assertion expects this row to stay all
		// null, so VUID alone doesn't pick it.
		sql("INSERT INTO EPL_PRODUCTS (EPL_ID, VUID, VA_PRODUCT_NAME, NDF_PRODUCT_IEN) VALUES (3, '4000001', 'WARFARIN 5MG TAB UD', 503)");
		load(url, "4000001,a,b,501,WARFARIN 5MG TAB,g,s,d,Y,Y,P001,HW02,\"UN3249, MEDICINE\"",
				"4000002,a,b,502,LITHIUM 300MG CAP,g,s,d,Y,Y,U248,HW01,UN3249");

		assertEquals(Arrays.asList(
				"1|Y|Y|P001|HW02|UN3249, MEDICINE|jdoe",
				"2|Y|Y|U248|HW01|UN3249|null",
				"3|null|null|null|null|null|null"),
				query("SELECT EPL_ID, HAZARDOUS_TO_HANDLE, HAZARDOUS_TO_DISPOSE, PRIMARY_EPA, WASTE_SORT_CODE, DOT_SHIPPING_NAME, "
						+ "LAST_MODIFIED_BY FROM EPL_PRODUCTS ORDER BY EPL_ID"));
		assertEquals(Arrays.asList("501"), query("SELECT DISTINCT VISTA_IEN FROM EPL_NDF_OUTGOING_DIFFERENCES"));
	}

	@Test
	public void recordsEachChangedFieldAsDifferenceAndAudit() throws Exception {
		load(url, "4000001,a,b,501,WARFARIN 5MG TAB,g,s,d,Y,Y,P001,,");

		// One difference per changed field (handle, dispose, primary EPA): Y arrives as 1 and an
		// empty old value as a single space; blank sort code and shipping name match the stored
		// nulls and add none.
		assertEquals(Arrays.asList("M|jdoe|1|N|101|50.68|501", "M|jdoe|1| |102|50.68|501", "M|jdoe|P001| |103|50.68|501"),
				query("SELECT ACTION_TYPE, CREATED_BY, NEW_VALUE, OLD_VALUE, VISTA_FIELD_NUMBER, VISTA_FILE_NUMBER, VISTA_IEN "
						+ "FROM EPL_NDF_OUTGOING_DIFFERENCES ORDER BY NDF_OUTGOING_DIFFERENCES_ID"));
		List<String> audit = query("SELECT EPL_ID, AUDIT_ITEM_ID, CREATED_BY FROM EPL_ITEM_AUDIT_HISTORY");
		assertEquals(1, audit.size());
		assertTrue(audit.get(0), audit.get(0).matches("999\\d{13}\\|1\\|jdoe"));
		// The audit ID is sixteen digits, 999 and thirteen more, so the row's first sixteen
		// characters are the key the detail rows must carry.
		String auditId = audit.get(0).substring(0, 16);
		assertEquals(Arrays.asList(
				"HAZARDOUS_TO_HANDLE|N|1|" + auditId,
				"HAZARDOUS_TO_DISPOSE|No Value Specified|1|" + auditId,
				"PRIMARY_EPA|No Value Specified|P001|" + auditId),
				query("SELECT COL_NM, OLD_VALUE, NEW_VALUE, IAH_ID_FK FROM EPL_ITEM_AUDIT_HISTORY_DETAILS ORDER BY EPL_ID"));
	}

	@Test
	public void reportsLineAndSkipsUpdateWhenDifferenceCannotBeRecorded() throws Exception {
		// Taking difference ID 1 before the load makes the difference insert fail; the line must
		// then reach the error file and product 1 stay unchanged.
		sql("INSERT INTO EPL_NDF_OUTGOING_DIFFERENCES (NDF_OUTGOING_DIFFERENCES_ID) VALUES (1)");
		load(url, "4000001,a,b,501,WARFARIN 5MG TAB,g,s,d,Y,Y,P001,,");

		List<String> lines = Files.readAllLines(errorFile.toPath());
		assertEquals(Arrays.asList("4000001,a,b,501,WARFARIN 5MG TAB,g,s,d,Y,Y,P001,,,Error processing search results for VUID 4000001"),
				lines.subList(1, lines.size()));
		assertEquals(Arrays.asList("N|null"), query("SELECT HAZARDOUS_TO_HANDLE, LAST_MODIFIED_BY FROM EPL_PRODUCTS WHERE EPL_ID = 1"));
	}

	@Test
	public void writesLinesThatCannotBeAppliedWithTheirReason() throws Exception {
		// Four failures: unknown VUID, known VUID with another product name, sub-fields given
		// while dispose is N, and too few fields.
		load(url, "4000009,a,b,509,ASPIRIN 81MG TAB,g,s,d,N,N,,,",
				"4000001,a,b,501,WARFARIN 10MG TAB,g,s,d,Y,Y,P001,,",
				"4000002,a,b,502,LITHIUM 300MG CAP,g,s,d,Y,N,U248,HW01,UN3249",
				"4000001,too,short");

		List<String> lines = Files.readAllLines(errorFile.toPath());
		assertTrue(lines.get(0), lines.get(0).endsWith("DOT_SHIPPING_NAME, EXCEPTION"));
		// Only three error lines are expected, so the short line yields none.
		assertEquals(Arrays.asList(
				"4000009,a,b,509,ASPIRIN 81MG TAB,g,s,d,N,N,,,,No matches found in Search for VUID 4000009",
				"4000001,a,b,501,WARFARIN 10MG TAB,g,s,d,Y,Y,P001,,,No database record found with input Product Name",
				"4000002,a,b,502,LITHIUM 300MG CAP,g,s,d,Y,N,U248,HW01,UN3249,"
						+ "Hazardous waste sub-fields are populated when Hazardous to Dispose is not true"),
				lines.subList(1, lines.size()));
		assertEquals(Arrays.asList("null", "null"), query("SELECT LAST_MODIFIED_BY FROM EPL_PRODUCTS ORDER BY EPL_ID"));
	}

	@Test
	public void blankSubFieldsLetUpdateThroughWhenNotHazardousToDispose() throws Exception {
		load(url, "4000002,a,b,502,LITHIUM 300MG CAP,g,s,d,N,N,,,");

		// Blank sub-fields pass when dispose is N and are stored as null.
		assertEquals(Arrays.asList("N|N|null|null|null|jdoe"),
				query("SELECT HAZARDOUS_TO_HANDLE, HAZARDOUS_TO_DISPOSE, PRIMARY_EPA, WASTE_SORT_CODE, DOT_SHIPPING_NAME, "
						+ "LAST_MODIFIED_BY FROM EPL_PRODUCTS WHERE EPL_ID = 2"));
	}

	@Test(expected = HazardousParserException.class)
	public void unreachableDatabaseEndsInParserException() throws Exception {
		// IFEXISTS=TRUE stops H2 creating a database at the missing path, so connecting fails and
		// the load must end in HazardousParserException.
		load("jdbc:h2:" + new File(folder.getRoot(), "missing").getAbsolutePath() + ";IFEXISTS=TRUE",
				"4000001,a,b,501,WARFARIN 5MG TAB,g,s,d,Y,Y,P001,,");
	}

	private void load(final String databaseUrl, final String... inputLines) throws Exception {
		// TemporaryFolder.newFile throws if the file exists, so load can run only once per test.
		File properties = folder.newFile("epl.properties");
		Files.write(properties.toPath(), Arrays.asList("url=" + databaseUrl, "user=sa", "password="));
		File input = folder.newFile("input.csv");
		Files.write(input.toPath(), Arrays.asList(inputLines));
		HazardousWasteLoader.main(new String[] { properties.getPath(), input.getPath(), errorFile.getPath(), "jdoe" });
	}

	private void sql(final String sql) throws Exception {
		try (Statement statement = connection.createStatement()) {
			statement.execute(sql);
		}
	}

	private List<String> query(final String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
			while (resultSet.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
					// StringBuilder appends a SQL NULL from getString as the text null, which the
					// expected rows rely on.
					row.append(i > 1 ? "|" : "").append(resultSet.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}
}
