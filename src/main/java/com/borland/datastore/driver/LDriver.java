package com.borland.datastore.driver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The local JDBC driver: jdbc:datastore:FILE[;name=value]... opens the datastore file FILE in this
 * process, with the properties that LDriverConnection.createConnection reads.
 */
public class LDriver implements Driver {
  static {
    try {
      DriverManager.registerDriver(new LDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url))
      return null;
    // createConnection adds the URL's options, so they go into a copy
    Properties p = new Properties();
    if (info != null)
      p.putAll(info);
    LDriverConnection c = new LDriverConnection();
    c.init(url, p);
    return c;
  }

  public boolean acceptsURL(String url) {
    return url != null && url.startsWith(BConnection.URL_PREFIX);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() {
    return 1;
  }

  public int getMinorVersion() {
    return 0;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
