/*
 * Edits one Properties element inside a settings XML document and hands the whole document to the
 * native SeeYou layer. Callers read and write values through getValue and setValue, then call
 * saveSetting. saveSetting serializes the document, stores it with SetSettings and passes the
 * reply from ValidateSettings to checkForErrors.
 */
package com.brividex.seeyou;

import com.brividex.nuilibs.XmlFunctions;
import com.brividex.seeyou.nproxy.SeeYou;

import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XmlSettings
{
	Document document;
	Element element;
	
	public XmlSettings(String xml)
	{
		document = XmlFunctions.XMLfromString(xml);
		if(document != null)
		{
			NodeList nl = document.getElementsByTagName("Properties");
			if(nl.getLength()>0)
				element = (Element)nl.item(0);		
		}
	}
		
	/**
	 * An identity transformer writes out the whole document, not just the Properties element. On
	 * failure it prints the stack trace and returns null.
	 */
	private String getXml()
	{
		try 
		{
			StringWriter sw = new StringWriter();
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();

			transformer.transform(new DOMSource(document), new StreamResult(sw));
			return sw.toString();

		}
		catch (TransformerException e) 
		{
			e.printStackTrace();
			return null;
		}
	}
	
	public String saveSetting(String type)
	{
		if(element != null)
		{
			String settings = getXml();
			SeeYou.SetSettings(type, settings);
			
			return checkForErrors(SeeYou.ValidateSettings(type, settings));
		}
		else
			return "Error saving Settings. Couldn't parse xml";	
	}
		
	public void setValue(String name, String value)
	{
		XmlFunctions functions = new XmlFunctions();
		functions.setValue(document, element, name, value);
	}
	
	public String getValue(String name)
	{
		return new XmlFunctions().getValue(element, name);
	}
	
	/**
	 * Reads the first Errors element of the reply and returns null when it has no child nodes.
	 * Otherwise the first text child of each Error is joined with a trailing newline, so two
	 * errors a and b give "a\nb\n".
	 */
	public String checkForErrors(String errors)
	{
		Document d = XmlFunctions.XMLfromString(errors);
		StringBuilder sb = new StringBuilder("");
		
		Element e = (Element)d.getElementsByTagName("Errors").item(0);
		
		if(e.hasChildNodes())
		{
			NodeList nl = e.getElementsByTagName("Error");
			
			for(int i = 0; i < nl.getLength(); i++)
			{
				String error = nl.item(i).getFirstChild().getNodeValue().toString();
				
				sb.append(error + "\n");
			}
			
		}
		else
			return null;
		
		return sb.toString();
	}
}
