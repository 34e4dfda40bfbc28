package mytest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import javax.servlet.jsp.JspFactory;

import org.apache.jasper.runtime.JspFactoryImpl;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The web app in an embedded Jetty, joined by its web.xml, on a new datastore. */
public class WebAppTest {
  private static final Charset CS = Charset.forName("Windows-1251");
  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
  private static Server server;

  @BeforeClass
  public static void start() throws Exception {
    // The property replaces target/stock.jds in DEFAULT_URL with the temporary path. It is set
    // before the server starts and cleared in stop.
    System.setProperty("mytest.url", DBconAll.DEFAULT_URL.replace("target/stock.jds", tmp.getRoot() + "/stock.jds"));
    // What a JSP container sets up at its start; this bare Jetty has no JSP support of its own.
    JspFactory.setDefaultFactory(new JspFactoryImpl());
    server = new Server(new InetSocketAddress("127.0.0.1", 0));
    WebAppContext web = new WebAppContext("src/main/webapp", "/");
    // With parent loader priority, the web app loads classes from the test class path first.
    web.setParentLoaderPriority(true);
    server.setHandler(web);
    server.start();
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
    System.clearProperty("mytest.url");
  }

  private static String get(String path, String lang) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(server.getURI() + path).openConnection();
    c.setRequestProperty("Accept-Language", lang);
    // Any status other than 200 fails, and the path is named in the message.
    assertEquals(path, 200, c.getResponseCode());
    return new String(c.getInputStream().readAllBytes(), CS);
  }

  private static String enc(String s) {
    // Parameters are encoded in the same charset that get() decodes with.
    return URLEncoder.encode(s, CS);
  }

  @Test
  public void pagesAndOperations() throws Exception {
    get("addserv?operation=addr&name=" + enc("Яблоки") + "&price=12.5&koll=10&qunt=" + enc("кг"), "ru");
    // Option values 0 and 1 follow the order in which the records were added.
    String main = get("addserv?operation=addr&name=Pears&price=3&koll=4&qunt=box", "ru");
    assertTrue(main.contains("<option value=\"0\">Яблоки") && main.contains("<option value=\"1\">Pears"));
    get("addserv?operation=editk&I=0&K=5", "ru");
    get("addserv?operation=delk&I=1&K=3", "ru");
    String edit = get("Edit.jsp?IND=0", "en");
    // editk with K=5 raised koll from 10 to 15, and delk with K=3 lowered Pears from 4 to 1, as
    // the table at 589 shows.
    assertTrue(edit.contains("Editing ID(0)") && edit.contains("value=\"Яблоки\"") && edit.contains("value=\"15\""));
    assertTrue(get("all", "en").contains("<td>1</td><td>Pears</td><td>3.0</td><td>1</td><td>box</td>"));
    get("addserv?operation=editr&Ind=1&name=" + enc("Груши") + "&price=4.5&koll=7&qunt=box", "ru");
    get("addserv?operation=deletr&I=0", "ru");
    String all = get("all", "ru");
    // editr replaced record 1 and deletr removed record 0, and record 1 keeps its ID.
    assertTrue(all.contains("<td>1</td><td>Груши</td><td>4.5</td><td>7</td><td>box</td>"));
    assertFalse(all.contains("Яблоки"));
  }

  @Test
  public void editWithoutSelectionShowsErrorInRequestLanguage() throws Exception {
    // Edit.jsp reports the error in the requested language, both without IND and with IND empty.
    assertTrue(get("Edit.jsp", "en").contains("No name selected."));
    assertTrue(get("Edit.jsp?IND=", "ru").contains("Не выбрано название."));
  }
}
