/*
 * Converts each element in a DOM NodeList into a map from attribute name to attribute value, one
 * map per node, in list order. Child elements and text content are not read.
 */
package com.adventnet.wms.servercommon.components.executor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class XmlUtils {

	public static List<HashMap<String, String>> getXmlData(NodeList nodeList) {
		List<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();

		for(int i=0; i<nodeList.getLength(); i++) {
			// Every node must be an Element, or this cast throws.
			Element element = (Element) nodeList.item(i);
			NamedNodeMap attributes = element.getAttributes();
			HashMap<String, String> hmap = new HashMap<String, String>();
			for(int j=0; j<attributes.getLength(); j++) {
				hmap.put(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
			}
			dataList.add(hmap);
		}

		return dataList;
	}
}
