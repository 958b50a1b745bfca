/*
 * Reads a comma-separated hazardous waste file line by line and brings the five hazardous waste
 * columns of EPL_PRODUCTS in line with it. parse opens the error file, connects, and prepares
 * every statement once. For each line it splits and scrubs the tokens, looks the VUID up, and
 * hands the rows to processSearchResults. That method skips a row that already matches, updates it
 * through processRecordUpdate, or writes the raw line plus a reason to the error file. Before each
 * update, the current row values go to a HazardousDifferenceCreator together with the difference
 * and audit insert statements. The prepared statements and two counters are instance fields shared
 * by these methods, and parse's finally block closes the reader, the writer, the statements and
 * the connection.
 */
package gov.va.med.pharmacy.hazardous.parser;

import gov.va.med.pharmacy.hazardous.db.HazardousDBManager;
import gov.va.med.pharmacy.hazardous.util.Log;
import gov.va.med.pharmacy.hazardous.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Properties;

/**
 * The connection used in setupPreparedStatements is the field inherited from HazardousDBManager,
 * opened by connectToDb and released by closeDbConnection.
 */
public class HazardousWasteParser extends HazardousDBManager implements IHazardousParser {
	// input fields used:
	// 0: VUID
	// 4: productName 
	// 8: hazardousToHandle
	// 9: hazardousToDispose
	// 10: primaryEpaCode
	// 11: wasteSortCode
	// 12: dotShippingName
	
	private static final String EPL_PRODUCT_ID = "EPL_ID";
	private static final String EPL_PRODUCT_VUID = "VUID";
	private static final String EPL_PRODUCT_NAME = "VA_PRODUCT_NAME";
	private static final String EPL_PRIMARY_EPA = "PRIMARY_EPA";
	private static final String EPL_HAZARDOUS_TO_HANDLE = "HAZARDOUS_TO_HANDLE";
	private static final String EPL_HAZARDOUS_TO_DISPOSE = "HAZARDOUS_TO_DISPOSE";
	private static final String EPL_WASTE_SORT_CODE = "WASTE_SORT_CODE";
	private static final String EPL_DOT_SHIPPING_NAME = "DOT_SHIPPING_NAME";
	/**
	 * Case-sensitive: when sub-fields are populated, only the exact token Y for hazardous to
	 * dispose allows the update, so y or Yes is rejected.
	 */
	private static final String H2D_YES = "Y";


	/**
	 * Positions in the split line, which must have exactly 13 tokens; tokens 1 to 3 and 5 to 7 are
	 * never read or scrubbed.
	 */
	private static final int VUID_INX = 0;
	private static final int PRODUCT_NAME_INX = 4;
	private static final int HAZARDOUS_TO_HANDLE_INX = 8;
	private static final int HAZARDOUS_TO_DISPOSE_INX = 9;
	private static final int PRIMARY_EPA_CODE_INX = 10;
	private static final int WASTE_SORT_CODE_INX = 11;
	private static final int DOT_SHIPPING_NAME_INX = 12;

	/**
	 * Counts database rows whose five hazardous fields already equal the line's, and is logged as
	 * Matched. Like totalRecsUpdated, it is never reset, so a second parse on the same instance
	 * adds to the first run's totals.
	 */
	private int recordsUnaffectedCount = 0;

	// splits on commas that are not inside double quotes
	private static final String REG_EX_INPUT_LINE_PATTERN = ",(?=([^\"]*\"[^\"]*\")*[^\"]*$)";

