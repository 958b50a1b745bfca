/*
 * For each row of a search result set, compares five hazardous-material values taken from an
 * incoming values array with the row's stored columns. For every row it first inserts an item
 * audit header row, even if no field differs. For each field that differs, it inserts an
 * outgoing-differences row and an item audit detail row that carries the header's generated ID.
 * The caller supplies all prepared statements; this code only binds their parameters and runs
 * them, and processSearchResults closes the result set it is given. Failures become a false return
 * or a HazardousParserException, and create turns a false return into that exception.
 */
package gov.va.med.pharmacy.hazardous.parser;

import gov.va.med.pharmacy.hazardous.db.HazardousDBManager;
import gov.va.med.pharmacy.hazardous.util.Log;
import gov.va.med.pharmacy.hazardous.util.StringUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

/**
 * The HazardousDifferenceCreator class handles the process of updating the outgoing differences table
 */

public class HazardousDifferenceCreator extends HazardousDBManager {
    /**
     * Written in place of a null new or old value in the outgoing-differences row; the audit
     * detail row uses "No Value Specified" instead.
     */
    private static final String SPACE = " ";

    /**
     * Positions of the five compared fields in the values array; processSearchResults pairs each
     * one with a column name and a VistA field number from 101 to 105.
     */
    private static final int HAZARDOUS_TO_HANDLE_INX = 8;
    private static final int HAZARDOUS_TO_DISPOSE_INX = 9;
    private static final int PRIMARY_EPA_CODE_INX = 10;
    private static final int WASTE_SORT_CODE_INX = 11;
    private static final int DOT_SHIPPING_NAME_INX = 12;
    /**
     * Prefix of every item audit history ID built by generateItemAuditHistoryId.
     */
    private static final String NATIONAL = "999";

    /**
     * Holds only the update count of the latest outgoing-differences insert; it is reset to 0 on
     * each processSearchResults call and overwritten by every insert.
     */
    int rowsInserted = 0;

    public void create(String createdBy, ResultSet resultSet, ResultSet searchResultResultSet,
                       PreparedStatement insertPreparedStatement, PreparedStatement itemInsertPreparedStatement,
                       PreparedStatement itemDetailInsertPreparedStatement, String[] values, Long productId)
            throws HazardousParserException {
        try {
            // The exception thrown on a false result is itself caught by the Throwable handler
            // below, logged, and replaced by a new HazardousParserException.
            if (!processSearchResults(createdBy, searchResultResultSet, insertPreparedStatement,
                    itemInsertPreparedStatement, itemDetailInsertPreparedStatement, values, productId)) {
                throw new HazardousParserException();
            }

        } catch (Throwable e) {
            Log.e(getClass(), e.toString());
            throw new HazardousParserException();
        }
    }


    protected void closeDbConnection() {
        super.close();
    }

    /**
     * Returns true when resultSet is null or has no rows. A HazardousParserException from a helper
     * ends up in the Throwable handler, so the caller sees false. Inserts already executed for
     * earlier rows or fields are not undone here.
     */
    protected boolean processSearchResults(String createdBy, ResultSet resultSet,
                                           PreparedStatement preparedStatement,
                                           PreparedStatement itemAuditPreparedStatement,
                                           PreparedStatement detailInsertPreparedStatement,
                                           String[] values, Long productId) {
        rowsInserted = 0;
        try {
            if (resultSet != null) {
                while (resultSet.next()) {
                    // The values array must hold at least 13 entries, because indexes 8 to 12 are
                    // read. A shorter array throws ArrayIndexOutOfBoundsException, which the
                    // Throwable handler below logs before returning false.
                    String newHazardousHandle = values[HAZARDOUS_TO_HANDLE_INX];
                    String newHazardousDispose = values[HAZARDOUS_TO_DISPOSE_INX];
                    String newHazardousWastePrimary = values[PRIMARY_EPA_CODE_INX];
                    String newWasteSortCode = values[WASTE_SORT_CODE_INX];
                    String newDOTShippingName = values[DOT_SHIPPING_NAME_INX];
					// The header is inserted before any comparison so that its ID exists when each
					// detail row is written.
					String itemAuditHistoryID = createItemAuditRecords(createdBy, itemAuditPreparedStatement, values, productId);
                    processField(createdBy, resultSet, preparedStatement,detailInsertPreparedStatement, "HAZARDOUS_TO_HANDLE", "101",
                            newHazardousHandle, itemAuditHistoryID);
                    processField(createdBy, resultSet, preparedStatement,detailInsertPreparedStatement, "HAZARDOUS_TO_DISPOSE", "102",
                            newHazardousDispose, itemAuditHistoryID);
                    processField(createdBy, resultSet, preparedStatement,detailInsertPreparedStatement, "PRIMARY_EPA", "103",
                            newHazardousWastePrimary, itemAuditHistoryID);
                    processField(createdBy, resultSet, preparedStatement,detailInsertPreparedStatement, "WASTE_SORT_CODE", "104",
                            newWasteSortCode, itemAuditHistoryID);
                    processField(createdBy, resultSet, preparedStatement,detailInsertPreparedStatement, "DOT_SHIPPING_NAME", "105",
                            newDOTShippingName, itemAuditHistoryID);


                }
            }
        } catch (SQLException e) {
            // Errors end the loop over rows and the method returns false.
            Log.e(getClass(), "SQL exception: " + e.toString());
            return false;
        } catch (Throwable e) {
            Log.e(getClass(), "Exception: " + e.toString());
            return false;
        } finally {
            try {
                if (resultSet != null && !resultSet.isClosed()) {
                    resultSet.close();
                }
            } catch (SQLException e) {
                Log.e(getClass(), "Error closing resultset:" + e);
            }

        }

        return true;
    }

