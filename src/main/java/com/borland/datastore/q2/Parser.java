/*
 * Turns one SQL string into a statement tree in a single pass. The constructor reads the first
 * token, and each grammar method inspects kind and token, consumes what it matches through accept
 * or expect, and advances with next. Expressions are built by precedence in or, and, not, concat
 * and primary, each recording its source text from its start position to the end of the last
 * consumed token. Every ? becomes a PARAM Op, numbered in the order met and collected in params.
 * Any mismatch passes the SQL and the current token's start to QueryError.syntax.
 */
package com.borland.datastore.q2;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ForeignKeyDescriptor;
import com.borland.dx.dataset.Variant;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Recursive-descent parser of the statements the engine runs:
 * <pre>
 * SELECT * | expr [[AS] alias], ... FROM table [[AS] alias], ... [WHERE cond]
 * INSERT INTO table [(column, ...)] VALUES (expr, ...)
 * DELETE FROM table [WHERE cond]
 * CREATE TABLE table (column type [DEFAULT literal] [PRIMARY KEY | UNIQUE] [REFERENCES ...] | constraint, ...)
 * CREATE [UNIQUE] INDEX index ON table (column [ASC | DESC], ...)
 * DROP TABLE table | DROP INDEX index ON table
 * ALTER TABLE table ADD [COLUMN] column ... | ADD constraint | DROP [COLUMN] column | DROP CONSTRAINT name
 *   | ALTER [COLUMN] column SET DEFAULT literal | ALTER [COLUMN] column DROP DEFAULT, ...
 * constraint: [CONSTRAINT name] PRIMARY KEY (...) | UNIQUE (...) | FOREIGN KEY (...) REFERENCES table (...) (ALTER TABLE: [(...)])
 * cond: OR, AND, NOT, [NOT] EXISTS (SELECT ...), IS [NOT] NULL, = <> < <= > >=, ||, literals, ?, names
 * </pre>
 * Unquoted names are upper-cased; "quoted" ones are kept as written.
 */
class Parser {
  private static final String TYPES = " TINYINT:2 SMALLINT:3 INT:4 INTEGER:4 BIGINT:5 REAL:6 FLOAT:7 DOUBLE:7"
      + " DECIMAL:10 NUMERIC:10 BOOLEAN:11 BIT:11 BINARY:12 VARBINARY:12 BLOB:12 DATE:13 TIME:14 TIMESTAMP:15"
      + " CHAR:16 CHARACTER:16 VARCHAR:16 STRING:16 OBJECT:17 ";

  private final String sql;
  private int pos;      // start of the current token
  private int end;      // end of the current token
  private int last;     // end of the previous token
  private char kind;    // 'i' name, 'q' quoted name, 's' string, 'n' number, 'o' symbol, 'e' end
  private String token; // upper-cased if a plain name
  /**
   * Parameter Ops in order of appearance; each one's index is its position in this list.
   */
  final ArrayList<Op> params = new ArrayList<>();

  /**
   * Reading the first token here lets every grammar method look at kind and token straight away.
   */
  Parser(String sql) {
    this.sql = sql;
    next();
  }

