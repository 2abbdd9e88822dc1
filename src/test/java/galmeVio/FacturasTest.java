/*
 * Runs the invoice servlets in an embedded Jetty against an in-memory H2 database, then checks
 * what they write and render. The setup fills the database behind the tienda DSN and starts the
 * webapp on a free port. The tests then send GET requests and check either the XML file the
 * emitting servlet writes or the HTML the two readers return for one shared fixture. All of them
 * share the static server, connection and files, and the files are deleted after the last test.
 */
package galmeVio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

//*** Pruebas de los tres servlets, registrados por web.xml en un Jetty embebido

class FacturasTest
{
  /**
   * This fixture's surname Gil differs from the database's Gómez, so reader tests show file data
   * and the emit test shows database data; 2×10.25=20.50 plus 3×7.50=22.50 gives 43.00.
   */
  static final String FACTURA = "<factura moneda=\"euro\"><cliente id=\"7\"><nombre>Rosa</nombre>"
    + "<apellido1>Gil</apellido1><apellido2>Sanz</apellido2></cliente>"
    + "<articulo><cantidad>2</cantidad><interprete>Rufus</interprete><titulo>Rock &amp; Roll</titulo>"
    + "<precio>10.25</precio><subtotal>20.50</subtotal></articulo>"
    + "<articulo><cantidad>3</cantidad><interprete>Mecano</interprete><titulo>Dos</titulo>"
    + "<precio>7.50</precio><subtotal>22.50</subtotal></articulo><total>43.00</total></factura>";

  /**
   * The Fichero parameter names these files without the .xml suffix and relative to facturas.
   */
  static File leida = new File("facturas/prueba_leida.xml");
  static File emitida = new File("facturas/prueba_emitida.xml");
  static Server servidor;
  static Connection tienda;
  static String base;

  @BeforeAll
  static void arrancar() throws Exception
  {
    // La base de datos que hay detras del DSN tienda
    System.setProperty("odbc.tienda", "jdbc:h2:mem:prueba");
    // Keeping this connection open until parar keeps the in-memory database alive for every
    // connection the servlets open.
    tienda = DriverManager.getConnection("jdbc:h2:mem:prueba");
    Statement s = tienda.createStatement();
    s.execute("CREATE TABLE Clientes (IdCliente INT, Nombre VARCHAR(20), Apellido1 VARCHAR(20), Apellido2 VARCHAR(20))");
    s.execute("CREATE TABLE Discos (IdDisco INT, Interprete VARCHAR(20), Titulo VARCHAR(20), Anno INT, Precio DECIMAL(6,2))");
    s.execute("CREATE TABLE Carrito (IdCliente INT, IdDisco INT, Cantidad INT)");
    // Client 8 and disc 3 exist only to check that other clients' cart rows are not billed.
    s.execute("INSERT INTO Clientes VALUES (7, 'Rosa', 'Gómez', 'Sanz'), (8, 'Otro', 'Mas', 'Otro')");
    s.execute("INSERT INTO Discos VALUES (1, 'Rufus', 'Rock & Roll', 1990, 10.25), (2, 'Mecano', 'Dos', 1991, 7.50), (3, 'Nadie', 'Ajeno', 1992, 3)");
    s.execute("INSERT INTO Carrito VALUES (7, 1, 2), (7, 2, 3), (8, 3, 1)");

    // Port 0 lets the OS pick a free port, which is read back from the connector into base.
    servidor = new Server(new InetSocketAddress("127.0.0.1", 0));
    // The servlets are registered by the web.xml under this directory, not here.
    servidor.setHandler(new WebAppContext("src/main/webapp", "/"));
    servidor.start();
    base = "http://127.0.0.1:" + ((ServerConnector) servidor.getConnectors()[0]).getLocalPort() + "/";
  }

  @AfterAll
  static void parar() throws Exception
  {
    servidor.stop();
    tienda.close();
    leida.delete();
    emitida.delete();
  }