	/**
	 * A VUID can return several rows, and each is handled in turn. processSearchResults and
	 * processRecordUpdate read columns by name, so every column they read must be in this select
	 * list.
	 */
	private static final String QUERY_BY_VUID_SQL = new StringBuilder()
			.append("Select ")
			.append(EPL_PRODUCT_ID).append(", ")
			.append(EPL_PRODUCT_VUID).append(", ")
			.append(EPL_PRODUCT_NAME).append(", ")
			.append(EPL_HAZARDOUS_TO_DISPOSE).append(", ").append(EPL_HAZARDOUS_TO_HANDLE).append(", ").append(EPL_PRIMARY_EPA).append(", ")
			.append(EPL_WASTE_SORT_CODE).append(", ").append(EPL_DOT_SHIPPING_NAME)
			.append(" from EPL_PRODUCTS where VUID = ?")
			.toString();
	/**
	 * Prepared once per parse and reused for each line, with only parameter 1, the VUID, rebound.
	 */
	private PreparedStatement vuidPreparedStatement;
			
	
	/**
	 * Parameter order here, handle, dispose, EPA, sort code, DOT name, then LAST_MODIFIED_BY, must
	 * match the setString indexes 1 to 6 in processRecordUpdate. The timestamp comes from the
	 * database clock.
	 */
	private static final String COMMON_UPDATE_SQL = new StringBuilder()
			.append("Update EPL_PRODUCTS ")
			.append("SET ")
			.append(EPL_HAZARDOUS_TO_HANDLE).append(" = ?, ")
			.append(EPL_HAZARDOUS_TO_DISPOSE).append(" = ?, ")	
			.append(EPL_PRIMARY_EPA).append(" = ?, ")
			.append(EPL_WASTE_SORT_CODE).append(" = ?, ")
			.append(EPL_DOT_SHIPPING_NAME).append(" = ?, ")
			.append("LAST_MODIFIED_BY").append(" = ?, ")
			.append("LAST_MODIFIED_DTM").append(" = SYSDATE")
			.toString();
	/**
	 * parse passes this statement into processSearchResults as an argument rather than that method
	 * reading the field.
	 */
	private PreparedStatement updatePreparedStatementVUID;

	

	/**
	 * The VUID is the seventh parameter, after the five field values and LAST_MODIFIED_BY, and the
	 * EPL_ID the eighth, so only the matched row is updated.
	 */
	private static final String UPDATE_BY_VUID_SQL = new StringBuilder(COMMON_UPDATE_SQL)
			.append(" where ").append(EPL_PRODUCT_VUID).append(" = ? and ").append(EPL_PRODUCT_ID).append(" = ?")
			.toString();

	
	/**
	 * Run in processRecordUpdate before the update executes, so it returns the row's values,
	 * including NDF_PRODUCT_IEN, as they stand before the change.
	 */
	private final String QUERY_FOR_DIFFERENCES = new StringBuilder()
		.append("select ")
		.append("NDF_PRODUCT_IEN, ")
		.append(EPL_HAZARDOUS_TO_HANDLE).append(", ")
		.append(EPL_HAZARDOUS_TO_DISPOSE).append(", ")
		.append(EPL_PRIMARY_EPA).append(", ")
		.append(EPL_WASTE_SORT_CODE).append(",")
		.append(EPL_DOT_SHIPPING_NAME)
		.append(" from ")
		.append("EPL_PRODUCTS")
		.append(" where ")
		.append("VUID").append(" = ? and ").append(EPL_PRODUCT_ID).append(" = ?")
		.toString();
	
	/**
	 * Package-private and null until setupPreparedStatements runs. The same holds for the two
	 * insert statements below.
	 */
	PreparedStatement queryPS = null;
	
	/**
	 * Action type, file number and timestamp are fixed, and the ID comes from a sequence. That
	 * leaves five placeholders: created by, new value, old value, field number and VISTA_IEN.
	 */
	private final String INSERT_DIFFERENCES_SQL = new StringBuilder()
		.append("insert into EPL_NDF_OUTGOING_DIFFERENCES (")
		.append("ACTION_TYPE, CREATED_BY, CREATED_DTM, NDC_UPDATE_FILE_FK, ")
		.append("NDF_OUTGOING_DIFFERENCES_ID, NEW_VALUE, OLD_VALUE,")
		.append(" VISTA_FIELD_NUMBER, VISTA_FILE_NUMBER, VISTA_IEN)")
		.append(" VALUES ('M', ?, SYSDATE, NULL, EPL_NDF_OUTGOING_DIFFERENS_SEQ.nextval, ?, ?, ?, '50.68', ?)")
		.toString();

