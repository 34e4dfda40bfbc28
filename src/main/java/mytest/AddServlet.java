/*
 * Serves the pages' GET forms: it decodes the query string itself in Windows-1251 and loads every
 * stock record through DBconAll, so list positions can be mapped to ids. It then opens a second
 * connection to run one insert, delete or in-place row update, and redirects to index.jsp. Any
 * failure becomes a ServletException and there is no redirect.
 */
package mytest;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * addserv: runs the operation a form of the pages sends, then returns to the main page. I is a list
 * position as the pages load it, Ind a record id.
 */
public class AddServlet extends HttpServlet {
  /** The pages declare this charset, so browsers encode the form fields in it. */
  private static final Charset CS = Charset.forName("Windows-1251");

  /**
   * Synchronized so that two adds through this servlet instance cannot both read the same highest
   * id before either inserts.
   */
  @Override
  protected synchronized void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    // GET forms: the container's own query decoding would not know the charset.
    Map<String, String> p = new HashMap<>();
    String q = req.getQueryString();
    // A null query yields no parameters, and a pair with no '=' or an empty key (e <= 0) is
    // skipped.
    for (String kv : q == null ? new String[0] : q.split("&")) {
      int e = kv.indexOf('=');
      if (e > 0) {
        // putIfAbsent keeps the first value of a repeated field, so "name=a&name=b" gives "a".
        p.putIfAbsent(URLDecoder.decode(kv.substring(0, e), CS), URLDecoder.decode(kv.substring(e + 1), CS));
      }
    }
    // String.valueOf turns a missing operation into "null", which reaches the unknown-operation
    // branch instead of throwing a NullPointerException.
    String op = String.valueOf(p.get("operation"));
    try {
      DBconAll db = new DBconAll();
      db.initialize();
      db.execute();
      try (Connection c = DBconAll.connect()) {
        if (op.equals("addr")) {
          int id = 0;
          for (int i = 0; i < db.getSize(); i++) {
            // The new id is one past the highest loaded id: ids 0, 4, 2 give 5, and an empty table
            // gives 0.
            id = Math.max(id, db.getId(i) + 1);
          }
          PreparedStatement ps = c.prepareStatement(
              "INSERT INTO STOCK (ID, NAME, PRICE, QUANTITY, UNIT) VALUES (?, ?, ?, ?, ?)");
          ps.setInt(1, id);
          ps.setString(2, p.get("name"));
          ps.setDouble(3, Double.parseDouble(p.get("price")));
          // A quantity with spaces around it still parses; bad numbers throw
          // NumberFormatException, which is wrapped below.
          ps.setInt(4, Integer.parseInt(p.get("koll").trim()));
          ps.setString(5, p.get("qunt"));
          ps.executeUpdate();
        } else if (op.equals("deletr")) {
          PreparedStatement ps = c.prepareStatement("DELETE FROM STOCK WHERE ID = ?");
          ps.setInt(1, db.getId(Integer.parseInt(p.get("I"))));
          ps.executeUpdate();
        } else if (op.equals("editk") || op.equals("delk") || op.equals("editr")) {
          // CONCUR_UPDATABLE lets the matched row be changed in place through updateXxx and
          // updateRow.
          PreparedStatement ps = c.prepareStatement(DBconAll.SELECT + " WHERE ID = ?",
              ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
          // editr sends the record id itself in Ind, while editk and delk send a list position in
          // I.
          int id = op.equals("editr") ? Integer.parseInt(p.get("Ind")) : db.getId(Integer.parseInt(p.get("I")));
          ps.setInt(1, id);
          ResultSet rs = ps.executeQuery();
          if (!rs.next()) {
            throw new ServletException("no record " + id);
          }
          if (op.equals("editr")) {
            rs.updateString(2, p.get("name"));
            rs.updateDouble(3, Double.parseDouble(p.get("price")));
            rs.updateInt(4, Integer.parseInt(p.get("koll").trim()));
            rs.updateString(5, p.get("qunt"));
          } else {
            int k = Integer.parseInt(p.get("K").trim());
            // editk adds K and delk subtracts it: a quantity of 10 with K=3 becomes 13 or 7.
            rs.updateInt(4, rs.getInt(4) + (op.equals("editk") ? k : -k));
          }
          rs.updateRow();
        } else {
          throw new ServletException("unknown operation " + op);
        }
      }
    } catch (SQLException | RuntimeException e) {
      // SQL errors and parse errors, including a missing field reaching parseDouble or trim, leave
      // as ServletException.
      throw new ServletException(e);
    }
    resp.sendRedirect("index.jsp");
  }
}
