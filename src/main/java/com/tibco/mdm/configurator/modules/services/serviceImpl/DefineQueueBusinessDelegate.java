/*
 * Builds queue configuration XML by copying template ConfValue elements, replacing placeholder
 * tokens such as SampleQueue, SampleSender, SampleProp or SamplePkgScheme in their name and
 * propname attributes, and writing values into the first typed child that getDataTypeNodes finds.
 * Input comes from a string map keyed by names like logicalQName, direction, pkgScheme and
 * vendorName. Several map entries hold JSON text that is parsed with org.json, usually reading
 * only the first object of an array. Most methods read templates from a NodeList by fixed
 * position, so the caller must supply templates in exactly the order each method consumes them.
 * Nodes are imported into docConfigXML before being appended to root, and newType builds the value
 * elements some methods attach. JSON errors are printed and swallowed, so a failing method returns
 * normally and keeps whatever nodes it had already appended.
 */
package com.tibco.mdm.configurator.modules.services.serviceImpl;

import com.tibco.mdm.configurator.modules.services.utlities.ConfigUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Class DefineQueueBusinessDelegate.
 */
public class DefineQueueBusinessDelegate {

	/**
	 * Suffix added to the logical queue name to form the sender-side name, so logicalQName Orders
	 * becomes Orders_Sender. queueDefinitionIIDocument always uses it. senderManagerDefinition
	 * uses it for the Inbound destination. The formatter and processor methods use it for the
	 * Inbound marshaler kinds.
	 */
	private final String QUEUE_2 = "_Sender";

	private final String TAG_CONF_ENUM = "ConfEnum";

	private final String TAG_ENUM_VALUE = "EnumValue";

	/**
	 * Used as the last fallback tag in getDataTypeNodes and as the element type of the processor
	 * summary list built in msgProcessorDefinition.
	 */
	private final String TAG_CONF_LIST = "ConfList";
	
	private final String TAG_CONF_LIST_STRING = "ConfListString";

	private final String ATT_NAME = "name";

	/**
	 * Written in place of the InheritSender token by inheritSenderManagerDefinition when direction
	 * is Inbound; the outbound constant below is used for every other direction.
	 */
	private final String STD_INBOUND_SENDER_MGR = "CommStandardInboundIntgrMsgQueueSenderManager";

	private final String STD_OUTBOUND_SENDER_MGR = "StandardOutboundIntgrMsgQueueSenderManager";

	/**
	 * Prefix that setInitializationList puts before a manager name, both in the listDefault text
	 * and in the added ConfListString value.
	 */
	private final String MGR_INITIALIZATION_NAME = "com.tibco.cim.init.";
	
	/**
	 * Written in place of SampleDestType by both receiverManagerDefinition and
	 * senderManagerDefinition.
	 */
	private final String DEST_TYPE = "Queue";