	PreparedStatement insertDifferencePS = null;
	
	
	/**
	 * Four placeholders: EPL_ID, AUDIT_ITEM_ID, CREATED_BY and LAST_MODIFIED_BY. Site, category
	 * and reason are literals.
	 */
	private final String INSERT_ITEM_AUDIT = new StringBuilder()
		.append("Insert into EPL_ITEM_AUDIT_HISTORY (")
		.append("EPL_ID, AUDIT_ITEM_TYPE, AUDIT_ITEM_ID, SITE_NAME, EVENT_CATEGORY, ")
		.append("REASON, CREATED_BY, CREATED_DTM, LAST_MODIFIED_BY, LAST_MODIFIED_DTM) VALUES ")
		.append("(?, 'PRODUCT', ?, '999', 'SYSTEM_EVENT', ")
		.append("'HAZWASTELOAD', ?, SYSDATE, ?, SYSDATE)")
		.toString();
	
	PreparedStatement insertIAPreparedStatement = null;

	/**
	 * The first column takes the next value of the detail sequence. That leaves six placeholders:
	 * column name, old value, new value, IAH_ID_FK, created by and modified by.
	 */
	private final String INSERT_ITEM_AUDIT_DETAILS = new StringBuilder()
		.append("Insert into EPL_ITEM_AUDIT_HISTORY_DETAILS (")
		.append("EPL_ID, COL_NM, OLD_VALUE, NEW_VALUE, DETAIL_EVENT_CATEGORY, ")
		.append("IAH_ID_FK, CREATED_BY, CREATED_DTM, LAST_MODIFIED_BY, LAST_MODIFIED_DTM) VALUES ")
		.append("(EPL_ITEM_AUDIT_HIST_DTL_SEQ.NEXTVAL, ?, ?, ?, 'SYSTEM_EVENT', ?, ?, SYSDATE, ?, SYSDATE)")
		.toString();

	PreparedStatement insertIADetailsPreparedStatement = null;

	/**
	 * Kept as given until connectToDb passes it to the inherited connect.
	 */
	private Properties connectionProperties;
	/**
	 * Counts the rows updated by this parser.
	 */
	private int totalRecsUpdated = 0;


	public HazardousWasteParser(final Properties connectionProperties) {
		this.connectionProperties = connectionProperties;
	}

