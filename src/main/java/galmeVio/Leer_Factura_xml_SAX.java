/*
 * Renders a saved invoice XML file as HTML by streaming it through SAX. doGet resolves the Fichero
 * name under facturasPath, sets a fresh Manipulador as the content handler and parses the file.
 * Manipulador's startElement, characters and endElement callbacks append the same table markup the
 * DOM reader builds, and its toString returns the finished page.
 */
package galmeVio;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

//*** Lee una factura XML con SAX y la muestra como HTML

public class Leer_Factura_xml_SAX
    extends HttpServlet
    implements SingleThreadModel
{
    String facturaspath;

  //************ init
  public void init(ServletConfig config) throws ServletException
  {
    super.init(config);

    facturaspath = getInitParameter("facturasPath");
  }

  //************ doGet
  public void doGet(HttpServletRequest req, HttpServletResponse res)
                    throws ServletException, IOException
  {
    String Fichero=req.getParameter("Fichero");
    try {
        // A new handler for each request, so its buffer and currency start empty every time.
        Manipulador man = new Manipulador();

        // Usando factoria
        XMLReader xr =
                XMLReaderFactory.createXMLReader(
                "org.apache.xerces.parsers.SAXParser");

        // No admitir DOCTYPE (evita entidades externas)
        xr.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        xr.setContentHandler(man);
        // Parsing runs all the handler callbacks before it returns, so the page is complete on the
        // next line.
        xr.parse(rutaFactura(Fichero));
        String output = man.toString();

        // Enviar una respuesta al cliente
        res.setContentType("text/html");
        PrintWriter salida = res.getWriter();
        salida.println(output);
        salida.flush();
        salida.close();
    }
    catch (Throwable t) {
        t.printStackTrace();
        // Any Throwable, including a rejected path or a DOCTYPE, is wrapped, so no partial page is
        // sent.
        throw new ServletException(t);
    }
  }

  private String rutaFactura(String fichero) throws IOException
  {
    String base = facturaspath + System.getProperty("file.separator");
    String ruta = base + fichero + ".xml";
    String dir = new File(base).getCanonicalPath();
    if (!dir.endsWith(File.separator))
      dir += File.separator;
    if (!new File(ruta).getCanonicalPath().startsWith(dir))
      throw new IOException("Fichero no valido: " + fichero);
    return ruta;
  }
}
