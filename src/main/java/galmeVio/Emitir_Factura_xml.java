/*
 * Builds an XML invoice for one client's cart from the tienda ODBC database and saves it under the
 * facturasPath directory. init opens one shared connection. Each doGet joins Carrito with Discos
 * for the requested IdCliente, reads the client's name from Clientes, and appends a factura
 * document with one articulo per row plus a running total. The XML is written to the file named by
 * the Fichero parameter once rutaFactura confirms it lies inside facturasPath, and the browser
 * only gets a short HTML confirmation. escapar is also used by the two reader servlets when
 * turning invoice text into HTML.
 */
package galmeVio;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

//*** Empleando JDBC y JDBC-ODBC recupera informacion de la base de datos

public class Emitir_Factura_xml
    extends HttpServlet
    implements SingleThreadModel
{
    /**
     * Single connection opened in init and shared by every request; SingleThreadModel keeps the
     * container from running two doGet calls on one instance at once.
     */
    Connection conexionDB;
    String facturaspath;

  //************ init
  public void init(ServletConfig config) throws ServletException
  {
    super.init(config);

    // Directory for invoice files; rutaFactura checks every requested name against it.
    facturaspath = getInitParameter("facturasPath");

    try {
      Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");

      String url = "jdbc:odbc:tienda"; //Nombre del DSN
      conexionDB = DriverManager.getConnection(url);
    }
    catch( Exception e ) {
      // A failed driver load or connection is only printed here, so init completes and conexionDB
      // stays null.
      e.printStackTrace();
    }
  }

  //************ doGet
  public void doGet(HttpServletRequest solicitud, HttpServletResponse rspuesta)
                    throws ServletException, IOException
  {
    StringBuffer xmlOut = new StringBuffer();
    // Always two decimals with the default locale's separator: 12.5 becomes 12.50 (or 12,50), and
    // 0.5 becomes .50 because the pattern requires no integer digit.
    DecimalFormat formateador = new DecimalFormat("###.00");
    float Importe_Total=0;
    float Importe=0;
    int cantidad=0;
    float precio;
    String IdCliente = "";


    String sQuery = "SELECT Carrito.IdCliente, Carrito.IdDisco, "
                  + "Discos.Interprete, Discos.Titulo, "
                  + "Discos.Anno, "
                  + "Discos.Precio, Carrito.Cantidad "
                  + "FROM Discos "
                  + "INNER JOIN Carrito ON Discos.IdDisco = Carrito.IdDisco ";

    // Filtrar por el parametro IdCliente si lo hay
    if ((IdCliente = solicitud.getParameter("IdCliente")) != null)
      sQuery += " WHERE ((Carrito.IdCliente)=?)";

    String Cliente = "SELECT Nombre, Apellido1, Apellido2 FROM Clientes "
                      + "WHERE IdCliente=?";

    // Crear las sentencias, que se cierran al terminar
    try (PreparedStatement sentencia1 = conexionDB.prepareStatement(sQuery);
         PreparedStatement sentencia2 = conexionDB.prepareStatement(Cliente)) {
      // The WHERE placeholder exists only when IdCliente was supplied, so parameter 1 of the cart
      // query is bound only in that case.
      if (IdCliente != null)
        sentencia1.setString(1, IdCliente);
      // The client query always has its placeholder, so it is bound on every request.
      sentencia2.setString(1, IdCliente);
      // Ejecutar la query
      ResultSet articulos = sentencia1.executeQuery();
      ResultSet clientes = sentencia2.executeQuery();

      xmlOut.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      xmlOut.append("<factura  moneda=\"euro\">\n");
      // Attribute values also pass through escapar, which is why it escapes double quotes as well
      // as tag characters.
      xmlOut.append("  <cliente id=\""+escapar(IdCliente)+"\">\n");
      // Obtener el nombre del cliente
      clientes.next();
      xmlOut.append("    <nombre>"+ escapar(clientes.getString("Nombre")) +"</nombre>\n");
      xmlOut.append("    <apellido1>"+ escapar(clientes.getString("Apellido1")) +"</apellido1>\n");
      xmlOut.append("    <apellido2>"+ escapar(clientes.getString("Apellido2")) +"</apellido2>\n");
      xmlOut.append("  </cliente>\n");

      // Ir obteniendo cada una de las 'rows' devueltas.
      while (articulos.next()) {
        xmlOut.append("  <articulo>\n");

        //Cantidad
        cantidad = articulos.getInt("Cantidad");
        xmlOut.append("    <cantidad>"+ cantidad +"</cantidad>\n");
        //Interprete
        xmlOut.append("    <interprete>"+ escapar(articulos.getString("Interprete")) +"</interprete>\n");
        //Título
        xmlOut.append("    <titulo>"+ escapar(articulos.getString("Titulo")) +"</titulo>\n");
        //Precio
        precio=articulos.getFloat("Precio") ;
        String precio_formateado = formateador.format(precio);
        xmlOut.append("    <precio>"+ precio_formateado+"</precio>\n");
        //Subtotal
        Importe=cantidad*precio;
        // Example: Cantidad 3 at Precio 9.95 gives a subtotal of 29.85, which is then added to
        // Importe_Total.
        precio_formateado = formateador.format(Importe);
        xmlOut.append("    <subtotal>"+precio_formateado+"</subtotal>\n");
        // Acumular el subtotal
        Importe_Total += Importe;

        xmlOut.append("  </articulo>\n");

      }
      // Insertar el total
      String total_formateado = formateador.format(Importe_Total);
      // The total is the sum of the float subtotals, formatted like them; with no cart rows the
      // loop never runs and it prints as .00.
      xmlOut.append("  <total>"+total_formateado+"</total>\n");
      xmlOut.append("</factura>\n");
    }
    catch ( SQLException excepcion )
    {
      excepcion.printStackTrace();
      System.out.println("Resulset: " + sQuery + " Excepcion: " + excepcion );
      // Wrapping the error ends the request before any file is written or response sent.
      throw new ServletException(excepcion);
    }

    String strxmlOut = xmlOut.toString();

    // Grabar el resultado en un fichero XML
    FileWriter fw = new FileWriter(rutaFactura(solicitud.getParameter("Fichero")), StandardCharsets.UTF_8, false);
    // The writer uses UTF-8 to match the encoding declared in the XML prologue, and its false
    // argument replaces any existing file of that name.
    fw.write(strxmlOut, 0, strxmlOut.length());
    fw.flush(); fw.close();

    // Enviar una respuesta al cliente
    rspuesta.setContentType("text/html");
    // The response only confirms the save; the XML itself is not sent to the browser.
    PrintWriter salida = rspuesta.getWriter();
    salida.println("<html>");
    salida.println("<title>Facturación</title>");
    salida.println("<body>");
    salida.println("<CENTER>");
    salida.println("<H2>Se ha guardado la factura en formato XML</H2>");
    salida.println("</CENTER>");
    salida.println("</body>");
    salida.println("</html>");
  }

  /**
   * Builds facturasPath/<fichero>.xml and rejects it unless its canonical path lies inside the
   * canonical facturasPath. Example: with base /data/facturas, fichero ../otro resolves to
   * /data/otro.xml, which does not start with /data/facturas/, so an IOException is thrown.
   */
  private String rutaFactura(String fichero) throws IOException
  {
    String base = facturaspath + System.getProperty("file.separator");
    String ruta = base + fichero + ".xml";
    String dir = new File(base).getCanonicalPath();
    // The trailing separator makes the prefix test match whole directories, so
    // /data/facturas2/x.xml is not taken as being inside /data/facturas.
    if (!dir.endsWith(File.separator))
      dir += File.separator;
    if (!new File(ruta).getCanonicalPath().startsWith(dir))
      throw new IOException("Fichero no valido: " + fichero);
    return ruta;
  }

  // Escapar los caracteres especiales de XML y HTML
  static String escapar(String texto)
  {
    // Null is returned as null rather than as an empty string.
    if (texto == null)
      return null;
    // Ampersand is replaced first so the entities added by the later replacements are not escaped
    // again: a<b&c becomes a&lt;b&amp;c.
    return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
