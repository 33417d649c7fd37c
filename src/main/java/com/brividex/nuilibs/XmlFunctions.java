package com.brividex.nuilibs;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import org.xml.sax.InputSource;

/**
 * XML helpers. A value is the text of an element below the given one, e.g. for
 * {@code <Properties><Altitude>1</Altitude></Properties>} getValue(properties, "Altitude") is "1".
 */
public class XmlFunctions {

	/** The parsed document, or null when xml is null or doesn't parse. */
	public static Document XMLfromString(String xml) {
		if (xml == null) return null;
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The text of the position-th element named name below element; "" when there is none. */
	public static String getValue(Element element, String name, int position) {
		if (element == null) return "";
		Node n = element.getElementsByTagName(name).item(position);
		return n == null ? "" : n.getTextContent();
	}

	public String getValue(Element element, String name) {
		return getValue(element, name, 0);
	}

	/** Sets the text of the first element named name below element, adding it when missing. */
	public void setValue(Document document, Element element, String name, String value) {
		Node n = element.getElementsByTagName(name).item(0);
		if (n == null) n = element.appendChild(document.createElement(name));
		n.setTextContent(value);
	}
}
