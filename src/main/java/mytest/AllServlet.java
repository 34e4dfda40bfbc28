/*
 * Loads all records through DBconAll and writes them as one HTML table, one row per record, with
 * headings in the request locale's language taken from internat.
 */
package mytest;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** all: every record with all its fields. */
public class AllServlet extends HttpServlet {
  private static String esc(String s) {
    // Replaces & first so the entities made by the later replacements are not escaped again; a
    // null field prints as "null".
    return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    DBconAll db = new DBconAll();
    try {
      db.initialize();
      db.execute();
    } catch (SQLException e) {
      throw new ServletException(e);
    }
    internat in = new internat();
    Locale l = req.getLocale();
    // Set before getWriter so the writer encodes the page in the charset it declares.
    resp.setContentType("text/html; charset=Windows-1251");
    PrintWriter out = resp.getWriter();
    // The headings are written unescaped, so head's &nbsp; reaches the page as markup.
    out.println("<html><body><h1>" + in.head(l) + "</h1><table border=\"1\"><tr><th>ID</th><th>" + in.namee(l)
        + "</th><th>" + in.pricee(l) + "</th><th>" + in.kolll(l) + "</th><th>" + in.countt(l) + "</th></tr>");
    for (int i = 0; i < db.getSize(); i++) {
      out.println("<tr><td>" + db.getId(i) + "</td><td>" + esc(db.getName(i)) + "</td><td>" + db.getPrice(i)
          + "</td><td>" + db.getKoll(i) + "</td><td>" + esc(db.getQunt(i)) + "</td></tr>");
    }
    out.println("</table><p><a href=\"index.jsp\">" + in.returnMainPage(l) + "</a></p></body></html>");
  }
}