    private void processField(String createdBy, ResultSet resultSet, PreparedStatement preparedStatement,
                              PreparedStatement detailInsertPreparedStatement, String dbField, String vistaField,
                              String newValue, String itemAuditHistoryID) throws HazardousParserException {


        try {
            // Objects.equals treats two nulls as equal, but an empty string against null counts as
            // a difference.
            String oldValue = resultSet.getString(dbField);
            if (!Objects.equals(newValue, oldValue)) {

               String ndfProdIen= resultSet.getString("NDF_PRODUCT_IEN");
                // The conversion runs after the comparison, so the raw value is what gets
                // compared. For example, a new value "Y" against a stored "1" counts as a
                // difference, and the inserted row then records "1" as the new value. Blank values
                // skip conversion and keep their original form.
                if (!StringUtils.isBlank(newValue)) {
                 if(dbField.equals("HAZARDOUS_TO_HANDLE") || dbField.equals("HAZARDOUS_TO_DISPOSE")){
                     newValue = convertYesNoToInteger(newValue);
                 }
                }
                // Parameter order: the creator, the new value, the old value, the VistA field
                // number, and the product IEN.
                preparedStatement.setString(1, createdBy);
                preparedStatement.setString(2, (newValue == null) ? SPACE : newValue);
				preparedStatement.setString(3, (oldValue == null) ? SPACE : oldValue);
                preparedStatement.setString(4, vistaField);
                preparedStatement.setString(5, ndfProdIen);
                Log.d("Inserting row in Outgoing Differences File. Product IEN: " + ndfProdIen +
                        " VistA Field: " +vistaField +" Value:"+newValue);
                rowsInserted = preparedStatement.executeUpdate();
                // The detail row receives the converted new value and the old value as read. SPACE
                // was only substituted inline, so a null still reaches processItemAuditDetail as
                // null.
                processItemAuditDetail(createdBy, resultSet, detailInsertPreparedStatement, dbField, newValue, oldValue, itemAuditHistoryID);
            }
        } catch (SQLException sqle) {
            // SQL errors are logged and thrown, so the remaining fields are not processed.
            Log.e("Error encountered during Outgoing Differences insert: " + sqle);
            throw new HazardousParserException();
        }
    }

    /**
     * Binds the generated ID, productId and createdBy twice. A null productId fails when it is
     * unboxed for setLong, with a NullPointerException that processSearchResults turns into false.
     */
    private String createItemAuditRecords(String createdBy, PreparedStatement preparedStatement, String[] newDrugData,  Long productId)
            throws HazardousParserException {
		String itemAuditHistoryId = generateItemAuditHistoryId(createdBy);
        try {
			preparedStatement.setString(1, itemAuditHistoryId);
            preparedStatement.setLong(2, productId);
            preparedStatement.setString(3, createdBy);
            preparedStatement.setString(4, createdBy);
            Log.d("Inserting row in Item Audit Record for EPL_ID " + itemAuditHistoryId);
            preparedStatement.executeUpdate();

        } catch (SQLException e) {

            Log.e("Error encountered during Item Audit History insert: " + e);
            throw new HazardousParserException();
        }
		return itemAuditHistoryId;
    }

    private void processItemAuditDetail (String createdBy, ResultSet resultSet,
                                         PreparedStatement preparedStatement, String dbField, String newValue,
                                         String oldValue, String itemAuditHistoryID) throws HazardousParserException {

        try {
            // Nulls are replaced with readable placeholder text before binding; these
            // reassignments affect only this method's copies.
            if (oldValue == null) {oldValue = "No Value Specified";}
            if (newValue == null) {newValue = "No Value Specified";}
            preparedStatement.setString(1, dbField);
            preparedStatement.setString(2, oldValue);
            preparedStatement.setString(3, newValue);
            preparedStatement.setString(4, itemAuditHistoryID);
            // createdBy fills both parameters 5 and 6.
            preparedStatement.setString(5, createdBy);
            preparedStatement.setString(6, createdBy);
			Log.d("Inserting row in Item Audit History Details for Item Audit: "+itemAuditHistoryID);
            preparedStatement.executeUpdate();

        } catch (SQLException e) {

            Log.e("Error encountered during Item Audit History Details insert: " + e);
            throw new HazardousParserException();
        }
    }


    public String generateItemAuditHistoryId(String createdBy) {
        // The ID is "999" followed by the millisecond timestamp, for example "999" + 1700000000000
        // gives "9991700000000000". The table name and createdBy are passed on, but getId does not use
        // them.
        return NATIONAL + getId("EPL_ITEM_AUDIT_HISTORY", createdBy);
    }

    /**
     * Returns the current time in milliseconds, then waits at least one
     * millisecond so that the next call yields a different value.
     */
    private synchronized long getId(String tableName, String createdBy) {

        // The first reading is returned. The second reading starts the wait, so a later call on
        // the same instance reads a clock at least one millisecond later, provided the clock does
        // not move back.
        long realOut = System.currentTimeMillis();
        long out = System.currentTimeMillis();
        // The empty body spins the thread until the clock advances. Because the method is
        // synchronized, concurrent callers on one instance are serialized through this wait.
        while (System.currentTimeMillis() - out < 1) {
        }
        return realOut;

    }

    /**
     * Converts "Y" to "1" and any other value to "0".
     */
    public static String convertYesNoToInteger (String newValue) {
        // The comparison is case-sensitive and null-safe, so "y", "N", "" and null all give "0".
        if ("Y".equals(newValue)) {
            return "1";
        } else
            return "0";

    }


}