	/**
	 * Per-line SQL failures are reported in the error file and the loop goes on. Any other failure
	 * ends the run with a HazardousParserException that carries no message or cause, so the detail
	 * is only in the log.
	 */
	@Override
	public void parse(final File fileIn, final File errorOut, final String userName) throws HazardousParserException {
		FileWriter fw = null;
		
		// set up file reader
		BufferedReader br = null;
		String fileLine = null;
		int currentLine = 0;

		try {
			// file writer, append = false, will overwrite the file
			fw = new FileWriter(errorOut, false);
			// Each error row is the raw input line with a reason appended after one more comma, so
			// it lines up under the EXCEPTION header.
			fw.write("VUID, EPL_ID, CMOP_ID, NDF_PRODUCT_IEN, VA_PRODUCT_NAME, GENERIC_NAME, SCHEDULE_NAME, DF_NAME, "
					+ "HAZARDOUS_TO_DISPOSE, HAZARDOUS_TO_HANDLE, PRIMARY_EPA, WASTE_SORT_CODE, DOT_SHIPPING_NAME"
					+ ", EXCEPTION\n");
			// Every write is flushed at once, so lines already reported stay in the file if a
			// later step throws.
			fw.flush();
			
			
			this.connectToDb();
			
			br = new BufferedReader(new FileReader(fileIn));
			ResultSet resultSet = null;
		
			// Must follow connectToDb, since preparing needs the open connection.
			this.setupPreparedStatements();
			while ((fileLine = br.readLine()) != null) {
				currentLine++;
				logProgress(currentLine);
				String[] lineAsArray = null;
				// A positive limit keeps trailing empty tokens, so a line ending in empty fields
				// still yields 13. It also caps the count, so in a 15-field line the last three
				// fields stay joined in DOT_SHIPPING_NAME. A line with 12 fields is only logged,
				// not written to the error file.
				lineAsArray = fileLine.split(REG_EX_INPUT_LINE_PATTERN, 13);
				if (lineAsArray.length != 13) {
					Log.e("Invalid Line: " + fileLine);
					continue;
				}
				
				// Blank tokens become null here, so a blank field compares equal to a NULL column
				// with Objects.equals.
				lineAsArray = scrubTokens(lineAsArray);

				try {
					String vuid = lineAsArray[VUID_INX];

					this.vuidPreparedStatement.setString(1, vuid);
					resultSet = this.vuidPreparedStatement.executeQuery();
					// Returns true whenever the query returned any row, even if every row was
					// rejected or failed. The method also closes resultSet.
					boolean foundSearchValues = this.processSearchResults(resultSet, lineAsArray, this.updatePreparedStatementVUID, userName, fw, fileLine);

					if (!foundSearchValues) {
						fw.write(fileLine + "," + "No matches found in Search for VUID " + vuid + "\n");
						fw.flush();
					}
				} catch (SQLException e) {
					Log.e(getClass(), "Error executing query: \n" + e);
					fw.write(fileLine + "," + "Error executing query for VUID " + lineAsArray[VUID_INX] + "\n");
					fw.flush();
				}
			}

		} catch (Throwable t) {
			Log.e(getClass(), t.toString());
			throw new HazardousParserException();
		} finally {
			Log.d("Processed " + currentLine + " records from " + fileIn.getName() + ".");
			Log.d("Updated " + totalRecsUpdated + " records from " + fileIn.getName() + ".");
			Log.d("Matched " + recordsUnaffectedCount + " records from " + fileIn.getName() + " in the EPL_PRODUCTS table.");
			closeReaderQuietly(br);
			closeWriterQuietly(fw);
			this.closePreparedStatementsQuietly();
			this.closeDbConnection();
		}
	}

	private void logProgress(final int currentLine) {
		if ( currentLine % 1000 == 0 ) {
			Log.i("Progress: line " + currentLine);
		}
		
	}

	private void closeReaderQuietly(BufferedReader br) {
		if (br != null) {
			try {
				br.close();
			} catch (IOException ignored) {
			}
		}
		
	}

	private void closePreparedStatementsQuietly() {
		this.closePreparedStatementQuietly(vuidPreparedStatement);
		this.closePreparedStatementQuietly(updatePreparedStatementVUID);
		this.closePreparedStatementQuietly(queryPS);
		this.closePreparedStatementQuietly(insertDifferencePS);
		this.closePreparedStatementQuietly(insertIAPreparedStatement);
		this.closePreparedStatementQuietly(insertIADetailsPreparedStatement);

		
	}
	
	private void closeWriterQuietly(FileWriter fw) {
		if (fw != null) {
			try {
				fw.flush();
				fw.close();
			} catch (IOException ignored) {
			}
		}
		
	}


	/**
	 * Cleans only the seven tokens that are used, in place, and returns the same array.
	 */
	private String[] scrubTokens(String[] lineAsArray) {
		lineAsArray[VUID_INX] = trimQuotesAndSpaces(lineAsArray[VUID_INX]);
		lineAsArray[PRODUCT_NAME_INX] = trimQuotesAndSpaces(lineAsArray[PRODUCT_NAME_INX]);
		lineAsArray[HAZARDOUS_TO_HANDLE_INX] = trimQuotesAndSpaces(lineAsArray[HAZARDOUS_TO_HANDLE_INX]);
		lineAsArray[HAZARDOUS_TO_DISPOSE_INX] = trimQuotesAndSpaces(lineAsArray[HAZARDOUS_TO_DISPOSE_INX]);
		lineAsArray[PRIMARY_EPA_CODE_INX] = trimQuotesAndSpaces(lineAsArray[PRIMARY_EPA_CODE_INX]);
		lineAsArray[WASTE_SORT_CODE_INX] = trimQuotesAndSpaces(lineAsArray[WASTE_SORT_CODE_INX]);
		lineAsArray[DOT_SHIPPING_NAME_INX] = trimQuotesAndSpaces(lineAsArray[DOT_SHIPPING_NAME_INX]);
		
		return lineAsArray;
	}


