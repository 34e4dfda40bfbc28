package com.borland.datastore.driver;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * The DatabaseMetaData methods of the driver; the result set methods fill an LDriverResult
 * through mkMetaCursor or mkForeignKeyMetaCursor.
 */
public abstract class BDatabaseMetaData implements DatabaseMetaData {

  abstract BConnection getDriverConnection();

  protected abstract void mkMetaCursor(LDriverResult rs, int what, String[] types, String catalog, String schema,
                                       String pattern, boolean flag) throws SQLException;

  protected abstract void mkForeignKeyMetaCursor(LDriverResult rs, int kind, String catalog, String schema,
                                                 String table, String other) throws SQLException;

  public boolean allProceduresAreCallable() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean allTablesAreSelectable() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean autoCommitFailureClosesAllResultSets() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean dataDefinitionCausesTransactionCommit() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean dataDefinitionIgnoredInTransactions() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean deletesAreDetected(int p0) throws SQLException { throw new UnsupportedOperationException(); }
  public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean generatedKeyAlwaysReturned() throws SQLException { throw new UnsupportedOperationException(); }
  public ResultSet getAttributes(String p0, String p1, String p2, String p3) throws SQLException { throw new UnsupportedOperationException(); }
  public ResultSet getBestRowIdentifier(String p0, String p1, String p2, int p3, boolean p4) throws SQLException { throw new UnsupportedOperationException(); }
  public String getCatalogSeparator() throws SQLException { throw new UnsupportedOperationException(); }
  public String getCatalogTerm() throws SQLException { throw new UnsupportedOperationException(); }
  public ResultSet getCatalogs() throws SQLException { throw new UnsupportedOperationException(); }
  public ResultSet getClientInfoProperties() throws SQLException { throw new UnsupportedOperationException(); }
  public ResultSet getColumnPrivileges(String p0, String p1, String p2, String p3) throws SQLException { throw new UnsupportedOperationException(); }
  public ResultSet getColumns(String p0, String p1, String p2, String p3) throws SQLException { throw new UnsupportedOperationException(); }
  public Connection getConnection() throws SQLException { return getDriverConnection(); }
  public ResultSet getCrossReference(String p0, String p1, String p2, String p3, String p4, String p5) throws SQLException { throw new UnsupportedOperationException(); }
  public int getDatabaseMajorVersion() throws SQLException { throw new UnsupportedOperationException(); }
  public int getDatabaseMinorVersion() throws SQLException { throw new UnsupportedOperationException(); }
  public String getDatabaseProductName() throws SQLException { throw new UnsupportedOperationException(); }
  public int getDefaultTransactionIsolation() throws SQLException { throw new UnsupportedOperationException(); }
  public int getDriverMajorVersion() { throw new UnsupportedOperationException(); }
  public int getDriverMinorVersion() { throw new UnsupportedOperationException(); }
  public String getDriverName() throws SQLException { throw new UnsupportedOperationException(); }
  public String getDriverVersion() throws SQLException { throw new UnsupportedOperationException(); }
  public ResultSet getExportedKeys(String p0, String p1, String p2) throws SQLException { throw new UnsupportedOperationException(); }
  public ResultSet getFunctionColumns(String p0, String p1, String p2, String p3) throws SQLException { throw new UnsupportedOperationException(); }
  public ResultSet getFunctions(String p0, String p1, String p2) throws SQLException { throw new UnsupportedOperationException(); }
  public String getIdentifierQuoteString() throws SQLException { throw new UnsupportedOperationException(); }
  public ResultSet getImportedKeys(String p0, String p1, String p2) throws SQLException { throw new UnsupportedOperationException(); }
  public ResultSet getIndexInfo(String p0, String p1, String p2, boolean p3, boolean p4) throws SQLException { throw new UnsupportedOperationException(); }
  public int getJDBCMajorVersion() throws SQLException { throw new UnsupportedOperationException(); }
  public int getJDBCMinorVersion() throws SQLException { throw new UnsupportedOperationException(); }
  public int getMaxBinaryLiteralLength() throws SQLException { throw new UnsupportedOperationException(); }
  public int getMaxCatalogNameLength() throws SQLException { throw new UnsupportedOperationException(); }
  public int getMaxCharLiteralLength() throws SQLException { throw new UnsupportedOperationException(); }
  public int getMaxColumnNameLength() throws SQLException { throw new UnsupportedOperationException(); }
  public int getMaxColumnsInGroupBy() throws SQLException { throw new UnsupportedOperationException(); }
  public int getMaxColumnsInIndex() throws SQLException { throw new UnsupportedOperationException(); }
  public int getMaxColumnsInOrderBy() throws SQLException { throw new UnsupportedOperationException(); }
  public int getMaxColumnsInSelect() throws SQLException { throw new UnsupportedOperationException(); }
  public int getMaxColumnsInTable() throws SQLException { throw new UnsupportedOperationException(); }
  public int getMaxCursorNameLength() throws SQLException { throw new UnsupportedOperationException(); }
  public int getMaxIndexLength() throws SQLException { throw new UnsupportedOperationException(); }
  public int getMaxProcedureNameLength() throws SQLException { throw new UnsupportedOperationException(); }
  public int getMaxSchemaNameLength() throws SQLException { throw new UnsupportedOperationException(); }
  public int getMaxStatementLength() throws SQLException { throw new UnsupportedOperationException(); }
  public int getMaxStatements() throws SQLException { throw new UnsupportedOperationException(); }
  public int getMaxTableNameLength() throws SQLException { throw new UnsupportedOperationException(); }
  public int getMaxTablesInSelect() throws SQLException { throw new UnsupportedOperationException(); }
  public int getMaxUserNameLength() throws SQLException { throw new UnsupportedOperationException(); }
  public ResultSet getPrimaryKeys(String p0, String p1, String p2) throws SQLException { throw new UnsupportedOperationException(); }
  public ResultSet getProcedureColumns(String p0, String p1, String p2, String p3) throws SQLException { throw new UnsupportedOperationException(); }
  public String getProcedureTerm() throws SQLException { throw new UnsupportedOperationException(); }
  public ResultSet getProcedures(String p0, String p1, String p2) throws SQLException { throw new UnsupportedOperationException(); }
  public ResultSet getPseudoColumns(String p0, String p1, String p2, String p3) throws SQLException { throw new UnsupportedOperationException(); }
  public int getResultSetHoldability() throws SQLException { throw new UnsupportedOperationException(); }
  public RowIdLifetime getRowIdLifetime() throws SQLException { throw new UnsupportedOperationException(); }
  public int getSQLStateType() throws SQLException { throw new UnsupportedOperationException(); }
  public String getSchemaTerm() throws SQLException { throw new UnsupportedOperationException(); }
  public ResultSet getSchemas() throws SQLException { throw new UnsupportedOperationException(); }
  public ResultSet getSchemas(String p0, String p1) throws SQLException { throw new UnsupportedOperationException(); }
  public ResultSet getSuperTables(String p0, String p1, String p2) throws SQLException { throw new UnsupportedOperationException(); }
  public ResultSet getSuperTypes(String p0, String p1, String p2) throws SQLException { throw new UnsupportedOperationException(); }
  public ResultSet getTablePrivileges(String p0, String p1, String p2) throws SQLException { throw new UnsupportedOperationException(); }
  public ResultSet getTableTypes() throws SQLException { throw new UnsupportedOperationException(); }
  public ResultSet getTables(String p0, String p1, String p2, String[] p3) throws SQLException { throw new UnsupportedOperationException(); }
  public ResultSet getTypeInfo() throws SQLException { throw new UnsupportedOperationException(); }
  public ResultSet getUDTs(String p0, String p1, String p2, int[] p3) throws SQLException { throw new UnsupportedOperationException(); }
  public String getURL() throws SQLException { throw new UnsupportedOperationException(); }
  public ResultSet getVersionColumns(String p0, String p1, String p2) throws SQLException { throw new UnsupportedOperationException(); }
  public boolean insertsAreDetected(int p0) throws SQLException { throw new UnsupportedOperationException(); }
  public boolean isCatalogAtStart() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
  public boolean locatorsUpdateCopy() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean nullPlusNonNullIsNull() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean nullsAreSortedAtEnd() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean nullsAreSortedAtStart() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean nullsAreSortedHigh() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean nullsAreSortedLow() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean othersDeletesAreVisible(int p0) throws SQLException { throw new UnsupportedOperationException(); }
  public boolean othersInsertsAreVisible(int p0) throws SQLException { throw new UnsupportedOperationException(); }
  public boolean othersUpdatesAreVisible(int p0) throws SQLException { throw new UnsupportedOperationException(); }
  public boolean ownDeletesAreVisible(int p0) throws SQLException { throw new UnsupportedOperationException(); }
  public boolean ownInsertsAreVisible(int p0) throws SQLException { throw new UnsupportedOperationException(); }
  public boolean ownUpdatesAreVisible(int p0) throws SQLException { throw new UnsupportedOperationException(); }
  public boolean storesLowerCaseIdentifiers() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean storesMixedCaseIdentifiers() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean storesUpperCaseIdentifiers() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsANSI92EntryLevelSQL() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsANSI92FullSQL() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsANSI92IntermediateSQL() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsAlterTableWithAddColumn() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsAlterTableWithDropColumn() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsBatchUpdates() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsCatalogsInDataManipulation() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsCatalogsInIndexDefinitions() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsCatalogsInProcedureCalls() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsCatalogsInTableDefinitions() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsColumnAliasing() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsConvert() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsConvert(int p0, int p1) throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsCoreSQLGrammar() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsCorrelatedSubqueries() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsDataManipulationTransactionsOnly() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsDifferentTableCorrelationNames() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsExpressionsInOrderBy() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsExtendedSQLGrammar() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsFullOuterJoins() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsGetGeneratedKeys() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsGroupBy() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsGroupByBeyondSelect() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsGroupByUnrelated() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsIntegrityEnhancementFacility() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsLikeEscapeClause() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsLimitedOuterJoins() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsMinimumSQLGrammar() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsMixedCaseIdentifiers() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsMultipleOpenResults() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsMultipleResultSets() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsMultipleTransactions() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsNamedParameters() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsNonNullableColumns() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsOpenCursorsAcrossCommit() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsOpenCursorsAcrossRollback() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsOpenStatementsAcrossCommit() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsOpenStatementsAcrossRollback() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsOrderByUnrelated() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsOuterJoins() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsPositionedDelete() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsPositionedUpdate() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsResultSetConcurrency(int p0, int p1) throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsResultSetHoldability(int p0) throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsResultSetType(int p0) throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsSavepoints() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsSchemasInDataManipulation() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsSchemasInIndexDefinitions() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsSchemasInProcedureCalls() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsSchemasInTableDefinitions() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsSelectForUpdate() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsStatementPooling() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsStoredProcedures() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsSubqueriesInComparisons() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsSubqueriesInExists() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsSubqueriesInIns() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsSubqueriesInQuantifieds() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsTableCorrelationNames() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsTransactionIsolationLevel(int p0) throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsTransactions() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsUnion() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean supportsUnionAll() throws SQLException { throw new UnsupportedOperationException(); }
  public <T> T unwrap(Class<T> iface) throws SQLException { if (!iface.isInstance(this)) SqlState.notSupported(); return iface.cast(this); }
  public boolean updatesAreDetected(int p0) throws SQLException { throw new UnsupportedOperationException(); }
  public boolean usesLocalFilePerTable() throws SQLException { throw new UnsupportedOperationException(); }
  public boolean usesLocalFiles() throws SQLException { throw new UnsupportedOperationException(); }
}
