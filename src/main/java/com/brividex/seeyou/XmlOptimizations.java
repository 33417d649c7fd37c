/*
 * Turns optimization XML into Optimization objects for display. getOptimizations reads the enabled
 * group names from the "Optimizations" settings, parses the given XML and stores the first
 * optimizations element's index in a static field. For each enabled group it then emits a header
 * entry followed by one entry per optimization in that group. getOptimization parses a single
 * optimization together with its display fields, and getAttribute supplies attribute text to both
 * methods.
 */
package com.brividex.seeyou;

import com.brividex.nuilibs.XmlFunctions;
import com.brividex.seeyou.nproxy.SeeYou;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlOptimizations {
	
	/**
	 * Overwritten by each getOptimizations call that finds an optimizations element, and shared by
	 * all instances.
	 */
	public static double index;
	public static final int
		STATE_UNKNOWN = 0,
		STATE_OK = 1,
		STATE_NONE = 2;
		
	//********************************************************************
	public ArrayList<Optimization> getOptimizations(String xmlData)
	{		
		String settingsData = SeeYou.GetSettings("Optimizations");//get settings and store them into settingsData
		XmlSettings xmlTree = new XmlSettings(settingsData);
		// The regex [|] matches a literal pipe, so "a|b" yields {"a", "b"}.
		String[] groupsArray = xmlTree.getValue("Optimizations").split("[|]"); //get the value of Optimizations and split it to string array
		
		ArrayList<Optimization> list = new ArrayList<Optimization>();
		
		Document xmldoc = XmlFunctions.XMLfromString(xmlData);	

		// With no document, the list is returned empty.
		if(xmldoc!=null)
		{	
			NodeList nodes = xmldoc.getElementsByTagName("optimizations");
			//iterate optimization set
			if(nodes.getLength()>0)
			{				
				// Only the first optimizations element is read; getElementsByTagName searches all
				// descendants, not just direct children.
				Element optimizations = (Element) nodes.item(0); 
				// The index value must parse as a double, or Double.parseDouble throws
				// NumberFormatException.
				index = Double.parseDouble(getValue(optimizations, "index", 0));
				
				//iterate optimization group
				NodeList group;
				group = optimizations.getElementsByTagName("optimization_group");	
				
				for(int i=0;i<group.getLength();i++)
				{	
					String groupName = getAttribute(group.item(i), "name", i); //group name
					// Groups missing from the settings list are skipped together with all their
					// optimizations.
					if(SettingsOptimizationFragment.isOptimizationGroupEnabled(groupsArray, groupName)) // check if group is enabled
					{
						//add group name
						list.add(new Optimization(groupName, getAttribute(group.item(i), "caption", i), STATE_UNKNOWN, true));			
					
						//iterate optimization
						NodeList optimization = ((Element)group.item(i)).getElementsByTagName("optimization");				
						for(int j=0;j<optimization.getLength();j++)
						{
							Optimization n_optimization = new Optimization();
							
							n_optimization.name = getAttribute(optimization.item(j), "name", j);
							n_optimization.caption = getAttribute(optimization.item(j), "caption", j);						
							// Display fields are left empty in the list form; getOptimization
							// fills them for a single optimization.
							n_optimization.distance = "";
							n_optimization.speed = "";
							n_optimization.triangle_caption = "";
							n_optimization.triangle_distance = "";
							// state must be an integer attribute; a NumberFormatException from
							// parseInt is not caught here.
							n_optimization.state = Integer.parseInt(getAttribute(optimization.item(j), "state", j));
							n_optimization.isSeparator = false;
							
							list.add(n_optimization);
						}
					}
				}
			}			
		}
		
		return list;
	}
	
	public Optimization getOptimization(String xmlData)
	{
			Document xmldoc = XmlFunctions.XMLfromString(xmlData);	
			
			NodeList nodes = xmldoc.getElementsByTagName("optimization");
			Optimization n_optimization = new Optimization();
			
			Node optimization = nodes.item(0);
			
			n_optimization.name = getAttribute(optimization, "name", 0);
			n_optimization.caption = getAttribute(optimization, "caption", 0);						
			n_optimization.distance = getAttribute(optimization, "distance_display", 0);
			n_optimization.speed = getAttribute(optimization, "optimization_speed_display", 0);
			n_optimization.triangle_caption = getAttribute(optimization, "triangle_caption", 0);
			n_optimization.triangle_distance = getAttribute(optimization, "triangle_distance_display", 0);
			n_optimization.state = Integer.parseInt(getAttribute(optimization, "state", 0));
			n_optimization.isSeparator = false;
			return n_optimization;
	}
	
	/**
	 * Scans the node's attributes and returns the first one with the given name, or an empty
	 * string when the node is null or has no such attribute.
	 */
	public static String getAttribute(Node element, String name, int index)
	{
		String attribute = "";
		if(element != null)
		{
			NamedNodeMap attributes = element.getAttributes();
			for(int i=0;i<attributes.getLength();i++)
			{
				if(attributes.item(i).getNodeName().equals(name))
				{
					attribute = attributes.item(i).getNodeValue();
					break;
				}
			}
		}
		return attribute;
	}
	
	public String getValue(Element item, String name, int pos)
	{
		return XmlFunctions.getValue(item ,name, pos);
	}
}