	private void setupPreparedStatements() throws SQLException {
		vuidPreparedStatement = connection.prepareStatement(QUERY_BY_VUID_SQL);
		updatePreparedStatementVUID = connection.prepareStatement(UPDATE_BY_VUID_SQL);

		insertIAPreparedStatement = connection.prepareStatement(INSERT_ITEM_AUDIT);
		insertIADetailsPreparedStatement = connection.prepareStatement(INSERT_ITEM_AUDIT_DETAILS);
		
		queryPS = connection.prepareStatement(QUERY_FOR_DIFFERENCES);
		insertDifferencePS = connection.prepareStatement(INSERT_DIFFERENCES_SQL);
	}

	/**
	 * Logs every token on one line, for example col 0. 123 col 1. abc.
	 */
	protected void printTokenLine(String[] tokens) {
		StringBuffer sb = new StringBuffer();
		int index = 0;
		for (String string : tokens) {
			sb.append("col " + index + ". " + string + " ");
			index++;
		}
		Log.d(sb.toString());
	}
	
	/**
	 * Consumes every row of resultSet, logging each with columns joined by " | ". It returns
	 * whether any row was read. After a SQL error it logs and returns what was found up to then.
	 */
	protected boolean printResultSet(ResultSet resultSet) {
		boolean foundsearchvalues = false;
		if (resultSet != null) {
			try {

				final ResultSetMetaData metaData = resultSet.getMetaData();
				int columnCount = 0;
				boolean first = true;

				columnCount = metaData.getColumnCount();
				Log.d(getClass(), "printResultSet: columnCount: " + columnCount);

				StringBuffer sb = null;
				while (resultSet.next()) {
					
					sb = new StringBuffer();
					foundsearchvalues = true;
					first = true;
					for (int i = 1; i <= columnCount; i++) {
						if (!first) {
							sb.append(" | ");
						} else {
							first = false;
						}
						sb.append(resultSet.getString(i));
					}
					Log.d(getClass(), sb.toString());
				}
			} catch (SQLException e) {
				Log.e(getClass(), "SQL exception: " + e.toString());
			}
		}
		return foundsearchvalues;
	}

	/**
	 * This method checks if a connection is established to the associated database.
	 * 
	 * @return true if connected; otherwise false.
	 */
	protected boolean isConnectedToDb() {
		return super.isConnected();
	}

	/**
	 * This method connects to the associated database. Callers should always call the #closeDbConnection method after a connect has been called to close the connection.
	 */
	protected void connectToDb() {
		super.connect(connectionProperties);
	}

	/**
	 * This method closes an existing connection.
	 */
	protected void closeDbConnection() {
		super.close();
	}
	
