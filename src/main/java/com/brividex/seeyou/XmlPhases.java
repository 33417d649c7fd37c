/*
 * Turns phase elements of parsed XML into Phase objects with readable labels. The constructor
 * loads localized mode and submode names from string-array resources, parses the XML text and
 * picks one root element by tag and index. getPhases then walks every etap element beneath it,
 * copies its attributes into a Phase and builds a label from a mode name plus each submode whose
 * bit flag is set. The static TOW, ENGINE, CIRCLING and STRAIGHT strings are shared by all
 * instances and rewritten each time one is constructed.
 */
package com.brividex.seeyou;

import android.content.Context;

import com.brividex.nuilibs.XmlFunctions;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlPhases
{
	Document m_document;
	Element m_element;
	/**
	 * These stay null until the first XmlPhases is constructed.
	 */
	public static String TOW, ENGINE, CIRCLING, STRAIGHT;
	
	ModeName mode[], submode[];
	
	class ModeName
	{	
		String name;
		int code;
		
		public ModeName(String name, int code)
		{
			this.name = name;
			this.code = code;
		}
	}
	
	
	
	/**
	 * The resources need at least three mode entries and five submode entries, or the indexing
	 * below throws ArrayIndexOutOfBoundsException.
	 */
	private void loadStrings(Context context)
	{
		String[] modes = context.getResources().getStringArray(R.array.phase_mode_array);
		String[] submodes = context.getResources().getStringArray(R.array.phase_sub_mode_array);

		TOW = submodes [4];
		ENGINE = submodes [3];	
		CIRCLING = modes [1];
		STRAIGHT = modes [2];
		
		
		mode = new ModeName[3];
		mode[0] = new ModeName(modes[0], 0x0); 
		mode[1] = new ModeName(modes[1], 0x3); 
		mode[2] = new ModeName(modes[2], 0x4);
		
		// submode codes are bit flags
		submode = new ModeName[5];
		submode[0] = new ModeName(" - " + submodes[0], 0x1);
		submode[1] = new ModeName(" - " + submodes[1], 0x2);
		submode[2] = new ModeName(" - " + submodes[2], 0x4);
		submode[3] = new ModeName(" (" + submodes[3] + ")", 0x8);
		submode[4] = new ModeName(" (" + submodes[4] + ")", 0x10);
	}
	
	public XmlPhases(Context context, String data, String root, int childID)
	{
		loadStrings(context);
		
		m_document = XmlFunctions.XMLfromString(data);
		if(m_document != null)
		{
			NodeList nl = m_document.getElementsByTagName(root);
			// item returns null when childID is out of range, which leaves m_element null so
			// getPhases returns an empty list.
			m_element = (Element) nl.item(childID);
		}
	}
	
	public ArrayList<Phase> getPhases()
	{
		ArrayList<Phase> result = new ArrayList<Phase>();

		if(m_element != null)
		{
			NodeList nl = m_element.getElementsByTagName("etap");
			if(nl != null)
			{
				for(int i=0; i < nl.getLength(); i++)
				{
					Node node = nl.item(i);
					NamedNodeMap map =node.getAttributes();
					
					Phase phase = new Phase();
					
					int mode_code = 0, submode_code = 0;
					
					// Attributes may arrive in any order. An absent one leaves its Phase field at
					// the default and the codes at zero, while a numeric attribute that fails to
					// parse throws NumberFormatException out of getPhases.
					for(int j=0; j < map.getLength(); j++)
					{
						String name = map.item(j).getNodeName();
						
						if(name.equals("mode"))
							mode_code = Integer.parseInt(map.item(j).getNodeValue());
						else if(name.equals("submode"))
							submode_code = Integer.parseInt(map.item(j).getNodeValue()); 
						else if(name.equals("start_time"))
							phase.begin_d = map.item(j).getNodeValue(); 
						else if(name.equals("start_alt_display"))
							phase.start_alt_d = map.item(j).getNodeValue(); 
						else if(name.equals("end_time"))
							phase.end_d = map.item(j).getNodeValue(); 
						else if(name.equals("end_alt_display"))
							phase.end_alt_d = map.item(j).getNodeValue(); 
						else if(name.equals("duration"))
							phase.duration_d = map.item(j).getNodeValue(); 
						
						else if(name.equals("delta_h"))
							phase.dh = Double.parseDouble(map.item(j).getNodeValue()); 
						else if(name.equals("delta_h_display"))
							phase.dh_d = map.item(j).getNodeValue(); 
						else if(name.equals("average_vario"))
							phase.a_vario = Double.parseDouble(map.item(j).getNodeValue()); 
						else if(name.equals("average_vario_display"))
							phase.a_vario_d = map.item(j).getNodeValue(); 
						else if(name.equals("average_gsp"))
							phase.a_gsp = Double.parseDouble(map.item(j).getNodeValue()); 
						else if(name.equals("average_gsp_display"))
							phase.a_gsp_d = map.item(j).getNodeValue(); 
						else if(name.equals("distance"))
							phase.dis_done = Double.parseDouble(map.item(j).getNodeValue()); 
						else if(name.equals("distance_display"))
							phase.dis_done_d = map.item(j).getNodeValue(); 
						else if(name.equals("l_over_d"))
							phase.l_d = Double.parseDouble(map.item(j).getNodeValue());
						else if(name.equals("l_over_d_display"))
							phase.l_d_d = map.item(j).getNodeValue(); 
					}
					
					String label = getMode(mode_code);
					
					// Submodes are appended in array order for each set bit, so mode 3 with
					// submode 0x9 (0x1 | 0x8) yields modes[1] + " - " + submodes[0] + " (" +
					// submodes[3] + ")". An unknown mode gives an empty prefix, but its submodes
					// are still appended.
					for(int j = 0; j < submode.length; j++)
					{
						if( (submode[j].code & submode_code) != 0)
							label += submode[j].name;
					}
					
					phase.phase_d = label;
					
					result.add(phase);
				}
			}
		}

		return result;
	}
	
	 
	public String getMode(int mode_code)
	{
		for(int i = 0; i < mode.length; i++)
		{
			if(mode[i].code == mode_code)
				return mode[i].name;
		}
		
		return "";
	}
	
	/**
	 * Unlike the label built in getPhases, this matches a single code exactly, so a combined value
	 * such as 0x9 returns an empty string.
	 */
	public String getSubMode(int submode_code)
	{
		for(int i = 0; i < submode.length; i++)
		{
			if(submode[i].code == submode_code)
				return submode[i].name;
		}
		
		return "";
	}
}
