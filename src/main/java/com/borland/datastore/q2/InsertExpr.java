/*
 * Resolves and executes an INSERT of one row of values into a single target table. resolve enters
 * the target's scope and resolves the optional column list, then sizes the value list. It checks
 * that value and column counts match and, with an explicit list, appends unnamed columns that have
 * defaults, paired with null values. checkValueTypes then turns null values into default constants
 * and converts the others to their column types, so resolve must run before execute. execute turns
 * off cursor caching on the values, locks the table, and fills a DataRow either by table column
 * order or by the named columns. It converts each evaluated value when its variant type differs,
 * adds the row, and records its internal id and an update count of 1.
 */
package com.borland.datastore.q2;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.StorageDataSet;

class InsertExpr extends DmlStatement {
  /**
   * Built lazily from columnList on first use and reused on later executions.
   */
  String[] columnNames;
  /**
   * Internal row id from the last execute, returned by getRowId.
   */
  long rowId;
  /**
   * Set once default columns have been appended, so a repeated resolve does not append them again.
   */
  boolean expanded;

  void execute(ConnectionSource connection) {

    ValueList values = super.valuesNode.getValues();
    disableCaching(values);

    TableObj tableObj = super.target.getTableRef().table;

    connection.txManager.begin(true);
    connection.locks.lock(tableObj.getLockName(), 162);

    StorageDataSet table = tableObj.getDataSet();

    DataRow row = null;

    // Without a column list, value i goes to table column i; resolve has already checked that the
    // counts are equal.
    if(columnList == null) {
      row = connection.txManager.newRow(table, null);
      ColumnHolder[] columns = tableObj.columns;
      for(int i = 0; i < values.items.length; i++) {
        Expr value = values.items[i];

        value.execute(connection);

        // The evaluated value is converted in place to the column's variant type before it is
        // stored.
        if(connection.value.getType() != columns[i].dataType.variantType)
          ConvertVariant.convertVariant(connection.value, columns[i].dataType.variantType, -1, value.getText());

        row.setVariant(i, connection.value);
      }
    } else {
      row = connection.txManager.newRow(table, getColumnNames());
      row.clearValues();
      for(int i = 0; i < values.items.length; i++) {
        Expr value = values.items[i];

        value.execute(connection);

        // Each resolved column-list entry unwraps to a ColumnRef, whose column gives the target
        // type; value i pairs with columnList[i].
        ColumnHolder column = ((ColumnRef) columnList[i].unwrap()).column;

        if(connection.value.getType() != column.dataType.variantType)
          ConvertVariant.convertVariant(connection.value, column.dataType.variantType, -1, value.getText());

        row.setVariant(i, connection.value);
      }
    }

    // The internal row id returned here is what getRowId exposes.
    rowId = table.addRowReturnInternalRow(row);

    // Each execute inserts exactly one row.
    super.updateCount = 1;

    connection.setUpdateCount(super.updateCount);
  }

  /**
   * Runs on every execute and turns off caching on any cursor source found behind a value
   * expression.
   */
  private final void disableCaching(ValueList values) {
    for(int i = 0; i < values.items.length; i++) {
      Expr value = values.items[i];
      ExprInfo valueType = value.getTypeInfo();
      CursorSource cursorSource = valueType.expr.getCursorSource();
      if(cursorSource != null)
        cursorSource.setCacheable(false);
    }
  }

  private String[] getColumnNames() {
    if(columnNames == null) {
      columnNames = new String[columnList.length];
      for(int i = 0; i < columnList.length; i++) {
        ColumnHolder column = ((ColumnRef) columnList[i].unwrap()).column;
        columnNames[i] = column.dataColumn.getColumnName();
      }
    }

    return columnNames;
  }

  long getRowId() {
    return rowId;
  }