	/**
	 * Handles each row found for one line, in order. A row whose product name differs gets an
	 * error row. A row whose five fields all equal the line's is counted and left alone. Any other
	 * row is updated or rejected by the rules below.
	 */
	protected boolean processSearchResults(final ResultSet resultSet, final String[] lineAsArray, 
			final PreparedStatement preparedStatement,
			final String createdBy, final FileWriter fw, final String fileLine) throws IOException
	{
		
		final String lineVuid = lineAsArray[VUID_INX];
		
		
		boolean foundsearchvalues = false;

		try {
			if (resultSet != null) {

				// Each row is judged on its own. If a VUID has two rows and only one name matches,
				// one row is updated and one error row is written.
				while (resultSet.next()) {
					foundsearchvalues = true;
					// The product name was already scrubbed, so trimming it again leaves it
					// unchanged. A null name in the database throws here, and the outer catch writes
					// the line to the error file.
					if(resultSet.getString(EPL_PRODUCT_NAME).equals(trimQuotesAndSpaces(lineAsArray[PRODUCT_NAME_INX]))) {
					
						String lineH2h = lineAsArray[HAZARDOUS_TO_HANDLE_INX];
						String lineH2d = lineAsArray[HAZARDOUS_TO_DISPOSE_INX];				
						String lineEpaCode = lineAsArray[PRIMARY_EPA_CODE_INX];
						String lineSortCode = lineAsArray[WASTE_SORT_CODE_INX];
						String lineDsn = lineAsArray[DOT_SHIPPING_NAME_INX];
						
						String dbH2h = resultSet.getString(EPL_HAZARDOUS_TO_HANDLE);
						String dbH2d = resultSet.getString(EPL_HAZARDOUS_TO_DISPOSE);
						String dbEpaCode = resultSet.getString(EPL_PRIMARY_EPA);
						String dbSortCode = resultSet.getString(EPL_WASTE_SORT_CODE);
						String dbDsn = resultSet.getString(EPL_DOT_SHIPPING_NAME);				
						
						// False only when the EPA code, DOT shipping name and sort code are all
						// null after scrubbing.
						boolean h2dSubFieldsExist = true;
						if(StringUtils.isBlank(lineEpaCode) && StringUtils.isBlank(lineDsn) && StringUtils.isBlank(lineSortCode)) {
							h2dSubFieldsExist = false;
						}
						
						// Example: the line has dispose N and an EPA code that differs from the
						// database, so the sub-fields exist and dispose is not Y. The third branch
						// writes the error row. With all three sub-fields blank, the row is
						// updated whatever dispose holds.
						if( (Objects.equals(lineH2h,dbH2h)) && (Objects.equals(lineH2d,dbH2d)) && (Objects.equals(lineEpaCode,dbEpaCode)) &&
								(Objects.equals(lineSortCode,dbSortCode)) && (Objects.equals(lineDsn,dbDsn)) ) {
							Log.d("No Update - All Harzadous Waste fields on input file and DB file match for VUID " + lineVuid);
							recordsUnaffectedCount++;
						} else if(h2dSubFieldsExist == false){
							processRecordUpdate(resultSet, lineAsArray, preparedStatement, createdBy);
						} else if (!StringUtils.isBlank(lineH2d) && lineH2d.equals(H2D_YES)) {
							processRecordUpdate(resultSet, lineAsArray, preparedStatement, createdBy);
						} else {
							fw.write(fileLine
									+ ","  + "Hazardous waste sub-fields are populated when Hazardous to Dispose is not true" + "\n");
							fw.flush();
						}

						
					} else {
						fw.write(fileLine
									+ ","  + "No database record found with input Product Name" + "\n");
							fw.flush();
						
					}
				}
			}
		} catch (SQLException e) {
			Log.e(getClass(), "SQL exception: " + e.toString());
			fw.write(fileLine + "," + "Error processing search results for VUID " + lineVuid + "\n");
			fw.flush();
		} catch (Throwable t) {
			// Errors are logged and the line is written to the error file; the remaining rows for
			// this VUID are skipped.
			Log.e(getClass(), "Exception: " + t.toString());
			fw.write(fileLine + "," + "Error processing search results for VUID " + lineVuid + "\n");
			fw.flush();
		} finally {
			// Runs even after an error, so the lookup result is always closed before parse reuses
			// the statement.
			try {
				if ((resultSet != null) && !resultSet.isClosed()) {
					resultSet.close();
				}
			} catch (SQLException e) {
				Log.e(getClass(), "Error closing resultset:" + e);
			}
		}
		return foundsearchvalues;
	}

