package org.apache.jsp;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;

import mytest.DBconAll;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspException;

public class Add$jsp extends HttpJspBase {

/**
 * Static flag shared by every instance of the class, set once after _jspx_init has run, so the
 * init step happens once per loaded class rather than once per request.
 */
private static boolean _jspx_inited = false;

/**
 * Empty, so the one-time init step does nothing beyond setting the flag.
 */
public final void _jspx_init() throws JspException {
}

/**
 * Turns the value into text with String.valueOf, so null prints as "null". Replaces the five
 * characters that end markup or a quoted attribute. For example, Tom & "Jerry" becomes Tom &amp;
 * &quot;Jerry&quot;.
 */
private static String escapeHtml(Object value) {
  String s = String.valueOf(value);
  StringBuilder sb = new StringBuilder(s.length());
  for (int k = 0; k < s.length(); k++) {
    char c = s.charAt(k);
    // Each of the five characters maps to its entity; every other character, including the
    // Cyrillic letters of the page text, is copied unchanged.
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
      // The outer test skips the lock on most requests; the inner test stops a thread that waited
      // on the lock from running init a second time.
      if (!_jspx_inited) {
        synchronized (this) {
          if (!_jspx_inited) {
            _jspx_init();
            _jspx_inited = true;
          }
        }
      }
      _jspxFactory = JspFactory.getDefaultFactory();
      // Set before any output is committed, so the Cyrillic literals below are sent as
      // Windows-1251.
      response.setContentType("text/html; charset=Windows-1251");
      // Arguments: no error page URL, a session required, an 8192-character buffer, and auto-flush
      // when the buffer fills.
      pageContext = _jspxFactory.getPageContext(this, request, response,
			"", true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();

      out.write("\r\n");
      out.write("\r\n");
      out.write("\r\n");

// Called in this order before getSize and getName are read; the one object serves all three lists
// below.
DBconAll ali = new DBconAll();
ali.initialize();
ali.execute();
      out.write("\r\n<HTML>\r\n <BODY>\r\n  <H1>Торговая компания -&nbsp; ПЛАНЕТА.</H1>\r\n\r\n     <a href=\"all\"><font color=\"#666699\" size=\"4\">Загрузить все данные</font></a>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\r\n\r\n<p>\r\n  <table width=\"939\"border=\"2\">\r\n   <tr><td width=\"430\" valign=\"top\">\r\n   <form action=\"addserv\">\r\n   <table width=\"257\" height=\"167\"> <input type=\"hidden\" name=\"operation\" value=\"addr\" />\r\n   <tr>\r\n   <td width=\"200\" valign=\"middle\" height=\"24\" align=\"left\"><font color=\"#000000\" size=\"4\"><b>Добавить запись:</b></font></td><td width=\"1\" height=\"24\">\r\n   </td> </tr>\r\n   <tr>\r\n   <td width=\"1\" height=\"11\">\r\n   </td> </tr>\r\n   <tr>\r\n   <td width=\"230\" height=\"25\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; Название</td><td width=\"1\" height=\"25\"><input name=\"name\"  size=\"12\" >\r\n   </td> </tr>\r\n   <tr><td width=\"230\" height=\"25\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; Цена</td><td width=\"1\" height=\"25\"><input name=\"price\" size=\"12\" />\r\n       </td>\r\n   </tr>\r\n   <tr><td width=\"230\" height=\"25\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; Количество</td><td width=\"1\" height=\"25\"><input name=\"koll\" size=\"12\"/>\r\n       </td>\r\n   </tr>    <tr><td width=\"230\" height=\"25\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\r\n        Измерение</td>       <td width=\"1\" height=\"25\"><input name=\"qunt\" size=\"12\"  /></td>\r\n    </tr>\r\n     <tr><td width=\"230\" height=\"38\"><input type=\"submit\" value=\" Добавить \" /></td></td>\r\n   </table>\r\n     </form>\r\n     </td>\r\n      <td width=\"317\" valign=\"top\">\r\n      <form  action=\"addserv\"><input type=\"hidden\" name=\"operation\" value=\"editk\" />\r\n\r\n        <p><font color=\"#000000\" size=\"4\"><b>&nbsp;Приход на склад:</b></font></p>\r\n        <p><font color=\"#000000\" size=\"3\">&nbsp;&nbsp;&nbsp;Выберите название </font></p>\r\n        <p>&nbsp;&nbsp; <select size=\"5\"  name=\"I\" style=\"position: relative; width: 170; height: 95\">\r\n\r\n");
 // The option value is the loop position, not a stored id: with getSize() of 3 the options carry
 // 0, 1 and 2, and addserv receives that position as I. When getSize() is 0 the select is left
 // empty.
 for (int i=0; i<ali.getSize(); i++) {
                          // Names come from stored data and are escaped, so a name such as A<B
                          // cannot open a tag.
                          out.println(" <option value=\""+i+"\">"+escapeHtml(ali.getName(i)));
                              }
      out.write("\r\n\r\n\r\n  </select></p>\r\n        &nbsp;&nbsp;&nbsp;Укажите количество:\r\n        <p>&nbsp;&nbsp;&nbsp;<input name=\"K\"  size=\"10\"></p>\r\n        <p>&nbsp;<input type=\"submit\" value=\" Ввод \" /></p>\r\n      </form>\r\n\r\n      </td>\r\n      <td width=\"317\" valign=\"top\">\r\n      <form action=\"addserv\"><input type=\"hidden\" name=\"operation\" value=\"delk\" />\r\n\r\n        <p><font color=\"#000000\" size=\"4\"><b>&nbsp;Убытие товара:</b></font></p>\r\n        <p><font color=\"#000000\" size=\"3\">&nbsp;&nbsp;&nbsp; Выберите название\r\n        </font></p>\r\n        <p><font size=\"3\">&nbsp;&nbsp; </font><select size=\"5\" name=\"I\" style=\"position: relative; width: 170;height: 95\">\r\n");
 for (int i=0; i<ali.getSize(); i++) {
                          out.println(" <option value=\""+i+"\">"+escapeHtml(ali.getName(i)));
                              }
      out.write("\r\n\r\n\r\n  </select></p>\r\n        &nbsp;&nbsp;&nbsp;Укажите количество:\r\n        <p>&nbsp;&nbsp;&nbsp;<input name=\"K\"  size=\"10\"></p>\r\n        <p>&nbsp;<input type=\"submit\" value=\" Ввод  \" /></p>\r\n      </form>\r\n\r\n      </td>\r\n      <td width=\"317\" valign=\"top\" >\r\n      <form  action=\"Edit.jsp\"><input type=\"hidden\" />\r\n\r\n      <p>&nbsp;<font size=\"4\"><b>Редактирование&nbsp;:</b></font>\r\n        <p><font color=\"#000000\" size=\"3\">&nbsp;&nbsp;&nbsp; Выберите название  </font></p>\r\n        <p><font size=\"3\">&nbsp;&nbsp; </font><select size=\"5\" name=\"IND\" style=\"position: relative; width: 147; height: 95\">\r\n ");
 // Same positions, sent as IND to Edit.jsp, which parses the value back to an int and reads the
 // record at that position.
 for (int i=0; i<ali.getSize(); i++) {
                          out.println(" <option value=\""+i+"\">"+escapeHtml(ali.getName(i)));
                              }
      out.write("\r\n\r\n\r\n  </select></p>\r\n        <p>&nbsp;<input type=\"submit\" value=\"Выбрать\" /></p>\r\n      </form>\r\n\r\n      </td>\r\n     </tr>\r\n     </table>\r\n     </BODY>\r\n     </HTML>\r\n\r\n\r\n");
    } catch (Throwable t) {
      // Discards buffered, unsent output so a half-written page is not mixed with the error
      // output; with a buffer size of 0 there is nothing to clear.
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      // pageContext is null only when the failure happened before getPageContext returned, and
      // then nothing is reported here.
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      // Runs on success and on failure, returning the page context to the factory that created it.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