	/**
	 * commContext value for which commContextDefinition emits neither of its first two templates.
	 */
	public final String DEF_COMM_TYPE = "JMS";
	
	
	/**
	 * Marshaler definition.
	 *
	 * @param docConfigXML the doc config xml
	 * @param docProcessorListXML the doc processor list xml
	 * @param queueValueMap the queue value map
	 * @param currNodeList the curr node list
	 * @param root the root
	 */
	public void marshalerDefinition(Document docConfigXML, Document docProcessorListXML,
			HashMap<String, String> queueValueMap, NodeList currNodeList, Element root) {
		String type;
		int currNodeCount;
		try {
			// Nothing is produced without a processor-list document. Its ProcessorList elements
			// are searched for named processors, and the helper methods read only the first one.
			if (docProcessorListXML != null) {
				currNodeCount = 0;

				type = "marshaler";
				NodeList processorList = docProcessorListXML.getElementsByTagName("ProcessorList");

				String marshalerDefinition = queueValueMap.get("marshalerJSON");
				// marshalerJSON must be JSON array text. A parse failure lands in the catch below,
				// and the method returns with nothing appended. Only the array's first object is
				// read; it may carry three keys, which are handled in a fixed order.
				JSONArray marshalerDefinitionJsonArr = new JSONArray(marshalerDefinition);
				if (processorList != null && processorList.getLength() > 0) {
					if(marshalerDefinitionJsonArr.length()>0) {
						JSONObject messageContentExtrJsonObj = marshalerDefinitionJsonArr.getJSONObject(0);
						// getTagJsonArray returns an empty array when the key is missing or null,
						// so an absent section is simply skipped by the length check.
						JSONArray messageCreatorArr = getTagJsonArray(messageContentExtrJsonObj,"messageCreator");
						if(messageCreatorArr != null && messageCreatorArr.length() > 0) {  
							// The message creator takes templates 0 and 1 of currNodeList.
							// Template 0 receives the selected name, and template 1 is the pattern
							// for the class and property entries.
							currNodeCount = msgFormaterDefinition(docConfigXML, queueValueMap, currNodeList, root, processorList, type, "MessageCreator",messageCreatorArr, currNodeCount);
						}
						// The offset is set to a fixed value rather than taken from the returned
						// count. This keeps template pairs 0-1, 2-3 and 4-5 bound to creator,
						// content marshaler and message marshaler, even when an earlier section is
						// absent. The called methods return the offset they were given anyway.
						currNodeCount = 2;
						JSONArray msgContentMarshalerArr = getTagJsonArray(messageContentExtrJsonObj,"messageContentMarshaler");

						if(msgContentMarshalerArr != null && msgContentMarshalerArr.length() > 0) {
							currNodeCount = msgProcessorDefinition(docConfigXML, queueValueMap, currNodeList, root,
									processorList, type, "MessageContentMarshaler", msgContentMarshalerArr, currNodeCount);
						}
						// Templates 4 and 5 belong to the message marshaler whatever happened
						// above.
						currNodeCount = 4;
						JSONArray messageMarshalerArr = getTagJsonArray(messageContentExtrJsonObj,"messageMarshaler");
						if(messageMarshalerArr != null && messageMarshalerArr.length() > 0) {
							currNodeCount = msgProcessorDefinition(docConfigXML, queueValueMap, currNodeList, root, processorList, type, "MessageMarshaler",messageMarshalerArr, currNodeCount);
						}
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	
	/**
	 * Queue definition II document.
	 *
	 * @param docConfigXML the doc config xml
	 * @param queueValueMap the queue value map
	 * @param currNode the curr node
	 * @param root the root
	 */
	public void queueDefinitionIIDocument(Document docConfigXML, HashMap<String, String> queueValueMap,Element currNode, Element root) {
		
		// Always uses the sender-side name. With logicalQName Orders, a propname containing
		// SampleQueue gets Orders_Sender at every occurrence, because String.replace substitutes
		// all matches.
		String logicalQName = (queueValueMap.get("logicalQName").toString()) + QUEUE_2;
		
		// The template is deep-cloned so it stays intact for reuse. importNode then copies the
		// clone into docConfigXML, which appendChild needs, because DOM refuses a child owned by
		// another document.
		Element node = (Element) currNode.cloneNode(true);
		node.setAttribute("propname",
				(node.getAttribute("propname")).replace("SampleQueue", logicalQName));
		node = (Element) docConfigXML.importNode(node, true);
		root.appendChild(node);

	}

	/**
	 * Unmarshaler definition.
	 *
	 * @param docConfigXML the doc config xml
	 * @param queueValueMap the queue value map
	 * @param docProcessorListXML the doc processor list xml
	 * @param currNodeList the curr node list
	 * @param root the root
	 */
	public void unmarshalerDefinition(Document docConfigXML, HashMap<String, String> queueValueMap,
			Document docProcessorListXML, NodeList currNodeList, Element root) {
		String type;
		int currNodeCount; 
		try {
			// Mirrors marshalerDefinition with the unmarshaler keys, and passes type unmarshaler
			// so predefined processors supply the name from that attribute.
			if (docProcessorListXML != null) {
				String unmarshalerDefinition = queueValueMap.get("unmarshalerJSON");
				currNodeCount = 0;
				type = "unmarshaler";
				NodeList processorList = docProcessorListXML.getElementsByTagName("ProcessorList");
				// unmarshalerJSON must be JSON array text; a parse failure ends the method through
				// the catch with nothing appended.
				JSONArray unmarshalerDefinitionJsonArr = new JSONArray(unmarshalerDefinition);
				if (processorList != null && processorList.getLength() > 0) {
					if(unmarshalerDefinitionJsonArr.length()>0) {
						JSONObject messageContentExtrJsonObj = unmarshalerDefinitionJsonArr.getJSONObject(0);
						// The content extractor takes templates 0 and 1 and goes through
						// msgFormaterDefinition, which handles a single named formatter.
						JSONArray messageCreatorArr = getTagJsonArray(messageContentExtrJsonObj,"messageContentExtractor");
						if(messageCreatorArr != null && messageCreatorArr.length() > 0) { 
							currNodeCount = msgFormaterDefinition(docConfigXML, queueValueMap, currNodeList, root, processorList, type, "MessageContentExtractor",messageCreatorArr, currNodeCount);
						}
						// Fixed offsets keep pairs 2-3 and 4-5 for the content unmarshaler and the
						// message unmarshaler, whether or not the extractor section was present.
						currNodeCount = 2;
						JSONArray msgContentMarshalerArr = getTagJsonArray(messageContentExtrJsonObj,"messageContentUnmarshaler");
						if(msgContentMarshalerArr != null && msgContentMarshalerArr.length() > 0) {
							currNodeCount = msgProcessorDefinition(docConfigXML, queueValueMap, currNodeList, root,processorList, type, "MessageContentUnmarshaler", msgContentMarshalerArr, currNodeCount);
						}
						currNodeCount = 4;
						JSONArray messageMarshalerArr = getTagJsonArray(messageContentExtrJsonObj,"messageUnmarshaler");
						if(messageMarshalerArr != null && messageMarshalerArr.length() > 0) {
							currNodeCount = msgProcessorDefinition(docConfigXML, queueValueMap, currNodeList, root, processorList, type, "MessageUnmarshaler",messageMarshalerArr, currNodeCount);
						}
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	
	/**
	 * Queue definition.
	 *
	 * @param docConfigXML the doc config xml
	 * @param queueValueMap the queue value map
	 * @param currNode the curr node
	 * @param root the root
	 */
	public void queueDefinition(Document docConfigXML, HashMap<String, String> queueValueMap,
			Element currNode, Element root) {

		String logicalName = queueValueMap.get("logicalQName");
		String vendorName = queueValueMap.get("vendorName");
		String physicalName = queueValueMap.get("physicalName"); 
		String addToJNDI = queueValueMap.get("addToJNDI");

		int currNodeCount = 0;
		// The templates are every ConfValue descendant of currNode, read by position. Template 0
		// is the queue entry, template 1 or 2 holds the physical name, and template 3 is the JNDI
		// flag. Any further templates are copied with only the queue name substituted. At least
		// four must exist.
		NodeList currNodeList = currNode.getElementsByTagName("ConfValue");
		// The post-increment leaves the counter at 1 for the next read.
		Element node = (Element) ((Element) currNodeList.item(currNodeCount++)).cloneNode(true);
		Element childNode = null;

		node.setAttribute("propname",
				(node.getAttribute("propname")).replace("SampleQueue", logicalName));
		node = (Element) docConfigXML.importNode(node, true);
		root.appendChild(node);

		currNode = (Element) currNodeList.item(currNodeCount++);

		// Templates 1 and 2 are alternatives. Vendor TIBCO uses 1 and skips 2; any other vendor
		// skips 1 and uses 2. With five templates, TIBCO outputs 0,1,3,4 and others output
		// 0,2,3,4. Either way the counter is 3 afterwards.
		if (vendorName.equals("TIBCO")) {
			node = (Element) currNode.cloneNode(true);
			NodeList childNodeList = getDataTypeNodes(node);
			// The propname substitution only happens inside this check, so a template without a
			// typed child is appended with its SampleQueue placeholder kept.
			if (childNodeList.getLength() > 0) {
				childNode = (Element) childNodeList.item(0);
				node.setAttribute("propname", (node.getAttribute("propname")).replace("SampleQueue",
						logicalName));
				childNode.setAttribute("value", physicalName);
				childNode.setAttribute("default", physicalName);
			}
			currNode = (Element) currNodeList.item(currNodeCount++);
		} else {
			currNode = (Element) currNodeList.item(currNodeCount++);
			node = (Element) currNode.cloneNode(true);
			NodeList childNodeList = getDataTypeNodes(node);
			if (childNodeList.getLength() > 0) {
				childNode = (Element) childNodeList.item(0);
				node.setAttribute("propname", (node.getAttribute("propname")).replace("SampleQueue",
						logicalName));
				childNode.setAttribute("value", physicalName);
				childNode.setAttribute("default", physicalName);
			}
		}
		// The single append covers whichever of templates 1 or 2 was chosen above.
		node = (Element) docConfigXML.importNode(node, true);
		root.appendChild(node);

		currNode = (Element) currNodeList.item(currNodeCount++);
		node = (Element) currNode.cloneNode(true);
		NodeList childNodeList = getDataTypeNodes(node);
		if (childNodeList.getLength() > 0) {
			childNode = (Element) childNodeList.item(0);
			node.setAttribute("propname", (node.getAttribute("propname")).replace("SampleQueue",
					logicalName));
			// addToJNDI is written as text exactly as given in the map, into both value and
			// default.
			childNode.setAttribute("value", addToJNDI);
			childNode.setAttribute("default", addToJNDI);
		}
		node = (Element) docConfigXML.importNode(node, true);
		root.appendChild(node);

		// Any remaining templates are copied in order with only SampleQueue replaced; their typed
		// children keep the template values.
		while (currNodeList.getLength() > currNodeCount) {
			currNode = (Element) currNodeList.item(currNodeCount++);
			node = (Element) currNode.cloneNode(true);
			node.setAttribute("propname", (node.getAttribute("propname")).replace("SampleQueue",
					logicalName));
			node = (Element) docConfigXML.importNode(node, true);
			root.appendChild(node);
		}

	}

	
	/**
	 * Vendor web sphere MQ definition.
	 *
	 * @param docConfigXML the doc config xml
	 * @param queueValueMap the queue value map
	 * @param currNode the curr node
	 * @param root the root
	 */
	public void vendorWebsphereMQDefinition(Document docConfigXML,
			HashMap<String, String> queueValueMap, Element currNode, Element root) {
		try {
			String logicalName = queueValueMap.get("logicalQName");
			String data = queueValueMap.get("vendorWebsphereData");
			// vendorWebsphereData must be JSON object text. Each recognised key produces its own
			// copy of the same currNode template.
			JSONObject propValue = new JSONObject(data);
			// mqTargetClient is emitted before mqCCSID; a key missing from the JSON produces no
			// node.
			if (propValue.has("mqTargetClient")) {
				Element node = (Element) currNode.cloneNode(true);
				Element childNode = null;
				node = (Element) currNode.cloneNode(true);
				NodeList childNodeList = getDataTypeNodes(node);
				if (childNodeList.getLength() > 0) {
					childNode = (Element) childNodeList.item(0);
					// SampleProp is replaced by the property key in name and propname, so one
					// template serves both properties. For example, a name ending in SampleProp
					// ends in mqTargetClient.
					String name = (node.getAttribute("name")).replace("SampleProp",
							"mqTargetClient");
					String propname = (node.getAttribute("propname")).replace("SampleQueue",
							logicalName);
					node.setAttribute("name", name);
					node.setAttribute("propname", propname.replace("SampleProp", "mqTargetClient"));
					childNode.setAttribute("value", propValue.getString("mqTargetClient"));
					childNode.setAttribute("default", propValue.getString("mqTargetClient"));
				}
				// Without a typed child the copy is still appended, with its SampleQueue and
				// SampleProp placeholders unchanged.
				node = (Element) docConfigXML.importNode(node, true);
				root.appendChild(node);

			}
			if (propValue.has("mqCCSID")) {
				Element node = (Element) currNode.cloneNode(true);
				Element childNode = null;
				node = (Element) currNode.cloneNode(true);
				NodeList childNodeList = getDataTypeNodes(node);
				if (childNodeList.getLength() > 0) {
					childNode = (Element) childNodeList.item(0);
					String propname = (node.getAttribute("propname")).replace("SampleQueue",
							logicalName);
					// Same substitutions as above with mqCCSID as the key; value and default both
					// take the JSON string.
					String name = (node.getAttribute("name")).replace("SampleProp", "mqCCSID");
					node.setAttribute("name", name);
					node.setAttribute("propname", propname.replace("SampleProp", "mqCCSID"));
					childNode.setAttribute("value", propValue.getString("mqCCSID"));
					childNode.setAttribute("default", propValue.getString("mqCCSID"));
				}
				node = (Element) docConfigXML.importNode(node, true);
				root.appendChild(node);
			}
		} catch (DOMException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	
	/**
	 * New type.
	 *
	 * @param docConfigXML the doc config xml
	 * @param parentNode the parent node
	 * @param valueType the value type
	 * @param value the value
	 * @param def the def
	 * @param valueOptsArr the value opts arr
	 * @param selected the selected
	 * @return the element
	 */
	public Element newType(Document docConfigXML, Element parentNode, String valueType, String value,
			String def, ArrayList<String> valueOptsArr, String selected) {
		// ConfList values: one ConfListString per option. listDefault is written onto parentNode,
		// not onto the returned element.
		if (valueType != null && valueType.equalsIgnoreCase("ConfList")) {
			try {
				Element node1 = docConfigXML.createElement("ConfList");
				// valueOptsArr must be non-null here. Blank options are skipped and the rest are
				// written trimmed. selected=true marks each option equal to value, ignoring case
				// and surrounding spaces.
				for (int i = 0; i < valueOptsArr.size(); i++) {
					if(ConfigUtil.isNotEmptyOrNull(valueOptsArr.get(i))) {
						Element confListNode = docConfigXML.createElement("ConfListString");
						confListNode.setAttribute("value", valueOptsArr.get(i).trim());
						if (ConfigUtil.isNotEmptyOrNull(value) && (value.toString().trim()).equalsIgnoreCase(valueOptsArr.get(i).trim())) {
							confListNode.setAttribute("selected", "true");
						}
						node1.appendChild(confListNode);
					}
				}
				ArrayList<String> defaultArr = new ArrayList<String>();
				StringBuffer defaultList = new StringBuffer();
				// Sources of the listDefault text: a def starting with a brace is parsed as a JSON
				// object whose keys are the defaults. Any other non-empty def is one default,
				// stored as the only key of a new object. A null or empty def makes every option a
				// default.
				if(ConfigUtil.isNotEmptyOrNull(def)) {
					JSONObject defaultObj = def.trim().startsWith("{") ? new JSONObject(def) : new JSONObject().put(def.trim(), "");
					String[] names = JSONObject.getNames(defaultObj);
					// JSONObject.getNames returns null for an object with no keys, hence the null
					// guard.
					for (int m = 0; names != null && m < names.length; m++) {
						defaultArr.add(names[m]);
					}
				}else {
					defaultArr = valueOptsArr;
				}
				
				// Each non-blank default is prefixed with a comma and a space, so defaults A and B
				// give the text ", A, B".
				for(int j = 0; j < defaultArr.size(); j++) {
					if(defaultArr.get(j) != null && !(defaultArr.get(j).trim()).isEmpty()) {
						defaultList.append(", "+defaultArr.get(j));
					}
				}

				if(defaultList.length() > 0) {
					String defaultListStr = defaultList.toString();
					// Cutting through the first comma removes the leading separator, so ", A, B"
					// becomes "A, B" after trim. When no default is non-blank, listDefault on
					// parentNode is left as it was.
					defaultListStr = defaultListStr.substring(defaultListStr.indexOf(",") + 1);
					parentNode.setAttribute("listDefault", defaultListStr.trim());
				}
				return node1;
			} catch (DOMException e) {
				e.printStackTrace();
				return null;
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		} else if (valueType != null && valueType.equalsIgnoreCase("Enum")) {
			try {
				Element node1 = docConfigXML.createElement("ConfEnum");
				for (int i = 0; i < valueOptsArr.size(); i++) {
					if(ConfigUtil.isNotEmptyOrNull(valueOptsArr.get(i))) {
						Element confListNode = docConfigXML.createElement("EnumValue");
						confListNode.setAttribute("value", valueOptsArr.get(i).trim());
						if (ConfigUtil.isNotEmptyOrNull(value) && value.trim().equalsIgnoreCase(valueOptsArr.get(i).trim())) {
							confListNode.setAttribute("selected", "true");
						}
						if (ConfigUtil.isNotEmptyOrNull(def) && def.trim().equalsIgnoreCase(valueOptsArr.get(i).trim())) {
							confListNode.setAttribute("default", "true");
						}
						node1.appendChild(confListNode);
					}
				}
				return node1;
			} catch (DOMException e) {
				e.printStackTrace();
				return null;
			}
		}
		// Any other valueType becomes the element name itself, such as ConfString, ConfBool or
		// ConfNum. It carries value and default attributes, with null written as an empty string.
		Element node1 = docConfigXML.createElement(valueType);
		node1.setAttribute("value", (value != null) ? value : "");
		node1.setAttribute("default", (def != null) ? def : "");
		return node1;

	}

	
	/**
	 * Adds the new msg processor.
	 *
	 * @param docConfigXML the doc config xml
	 * @param name the name
	 * @param propRootNode the prop root node
	 * @param procType the proc type
	 * @return the element
	 */
	public Element addNewMsgProcessor(Document docConfigXML, String name,JSONObject propRootNode, String procType) {
		// Returns a new ProcessorList holding one Processor marked userdefined. The result is not
		// attached anywhere, so placing it in a tree is the caller's job.
		Element newProcessorList = docConfigXML.createElement("ProcessorList");
		Element newProcNode = docConfigXML.createElement("Processor");
		newProcNode.setAttribute(ATT_NAME, name);
		newProcNode.setAttribute("type", procType);
		newProcNode.setAttribute("defineType", "userdefined");
		try {
			// getTagJsonArray never returns null, so a PropertyList is always added, empty when
			// propRootNode has no subItem. Each subItem entry must have a name key and gets an
			// empty value.
			JSONArray propNodeJsonArray = getTagJsonArray(propRootNode, "subItem");
			if(propNodeJsonArray != null) {
				Element newPropListNode = docConfigXML.createElement("PropertyList");
				for (int j = 0; j < propNodeJsonArray.length(); j++) {
					JSONObject propNodeJsonObj = propNodeJsonArray.getJSONObject(j);
					Element newPropNode = docConfigXML.createElement("Property");
					newPropNode.setAttribute(ATT_NAME, propNodeJsonObj.getString(ATT_NAME));
					newPropNode.setAttribute("value", "");
					newPropListNode.appendChild(newPropNode);
				}
				newProcNode.appendChild(newPropListNode);
			}
			// If reading the JSON fails before this point, the catch skips the append and an empty
			// ProcessorList is returned.
			Element node = (Element) newProcNode.cloneNode(true);
			node = (Element) docConfigXML.importNode(node, true);
			newProcessorList.appendChild(node);         
		} catch (DOMException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return newProcessorList;
	}

	/**
	 * Gets the data type nodes.
	 *
	 * @param node the node
	 * @return the data type nodes
	 */
	public NodeList getDataTypeNodes(Element node) {
		// Searches descendants at any depth by tag, in the fixed order ConfString, ConfBool,
		// ConfNum, ConfEnum, ConfList, and returns the first kind present. A template holding both
		// a ConfString and a ConfList therefore yields the ConfString. With none present, the
		// empty ConfString list is returned, so every caller checks getLength before using
		// item(0).
		NodeList nodeist = node.getElementsByTagName("ConfString");
		if (node.getElementsByTagName("ConfString").getLength() > 0) {
			return node.getElementsByTagName("ConfString");
		} else if (node.getElementsByTagName("ConfBool").getLength() > 0) {
			return node.getElementsByTagName("ConfBool");
		} else if (node.getElementsByTagName("ConfNum").getLength() > 0) {
			return node.getElementsByTagName("ConfNum");
		} else if (node.getElementsByTagName("ConfEnum").getLength() > 0) {
			return node.getElementsByTagName("ConfEnum");
		} else if (node.getElementsByTagName(TAG_CONF_LIST).getLength() > 0) {
			return node.getElementsByTagName(TAG_CONF_LIST);
		}
		return nodeist;
	}

	
	/**
	 * Msg formater definition.
	 *
	 * @param docConfigXML the doc config xml
	 * @param queueValueMap the queue value map
	 * @param currNodeList the curr node list
	 * @param root the root
	 * @param processorList the processor list
	 * @param type the type
	 * @param procType the proc type
	 * @param messageContentExtrJsonArr the message content extractor json array
	 * @param currNodeCount the curr node count
	 * @return the int
	 */
	public int msgFormaterDefinition(Document docConfigXML, HashMap<String, String> queueValueMap,
			NodeList currNodeList, Element root, NodeList processorList, String type,
			String procType, JSONArray messageContentExtrJsonArr,int currNodeCount) {
		Element processorNode = null;
		String processorClass = null;
		// direction and logicalQName must be present in the map. This method reads templates at
		// currNodeCount and currNodeCount+1.
		String logicalQName = queueValueMap.get("logicalQName");
		String direction = queueValueMap.get("direction");
		try {
			// For Inbound, only the MessageCreator gets the sender-side name, such as
			// Orders_Sender. A MessageContentExtractor keeps the plain queue name.
			if(direction.equals("Inbound")) {
				if(procType.equals("MessageCreator")) {
					logicalQName = logicalQName + QUEUE_2;
				}
			}
			
			if(messageContentExtrJsonArr.length()>0) {
				JSONObject messageContentExtrJsonObj = messageContentExtrJsonArr.getJSONObject(0);

				// Only the first ProcessorList element is searched; processorList must be
				// non-empty.
				Element parentNode = (Element) processorList.item(0);

				if (messageContentExtrJsonObj != null) {
					String extractorName = messageContentExtrJsonObj.getString(ATT_NAME);
					NodeList nodeList = parentNode.getElementsByTagName("Processor");
					// The scan stops at the first Processor whose name and type attributes both
					// match the JSON name and procType, ignoring case.
					for (int i = 0; i < nodeList.getLength(); i++) {
						processorNode = (Element) nodeList.item(i);
						String processorName = processorNode.getAttribute(ATT_NAME);
						String processorType = processorNode.getAttribute("type");
						if (processorName.equalsIgnoreCase(extractorName)
								&& processorType.equalsIgnoreCase(procType)) {
							break;
						}
					}
					// For a predefined processor, the written name comes from its attribute named
					// by type (marshaler or unmarshaler), and its class attribute is kept for the
					// class entry. A user-defined one keeps the name given in the JSON.
					if(processorNode != null && processorNode.getAttribute("defineType").equalsIgnoreCase("predefined")) {
						extractorName = processorNode.getAttribute(type);
						processorClass = processorNode.getAttribute("class");
					}
					if (extractorName != null) {
						// The selection entry uses the template at currNodeCount, with SampleQueue
						// replaced and the chosen name as both value and default.
						Element node = (Element) (currNodeList.item(currNodeCount)).cloneNode(true);
						node.setAttribute("propname",
								(node.getAttribute("propname")).replace("SampleQueue", logicalQName));
						NodeList confStringList = getDataTypeNodes(node);
						if (confStringList.getLength() > 0) {
							Element childNode = (Element) confStringList.item(0);
							childNode.setAttribute("value", extractorName);
							childNode.setAttribute("default", extractorName);
						}
						node = (Element) docConfigXML.importNode(node, true);
						root.appendChild(node);

						// The class entry reuses the template at currNodeCount+1. SampleFormater
						// is replaced by the chosen name first, then Property by class. A template
						// name SampleFormater.Property with the name XmlFmt becomes XmlFmt.class.
						if(processorNode != null && processorNode.getAttribute("defineType").equalsIgnoreCase("predefined")) {
							node = (Element) (currNodeList.item(currNodeCount + 1))
									.cloneNode(true);
							String name = (node.getAttribute(ATT_NAME))
									.replace("SampleFormater", extractorName);
							node.setAttribute(ATT_NAME, name.replace("Property", "class"));
							String propName = (node.getAttribute("propname")).replace("SampleQueue", logicalQName);
							propName = propName.replace("SampleFormater", extractorName);
							node.setAttribute("propname",
									propName.replace("Property", "class"));
							// newType creates a ConfString in docConfigXML with the class as value
							// and default. The entry and the child are each imported before the
							// child is appended to the entry.
							Element childNode = newType(docConfigXML, node, "ConfString", processorClass, processorClass, null, null);
							node = (Element) docConfigXML.importNode(node, true);
							childNode = (Element) docConfigXML.importNode(childNode, true);
							node.appendChild(childNode);
							root.appendChild(node);
						}

						// Only the properties array of the first subItem is read. Each property
						// gets its own clone of template currNodeCount+1.
						if (messageContentExtrJsonObj.has("subItem")) {
							JSONArray subItemJsonArray = getTagJsonArray(messageContentExtrJsonObj,"subItem");

							if (subItemJsonArray.length() > 0) {
								JSONArray processorJsonArray = getTagJsonArray(subItemJsonArray.getJSONObject(0),"properties");
								for (int j = 0; j < processorJsonArray.length(); j++) {
									JSONObject processorJsonObj = processorJsonArray.getJSONObject(j);
									node = (Element) (currNodeList.item(currNodeCount + 1))
											.cloneNode(true);
									String name = (node.getAttribute(ATT_NAME)).replace("SampleFormater",
											extractorName);
									String propName = (node.getAttribute("propname")).replace("SampleQueue",
											logicalQName);
									propName = propName.replace("SampleFormater", extractorName);
									// An entry without a key keeps the literal Property in its
									// name and propname. Every entry must have a value, which
									// becomes both value and default of its ConfString.
									if (processorJsonObj.has("key")) {
										node.setAttribute(ATT_NAME, name.replace("Property",
												processorJsonObj.getString("key").trim()));
										node.setAttribute("propname",
												propName.replace("Property", processorJsonObj.getString("key").trim()));
									}
									Element childNode = newType(docConfigXML, node, "ConfString",
											processorJsonObj.getString("value"), processorJsonObj.getString("value"), null,
											null);
									node = (Element) docConfigXML.importNode(node, true);
									childNode = (Element) docConfigXML.importNode(childNode, true);
									node.appendChild(childNode);
									root.appendChild(node);
								}
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// currNodeCount is never changed here, so the caller gets back the offset it passed.
		return currNodeCount;
	}

	
	/**
	 * Msg processor definition.
	 *
	 * @param docConfigXML the doc config xml
	 * @param queueValueMap the queue value map
	 * @param currNodeList the curr node list
	 * @param root the root
	 * @param processorList the processor list
	 * @param type the type
	 * @param procType the proc type
	 * @param msgContentUnmarshalerJsonArr the msg content unmarshaler json array
	 * @param currNodeCount the curr node count
	 * @return the int
	 */
	public  int msgProcessorDefinition(Document docConfigXML, HashMap<String, String> queueValueMap,
			NodeList currNodeList, Element root, NodeList processorList, String type,
			String procType, JSONArray msgContentUnmarshalerJsonArr, int currNodeCount) {

		String data = null;
		Element processorNode = null;
		Element node = null;
		Element childNode = null;
		// Both map entries must be present. The method writes class and property entries from
		// template currNodeCount+1 and a summary list from template currNodeCount.
		String logicalQName = queueValueMap.get("logicalQName").toString();
		String direction = queueValueMap.get("direction").toString();
		
		try {
			// Collects the written name of every matched processor for the summary ConfList built
			// after the loop.
			ArrayList<String> processorArr = new ArrayList<String>(msgContentUnmarshalerJsonArr.length());
			// For Inbound, the content marshaler and the message marshaler use the sender-side
			// name, e.g. Orders_Sender. The unmarshaler kinds keep the plain name.
			if(direction.equals("Inbound")) {
				if(procType.equals("MessageContentMarshaler") || procType.equals("MessageMarshaler")) {
					logicalQName = logicalQName + QUEUE_2;
				}
			}
			
			for (int i = 0; i < msgContentUnmarshalerJsonArr.length(); i++) {
				JSONObject msgContentUnmarshalerJsonObj = msgContentUnmarshalerJsonArr
						.getJSONObject(i);
				// Each JSON entry must carry processorName. It is trimmed before the
				// case-insensitive comparison.
				String processorName = msgContentUnmarshalerJsonObj.getString("processorName").trim();
				Element parentNode = (Element) processorList.item(0);
				if (parentNode != null) {
					NodeList nodeList = parentNode.getElementsByTagName("Processor");
					// Unlike msgFormaterDefinition, this scan does not stop and ignores the type
					// attribute. Every Processor whose name matches is handled and added to
					// processorArr, so a name listed twice in the processor list appears twice.
					for (int j = 0; j < nodeList.getLength(); j++) {
						processorNode = (Element) nodeList.item(j);
						String nodeName = processorNode.getAttribute(ATT_NAME);
						String nodeType = processorNode.getAttribute("defineType");
						if (nodeName.equalsIgnoreCase(processorName)) {
							data = nodeName;
							// Only predefined processors get class, property and key entries, with
							// the name taken from the attribute named by type.
							if (nodeType.equalsIgnoreCase("predefined")) {
								data = processorNode.getAttribute(type);
								String processorClass = processorNode.getAttribute("class");
								// SampleProcessor is replaced by the written name and Property by
								// class. The name and propName computed here are then reused as
								// the pattern for this processor's property and key entries.
								node = (Element) currNodeList.item(currNodeCount + 1)
										.cloneNode(true);
								String name = (node.getAttribute(ATT_NAME)).replace(
										"SampleProcessor", data);
								node.setAttribute(ATT_NAME, name.replace("Property", "class"));
								String propName = (node.getAttribute("propname")).replace("SampleQueue",
										logicalQName);
								propName = propName.replace("SampleProcessor", data);
								node.setAttribute("propname", propName
										.replace("Property", "class"));
								childNode = newType(docConfigXML, node, "ConfString", processorClass, processorClass, null, null);
								node = (Element) docConfigXML.importNode(node, true);
								childNode = (Element) docConfigXML.importNode(childNode, true);
								node.appendChild(childNode);
								root.appendChild(node);

								if (msgContentUnmarshalerJsonObj.has("subItem")) {
									JSONArray subItemJsonArray = getTagJsonArray(msgContentUnmarshalerJsonObj,"subItem");


									if (subItemJsonArray.length() > 0) {
										JSONArray processorJsonArray = getTagJsonArray(subItemJsonArray.getJSONObject(0), "properties");
										for (int k = 0; k < processorJsonArray.length(); k++) {
											JSONObject processorJsonObj = processorJsonArray.getJSONObject(k);
											// Each property gets a fresh clone of the same
											// template. Without a key, the clone keeps the
											// template's raw name and propname, because name and
											// propName are only applied when a key exists.
											node = (Element) currNodeList.item(currNodeCount + 1)
													.cloneNode(true);
											if (processorJsonObj.has("key")) {
												node.setAttribute(ATT_NAME, name.replace(
														"Property", processorJsonObj.getString("key").trim()));
												node.setAttribute("propname", propName.replace(
														"Property", processorJsonObj.getString("key")
														.trim()));
											}
											// valueOpts is a string holding a JSON object whose
											// keys are the options. More than one key gives a
											// ConfList with value selected and listDefault set to
											// value, since newType treats it as a single default.
											// One key or none falls back to a ConfString.
											if (processorJsonObj.has("valueOpts")) {
												JSONObject valueOptsObj = new JSONObject(
														processorJsonObj.getString("valueOpts"));
												String[] names = JSONObject.getNames(valueOptsObj);
												ArrayList<String> arr = new ArrayList<String>();
												for (int m = 0; names != null && m < names.length; m++) {
													arr.add(names[m]);
												}
												if (arr.size() > 1) {
													childNode = newType(docConfigXML, node, "ConfList", processorJsonObj.getString("value"), processorJsonObj.getString("value"), arr, null);	
												} else {
													childNode = newType(docConfigXML, node,"ConfString",processorJsonObj.getString("value"), processorJsonObj.getString("value"),null, null);
												}
												
											} else {
												childNode = newType(docConfigXML, node,"ConfString",processorJsonObj.getString("value"), processorJsonObj.getString("value"),null, null);
											}
											node = (Element) docConfigXML.importNode(node, true);
											childNode = (Element) docConfigXML.importNode(childNode, true);
											node.appendChild(childNode);
											root.appendChild(node);
										}

										// Only the first mandatoryKeys entry is read, and its
										// selected field must be an array of strings. A non-empty
										// list becomes a ConfList whose listDefault holds every
										// key, because def is null. An empty list becomes a
										// ConfString with empty value and default.
										JSONArray mandatoryKeysJsonArray = getTagJsonArray(subItemJsonArray.getJSONObject(0),"mandatoryKeys");


										if (mandatoryKeysJsonArray.length() > 0) {
											JSONObject mandatoryJsonObj = mandatoryKeysJsonArray.getJSONObject(0);
											if (mandatoryJsonObj.has("selected")) {
												JSONArray strarr = mandatoryJsonObj.getJSONArray("selected");
												ArrayList<String> arr = new ArrayList<String>();
												for (int m = 0; m < strarr.length(); m++) {
													arr.add(strarr.getString(m));
												}
												node = (Element) currNodeList
														.item(currNodeCount + 1).cloneNode(true);
												node.setAttribute(ATT_NAME, name.replace("Property",
														"mandatoryKeys"));
												node.setAttribute("propname", propName.replace(
														"Property", "mandatoryKeys"));
												if (arr.size() > 0) {
													childNode = newType(docConfigXML, node, "ConfList", null, null, arr, null);
												} else {
													childNode = newType(docConfigXML, node,"ConfString", "", "", null, null);
												}
												node = (Element) docConfigXML.importNode(node, true);
												childNode = (Element) docConfigXML.importNode(childNode, true);
												node.appendChild(childNode);
												root.appendChild(node);
											}
										}
										// The optionalKeys entry is handled exactly like
										// mandatoryKeys, with optionalKeys replacing Property in
										// name and propname.
										JSONArray optionalKeysJsonArray = getTagJsonArray(subItemJsonArray.getJSONObject(0),"optionalKeys");


										if (optionalKeysJsonArray.length() > 0) {
											JSONObject optionalJsonObj = optionalKeysJsonArray.getJSONObject(0);
											if (optionalJsonObj.has("selected")) {
												JSONArray strarr = optionalJsonObj.getJSONArray("selected");
												ArrayList<String> arr = new ArrayList<String>();
												for (int m = 0; m < strarr.length(); m++) {
													arr.add(strarr.getString(m));
												}
												node = (Element) currNodeList
														.item(currNodeCount + 1).cloneNode(true);
												node.setAttribute(ATT_NAME, name.replace("Property",
														"optionalKeys"));
												node.setAttribute("propname", propName.replace(
														"Property", "optionalKeys"));
												if (arr.size() > 0) {
													childNode = newType(docConfigXML, node, "ConfList", null, null, arr, null);
												} else {
													childNode = newType(docConfigXML, node, "ConfString", "", "", null, null);
												}
												node = (Element) docConfigXML.importNode(node, true);
												childNode = (Element) docConfigXML.importNode(childNode, true);
												node.appendChild(childNode);
												root.appendChild(node);
											}
										}
									}
								}
							}
							// Every matched processor adds its written name, predefined or not.
							// For a user-defined match this is its only output.
							processorArr.add(data.trim());
						}
					}
				}
			}
			// The summary entry is written whenever the JSON array has entries, even if no
			// processor matched; in that case its ConfList has no children.
			if(msgContentUnmarshalerJsonArr.length()>0) {
				node = (Element) currNodeList.item(currNodeCount).cloneNode(true);
				node.setAttribute("propname",
						(node.getAttribute("propname")).replace("SampleQueue", logicalQName));
				// The template's listDefault is removed before newType runs. The names collected,
				// joined as "A, B", then replace it; with no names, no listDefault is left on the
				// entry.
				node.removeAttribute("listDefault");
				childNode = newType(docConfigXML, node, TAG_CONF_LIST, null, null, processorArr, null);
				node = (Element) docConfigXML.importNode(node, true);
				childNode = (Element) docConfigXML.importNode(childNode, true);
				node.appendChild(childNode);
				root.appendChild(node);
			}

		} catch (JSONException e) { 
			e.printStackTrace();
		}
		// Like msgFormaterDefinition, this returns the offset it was given.
		return currNodeCount;
	}

	
	/**
	 * Adds the nodes to config.
	 *
	 * @param docConfigXML the doc config xml
	 * @param srcRootNode the src root node
	 * @param destRootNode the dest root node
	 */
	public void addNodesToConfig(Document docConfigXML, Element srcRootNode, Element destRootNode) {

		// Copies every ConfValue at any depth under srcRootNode into docConfigXML in document
		// order and appends each copy to destRootNode. importNode copies, so the source tree is
		// left as it was.
		NodeList nodeIterator = srcRootNode.getElementsByTagName("ConfValue");
		for (int i = 0; i < nodeIterator.getLength(); i++) {
			Element node = (Element) docConfigXML.importNode(nodeIterator.item(i), true);
			destRootNode.appendChild(node);
		}
	}

	
	/**
	 * Packaging scheme definition.
	 *
	 * @param docConfigXML the doc config xml
	 * @param queueValueMap the queue value map
	 * @param currNode the curr node
	 * @param root the root
	 */
	public void packagingSchemeDefinition(Document docConfigXML,
			HashMap<String, String> queueValueMap, Element currNode, Element root) {
		String pkgScheme = queueValueMap.get("pkgScheme");
		// A null or empty pkgScheme produces no node at all.
		if (ConfigUtil.isNotEmptyOrNull(pkgScheme)) {
			Element node = (Element) currNode.cloneNode(true);
			node.setAttribute("name",
					(node.getAttribute("name")).replace("SamplePkgScheme", pkgScheme));
			node.setAttribute("propname", (node.getAttribute("propname")).replace(
					"SamplePkgScheme", pkgScheme));
			node = (Element) docConfigXML.importNode(node, true);
			root.appendChild(node);
		}

	}

	
	/**
	 * Comm receiver definition.
	 *
	 * @param docConfigXML the doc config xml
	 * @param queueValueMap the queue value map
	 * @param currNodeList the curr node list
	 * @param root the root
	 */
	public void commReceiverDefinition(Document docConfigXML, HashMap<String, String> queueValueMap,
			NodeList currNodeList, Element root) {
		try {
			int currNodeCount = 0;
			String commContextJSON = queueValueMap.get("commContextJSON");
			// commContextJSON must be JSON array text, and only its first object is used; it must
			// carry commContext.
			JSONArray commContextJSONArr = new JSONArray(commContextJSON);

			if(commContextJSONArr.length()>0) {
				JSONObject commContextJsonObj = commContextJSONArr.getJSONObject(0);
				// Template 0 is the receiver entry itself, with SampleCommReceiver replaced by the
				// commContext value in name and propname.
				Element currNode = (Element) currNodeList.item(currNodeCount++);

				Element node = (Element) currNode.cloneNode(true);
				node.setAttribute(
						"name",
						(node.getAttribute("name")).replace("SampleCommReceiver",
								commContextJsonObj.getString("commContext")));
				node.setAttribute(
						"propname",
						(node.getAttribute("propname")).replace("SampleCommReceiver",
								commContextJsonObj.getString("commContext")));
				node = (Element) docConfigXML.importNode(node, true);
				root.appendChild(node);

				JSONArray commContextinnerJSONArr = getTagJsonArray(commContextJsonObj,"subItem");

				// Every subItem entry reuses template 1, because the counter is not advanced
				// inside the loop. Each entry needs key and value. With commContext C and key url,
				// SampleCommReceiver becomes C and SampleProp becomes url.
				for (int i = 0; i < commContextinnerJSONArr.length(); i++) {
					JSONObject commContextinnerJsonObj = commContextinnerJSONArr.getJSONObject(i);
					currNode = (Element) currNodeList.item(currNodeCount);
					node = (Element) currNode.cloneNode(true);
					String nodeName = (node.getAttribute("name")).replace("SampleCommReceiver",
							commContextJsonObj.getString("commContext"));
					node.setAttribute("name", nodeName.replace("SampleProp",
							commContextinnerJsonObj.getString("key")));
					String name = (node.getAttribute("propname")).replace("SampleCommReceiver",
							commContextJsonObj.getString("commContext"));
					node.setAttribute("propname", name.replace("SampleProp",
							commContextinnerJsonObj.getString("key")));
					NodeList childNodeList = getDataTypeNodes(node);
					if (childNodeList.getLength() > 0) {
						Element childNode = (Element) childNodeList.item(0);
						childNode.setAttribute("value", commContextinnerJsonObj.getString("value"));
						childNode.setAttribute("default",
								commContextinnerJsonObj.getString("value"));
					}
					node = (Element) docConfigXML.importNode(node, true);
					root.appendChild(node);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} 
	}

	
	/**
	 * Receiver manager definition.
	 *
	 * @param docConfigXML the doc config xml
	 * @param queueValueMap the queue value map
	 * @param currNodeList the curr node list
	 * @param root the root
	 */
	public void receiverManagerDefinition(Document docConfigXML, HashMap<String, String> queueValueMap,
			NodeList currNodeList, Element root) {
		int currNodeCount = 0;
		String logicalQName = queueValueMap.get("logicalQName");
		// The listener name is built from the queue name, so Orders gives OrdersQueueListener.
		String listenerName = logicalQName + "QueueListener";
		String commContextJSON = queueValueMap.get("commContextJSON");
		String receiverMngrJSON = queueValueMap.get("receiverMngrJSON");
		String destType = DEST_TYPE;
		String destname = logicalQName;

		try {
			// receiverMngrJSON must be JSON array text. Its first object must carry name and
			// className, and also poolSize and msgAckMode.
			JSONArray receiverMngrJSONArr = new JSONArray(receiverMngrJSON);
			if(receiverMngrJSONArr.length()>0) {
				JSONObject receiverMngrJsonObj = receiverMngrJSONArr.getJSONObject(0);
				// Nine templates are consumed in a fixed order: class, listener, listener entry,
				// comm receiver, pool size, a plain entry, destination type, destination, and the
				// manager reference. Each one gets SampleQueue in name replaced by the queue name.
				// A JSON failure midway leaves the earlier entries appended.
				Element node = (Element) currNodeList.item(currNodeCount++).cloneNode(true);

				node.setAttribute("name",
						(node.getAttribute("name")).replace("SampleQueue", logicalQName));
				node.setAttribute(
						"propname",
						(node.getAttribute("propname")).replace("SampleReceiverManager",
								receiverMngrJsonObj.getString("name")));
				NodeList childNodeList = getDataTypeNodes(node);
				if (childNodeList.getLength() > 0) {
					Element childNode = (Element) childNodeList.item(0);
					// The class name replaces only the SampleReceiverClass token, so any other
					// text around it in value and default is kept.
					childNode.setAttribute("value", (childNode.getAttribute("value")).replace(
							"SampleReceiverClass", receiverMngrJsonObj.getString("className")));
					childNode.setAttribute("default", (childNode.getAttribute("default")).replace(
							"SampleReceiverClass", receiverMngrJsonObj.getString("className")));
				}
				node = (Element) docConfigXML.importNode(node, true);
				root.appendChild(node);

				node = (Element) currNodeList.item(currNodeCount++).cloneNode(true);
				node.setAttribute("name",
						(node.getAttribute("name")).replace("SampleQueue", logicalQName));
				node.setAttribute(
						"propname",
						(node.getAttribute("propname")).replace("SampleReceiverManager",
								receiverMngrJsonObj.getString("name")));
				childNodeList = getDataTypeNodes(node);
				if (childNodeList.getLength() > 0) {
					Element childNode = (Element) childNodeList.item(0);
					childNode.setAttribute("value", (childNode.getAttribute("value")).replace(
							"SampleListener", listenerName));
					childNode.setAttribute("default", (childNode.getAttribute("default")).replace(
							"SampleListener", listenerName));
				}
				node = (Element) docConfigXML.importNode(node, true);
				root.appendChild(node);

				// The third template has its propname keyed by listener name rather than manager
				// name, and its typed child is left as in the template.
				node = (Element) currNodeList.item(currNodeCount++).cloneNode(true);
				node.setAttribute("name",
						(node.getAttribute("name")).replace("SampleQueue", logicalQName));
				node.setAttribute("propname",
						(node.getAttribute("propname")).replace("SampleListener", listenerName));
				node = (Element) docConfigXML.importNode(node, true);
				root.appendChild(node);

				node = (Element) currNodeList.item(currNodeCount++).cloneNode(true);
				node.setAttribute("name",
						(node.getAttribute("name")).replace("SampleQueue", logicalQName));
				node.setAttribute("propname",
						(node.getAttribute("propname")).replace("SampleListener", listenerName));
				childNodeList = getDataTypeNodes(node);
				if (childNodeList.getLength() > 0) {
					Element childNode = (Element) childNodeList.item(0);

					// commContextJSON is parsed only when the fourth template has a typed child;
					// with an empty array, the token stays in value and default.
					JSONArray commContextJSONArr = new JSONArray(commContextJSON);

					if(commContextJSONArr.length()>0) {
						JSONObject commContextJsonObj = commContextJSONArr.getJSONObject(0);
						childNode.setAttribute(
								"value",
								(childNode.getAttribute("value")).replace("SampleCommReceiver",
										commContextJsonObj.getString("commContext")));
						childNode.setAttribute("default",
								(childNode.getAttribute("default")).replace("SampleCommReceiver",
										commContextJsonObj.getString("commContext")));
					}

				}
				node = (Element) docConfigXML.importNode(node, true);
				root.appendChild(node);

				node = (Element) currNodeList.item(currNodeCount++).cloneNode(true);
				node.setAttribute("name",
						(node.getAttribute("name")).replace("SampleQueue", logicalQName));
				node.setAttribute(
						"propname",
						(node.getAttribute("propname")).replace("SampleReceiverManager",
								receiverMngrJsonObj.getString("name")));
				childNodeList = getDataTypeNodes(node);
				if (childNodeList.getLength() > 0) {
					Element childNode = (Element) childNodeList.item(0);
					// poolSize is written as the string read from the JSON into both value and
					// default.
					childNode.setAttribute("value", receiverMngrJsonObj.getString("poolSize"));
					childNode.setAttribute("default", receiverMngrJsonObj.getString("poolSize"));
				}
				node = (Element) docConfigXML.importNode(node, true);
				root.appendChild(node);

				node = (Element) currNodeList.item(currNodeCount++).cloneNode(true);
				node.setAttribute("name",
						(node.getAttribute("name")).replace("SampleQueue", logicalQName));
				node.setAttribute(
						"propname",
						(node.getAttribute("propname")).replace("SampleReceiverManager",
								receiverMngrJsonObj.getString("name")));
				node = (Element) docConfigXML.importNode(node, true);
				root.appendChild(node);

				node = (Element) currNodeList.item(currNodeCount++).cloneNode(true);
				node.setAttribute("name",
						(node.getAttribute("name")).replace("SampleQueue", logicalQName));
				node.setAttribute(
						"propname",
						(node.getAttribute("propname")).replace("SampleReceiverManager",
								receiverMngrJsonObj.getString("name")));
				childNodeList = getDataTypeNodes(node);
				if (childNodeList.getLength() > 0) {
					Element childNode = (Element) childNodeList.item(0);
					// The destination type is always Queue here.
					childNode.setAttribute("value",
							(childNode.getAttribute("value")).replace("SampleDestType", destType));
					childNode.setAttribute("default",
							(childNode.getAttribute("default")).replace("SampleDestType", destType));
				}
				node = (Element) docConfigXML.importNode(node, true);
				root.appendChild(node);

				node = (Element) currNodeList.item(currNodeCount++).cloneNode(true);
				node.setAttribute("name",
						(node.getAttribute("name")).replace("SampleQueue", logicalQName));
				node.setAttribute(
						"propname",
						(node.getAttribute("propname")).replace("SampleReceiverManager",
								receiverMngrJsonObj.getString("name")));
				childNodeList = getDataTypeNodes(node);
				if (childNodeList.getLength() > 0) {
					Element childNode = (Element) childNodeList.item(0);
					// The receiver listens on the plain logical name, unlike the Inbound sender,
					// which uses the sender-side name.
					childNode.setAttribute("value", destname);
					childNode.setAttribute("default", destname);
				}
				node = (Element) docConfigXML.importNode(node, true);
				root.appendChild(node);

				node = (Element) currNodeList.item(currNodeCount++).cloneNode(true);
				node.setAttribute("name",
						(node.getAttribute("name")).replace("SampleQueue", logicalQName));
				node.setAttribute(
						"propname",
						(node.getAttribute("propname")).replace("SampleReceiverManager",
								receiverMngrJsonObj.getString("name")));
				childNodeList = getDataTypeNodes(node);
				if (childNodeList.getLength() > 0) {
					Element childNode = (Element) childNodeList.item(0);
					childNode.setAttribute("value", (receiverMngrJsonObj.getString("msgAckMode")));
					childNode.setAttribute("default",
							(receiverMngrJsonObj.getString("msgAckMode")));
				}
				node = (Element) docConfigXML.importNode(node, true);
				root.appendChild(node);

				// The final template is keyed by queue name in both name and propname. Its value
				// refers to the receiver manager by name.
				node = (Element) currNodeList.item(currNodeCount++).cloneNode(true);
				node.setAttribute("name",
						(node.getAttribute("name")).replace("SampleQueue", logicalQName));
				node.setAttribute("propname",
						(node.getAttribute("propname")).replace("SampleQueue", logicalQName));
				childNodeList = getDataTypeNodes(node);
				if (childNodeList.getLength() > 0) {
					Element childNode = (Element) childNodeList.item(0);
					childNode.setAttribute(
							"value",
							(childNode.getAttribute("value")).replace("SampleReceiverManager",
									receiverMngrJsonObj.getString("name")));
					childNode.setAttribute(
							"default",
							(childNode.getAttribute("default")).replace("SampleReceiverManager",
									receiverMngrJsonObj.getString("name")));
				}
				node = (Element) docConfigXML.importNode(node, true);
				root.appendChild(node);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Sender manager definition.
	 *
	 * @param docConfigXML the doc config xml
	 * @param queueValueMap the queue value map
	 * @param currNodeList the curr node list
	 * @param root the root
	 */
	public void senderManagerDefinition(Document docConfigXML, HashMap<String, String> queueValueMap,
			NodeList currNodeList, Element root) {
		int currNodeCount = 0;
		String logicalQName = queueValueMap.get("logicalQName");
		String direction = queueValueMap.get("direction");
		String senderMngrJSON = queueValueMap.get("senderMngrJSON");
		String destname = logicalQName;	
		try {
			String dirn;
			// Any direction other than Inbound is treated as Outbound. Inbound sends to the
			// sender-side destination, for example Orders_Sender.
			if (direction.equals("Inbound")) {
				dirn = "Inbound";
				destname = destname + QUEUE_2;
			} else { 
				dirn = "Outbound";
			}

			// senderMngrJSON must be JSON array text. Its first object must carry name, className,
			// poolSize and msgPersistent.
			JSONArray senderMngrJSONArr = new JSONArray(senderMngrJSON);
			if(senderMngrJSONArr.length()>0) {
				JSONObject senderMngrJSONArrJsonObj = senderMngrJSONArr.getJSONObject(0);
				// Seven templates are consumed in order: class, pool size, a plain entry,
				// destination type, destination, persistence flag and manager reference. In each
				// name, SampleQueue is replaced first and then Direction by Inbound or Outbound.
				Element node = (Element) currNodeList.item(currNodeCount++).cloneNode(true);
				String name = (node.getAttribute("name")).replace("SampleQueue", logicalQName);
				node.setAttribute("name", name.replace("Direction", dirn));
				node.setAttribute(
						"propname",
						(node.getAttribute("propname")).replace("SampleSender",
								senderMngrJSONArrJsonObj.getString("name")));
				NodeList childNodeList = getDataTypeNodes(node);
				if (childNodeList.getLength() > 0) {
					Element childNode = (Element) childNodeList.item(0);
					// Only the SenderClass token is replaced by className, so surrounding template
					// text stays.
					childNode.setAttribute("value",
							(childNode.getAttribute("value")).replace("SenderClass",
									senderMngrJSONArrJsonObj.getString("className")));
					childNode.setAttribute("default",
							(childNode.getAttribute("default")).replace("SenderClass",
									senderMngrJSONArrJsonObj.getString("className")));
				}
				node = (Element) docConfigXML.importNode(node, true);
				root.appendChild(node);

				node = (Element) currNodeList.item(currNodeCount++).cloneNode(true);
				name = (node.getAttribute("name")).replace("SampleQueue", logicalQName);
				node.setAttribute("name", name.replace("Direction", dirn));
				node.setAttribute(
						"propname",
						(node.getAttribute("propname")).replace("SampleSender",
								senderMngrJSONArrJsonObj.getString("name")));
				childNodeList = getDataTypeNodes(node);
				if (childNodeList.getLength() > 0) {
					Element childNode = (Element) childNodeList.item(0);
					childNode.setAttribute("value", senderMngrJSONArrJsonObj.getString("poolSize"));
					childNode.setAttribute("default", senderMngrJSONArrJsonObj.getString("poolSize"));
				}
				node = (Element) docConfigXML.importNode(node, true);
				root.appendChild(node);

				node = (Element) currNodeList.item(currNodeCount++).cloneNode(true);
				name = (node.getAttribute("name")).replace("SampleQueue", logicalQName);
				node.setAttribute("name", name.replace("Direction", dirn));
				node.setAttribute(
						"propname",
						(node.getAttribute("propname")).replace("SampleSender",
								senderMngrJSONArrJsonObj.getString("name")));
				node = (Element) docConfigXML.importNode(node, true);
				root.appendChild(node);

				node = (Element) currNodeList.item(currNodeCount++).cloneNode(true);
				name = (node.getAttribute("name")).replace("SampleQueue", logicalQName);
				node.setAttribute("name", name.replace("Direction", dirn));
				node.setAttribute(
						"propname",
						(node.getAttribute("propname")).replace("SampleSender",
								senderMngrJSONArrJsonObj.getString("name")));
				childNodeList = getDataTypeNodes(node);
				if (childNodeList.getLength() > 0) {
					Element childNode = (Element) childNodeList.item(0);
					childNode.setAttribute("value", (childNode.getAttribute("value")).replace(
							"SampleDestType", DEST_TYPE));
					childNode.setAttribute("default", (childNode.getAttribute("default")).replace(
							"SampleDestType", DEST_TYPE));
				}
				node = (Element) docConfigXML.importNode(node, true);
				root.appendChild(node);

				node = (Element) currNodeList.item(currNodeCount++).cloneNode(true);
				name = (node.getAttribute("name")).replace("SampleQueue", logicalQName);
				node.setAttribute("name", name.replace("Direction", dirn));
				node.setAttribute("propname",
						(node.getAttribute("propname")).replace("SampleSender",
								senderMngrJSONArrJsonObj.getString("name")));
				childNodeList = getDataTypeNodes(node);
				if (childNodeList.getLength() > 0) {
					Element childNode = (Element) childNodeList.item(0);
					// destname is the plain queue name for Outbound and the sender-side name for
					// Inbound.
					childNode.setAttribute("value", destname);
					childNode.setAttribute("default", destname);
				}
				node = (Element) docConfigXML.importNode(node, true);
				root.appendChild(node);

				node = (Element) currNodeList.item(currNodeCount++).cloneNode(true);
				name = (node.getAttribute("name")).replace("SampleQueue", logicalQName);
				node.setAttribute("name", name.replace("Direction", dirn));
				node.setAttribute(
						"propname",
						(node.getAttribute("propname")).replace("SampleSender",
								senderMngrJSONArrJsonObj.getString("name")));
				childNodeList = getDataTypeNodes(node);
				if (childNodeList.getLength() > 0) {
					Element childNode = (Element) childNodeList.item(0);
					childNode.setAttribute("value", senderMngrJSONArrJsonObj.getString("msgPersistent"));
					childNode.setAttribute("default", senderMngrJSONArrJsonObj.getString("msgPersistent"));
				}
				node = (Element) docConfigXML.importNode(node, true);
				root.appendChild(node);

				// The last template is keyed by queue name in propname. Its value gets the sender
				// manager name in place of SampleSender.
				node = (Element) currNodeList.item(currNodeCount++).cloneNode(true);
				name = (node.getAttribute("name")).replace("SampleQueue", logicalQName);
				node.setAttribute("name", name.replace("Direction", dirn));
				node.setAttribute("propname",
						(node.getAttribute("propname")).replace("SampleQueue", logicalQName));
				childNodeList = getDataTypeNodes(node);
				if (childNodeList.getLength() > 0) {
					Element childNode = (Element) childNodeList.item(0);
					childNode.setAttribute(
							"value",
							(childNode.getAttribute("value")).replace("SampleSender",
									senderMngrJSONArrJsonObj.getString("name")));
					childNode.setAttribute(
							"default",
							(childNode.getAttribute("default")).replace("SampleSender",
									senderMngrJSONArrJsonObj.getString("name")));
				}
				node = (Element) docConfigXML.importNode(node, true);
				root.appendChild(node);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Adds the element to initialization list.
	 *
	 * @param docConfigXML the doc config xml
	 * @param rootNode the root node
	 * @param mgrName the mgr name
	 */
	public void setInitializationList(Document docConfigXML, Element rootNode, String mgrName) {
		// With mgrName M, the entry becomes the prefix followed by M.
		String propName = MGR_INITIALIZATION_NAME + mgrName;
		String listDefault = rootNode.getAttribute("listDefault");
		// An empty or NONE listDefault means no entries yet, so it is replaced. Otherwise the new
		// name is appended after a comma and space. For example, listDefault com.tibco.cim.init.A
		// with mgrName B becomes "com.tibco.cim.init.A, com.tibco.cim.init.B".
		if (!listDefault.equals("") && !listDefault.equals("NONE")) {
			rootNode.setAttribute("listDefault", listDefault + ", " + propName);
		} else {
			rootNode.setAttribute("listDefault", propName);
		}
		Element node = docConfigXML.createElement("ConfListString");
		node.setAttribute("value", propName);
		NodeList rootNodeList = getDataTypeNodes(rootNode);
		Element childNode = (Element) rootNodeList.item(0);
		// The element is created in docConfigXML, so importNode makes one more copy, and that copy
		// is added. listDefault is updated even when rootNode has no typed child to hold the new
		// ConfListString.
		node = (Element) docConfigXML.importNode(node, true);
		if (rootNodeList.getLength() > 0) {
			rootNodeList.item(0).appendChild(node);
		}
	}

	
	/**
	 * Routing definition.
	 *
	 * @param docConfigXML the doc config xml
	 * @param queueValueMap the queue value map
	 * @param currNode the curr node
	 * @param root the root
	 */
	public void routingDefinition(Document docConfigXML, HashMap<String, String> queueValueMap,
			Element currNode, Element root) {
		String logicalQName = queueValueMap.get("logicalQName");
		String direction = queueValueMap.get("direction");
		String pkgScheme = queueValueMap.get("pkgScheme");
		String senderMngrJSON = queueValueMap.get("senderMngrJSON");
		String inheritSender = queueValueMap.get("inheritSender");
		String propname;
		String name;
		try {
			propname = currNode.getAttribute("propname");
			name = currNode.getAttribute("name");
			String value = null;
			// Inbound reads the sender manager name from senderMngrJSON. Placeholders in name and
			// propname are replaced only when that array has an entry.
			if (direction.equals("Inbound")) {
				JSONArray senderMngrJSONArr = new JSONArray(senderMngrJSON);
				if(senderMngrJSONArr.length()>0) {
					JSONObject senderMngrJsonObj = senderMngrJSONArr.getJSONObject(0);
					propname = propname.replace("SamplePkgScheme", pkgScheme);
					// propname uses lowercase inbound or outbound while name uses the capitalised
					// form; both replace the Direction token.
					propname = propname.replace("Direction", "inbound");
					name = name.replace("SamplePkgScheme", pkgScheme);
					name = name.replace("Direction", "Inbound");
					if (senderMngrJsonObj != null) {
						value = senderMngrJsonObj.getString("name");
					} else {
						value = logicalQName + "InboundQueueSenderManager";
					}

				}
			} else {
				propname = propname.replace("SamplePkgScheme", pkgScheme);
				propname = propname.replace("Direction", "outbound");
				name = name.replace("SamplePkgScheme", pkgScheme);
				name = name.replace("Direction", "Outbound");
				// When inheritSender is true, the value is the derived manager name. Orders gives
				// OrdersOutboundQueueSenderManager, the same name inheritSenderManagerDefinition
				// gives the inherited sender manager. Otherwise the name comes from the first
				// sender JSON object.
				if (!inheritSender.equals("true")) {
					JSONArray senderMngrJSONArr = new JSONArray(senderMngrJSON);
					if(senderMngrJSONArr.length()>0) {
						JSONObject senderMngrJsonObj = senderMngrJSONArr.getJSONObject(0);
						value = senderMngrJsonObj.getString("name");
					}
				} else {
					value = logicalQName + "OutboundQueueSenderManager";
				}
			}
			// value is still null when the sender JSON array that was read is empty. In that case
			// nothing is appended.
			if (null == value) {
				return; // no sender manager to route to
			}
			Element node = (Element) currNode.cloneNode(true);
			NodeList childNodeList = getDataTypeNodes(node);
			node.setAttribute("name", name);
			node.setAttribute("propname", propname);
			if (childNodeList.getLength() > 0) {
				Element childNode = (Element) childNodeList.item(0);
				// Only the SampleSender token inside value and default is replaced by the sender
				// manager name.
				childNode.setAttribute("value",
						(childNode.getAttribute("value")).replace("SampleSender", value));
				childNode.setAttribute("default",
						(childNode.getAttribute("default")).replace("SampleSender", value));
			}
			node = (Element) docConfigXML.importNode(node, true);
			root.appendChild(node);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Load X path definition.
	 *
	 * @param docConfigXML the doc config xml
	 * @param queueValueMap the queue value map
	 * @param currNode the curr node
	 * @param root the root
	 */
	public void loadXPathDefinition(Document docConfigXML, HashMap<String, String> queueValueMap,
			Element currNode, Element root) {
		// The xpath text goes into both value and default as given. Only SamplePkgScheme is
		// substituted in the attributes.
		String data = queueValueMap.get("xpath");
		String pkgScheme = queueValueMap.get("pkgScheme");
		Element node = (Element) currNode.cloneNode(true);
		node.setAttribute("name",
				(node.getAttribute("name")).replace("SamplePkgScheme", pkgScheme));
		node.setAttribute("propname", (node.getAttribute("propname")).replace("SamplePkgScheme",
				pkgScheme));
		NodeList childNodeList = getDataTypeNodes(node);
		if (childNodeList.getLength() > 0) {
			Element childNode = (Element) childNodeList.item(0);
			childNode.setAttribute("value", data);
			childNode.setAttribute("default", data);
		}
		node = (Element) docConfigXML.importNode(node, true);
		root.appendChild(node);
	}

	
	/**
	 * Comm type definition.
	 *
	 * @param docConfigXML the doc config xml
	 * @param queueValueMap the queue value map
	 * @param currNodeList the curr node list
	 * @param root the root
	 * @param senderName the sender name
	 */
	public void commTypeDefinition(Document docConfigXML, HashMap<String, String> queueValueMap,
			NodeList currNodeList, Element root, String senderName) {
		int currNodeCount = 0;
		try {
			String pkgScheme = queueValueMap.get("pkgScheme");
			String commContextJSON = queueValueMap.get("commContextJSON");
			// commContextJSON must be JSON array text; only its first object is used, and it must
			// carry commContext.
			JSONArray commContextJSONArr = new JSONArray(commContextJSON);

			if(commContextJSONArr.length()>0) {
				JSONObject commContextJsonObj = commContextJSONArr.getJSONObject(0);
				Element node = (Element) currNodeList.item(currNodeCount++).cloneNode(true);
				String propname = node.getAttribute("propname");
				String name = node.getAttribute("name");
				propname = propname.replace("SampleCommType",
						commContextJsonObj.getString("commContext"));
				name = name.replace("SampleCommType", commContextJsonObj.getString("commContext"));
				node.setAttribute("name", name);
				node.setAttribute("propname", propname);
				node = (Element) docConfigXML.importNode(node, true);
				root.appendChild(node);

				// The second template has only SamplePkgScheme replaced in its name. Its propname
				// also has SampleCommType replaced, and its value gets senderName in place of
				// SampleSender.
				node = (Element) currNodeList.item(currNodeCount++).cloneNode(true);
				propname = node.getAttribute("propname");
				name = node.getAttribute("name");
				propname = propname.replace("SamplePkgScheme", pkgScheme);
				propname = propname.replace("SampleCommType",
						commContextJsonObj.getString("commContext"));
				name = name.replace("SamplePkgScheme", pkgScheme);
				node.setAttribute("name", name);
				node.setAttribute("propname", propname);
				NodeList childNodeList = getDataTypeNodes(node);
				if (childNodeList.getLength() > 0) {
					Element childNode = (Element) childNodeList.item(0);
					childNode.setAttribute("value",
							(childNode.getAttribute("value")).replace("SampleSender", senderName));
					childNode.setAttribute("default",
							(childNode.getAttribute("default")).replace("SampleSender", senderName));
				}
				node = (Element) docConfigXML.importNode(node, true);
				root.appendChild(node);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	
	/**
	 * By pass comm definition.
	 *
	 * @param docConfigXML the doc config xml
	 * @param queueValueMap the queue value map
	 * @param currNode the curr node
	 * @param root the root
	 */
	public void bypassCommDefinition(Document docConfigXML, HashMap<String, String> queueValueMap,
			Element currNode, Element root) {
		// Unlike packagingSchemeDefinition, this always appends a copy whatever pkgScheme holds.
		String pkgScheme = queueValueMap.get("pkgScheme");
		Element node = (Element) currNode.cloneNode(true);
		node.setAttribute("name",
				(node.getAttribute("name")).replace("SamplePkgScheme", pkgScheme));
		node.setAttribute("propname", (node.getAttribute("propname")).replace("SamplePkgScheme",
				pkgScheme));
		node = (Element) docConfigXML.importNode(node, true);
		root.appendChild(node);
	}

	
	/**
	 * Comm context definition.
	 *
	 * @param docConfigXML the doc config xml
	 * @param queueValueMap the queue value map
	 * @param currNodeList the curr node list
	 * @param root the root
	 */
	public void commContextDefinition(Document docConfigXML, HashMap<String, String> queueValueMap,
			NodeList currNodeList, Element root) {
		int currNodeCount = 0;
		try {
			String logicalQName = queueValueMap.get("logicalQName");
			String commContextJSON = queueValueMap.get("commContextJSON");
			JSONArray commContextJSONArr = new JSONArray(commContextJSON);
			Element node = null;
			Element currNode = null;
			if(commContextJSONArr.length()>0) {
				JSONObject commContextJsonObj = commContextJSONArr.getJSONObject(0);

				currNode = (Element) currNodeList.item(currNodeCount++);
				// A missing commContext key is read as an empty string for the JMS comparison
				// below.
				String commContext = commContextJsonObj.has("commContext") ? commContextJsonObj.getString("commContext") : "";

				// For any commContext other than JMS, templates 0 and 1 are written. Template 1's
				// typed child gets the queue name as value and default.
				if (!commContext.equals(DEF_COMM_TYPE)) {
					node = (Element) currNode.cloneNode(true);
					node.setAttribute(
							"name",
							(node.getAttribute("name")).replace("SampleComm",
									commContextJsonObj.getString("commContext")));
					node.setAttribute(
							"propname",
							(node.getAttribute("propname")).replace("SampleComm",
									commContextJsonObj.getString("commContext")));
					node = (Element) docConfigXML.importNode(node, true);
					root.appendChild(node);

					node = (Element) currNodeList.item(currNodeCount++).cloneNode(true);
					node.setAttribute(
							"name",
							(node.getAttribute("name")).replace("SampleComm",
									commContextJsonObj.getString("commContext")));
					node.setAttribute(
							"propname",
							(node.getAttribute("propname")).replace("SampleComm",
									commContextJsonObj.getString("commContext")));
					NodeList childNodeList = getDataTypeNodes(node);
					if (childNodeList.getLength() > 0) {
						Element childNode = (Element) childNodeList.item(0);
						childNode.setAttribute("value", logicalQName);
						childNode.setAttribute("default", logicalQName);
					}
					node = (Element) docConfigXML.importNode(node, true);
					root.appendChild(node);
				}

				else {
					// For JMS, templates 0 and 1 produce nothing, but the counter still moves past
					// both, so properties below always come from template 2.
					currNode = (Element) currNodeList.item(currNodeCount++);
				}

				// Every subItem entry reuses template 2, and each entry needs key, value and
				// default.
				currNode = (Element) currNodeList.item(currNodeCount++);
				JSONArray commContextinnerJSONArr = getTagJsonArray(commContextJsonObj,"subItem");
				for (int i = 0; i < commContextinnerJSONArr.length(); i++) {

					JSONObject commContextinnerJsonObj = commContextinnerJSONArr.getJSONObject(i);
					node = (Element) currNode.cloneNode(true);
					String nodeName = (node.getAttribute("name")).replace("SampleComm",
							commContextJsonObj.getString("commContext"));
					node.setAttribute("name", nodeName.replace("SampleProp",
							commContextinnerJsonObj.getString("key")));
					String name = (node.getAttribute("propname")).replace("SampleComm",
							commContextJsonObj.getString("commContext"));
					node.setAttribute("propname", name.replace("SampleProp",
							commContextinnerJsonObj.getString("key")));
					// A key of persistence gets a ConfBool child. Every other key gets a ConfNum
					// child, both built by newType from the entry's value and default.
					if (ConfigUtil.isNotEmptyOrNull(commContextinnerJsonObj.getString("key")) && commContextinnerJsonObj.getString("key").equals("persistence")) {

						Element childNode = newType(docConfigXML, node, "ConfBool", commContextinnerJsonObj.getString("value"), commContextinnerJsonObj.getString("default"), null, null);
						childNode = (Element) docConfigXML.importNode(childNode, true);
						node = (Element) docConfigXML.importNode(node, true);
						node.appendChild(childNode);

					} else {

						Element childNode = newType(docConfigXML, node, "ConfNum", commContextinnerJsonObj.getString("value"), commContextinnerJsonObj.getString("default"), null, null);
						childNode = (Element) docConfigXML.importNode(childNode, true);
						node = (Element) docConfigXML.importNode(node, true);
						node.appendChild(childNode);

					}
					root.appendChild(node);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace(); 
		}
	}

	
	/**
	 * Inherit sender manager definition.
	 *
	 * @param docConfigXML the doc config xml
	 * @param queueValueMap the queue value map
	 * @param currNodeList the curr node list
	 * @param root the root
	 * @param currNodeCount the curr node count
	 */
	public void inheritSenderManagerDefinition(Document docConfigXML,
			HashMap<String, String> queueValueMap, NodeList currNodeList, Element root,
			int currNodeCount) {
		// The caller supplies the starting offset; four consecutive templates from there are
		// consumed.
		String logicalQName = queueValueMap.get("logicalQName");
		String destname = logicalQName;
		String direction = queueValueMap.get("direction");
		String senderMngrJSON = queueValueMap.get("senderMngrJSON");
		try {
			String propname;
			String dirn;
			String inherit;
			// Inbound derives OrdersInboundQueueSenderManager for queue Orders and inherits the
			// standard inbound manager. Any other direction uses the Outbound forms.
			if (direction.equals("Inbound")) {
				propname = logicalQName + "InboundQueueSenderManager";
				dirn = "Inbound";
				inherit = STD_INBOUND_SENDER_MGR;
			} else {
				propname = logicalQName + "OutboundQueueSenderManager";
				dirn = "Outbound";
				inherit = STD_OUTBOUND_SENDER_MGR;
			}
			JSONArray senderMngrJSONArr = new JSONArray(senderMngrJSON);
			if(senderMngrJSONArr.length()>0) {
				// The result is discarded. The call only makes the method end through the catch,
				// before any node is added, when the first entry is not a JSON object.
				senderMngrJSONArr.getJSONObject(0);
				Element node = (Element) currNodeList.item(currNodeCount++).cloneNode(true);
				String name = (node.getAttribute("name")).replace("SampleQueue", logicalQName);
				node.setAttribute("name", name.replace("Direction", dirn));
				node.setAttribute("propname",
						(node.getAttribute("propname")).replace("SampleSender", propname));
				NodeList childNodeList = getDataTypeNodes(node);
				if (childNodeList.getLength() > 0) {
					Element childNode = (Element) childNodeList.item(0);
					// Only the InheritSender token in value and default is replaced by the
					// inherited standard manager name.
					childNode.setAttribute("value",
							(childNode.getAttribute("value")).replace("InheritSender", inherit));
					childNode.setAttribute("default",
							(childNode.getAttribute("default")).replace("InheritSender", inherit));
				}
				node = (Element) docConfigXML.importNode(node, true);
				root.appendChild(node);

				node = (Element) currNodeList.item(currNodeCount++).cloneNode(true);
				name = (node.getAttribute("name")).replace("SampleQueue", logicalQName);
				node.setAttribute("name", name.replace("Direction", dirn));
				node.setAttribute("propname",
						(node.getAttribute("propname")).replace("SampleSender", propname));
				childNodeList = getDataTypeNodes(node);
				if (childNodeList.getLength() > 0) {
					Element childNode = (Element) childNodeList.item(0);
					// The destination here is the plain queue name for both directions.
					childNode.setAttribute("value", destname);
					childNode.setAttribute("default", destname);
				}
				node = (Element) docConfigXML.importNode(node, true);
				root.appendChild(node);

				node = (Element) currNodeList.item(currNodeCount++).cloneNode(true);
				name = (node.getAttribute("name")).replace("SampleQueue", logicalQName);
				node.setAttribute("name", name.replace("Direction", dirn));
				node.setAttribute("propname",
						(node.getAttribute("propname")).replace("SampleSender", propname));
				childNodeList = getDataTypeNodes(node);
				if (childNodeList.getLength() > 0) {
					Element childNode = (Element) childNodeList.item(0);
					// The third template always receives the fixed value 8, independent of the
					// JSON.
					childNode.setAttribute("value", "8");
					childNode.setAttribute("default", "8");
				}
				node = (Element) docConfigXML.importNode(node, true);
				root.appendChild(node);

				// The last template is keyed by queue name in propname. Its value refers to the
				// derived manager name in place of SampleSender.
				node = (Element) currNodeList.item(currNodeCount++).cloneNode(true);
				name = (node.getAttribute("name")).replace("SampleQueue", logicalQName);
				node.setAttribute("name", name.replace("Direction", dirn));
				node.setAttribute("propname",
						(node.getAttribute("propname")).replace("SampleQueue", logicalQName));
				childNodeList = getDataTypeNodes(node);
				if (childNodeList.getLength() > 0) {
					Element childNode = (Element) childNodeList.item(0);
					childNode.setAttribute("value",
							(childNode.getAttribute("value")).replace("SampleSender", propname));
					childNode.setAttribute("default",
							(childNode.getAttribute("default")).replace("SampleSender", propname));
				}
				node = (Element) docConfigXML.importNode(node, true);
				root.appendChild(node);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Gets the tag json Array.
	 *
	 * @param parentobj - inner JSONObject
	 * @param tagName the tag name
	 * @return tagJSONArray
	 */
	private JSONArray getTagJsonArray(JSONObject parentobj , String tagName) {
		// Always returns an array, empty when the key is absent. Callers therefore only check
		// length, never null.
		JSONArray returnArr = new JSONArray();
		Object obj;
		try {
			if(parentobj.has(tagName)) {
				obj = parentobj.get(tagName);
				// A JSON null, or any value whose text is null ignoring case, counts as absent and
				// yields the empty array.
				if(obj != null && !(obj.toString().equalsIgnoreCase("null"))) {
					// An array value is returned as is, and a single object is wrapped in a
					// one-element array. The value must be one of these two; any other type fails
					// the cast, which the JSONException handler does not catch.
					returnArr = (obj instanceof JSONArray) ? (JSONArray) obj : returnArr.put((JSONObject) obj);
				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return returnArr;
	}
	
	
}