	/**
	 * Binds the update, reads the row's current values, creates the differences, and only then
	 * executes the update. The caller ignores the returned count.
	 */
	private int processRecordUpdate(final ResultSet resultSet,
			final String[] lineAsArray, final PreparedStatement preparedStatement, final String createdBy)
					throws SQLException, HazardousParserException {
		ResultSet insertQueryResults = null;
		
		int recsAffected = 0;
		Long id = resultSet.getLong(EPL_PRODUCT_ID);
		String vuid = resultSet.getString(EPL_PRODUCT_VUID);
		
		// The tokens are already scrubbed, so this trim leaves them unchanged. A null token writes
		// NULL to the column.
		preparedStatement.setString(1, trimQuotesAndSpaces(lineAsArray[HAZARDOUS_TO_HANDLE_INX]));
		preparedStatement.setString(2, trimQuotesAndSpaces(lineAsArray[HAZARDOUS_TO_DISPOSE_INX]));
		preparedStatement.setString(3, trimQuotesAndSpaces(lineAsArray[PRIMARY_EPA_CODE_INX]));
		preparedStatement.setString(4, trimQuotesAndSpaces(lineAsArray[WASTE_SORT_CODE_INX]));
		preparedStatement.setString(5, trimQuotesAndSpaces(lineAsArray[DOT_SHIPPING_NAME_INX]));
		preparedStatement.setString(6,  createdBy);

		// Uses the VUID and EPL_ID from the database row, so only that row is updated.
		preparedStatement.setString(7,  vuid);
		preparedStatement.setLong(8,  id);

		Log.d("Updating Hazardous Waste fields for VUID: " + vuid);

		queryPS.setString(1, vuid);				
		queryPS.setLong(2, id);
		// The read uses the same VUID and EPL_ID as the update, so it sees exactly the row about
		// to change.
		insertQueryResults = queryPS.executeQuery();
		createDifferences(createdBy, insertQueryResults, resultSet, this.insertDifferencePS, this.insertIAPreparedStatement, this.insertIADetailsPreparedStatement, lineAsArray, id);
		// Runs only after createDifferences returns; an error in creating differences is thrown,
		// and the update does not run.
		recsAffected = preparedStatement.executeUpdate();
		Log.d("Update Complete: " + vuid);
		
		// Adds the driver's count, normally 1, since the row is matched by VUID and EPL_ID.
		totalRecsUpdated += recsAffected;	

		return recsAffected;
	}

	/**
	 * Removes enclosing quotes, and trim value and returns string. Blank values are returned as null.
	 * 
	 * @param value the raw token
	 * @return the cleaned value, or null if blank
	 */
	private String trimQuotesAndSpaces(final String value) {

		if ( StringUtils.isBlank(value) ) {
			return null;
		}

		// Removes one leading and one trailing quote before trimming, so a token with spaces
		// outside its quotes keeps them. For example, a space, "Y" and a space becomes "Y" with
		// the quotes still in place.
		return value.replaceAll("^\"|\"$", "").trim();
	}
	
	/**
	 * The search row is passed second and the pre-update query result third. A failure is logged
	 * and rethrown, which stops processRecordUpdate before its update runs.
	 */
	private static void createDifferences(String createdBy, 
			ResultSet insertQueryResults,
			ResultSet resultSet,
			PreparedStatement insertDifferencePS,
			PreparedStatement insertIAPreparedStatement,
			PreparedStatement insertIADetailsPreparedStatement,
			String[] fields,
			Long productID) throws HazardousParserException {

		Log.i("Running Create Differences");
		HazardousDifferenceCreator differenceCreator = new HazardousDifferenceCreator();
		try {
			differenceCreator.create(createdBy, resultSet, insertQueryResults, insertDifferencePS, insertIAPreparedStatement, insertIADetailsPreparedStatement, fields, productID);
		} catch (HazardousParserException e) {
			Log.e("*** ERROR *** createDifference: " + e);
			throw e;
		}
		
	}
	

}