  Expr resolve(Session session, int types) {
    session.enterScope(super.target, -7);
    super.target.resolveTable(session, -9);

    resolveAll(columnList, session, -6);

    // Guarantees a value list exists, sized to the columns when it has no items, before the counts
    // are compared.
    ValueList values = prepareValues(session);

    // Check that the number of columns does not differ from the number of insert values specified.
    if(columnList != null) {
      if(columnList.length != values.items.length) {
        QueryError.valueCountMismatch(location);
      }

      // Only an explicit column list is expanded with default columns, and only once.
      if(!expanded)
        addDefaultColumns(session, getColumnFlags());
    } else {
      // Compare the number of columns with the number of insert values specified.
      if(super.target.getTableInfo().columns.length != values.items.length) {
        QueryError.valueCountMismatch(location);
      }
    }

    // The scope is left before checkValueTypes resolves the values themselves.
    session.exitScope(super.target, -7);

    checkValueTypes(session);

    return this;
  }

  private final ValueList prepareValues(Session session) {
    if(super.valuesNode == null)
      super.valuesNode = session.factory.createValueList(0, null);

    ValueList values = super.valuesNode.getValues();

    if(values.items == null)
      values.items = new Expr[columnList != null ? columnList.length : super.target.getTableInfo().columns.length];

    return values;
  }

  private final void checkValueTypes(Session session) {
    ValueList values = super.valuesNode.getValues();
    TableInfo tableInfo = super.target.getTableInfo();

    for(int i = 0; i < values.items.length; i++) {
      Expr value = values.items[i];
      ColumnHolder column;

      if(columnList == null)
        column = tableInfo.columns[i];
      else {
        column = ((ColumnRef) columnList[i].unwrap()).column;
      }

      if(value == null) {
        // a missing value is replaced by the column's default
        value = session.factory.createConstant(0,
                                               Expr.defaultValue(session.typeContext, column));

        // The default constant is resolved against the column's base type and stored back in place
        // of the null.
        values.items[i] = value.resolve(session, column.dataType.baseType);
      } else {
        // The column is bound before resolving so the value resolves against that column's variant
        // type.
        value.bindColumn(column, true);
        value = value.resolve(session, column.dataType.variantType);
        ExprInfo valueInfo = value.getTypeInfo();
        // the value's type must be assignable to the column's type
        if(!valueInfo.type.isAssignableTo(column.dataType)) {
          QueryError.typeMismatch(value.getText(),
                                         column.dataType.getTypeName(),
                                         valueInfo.type.getTypeName());
        }
        else {
          // The expression is wrapped in a conversion to the column type, and its type info then
          // takes on the column's type.
          valueInfo.expr = valueInfo.expr.convert(session, valueInfo.type, column.dataType);
          valueInfo.type.adoptFrom(column.dataType);
        }
      }
    }
  }

  private final void addDefaultColumns(Session session, byte[] columnFlags) {
    ValueList values = super.valuesNode.getValues();

    TableInfo tableInfo = super.target.getTableInfo();
    // Nothing is appended when already expanded or when the list already names at least as many
    // columns as there are flags.
    if((expanded) || (columnList.length >= columnFlags.length)) {
      return;
    }

    ExprList insertValues = ExprList.fromArray(values.items);
    ExprList columns = ExprList.fromArray(columnList);

    for(int i = 0; i < columnFlags.length; i++) {
      // Example: a 4-column table, a list naming columns 0 and 2, and column 3 with a zero flag
      // and a default gives 3 column refs and a trailing null value.
      if((columnFlags[i] == 0) && tableInfo.columns[i].hasDefault()) {
        Expr columnRef = session.factory.createColumnRef(0,
                                                 TableName.fromString(tableInfo.columns[i].dataColumn.getColumnName()),
                                                 null,
                                                 null,
                                                 null);
        // Resolved with the same type argument as the explicit column list in resolve.
        columns.add(columnRef.resolve(session, -6));

        // Adjust value list accordingly.  A null value indicates that the
        // field will be set to its default value on insert.
        insertValues.add(null);
      }
    }

    values.items = ExprList.toArray(insertValues);
    columnList = ExprList.toArray(columns);

    expanded = true;
  }

  InsertExpr(int queryId,
                   ForeignRef source,
                   ExprList insertValues,
                   ForeignRef table,
                   ExprList columns) {
    super(queryId,
                                        source,
                                        insertValues,
                                        table,
                                        columns);
  }
}
