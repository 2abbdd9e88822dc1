/*
 * Renders a saved invoice XML file as an HTML page by parsing it into a DOM tree and walking it.
 * doGet resolves the Fichero name under facturasPath, parses the file with Xerces and hands the
 * Document to Analizar. Analizar recurses through elements and text nodes, appending table markup
 * to the htmlOut field, and doGet then appends the closing tags and sends the result. Analizar
 * also keeps the moneda attribute and the current element name in fields so it can add the euro
 * sign after prices, subtotals and the total. These fields are shared across calls, and the
 * SingleThreadModel contract limits each instance to one request at a time.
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

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//*** Lee una factura XML con DOM y la muestra como HTML

public class Leer_Factura_xml_DOM
    extends HttpServlet
    implements SingleThreadModel
{
    String facturaspath;
    /**
     * Recreated at the start of each doGet and filled by Analizar; it is a field so the recursive
     * calls can share one buffer.
     */
    StringBuffer htmlOut;
    /**
     * Overwritten by a moneda attribute on any element; only the value euro causes the euro sign
     * to be shown.
     */
    String moneda="Vacio";
    /**
     * Name of the last element entered, read when text nodes are handled; it is set to empty when
     * an element closes, so text after it gets no currency sign.
     */
    String etiqueta_actual="Vacio";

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
    String output = null;
    String Fichero=req.getParameter("Fichero");

    htmlOut = new StringBuffer();
    DOMParser parser = new DOMParser(); // Creando el parser

    // Parseando el fichero y sus entidades
    try {
          // No admitir DOCTYPE (evita entidades externas)
          parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
          // A file containing a DOCTYPE makes parse throw, which reaches the catch below and
          // becomes a ServletException.
          parser.parse(rutaFactura(Fichero));

          Document doc = parser.getDocument();

        // Analizar el documento.
          Analizar(doc);

        // Añadir el pie HTML.
          htmlOut.append("</TABLE></P></BODY></HTML>");
        // Obtener el String con todo el documento.
        if (htmlOut != null)
          output = htmlOut.toString();

    } catch (Exception e) {
        System.out.println("Error in parsing: " + e.getMessage());
        e.printStackTrace();
        // Any parsing or path error aborts the request before a response is written.
        throw new ServletException(e);
    }
    // Enviar una respuesta al cliente
          res.setContentType("text/html");
          PrintWriter salida = res.getWriter();
          salida.println(output);
          salida.flush();
          salida.close();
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

  /**
   * Depth-first walk: each element opens its HTML, its children are processed in document order,
   * then it closes what it opened. Node types other than document, element and text, such as
   * comments, produce no output.
   */
  public void Analizar (Node node)
  {

    String name;
    NodeList children;
    switch (node.getNodeType()) {
      case Node.DOCUMENT_NODE:
        htmlOut.append("<HTML><HEAD><TITLE>Facturación</TITLE></HEAD><BODY><H1 ALIGN=\"center\">Factura</H1>");
        Document doc = (Document) node;
        Analizar(doc.getDocumentElement());
        break;
      case Node.ELEMENT_NODE:
        // Abrir el HTML correspondiente a la etiqueta.
        name = node.getNodeName();
        // Text directly under this element is matched against this name.
        etiqueta_actual = name;
        if (name.equals("factura"))
        {
          htmlOut.append("<P ALIGN=\"center\"><TABLE BORDER=1>");
          htmlOut.append("<TR BGCOLOR=\"#00FFFF\"><TD><B>Cantidad</B></TD><TD><B>Interprete</B></TD><TD><B>Titulo</B></TD><TD><B>Precio</B></TD><TD><B>Subtotal</B></TD></TR>");
        }
        if (name.equals("cliente"))
          htmlOut.append("<P ALIGN=\"center\"><B>NOMBRE DEL CLIENTE:</B><I>");
        if (name.equals("articulo"))
          htmlOut.append("<TR>");
        if (name.equals("cantidad")||name.equals("interprete")||name.equals("titulo")||name.equals("precio")||name.equals("subtotal"))
          htmlOut.append("<TD>");
        if (name.equals("total"))
          htmlOut.append("<TR><TD COLSPAN=4 ALIGN=\"right\"><B>TOTAL:</B></TD><TD><B>");
        // The attributes of every element are scanned, so any element with a moneda attribute
        // overwrites the stored currency.
        NamedNodeMap atributos = node.getAttributes();
        if (atributos != null) {
          for (int i = 0; i < atributos.getLength(); i++) {
            Node actual = atributos.item(i);
            if (actual.getNodeName().equals("moneda"))
               moneda = actual.getNodeValue();
          }
        }
        // Analizar recursivamente los hijos de este nodo.
        children = node.getChildNodes();
        if (children != null) {
            for (int i = 0; i < children.getLength(); i++) {
                Analizar(children.item(i));
            }
        }

        // Tras analizar los hijos, cerrar lo abierto para esta etiqueta,
        // en el orden inverso al que se abrio
        if (name.equals("cliente"))
          htmlOut.append("</I></P>");
        if (name.equals("articulo"))
          htmlOut.append("</TR>");
        if (name.equals("cantidad")||name.equals("interprete")||name.equals("titulo")||name.equals("precio")||name.equals("subtotal"))
          htmlOut.append("</TD>");
        if (name.equals("total"))
          htmlOut.append("</B></TD>");
        // Reiniciar la etiqueta actual
        etiqueta_actual = "";
        break;
      case Node.TEXT_NODE:
        // The DOM returns decoded characters, so the text is escaped again for HTML: an & in a
        // title is written back as &amp;. Whitespace between tags is also a text node and is
        // copied into the page.
        htmlOut.append(Emitir_Factura_xml.escapar(node.getNodeValue()));
        // Example: with moneda euro, <precio>12,50</precio> produces <TD>12,50 &#8364;</TD>, while
        // whitespace after </cantidad> has an empty etiqueta_actual and gets no sign.
        if ((etiqueta_actual.equals("precio")||etiqueta_actual.equals("subtotal")||etiqueta_actual.equals("total"))&&moneda.equals("euro"))
        {
          htmlOut.append(" &#8364;"); // Símbolo UNICODE del Euro
        }
        break;
     }
  }

}
