/*
 * Shows an edit form for one record, chosen by the IND parameter, which the list page's third
 * select submits as a list position. A missing or empty IND yields a short error page built from
 * internat's text for the request locale, and the method returns early. Otherwise IND is parsed to
 * int i, and a fresh DBconAll is initialized and executed. The record at position i then fills a
 * form that posts operation editr with the record's id as Ind. A second form posts operation
 * deletr with the raw IND as I. Labels, buttons and links all come from internat methods called
 * with the request locale.
 */
package org.apache.jsp;

import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;

import mytest.DBconAll;
import mytest.internat;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspException;

public class Edit$jsp extends HttpJspBase {

/**
 * Static one-time flag, handled the same way as on the list page; _jspx_init below is empty.
 */
private static boolean _jspx_inited = false;

public final void _jspx_init() throws JspException {
}

/**
 * Escapes the five markup characters so stored field values can sit inside the double-quoted value
 * attributes below; a name such as 5" pipe becomes 5&quot; pipe and cannot end the attribute
 * early.
 */
private static String escapeHtml(Object value) {
  String s = String.valueOf(value);
  StringBuilder sb = new StringBuilder(s.length());
  for (int k = 0; k < s.length(); k++) {
    char c = s.charAt(k);
    switch (c) {
      case '&': sb.append("&amp;"); break;
      case '<': sb.append("&lt;"); break;
      case '>': sb.append("&gt;"); break;
      case '"': sb.append("&quot;"); break;
      case '\'': sb.append("&#39;"); break;
      default: sb.append(c);
    }
  }
  return sb.toString();
}

  public void _jspService(HttpServletRequest request, HttpServletResponse response)
          throws java.io.IOException, ServletException {

    JspFactory _jspxFactory = null;
    javax.servlet.jsp.PageContext pageContext = null;
    HttpSession session = null;
    ServletContext application = null;
    ServletConfig config = null;
    JspWriter out = null;
    Object page = this;
    String _value = null;


    try {
      if (!_jspx_inited) {
        synchronized (this) {
          if (!_jspx_inited) {
            _jspx_init();
            _jspx_inited = true;
          }
        }
      }
      _jspxFactory = JspFactory.getDefaultFactory();
      // Fixed before any output, so both the error branch and the form are sent as Windows-1251.
      response.setContentType("text/html; charset=Windows-1251");
      pageContext = _jspxFactory.getPageContext(this, request, response,
			"", true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();

      out.write("\r\n");
      out.write("\r\n");
      out.write("\r\n");

internat in = new internat();
// Taken from the request's Accept-Language header, or the server default when the header is
// absent; every internat call below receives it.
Locale locale = request.getLocale(); 
String IDN = request.getParameter("IND");
// No record selected: show an error page instead of the editor
if ( IDN == null || IDN.equals("") ) {
    // Only internat's output and fixed markup go into this page, with no request data.
    out.println("<html><head><title>" + in.erRun(locale)); 
    out.println("</title></head><body>"); 
    out.println("<p>"+in.nonNameE(locale) +"</p>");
    out.println("<a href='index.jsp'>"+in.returnMainPage(locale)+"</a>"); 
    out.println("</body></html>");
    // Returning inside try still runs finally, so the page context is released on this path too.
    return;
}

// A non-numeric IND such as x throws NumberFormatException, which the catch below passes to
// handlePageException after clearing the buffered output.
int i = Integer.parseInt( IDN );

// Created only after IND has passed the empty check, so the error path never touches it.
DBconAll ali = new DBconAll();
ali.initialize();
ali.execute();
      out.write("\r\n<HTML>\r\n    <BODY  BGCOLOR=\"#FFFFFF\">\r\n      <h1>");
      out.print(in.head(locale));
      out.write("\r\n      </h1>\r\n        <H3>");
      out.print(in.editt(locale));
      out.write(" ID(");
      // getId(i) is the record's own id, distinct from the position i; the edit form sends the id
      // as Ind, while the delete form sends the position.
      out.print(ali.getId(i));
      out.write(")</H3>\r\n<form action=\"addserv\">\r\n   <table width=\"257\" height=\"167\"> <input type=\"hidden\" name=\"operation\" value=\"editr\" />\r\n                                    <input type=\"hidden\" name=\"Ind\" value=\"");
      out.print(ali.getId(i));
      out.write("\" />\r\n   <tr>\r\n   <td width=\"230\" valign=\"middle\" height=\"24\" align=\"left\"><font color=\"#000000\" size=\"3\">\r\n     <b>");
      out.print(in.editt(locale));
      out.write(":</b></font></td><td width=\"1\" height=\"24\">\r\n   </td> </tr>\r\n   <tr>\r\n   <td width=\"1\" height=\"11\">\r\n   </td> </tr>\r\n   <tr>\r\n   <td width=\"230\" height=\"25\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; ");
      out.print(in.namee(locale));
      out.write("</td>\r\n     <td width=\"1\" height=\"25\"><input name=\"name\"  value=\"");
      // Each stored field is escaped before it goes into a value attribute; the id and the
      // internat labels are printed as they are.
      out.print(escapeHtml(ali.getName(i)));
      out.write("\" size=\"12\" >\r\n      </td>\r\n   </tr>\r\n   <tr><td width=\"230\" height=\"25\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; ");
      out.print(in.pricee(locale));
      out.write("</td>\r\n     <td width=\"1\" height=\"25\"><input name=\"price\" value=\"");
      out.print(escapeHtml(ali.getPrice(i)));
      out.write("\"size=\"12\" />\r\n       </td>\r\n   </tr>\r\n   <tr><td width=\"230\" height=\"25\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; ");
      out.print(in.kolll(locale));
      out.write("</td>\r\n     <td width=\"1\" height=\"25\"><input name=\"koll\" value=\"");
      out.print(escapeHtml(ali.getKoll(i)));
      out.write("\" size=\"12\"/>\r\n       </td>\r\n   </tr>    <tr><td width=\"200\" height=\"25\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; ");
      out.print(in.countt(locale));
      out.write(" </td>\r\n     <td width=\"1\" height=\"25\"><input name=\"qunt\" size=\"12\" value=\"");
      out.print(escapeHtml(ali.getQunt(i)));
      out.write("\" /></td>\r\n    </tr>\r\n     <tr><td width=\"200\" height=\"38\"><input type=\"submit\" value=\" ");
      out.print(in.editButt(locale));
      out.write(" \" /></td>\r\n     <td width=\"200\" height=\"38\"align=\"right\">\r\n     </td></tr></td>\r\n   </table>\r\n     </form>\r\n<form action=\"addserv\">\r\n       <input type=\"hidden\" name=\"operation\" value=\"deletr\" />\r\n       <input type=\"hidden\" name=\"I\" value=\"");
      // The raw IND string, that is the list position rather than getId(i), so deletr receives a
      // position as I, just as editk and delk do from the list page.
      out.print(IDN);
      out.write("\" />\r\n       <input type=\"submit\" value=\"");
      out.print(in.remBut(locale));
      out.write(" \" style=\"background-color: #FF3399\" />\r\n    </form>\r\n    <br>\r\n    <a href='index.jsp'>");
      out.print(in.returnMainPage(locale));
      out.write("</a>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\r\n    <a href='all'>");
      out.print(in.allData(locale));
      out.write("</a>\r\n    </BODY>\r\n</HTML>\r\n\r\n\r\n");
    } catch (Throwable t) {
      // Clears unsent output so the error handling starts from an empty buffer.
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      // Releases the page context on every exit, including the early return for a missing IND.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
