/*
 * Answers JDBC metadata queries for the datastore driver. Most methods return a fixed capability
 * flag, limit or name. The result-set queries go through meta or keys, which create an empty
 * LDriverResult and hand it, with a numeric kind, to the subclass's mkMetaCursor or
 * mkForeignKeyMetaCursor to fill. Both helpers pass catalog and schema down as null, and queries
 * with no kind are answered by SqlState.ns. A subclass supplies the connection, the file name and
 * the two cursor builders, and getConnection and getURL depend on the first two.
 */
package com.borland.datastore.driver;

import static com.borland.datastore.driver.SqlState.ns;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * The DatabaseMetaData methods of the driver; the result set methods fill an LDriverResult
 * through mkMetaCursor or mkForeignKeyMetaCursor (the kinds of MetaQueryCursor and
 * DescriptorCursor). There are no catalogs or schemas, so those arguments are not used.
 */
public abstract class BDatabaseMetaData implements DatabaseMetaData {

  /**
   * Returned by getConnection, so the Connection a client reaches through this metadata is the
   * subclass's driver connection.
   */
  abstract BConnection getDriverConnection();

  /**
   * Fills rs for a result-set query. what is the kind code from meta, 0 from getTables through 8
   * from getTableTypes. types carries table types or a one-element column pattern, pattern is a
   * table or procedure name pattern, and flag carries getIndexInfo's unique argument.
   */
  protected abstract void mkMetaCursor(LDriverResult rs, int what, String[] types, String catalog, String schema,
                                       String pattern, boolean flag) throws SQLException;

  /**
   * Fills rs with key rows. kind is 15 from getImportedKeys, 16 from getExportedKeys and 17 from
   * getCrossReference, which alone passes a second table in other.
   */
  protected abstract void mkForeignKeyMetaCursor(LDriverResult rs, int kind, String catalog, String schema,
                                                 String table, String other) throws SQLException;

  /**
   * getURL appends this to BConnection.URL_PREFIX, so the result is a URL that LDriver.acceptsURL
   * takes, since that method checks only the prefix.
   */
  public abstract String getFileName() throws SQLException;

  /**
   * Builds a result in two steps: a fresh LDriverResult, then mkMetaCursor fills it in place.
   * Catalog and schema go down as null whatever the caller passed.
   */
  private ResultSet meta(int kind, String[] types, String pattern, boolean flag) throws SQLException {
    LDriverResult rs = new LDriverResult();
    mkMetaCursor(rs, kind, types, null, null, pattern, flag);
    return rs;
  }

  /**
   * Same two steps as meta for key queries. other is null except for a cross reference, where
   * table is the parent table and other the foreign table.
   */
  private ResultSet keys(int kind, String table, String other) throws SQLException {
    LDriverResult rs = new LDriverResult();
    mkForeignKeyMetaCursor(rs, kind, null, null, table, other);
    return rs;
  }

