package galmeVio;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

// Clase necesaria para poder parsear el XML con SAX


class Manipulador
	extends DefaultHandler
{
	StringBuffer htmlOut = new StringBuffer();
	String moneda, etiqueta_actual;


	public void startDocument() {
 		htmlOut.append("<HTML><HEAD><TITLE>Facturación</TITLE></HEAD><BODY><H1 ALIGN=\"center\">Factura</H1>");
 	}


	/**
 	* Método llamado al abrir cada <tag>
 	*/
 	public void startElement(String namespaceURI,
                           	 String localName,
                           	 String qName,
                           	 Attributes atts) {
  	// Se configura el tag.
  	etiqueta_actual = localName;
  	if (localName.equals("factura"))
  	{
  		moneda = atts.getValue("moneda");
 		htmlOut.append("<P ALIGN=\"center\"><TABLE BORDER=1>");
 		htmlOut.append("<TR BGCOLOR=\"#00FFFF\"><TD><B>Cantidad</B></TD><TD><B>Interprete</B></TD><TD><B>Titulo</B></TD><TD><B>Precio</B></TD><TD><B>Subtotal</B></TD></TR>");
 	}
 	if (localName.equals("cliente"))
  	{
 		htmlOut.append("<P ALIGN=\"center\"><B>NOMBRE DEL CLIENTE:</B><I>");
 	}
 	if (localName.equals("articulo"))
 		htmlOut.append("<TR>");

	if (localName.equals("cantidad")||localName.equals("interprete")||localName.equals("titulo")||localName.equals("precio")||localName.equals("subtotal"))
 		htmlOut.append("<TD>");

 	if (localName.equals("total"))
  	{
 		htmlOut.append("<TR><TD COLSPAN=4 ALIGN=\"right\"><B>TOTAL:</B></TD><TD><B>");
 	}

 	}

 	/**
 	* Método para analizar la información del tag.
 	*/
 	public void characters(char[] ch,
                           	int start,
                           	int length)
       	throws SAXException
	{
 		// Rellenar el StringBuffer con texto.
 		htmlOut.append(Emitir_Factura_xml.escapar(new String(ch, start, length)));
 		if ((etiqueta_actual.equals("precio")||etiqueta_actual.equals("subtotal")||etiqueta_actual.equals("total"))&&moneda.equals("euro"))
 		{
 			htmlOut.append(" &#8364;");
 		}
 	}

 	/**
 	* Método para analizar el cierre del <tag>
 	*/
 	public void endElement(String namespaceURI,
                           	String localName,
                           	String qName)
	{
		if (localName.equals("cliente"))
			htmlOut.append("</I></P>");
		if (localName.equals("articulo"))
			htmlOut.append("</TR>");
		if (localName.equals("cantidad")||localName.equals("interprete")||localName.equals("titulo")||localName.equals("precio")||localName.equals("subtotal"))
			htmlOut.append("</TD>");
		if (localName.equals("total"))
			htmlOut.append("</B></TD>");
		etiqueta_actual = "";
	}

 	/**
 	* Método que es llamado al terminar de analizar el documento.
 	*/
 	public void endDocument()
	{
 		htmlOut.append("</TABLE></P></BODY></HTML>");
 	}

 	/**
 	* Método usado para leer el buffer final, es decir
 	* el documento html.
 	*/
 	public String toString()
 	{
 		if (htmlOut != null)
        	return htmlOut.toString();
 		else return null;
}
}
