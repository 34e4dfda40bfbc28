package mytest;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The stock records, read through JDBC from the datastore named by the system property mytest.url.
 * Indexes are positions in the order of this load.
 */
public class DBconAll {
  /** The JDBC URL used when mytest.url is not set. */
  static final String DEFAULT_URL = "jdbc:datastore:target/stock.jds";
  static final String SELECT = "SELECT ID, NAME, PRICE, QUANTITY, UNIT FROM STOCK";

  private Connection con;
  private final List<Object[]> rows = new ArrayList<>();

  /** Opens the datastore; the file and its table are created on first use. */
  static Connection connect() throws SQLException {
    Properties info = new Properties();
    info.setProperty("create", "true");
    Connection c = DriverManager.getConnection(System.getProperty("mytest.url", DEFAULT_URL), info);
    try (Statement st = c.createStatement()) {
      try {
        st.executeQuery(SELECT).close();
      } catch (SQLException missing) {
        st.executeUpdate("CREATE TABLE STOCK (ID INT PRIMARY KEY, NAME VARCHAR(80), PRICE DOUBLE, "
            + "QUANTITY INT, UNIT VARCHAR(20))");
      }
    } catch (SQLException e) {
      c.close();
      throw e;
    }
    return c;
  }

  public void initialize() throws SQLException {
    con = connect();
  }

  /** Loads the records and closes the connection. */
  public void execute() throws SQLException {
    rows.clear();
    try (Connection c = con; Statement st = c.createStatement(); ResultSet rs = st.executeQuery(SELECT)) {
      while (rs.next()) {
        rows.add(new Object[] {rs.getInt(1), rs.getString(2), rs.getDouble(3), rs.getInt(4), rs.getString(5)});
      }
    }
  }

  public int getSize() {
    return rows.size();
  }

  public int getId(int pos) {
    return (Integer) rows.get(pos)[0];
  }

  public String getName(int pos) {
    return (String) rows.get(pos)[1];
  }

  public double getPrice(int pos) {
    return (Double) rows.get(pos)[2];
  }

  public int getKoll(int pos) {
    return (Integer) rows.get(pos)[3];
  }

  public String getQunt(int pos) {
    return (String) rows.get(pos)[4];
  }
}