  /**
   * Skips whitespace from the end of the previous token and classifies the token that starts
   * there. last keeps the end of the token just consumed, so at() and statement() can cut source
   * text that excludes trailing spaces.
   */
  private void next() {
    last = end;
    int i = end, n = sql.length();
    while(i < n && Character.isWhitespace(sql.charAt(i)))
      i++;
    pos = end = i;
    char c = i < n ? sql.charAt(i) : 0;
    if(i == n)
      kind = 'e';
    else if(Character.isLetter(c) || c == '_') {
      while(end < n && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '_'))
        end++;
      kind = 'i';
      // Locale.ROOT keeps keyword matching independent of the default locale.
      token = sql.substring(i, end).toUpperCase(Locale.ROOT);
      return;
    }
    else if(c == '"' || c == '\'') {
      StringBuilder b = new StringBuilder();
      // A doubled quote stands for one quote character. For 'it''s', the first pass copies "it",
      // sees a second quote, appends one and skips both with end += 2, then copies "s" up to the
      // closing quote.
      for(end++; ; end += 2) {
        int q = sql.indexOf(c, end);
        // An unclosed quote reports an error at the token start.
        if(q < 0)
          error();
        b.append(sql, end, q);
        end = q;
        if(q + 1 >= n || sql.charAt(q + 1) != c)
          break;
        b.append(c);
      }
      // Steps past the closing quote.
      end++;
      kind = c == '"' ? 'q' : 's';
      token = b.toString();
      return;
    }
    else if(Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1))) {
      while(end < n && (Character.isDigit(sql.charAt(end)) || sql.charAt(end) == '.'))
        end++;
      kind = 'n';
    }
    else {
      // Two-character operators are tried first. The spaces around each entry keep "=>" from
      // matching across "<=" and ">=", so "=>" is read as "=" alone.
      end += i + 1 < n && " <= >= <> || ".contains(" " + sql.substring(i, i + 2) + " ") ? 2 : 1;
      kind = 'o';
    }
    token = sql.substring(i, end);
  }

  private void error() {
    QueryError.syntax(sql, pos);
  }

  /**
   * Only names and symbols match, so a quoted name or a string spelling SELECT is never taken as a
   * keyword.
   */
  private boolean is(String word) {
    return (kind == 'i' || kind == 'o') && token.equals(word);
  }

  private boolean accept(String word) {
    if(!is(word))
      return false;
    next();
    return true;
  }

  private void expect(String word) {
    if(!accept(word))
      error();
  }

  /**
   * Plain names come back upper-cased, and quoted ones come back as written.
   */
  private String ident() {
    if(kind != 'i' && kind != 'q')
      error();
    String s = token;
    next();
    return s;
  }

  /**
   * a.b.c becomes TableName(TableName(TableName(null, A), B), C), with the last part outermost.
   */
  private TableName name() {
    TableName n = new TableName(null, ident());
    while(accept("."))
      n = new TableName(n, ident());
    return n;
  }

  // A following alias: after AS, or a name that is not the given keyword.
  private TableName alias(String keyword) {
    // The keyword ends an unmarked alias, so in "FROM t WHERE ..." WHERE is not read as the alias
    // of t.
    return accept("AS") || kind == 'q' || kind == 'i' && !is(keyword) ? new TableName(null, ident()) : null;
  }

  /**
   * Cuts from start to the end of the last consumed token, so the following token is not included.
   */
  private <T extends Expr> T at(T e, int start) {
    e.text = sql.substring(start, last);
    return e;
  }

  /**
   * Dispatches on the first keyword.
   */
  QueryStatement statement() {
    int start = pos;
    QueryStatement s;
    if(accept("SELECT"))
      s = select();
    else if(accept("INSERT")) {
      expect("INTO");
      ForeignRef table = new ForeignRef(name(), null);
      ExprList columns = null;
      if(accept("(")) {
        columns = ExprList.create();
        do
          columns.add(new ColumnRef(0, new TableName(null, ident()), null, null, null));
        while(accept(","));
        expect(")");
      }
      // Kept before VALUES is consumed, so the INSERT's location is where that keyword starts.
      int valuesAt = pos;
      expect("VALUES");
      expect("(");
      ExprList values = ExprList.create();
      do
        values.add(or());
      while(accept(","));
      expect(")");
      // columns stays null when no column list was written.
      s = new InsertExpr(0, null, values, table, columns);
      s.location = valuesAt;
    }
    else if(accept("DELETE")) {
      expect("FROM");
      // With no WHERE, the condition passed on is null.
      s = new DeleteExpr(0, new ForeignRef(name(), null), accept("WHERE") ? or() : null, null);
    }
    else if(accept("CREATE"))
      s = create();
    else if(accept("DROP")) {
      if(accept("TABLE"))
        s = new DdlStatement(DdlStatement.DROP_TABLE, name());
      else {
        expect("INDEX");
        TableName index = name();
        expect("ON");
        DdlStatement d = new DdlStatement(DdlStatement.DROP_INDEX, name());
        d.index = index;
        s = d;
      }
    }
    else if(accept("ALTER"))
      s = alter();
    else {
      error();
      return null;
    }
    // Any token left after a complete statement, such as a second statement, is an error.
    if(kind != 'e')
      error();
    // The text runs from the first keyword to the last token of the statement.
    s.text = sql.substring(start, last);
    return s;
  }

  /**
   * SELECT * leaves items empty; FROM must list at least one table.
   */
  private SelectExpr select() {
    ExprList items = ExprList.create();
    if(!accept("*"))
      do {
        int start = pos;
        Expr e = or();
        TableName alias = alias("FROM");
        // at() is called after alias() has consumed the alias, so the item text includes it.
        items.add(at(new SelectItem(0, e, alias == null ? null : alias.name), start));
      } while(accept(","));
    expect("FROM");
    ExprList from = ExprList.create();
    do {
      TableName table = name();
      // WHERE is the keyword that ends an unmarked table alias.
      from.add(new ForeignRef(table, alias("WHERE")));
    } while(accept(","));
    return new SelectExpr(0, false, items, null, from, accept("WHERE") ? or() : null, null, null);
  }

  /**
   * Left-associative: a OR b OR c builds OR(OR(a, b), c), and each node's text starts at a.
   */
  private Expr or() {
    int start = pos;
    Expr e = and();
    while(accept("OR"))
      e = at(new Op(Op.OR, e, and()), start);
    return e;
  }

  private Expr and() {
    int start = pos;
    Expr e = not();
    while(accept("AND"))
      e = at(new Op(Op.AND, e, not()), start);
    return e;
  }

  /**
   * NOT binds looser than a comparison: NOT a = b parses as NOT(a = b), because the operand is
   * read by not() again, which takes the comparison.
   */
  private Expr not() {
    int start = pos;
    if(accept("NOT"))
      return at(new Op(Op.NOT, not(), null), start);
    if(accept("EXISTS")) {
      expect("(");
      expect("SELECT");
      Op e = new Op(Op.EXISTS, null, null);
      e.query = select();
      expect(")");
      return at(e, start);
    }
    Expr e = concat();
    if(accept("IS")) {
      boolean not = accept("NOT");
      expect("NULL");
      e = at(new Op(Op.ISNULL, e, null), start);
      // IS NOT NULL becomes NOT(ISNULL(e)), and both nodes share the same text.
      return not ? at(new Op(Op.NOT, e, null), start) : e;
    }
    // The list position is the operator's offset from Op.EQ; for example, "<=" is at 3, giving
    // Op.EQ + 3 = Op.LE.
    int c = kind == 'o' ? Arrays.asList("=", "<>", "<", "<=", ">", ">=").indexOf(token) : -1;
    if(c < 0)
      return e;
    next();
    return at(new Op(Op.EQ + c, e, concat()), start);
  }

  private Expr concat() {
    int start = pos;
    Expr e = primary();
    while(accept("||"))
      e = at(new Op(Op.CONCAT, e, primary()), start);
    return e;
  }

  private Expr primary() {
    int start = pos;
    // Parentheses only group and create no node, so the inner expression keeps its own text.
    if(accept("(")) {
      Expr e = or();
      expect(")");
      return e;
    }
    if(accept("?")) {
      Op p = new Op(Op.PARAM, null, null);
      p.index = params.size();
      params.add(p);
      return at(p, start);
    }
    // A quoted name or any plain name other than NULL is read as a column; everything else goes to
    // literal().
    if(kind == 'q' || kind == 'i' && !is("NULL"))
      return at(new ColumnRef(0, name(), null, null, null), start);
    Op c = new Op(Op.CONST, null, null);
    c.value = literal();
    return at(c, start);
  }

  // A string, a number (optionally negative) or NULL.
  private Variant literal() {
    Variant v = new Variant();
    // A minus is allowed only directly before a number, so "-5" gives the int -5 and "-x" is an
    // error.
    boolean minus = accept("-");
    if(kind == 'n') {
      BigDecimal d = new BigDecimal(minus ? "-" + token : token);
      // A dot makes a BigDecimal; otherwise the value is an int if it fits in 32 bits and a long
      // if not. For example, 2147483647 has bitLength 31 and stays an int, while 2147483648 has 32
      // and becomes a long.
      if(token.indexOf('.') >= 0)
        v.setBigDecimal(d);
      else if(d.toBigInteger().bitLength() < 32)
        v.setInt(d.intValue());
      else
        v.setLong(d.longValue());
    }
    else if(minus)
      error();
    else if(kind == 's')
      v.setString(token);
    else if(is("NULL"))
      v.setAssignedNull();
    else
      error();
    // Consumes the literal's own token, which for NULL is the keyword.
    next();
    return v;
  }

  private QueryStatement create() {
    boolean unique = accept("UNIQUE");
    // After UNIQUE only an index can follow, so INDEX is then required.
    if(unique || is("INDEX")) {
      expect("INDEX");
      TableName index = name();
      expect("ON");
      DdlStatement d = new DdlStatement(DdlStatement.CREATE_INDEX, name());
      KeyColumns keys = keys();
      d.sort = DataStoreModel.createSortDescriptor(index, false, unique, false, keys, keys);
      return d;
    }
    expect("TABLE");
    DdlStatement d = new DdlStatement(DdlStatement.CREATE_TABLE, name());
    expect("(");
    do
      element(d);
    while(accept(","));
    expect(")");
    return d;
  }

  private QueryStatement alter() {
    expect("TABLE");
    DdlStatement d = new DdlStatement(DdlStatement.ALTER_TABLE, name());
    do {
      if(accept("ADD")) {
        // COLUMN is optional, and the added element may also be a table constraint, handled by
        // element as in CREATE TABLE.
        accept("COLUMN");
        element(d);
      }
      else if(accept("DROP")) {
        if(accept("CONSTRAINT"))
          d.dropConstraints.add(name().toString());
        else {
          accept("COLUMN");
          d.dropColumns.add(ident());
        }
      }
      else {
        expect("ALTER");
        accept("COLUMN");
        String column = ident();
        if(accept("SET")) {
          expect("DEFAULT");
          // Only the name and the new default of this Column come from the statement.
          Column c = new Column(column, column, 0);
          c.setDefault(defaultText());
          d.changed.add(c);
        }
        else {
          expect("DROP");
          expect("DEFAULT");
          // DROP DEFAULT records only the column name in resets.
          d.resets.add(column);
        }
      }
    } while(accept(","));
    return d;
  }

  // A column definition or a table constraint.
  private void element(DdlStatement d) {
    // A CONSTRAINT name must be followed by PRIMARY KEY, UNIQUE or FOREIGN KEY; before a column
    // definition it is an error.
    TableName name = accept("CONSTRAINT") ? name() : null;
    KeyColumns keys;
    if(accept("PRIMARY")) {
      expect("KEY");
      d.sorts.add(DataStoreModel.createSortDescriptor(name, true, false, false, keys = keys(), keys));
    }
    else if(accept("UNIQUE"))
      d.sorts.add(DataStoreModel.createSortDescriptor(name, false, true, false, keys = keys(), keys));
    else if(accept("FOREIGN")) {
      expect("KEY");
      d.foreignKeys.add(references(d, name, keys()));
    }
    else if(name != null)
      error();
    else {
      String column = ident();
      // A single ascending key on this column, used if the column is marked PRIMARY KEY, UNIQUE or
      // REFERENCES.
      keys = new KeyColumns(new String[] {column}, new boolean[1]);
      d.columns.add(DataStoreModel.createColumn(column, type()));
      if(accept("DEFAULT"))
        ((Column) d.columns.lastElement()).setDefault(defaultText());
      if(accept("PRIMARY")) {
        expect("KEY");
        d.sorts.add(DataStoreModel.createSortDescriptor(null, true, false, false, keys, keys));
      }
      else if(accept("UNIQUE"))
        d.sorts.add(DataStoreModel.createSortDescriptor(null, false, true, false, keys, keys));
      // is() rather than accept(), because references() consumes REFERENCES itself.
      if(is("REFERENCES"))
        d.foreignKeys.add(references(d, null, keys));
    }
  }

  // Rows already in an altered table are checked against a new key.
  private ForeignKeyDescriptor references(DdlStatement d, TableName name, KeyColumns columns) {
    expect("REFERENCES");
    ForeignRef table = new ForeignRef(name(), null);
    // Only ALTER TABLE may leave the referenced columns out: restructureTable fills them in.
    return DataStoreModel.createForeignKey(name, null, columns, table,
                                           is("(") || d.kind != DdlStatement.ALTER_TABLE ? keys() : null, 0, 0,
                                           d.kind == DdlStatement.ALTER_TABLE);
  }

  private KeyColumns keys() {
    expect("(");
    ArrayList<String> names = new ArrayList<>();
    ArrayList<Boolean> descending = new ArrayList<>();
    do {
      names.add(ident());
      // DESC marks a column descending; ASC or no keyword leaves it ascending.
      boolean desc = accept("DESC");
      if(!desc)
        accept("ASC");
      descending.add(desc);
    } while(accept(","));
    expect(")");
    // Unboxes the flags into a plain array parallel to names.
    boolean[] desc = new boolean[names.size()];
    for(int i = 0; i < desc.length; i++)
      desc[i] = descending.get(i);
    return new KeyColumns(names.toArray(new String[desc.length]), desc);
  }

  private ColumnSpec type() {
    ColumnSpec spec = new ColumnSpec();
    String t = ident();
    // The search includes the leading space and the colon, so " INT:" cannot match INTEGER, and a
    // name that is not listed gives an error.
    int i = TYPES.indexOf(" " + t + ":");
    if(i < 0)
      error();
    // For INT, i points at " INT:", so the code starts at i + 3 + 2 and ends at the next space,
    // giving 4.
    spec.type = Integer.parseInt(TYPES.substring(i + t.length() + 2, TYPES.indexOf(' ', i + 1)));
    if(accept("(")) {
      // Precision and scale stay -1 unless given: DECIMAL(10,2) sets both, and VARCHAR(20) sets
      // only precision.
      spec.precision = number();
      if(accept(","))
        spec.scale = number();
      expect(")");
    }
    return spec;
  }

  private int number() {
    if(kind != 'n')
      error();
    // A token with a dot, such as 10.5, makes parseInt throw NumberFormatException.
    int n = Integer.parseInt(token);
    next();
    return n;
  }

  // A default as text: null for NULL.
  private String defaultText() {
    Variant v = literal();
    // DEFAULT NULL gives null, so the column has no default; other text is converted to the column
    // type later by Expr.defaultValue.
    return v.isNull() ? null : v.getString();
  }
}