  /**
   * The body is returned whatever the status, so the tests check results, not response codes.
   */
  static String pedir(String ruta) throws Exception
  {
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + ruta)).build(),
                                           HttpResponse.BodyHandlers.ofString()).body();
  }

  @Test
  void emitirFactura() throws Exception
  {
    pedir("Emitir_Factura_xml?IdCliente=7&Fichero=prueba_emitida");
    String xml = Files.readString(emitida.toPath());
    assertTrue(xml.contains("<nombre>Rosa</nombre>") && xml.contains("<apellido1>Gómez</apellido1>"));
    assertTrue(xml.contains("<titulo>Rock &amp; Roll</titulo>"));
    // Splitting on the tag gives one more piece than its occurrences, so this counts two articles.
    assertEquals(2, xml.split("<articulo>").length - 1);
    assertFalse(xml.contains("Ajeno"));
    assertTrue(xml.contains("<subtotal>20.50</subtotal>") && xml.contains("<subtotal>22.50</subtotal>"));
    assertTrue(xml.contains("<total>43.00</total>"));
  }

  @Test
  void reglasDeEmision() throws Exception
  {
    // Un Fichero fuera de facturasPath no se graba
    File fuera = new File("target/fuera.xml");
    fuera.delete();
    // The ../ prefix tries to escape facturas; the test passes only if nothing is written to
    // target.
    pedir("Emitir_Factura_xml?IdCliente=7&Fichero=../target/fuera");
    assertFalse(fuera.exists());
    // Sin el cliente en la base de datos no se graba la factura
    pedir("Emitir_Factura_xml?IdCliente=99&Fichero=prueba_sin_cliente");
    // delete returns false when the file is absent, so this asserts no invoice was written for the
    // unknown client 99.
    assertFalse(new File("facturas/prueba_sin_cliente.xml").delete());
  }

  @ParameterizedTest
  @ValueSource(strings = {"Leer_Factura_xml_DOM", "Leer_Factura_xml_SAX"})
  void leerFactura(String servlet) throws Exception
  {
    // Both readers overwrite the same file, so each run rewrites it before the request.
    Files.writeString(leida.toPath(), FACTURA);
    String html = pedir(servlet + "?Fichero=prueba_leida");
    // The expected name joins nombre, apellido1 and apellido2 with no spaces.
    assertTrue(html.contains("<B>NOMBRE DEL CLIENTE:</B><I>RosaGilSanz</I>"));
    assertTrue(html.contains("<TR><TD>2</TD><TD>Rufus</TD><TD>Rock &amp; Roll</TD><TD>10.25 &#8364;</TD><TD>20.50 &#8364;</TD></TR>"));
    assertTrue(html.contains("<TR><TD>3</TD><TD>Mecano</TD><TD>Dos</TD><TD>7.50 &#8364;</TD><TD>22.50 &#8364;</TD></TR>"));
    assertTrue(html.contains("<B>TOTAL:</B></TD><TD><B>43.00 &#8364;</B>"));
  }

  @ParameterizedTest
  @ValueSource(strings = {"Leer_Factura_xml_DOM", "Leer_Factura_xml_SAX"})
  void reglasDeLectura(String servlet) throws Exception
  {
    // Un Fichero fuera de facturasPath no se lee
    Files.writeString(new File("target/x.xml").toPath(), FACTURA);
    assertFalse(pedir(servlet + "?Fichero=../target/x").contains("Rosa"));
    // Una factura con DOCTYPE no se lee
    Files.writeString(leida.toPath(), "<!DOCTYPE factura>" + FACTURA);
    assertFalse(pedir(servlet + "?Fichero=prueba_leida").contains("Rosa"));
    // Con otra moneda no se pone el signo del euro
    Files.writeString(leida.toPath(), FACTURA.replace("euro", "dolar"));
    String html = pedir(servlet + "?Fichero=prueba_leida");
    assertTrue(html.contains("<TD>10.25</TD>"));
    assertFalse(html.contains("&#8364;"));
  }
}
