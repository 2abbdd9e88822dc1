//*** Sustituto del puente JDBC-ODBC, que ya no trae el JDK y no hay donde obtener.
//*** Acepta las URL jdbc:odbc:<DSN> y pasa la conexion a la URL JDBC real
//*** que indica la propiedad del sistema odbc.<DSN> (por ejemplo odbc.tienda).

package sun.jdbc.odbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class JdbcOdbcDriver
    implements Driver
{
  static final String PREFIJO = "jdbc:odbc:";

  // Class.forName registra el driver al cargar la clase
  static {
    try {
      DriverManager.registerDriver(new JdbcOdbcDriver());
    }
    catch( SQLException e ) {
      e.printStackTrace();
    }
  }

  //************ connect
  public Connection connect(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url))
      return null;
    String dsn = url.substring(PREFIJO.length());
    String destino = System.getProperty("odbc." + dsn);
    if (destino == null)
      throw new SQLException("DSN sin configurar: " + dsn + " (falta la propiedad odbc." + dsn + ")");
    return DriverManager.getConnection(destino, info);
  }

  public boolean acceptsURL(String url)
  {
    return url != null && url.startsWith(PREFIJO);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() { return 1; }

  public int getMinorVersion() { return 0; }

  public boolean jdbcCompliant() { return false; }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }
}
