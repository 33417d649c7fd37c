/*
 * Wraps one element, chosen by tag and index from parsed XML, and reads values or attributes of
 * its descendants by tag name and position.
 */
package com.brividex.seeyou;

import com.brividex.nuilibs.XmlFunctions;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlStatistics
{
	Document document;
	Element element;
	
	public XmlStatistics(String data, String tag, int index)
	{
		document = XmlFunctions.XMLfromString(data);
		if(document != null)
		{
			NodeList nl = document.getElementsByTagName(tag);
			element = (Element) nl.item(index);
		}
	}
	
	public String getValue(String name, int position)
	{
		return XmlFunctions.getValue(element, name, position);
	}
	
	public String getAttribute(String name, String attribute, int position)
	{
		NodeList nl = null;
		Node node;
		// A null element makes the lookup throw; catching that returns an empty string, the same
		// result as a missing node or attribute.
		try
		{
			nl = element.getElementsByTagName(name);
			node = nl.item(position);
		}
		catch(NullPointerException e)
		{
			return "";
		}

		if(node != null)
		{
			NamedNodeMap  map = node.getAttributes(); 
			for(int i=0; i<map.getLength(); i++)
			{
				String attributeName = map.item(i).getNodeName();
				if(attributeName.equals(attribute))
					return  map.item(i).getNodeValue();
			}
		}
		
		return "";
	}
}