  public boolean allProceduresAreCallable() { return true; }
  public boolean allTablesAreSelectable() { return true; }
  public boolean autoCommitFailureClosesAllResultSets() { return false; }
  public boolean dataDefinitionCausesTransactionCommit() { return false; }
  public boolean dataDefinitionIgnoredInTransactions() { return false; }
  /**
   * The detection and visibility methods here and below answer false for every result set type
   * passed in.
   */
  public boolean deletesAreDetected(int type) { return false; }
  public boolean doesMaxRowSizeIncludeBlobs() { return false; }
  public boolean generatedKeyAlwaysReturned() { return false; }
  /**
   * Queries with no cursor kind answer through SqlState.ns instead of building an LDriverResult,
   * and the same holds for every other method here that returns ns().
   */
  public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException { return ns(); }
  public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException { return ns(); }
  public String getCatalogSeparator() { return ""; }
  public String getCatalogTerm() { return "catalog"; }
  /**
   * Kind 7 with null types and pattern, so the subclass decides the whole content. getSchemas uses
   * 6 and getTableTypes 8 in the same way.
   */
  public ResultSet getCatalogs() throws SQLException { return meta(7, null, null, false); }
  public ResultSet getClientInfoProperties() throws SQLException { return ns(); }
  public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException { return ns(); }
  /**
   * The column name pattern rides in the types array as its only element and the table pattern in
   * pattern. mkMetaCursor therefore has to read types differently for kind 2 than for getTables'
   * kind 0. The schema pattern is dropped.
   */
  public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { return meta(2, new String[] {columnNamePattern}, tableNamePattern, false); }
  public Connection getConnection() throws SQLException { return getDriverConnection(); }
  /**
   * Only the two table names are passed on, parent first. All four catalog and schema arguments
   * are ignored.
   */
  public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException { return keys(17, parentTable, foreignTable); }
  public int getDatabaseMajorVersion() { return 1; }
  public int getDatabaseMinorVersion() { return 0; }
  public String getDatabaseProductName() { return "Datastore"; }
  /**
   * Paired with supportsTransactionIsolationLevel, which accepts any level.
   */
  public int getDefaultTransactionIsolation() { return Connection.TRANSACTION_READ_UNCOMMITTED; }
  public int getDriverMajorVersion() { return 1; }
  public int getDriverMinorVersion() { return 0; }
  public String getDriverName() { return "Datastore local JDBC driver"; }
  public String getDriverVersion() { return "1.0"; }
  public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException { return keys(16, table, null); }
  public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException { return ns(); }
  public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException { return ns(); }
  public String getIdentifierQuoteString() { return "\""; }
  public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException { return keys(15, table, null); }
  /**
   * unique goes through as the flag. approximate is not passed on, so it cannot change the result.
   */
  public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException { return meta(4, null, table, unique); }
  public int getJDBCMajorVersion() { return 3; }
  public int getJDBCMinorVersion() { return 0; }
  /**
   * A zero from these limit methods means, under JDBC, that there is no limit or that it is not
   * known.
   */
  public int getMaxBinaryLiteralLength() { return 0; }
  public int getMaxCatalogNameLength() { return 0; }
  public int getMaxCharLiteralLength() { return 0; }
  public int getMaxColumnNameLength() { return 0; }
  public int getMaxColumnsInGroupBy() { return 0; }
  public int getMaxColumnsInIndex() { return 0; }
  public int getMaxColumnsInOrderBy() { return 0; }
  public int getMaxColumnsInSelect() { return 0; }
  public int getMaxColumnsInTable() { return 0; }
  public int getMaxCursorNameLength() { return 0; }
  public int getMaxIndexLength() { return 0; }
  public int getMaxProcedureNameLength() { return 0; }
  public int getMaxSchemaNameLength() { return 0; }
  public int getMaxStatementLength() { return 0; }
  public int getMaxStatements() { return 0; }
  public int getMaxTableNameLength() { return 0; }
  public int getMaxTablesInSelect() { return 0; }
  public int getMaxUserNameLength() { return 0; }
  /**
   * Kind 3 takes the table name as its pattern argument, as getIndexInfo does with kind 4.
   */
  public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException { return meta(3, null, table, false); }
  /**
   * Same layout as getColumns: kind 5, with the column pattern as the single types element and the
   * procedure pattern as pattern.
   */
  public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException { return meta(5, new String[] {columnNamePattern}, procedureNamePattern, false); }
  public String getProcedureTerm() { return "procedure"; }
  public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException { return meta(1, null, procedureNamePattern, false); }
  public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { return ns(); }
  /**
   * Matches LDriverResult.getHoldability and supportsResultSetHoldability, which accepts only this
   * value.
   */
  public int getResultSetHoldability() { return ResultSet.HOLD_CURSORS_OVER_COMMIT; }
  public RowIdLifetime getRowIdLifetime() { return RowIdLifetime.ROWID_UNSUPPORTED; }
  /**
   * sqlStateSQL is the DatabaseMetaData constant saying SQLSTATE values follow the SQL standard
   * convention.
   */
  public int getSQLStateType() { return sqlStateSQL; }
  public String getSchemaTerm() { return "schema"; }
  public ResultSet getSchemas() throws SQLException { return meta(6, null, null, false); }
  /**
   * Both arguments are ignored, so this returns the same kind 6 result as the no-argument form.
   */
  public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException { return meta(6, null, null, false); }
  public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { return ns(); }
  public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException { return ns(); }
  public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { return ns(); }
  public ResultSet getTableTypes() throws SQLException { return meta(8, null, null, false); }
  /**
   * types is passed through unchanged, so a null array reaches mkMetaCursor as null.
   */
  public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException { return meta(0, types, tableNamePattern, false); }
  public ResultSet getTypeInfo() throws SQLException { return ns(); }
  public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException { return ns(); }
  /**
   * Builds the URL from the prefix and getFileName alone.
   */
  public String getURL() throws SQLException { return BConnection.URL_PREFIX + getFileName(); }
  public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException { return ns(); }
  public boolean insertsAreDetected(int type) { return false; }
  public boolean isCatalogAtStart() { return false; }
  /**
   * Only this object is a wrapper target: the answer is true when it is an instance of iface, and
   * unwrap below returns it cast.
   */
  public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
  public boolean locatorsUpdateCopy() { return false; }
  public boolean nullPlusNonNullIsNull() { return true; }
  public boolean nullsAreSortedAtEnd() { return false; }
  public boolean nullsAreSortedAtStart() { return false; }
  public boolean nullsAreSortedHigh() { return false; }
  public boolean nullsAreSortedLow() { return false; }
  public boolean othersDeletesAreVisible(int type) { return false; }
  public boolean othersInsertsAreVisible(int type) { return false; }
  public boolean othersUpdatesAreVisible(int type) { return false; }
  public boolean ownDeletesAreVisible(int type) { return false; }
  public boolean ownInsertsAreVisible(int type) { return false; }
  public boolean ownUpdatesAreVisible(int type) { return false; }
  public boolean storesLowerCaseIdentifiers() { return false; }
  public boolean storesLowerCaseQuotedIdentifiers() { return false; }
  public boolean storesMixedCaseIdentifiers() { return false; }
  /**
   * Quoted identifiers keep their case while unquoted ones are stored in upper case, consistent
   * with supportsMixedCaseQuotedIdentifiers answering true.
   */
  public boolean storesMixedCaseQuotedIdentifiers() { return true; }
  public boolean storesUpperCaseIdentifiers() { return true; }
  public boolean storesUpperCaseQuotedIdentifiers() { return false; }
  public boolean supportsANSI92EntryLevelSQL() { return false; }
  public boolean supportsANSI92FullSQL() { return false; }
  public boolean supportsANSI92IntermediateSQL() { return false; }
  public boolean supportsAlterTableWithAddColumn() { return true; }
  public boolean supportsAlterTableWithDropColumn() { return true; }
  public boolean supportsBatchUpdates() { return true; }
  public boolean supportsCatalogsInDataManipulation() { return false; }
  public boolean supportsCatalogsInIndexDefinitions() { return false; }
  public boolean supportsCatalogsInPrivilegeDefinitions() { return false; }
  public boolean supportsCatalogsInProcedureCalls() { return false; }
  public boolean supportsCatalogsInTableDefinitions() { return false; }
  public boolean supportsColumnAliasing() { return true; }
  public boolean supportsConvert() { return false; }
  public boolean supportsConvert(int fromType, int toType) { return false; }
  public boolean supportsCoreSQLGrammar() { return false; }
  public boolean supportsCorrelatedSubqueries() { return true; }
  public boolean supportsDataDefinitionAndDataManipulationTransactions() { return true; }
  public boolean supportsDataManipulationTransactionsOnly() { return false; }
  public boolean supportsDifferentTableCorrelationNames() { return true; }
  public boolean supportsExpressionsInOrderBy() { return false; }
  public boolean supportsExtendedSQLGrammar() { return false; }
  /**
   * No outer joins are reported at all: full, limited and plain all answer false.
   */
  public boolean supportsFullOuterJoins() { return false; }
  public boolean supportsGetGeneratedKeys() { return true; }
  public boolean supportsGroupBy() { return false; }
  public boolean supportsGroupByBeyondSelect() { return false; }
  public boolean supportsGroupByUnrelated() { return false; }
  public boolean supportsIntegrityEnhancementFacility() { return false; }
  public boolean supportsLikeEscapeClause() { return false; }
  public boolean supportsLimitedOuterJoins() { return false; }
  public boolean supportsMinimumSQLGrammar() { return false; }
  public boolean supportsMixedCaseIdentifiers() { return false; }
  public boolean supportsMixedCaseQuotedIdentifiers() { return true; }
  public boolean supportsMultipleOpenResults() { return false; }
  public boolean supportsMultipleResultSets() { return false; }
  public boolean supportsMultipleTransactions() { return true; }
  public boolean supportsNamedParameters() { return false; }
  public boolean supportsNonNullableColumns() { return false; }
  public boolean supportsOpenCursorsAcrossCommit() { return true; }
  public boolean supportsOpenCursorsAcrossRollback() { return true; }
  public boolean supportsOpenStatementsAcrossCommit() { return true; }
  public boolean supportsOpenStatementsAcrossRollback() { return true; }
  public boolean supportsOrderByUnrelated() { return false; }
  public boolean supportsOuterJoins() { return false; }
  public boolean supportsPositionedDelete() { return false; }
  public boolean supportsPositionedUpdate() { return false; }
  /**
   * The concurrency argument is not checked. Any pairing with a forward-only or scroll-insensitive
   * type is reported as supported, and any pairing with TYPE_SCROLL_SENSITIVE is not.
   */
  public boolean supportsResultSetConcurrency(int type, int concurrency) { return type != ResultSet.TYPE_SCROLL_SENSITIVE; }
  public boolean supportsResultSetHoldability(int holdability) { return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT; }
  /**
   * Same rule as supportsResultSetConcurrency. LDriverResult itself only tells forward-only apart
   * from the scrollable types when it moves.
   */
  public boolean supportsResultSetType(int type) { return type != ResultSet.TYPE_SCROLL_SENSITIVE; }
  public boolean supportsSavepoints() { return false; }
  public boolean supportsSchemasInDataManipulation() { return false; }
  public boolean supportsSchemasInIndexDefinitions() { return false; }
  public boolean supportsSchemasInPrivilegeDefinitions() { return false; }
  public boolean supportsSchemasInProcedureCalls() { return false; }
  public boolean supportsSchemasInTableDefinitions() { return false; }
  public boolean supportsSelectForUpdate() { return false; }
  public boolean supportsStatementPooling() { return false; }
  public boolean supportsStoredFunctionsUsingCallSyntax() { return false; }
  public boolean supportsStoredProcedures() { return false; }
  public boolean supportsSubqueriesInComparisons() { return false; }
  public boolean supportsSubqueriesInExists() { return true; }
  public boolean supportsSubqueriesInIns() { return false; }
  public boolean supportsSubqueriesInQuantifieds() { return false; }
  public boolean supportsTableCorrelationNames() { return true; }
  /**
   * Returns true for every level, including values that are not JDBC isolation constants.
   */
  public boolean supportsTransactionIsolationLevel(int level) { return true; }
  public boolean supportsTransactions() { return true; }
  public boolean supportsUnion() { return false; }
  public boolean supportsUnionAll() { return false; }
  /**
   * A class this object is not an instance of goes to SqlState.notSupported. Otherwise the cast
   * returns this same object.
   */
  public <T> T unwrap(Class<T> iface) throws SQLException { if (!iface.isInstance(this)) SqlState.notSupported(); return iface.cast(this); }
  public boolean updatesAreDetected(int type) { return false; }
  public boolean usesLocalFilePerTable() { return false; }
  /**
   * Together with usesLocalFilePerTable above, reports one local file, the one getFileName names,
   * rather than a file per table.
   */
  public boolean usesLocalFiles() { return true; }
}
