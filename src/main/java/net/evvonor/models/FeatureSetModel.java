/*
 * Merges FeatureModel trees into existing DOM elements and orders the nodes it inserts by weights
 * kept per parent name. assimilate fills in the attributes an element lacks and recurses into
 * child elements that have a matching feature. It then inserts the features that no child matched,
 * placing each one with getBefore. FeatureSetter is a separate helper that maps a node's attribute
 * names onto enum constants and passes each match, with its value, to applyFeature.
 */
package net.evvonor.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FeatureSetModel {

	/**
	 * Returns the sibling to insert insNode before, or null to append it. With siblings weighted
	 * a=1, b=3, c=5 in that order, weight 4 scans c, stops at b and returns c; weight 6 stops at c
	 * and returns null; weight 0 passes all three and returns a. An unweighted insNode returns the
	 * first sibling, and unweighted siblings are passed over during the scan.
	 */
	public static Node getBefore(Node insNode, NodeList nodeList, HashMap<String, Integer> instructions) {
		Node before = null;
		
		
		if (nodeList.getLength() == 0 || instructions == null) {
			// void, there is no order!
		} else {
			Integer insWeight = null;
			if (instructions.containsKey(insNode.getNodeName())) {
				insWeight = instructions.get(insNode.getNodeName());
			}
			if (insWeight == null) {
				before = nodeList.item(0);
			} else {
				for (int i = (nodeList.getLength()-1); i >= 0; i--) {
					Node n = nodeList.item(i);
					if (instructions.containsKey(n.getNodeName())) {
						Integer nWeight = instructions.get(n.getNodeName());
						if (nWeight <= insWeight) {
							return before;
						}
					}
					
					
					before = n;
					
				}
				before = nodeList.item(0);
			}
		}
		return before;
	}


	/**
	 * The element and feature names must match, or IllegalArgumentException is thrown. An element
	 * mapped to null in mergeMap is left wholly untouched, children included; otherwise attributes
	 * are merged before the children are walked.
	 */
	public static void assimilate(Element element, FeatureModel feature, HashMap<String, ArrayList<String>> mappingRules,
			HashMap<Node, ArrayList<String>> mergeMap, HashMap<String, HashMap<String, Integer>> weightings) {
		if (feature == null) {
			// Do Nothing
		} else {
			if (!feature.getName().equals(element.getNodeName())) {
				throw new IllegalArgumentException("Can not merge "+ element.getNodeName() + " into " + feature.getName());
			} else if (mergeMap == null) {
				dirtyMerge(element, feature);
			} else if (mergeMap.containsKey(element) && mergeMap.get(element) == null) {
				return;
			} else {
				dirtyMerge(element, feature);
			}
			if (element.hasChildNodes() || feature.hasChildFeatures()) {
				Node cNode = (Node) element.getFirstChild();
				ArrayList<FeatureModel> unprocessed = null;
				if (feature.hasChildFeatures()) {
					unprocessed = new ArrayList<FeatureModel>(feature.getFeatures());
				}
				
				while (cNode != null) {
					FeatureModel subFeature;
					if (cNode.getNodeType() != Node.ELEMENT_NODE) {
						// only element nodes are merged
					} else {
						String name = cNode.getNodeName();
						if (feature.contains(name)) {
							// When the rules list attribute names for this child name, the ones
							// present on the child become conditions, so same-named features are
							// told apart by those attribute values.
							if (mappingRules != null) {
								if (mappingRules.containsKey(name)) {
									Element eNode = (Element) cNode;
									HashMap<String,String> conditions = new HashMap<String,String>();
									Iterator<String> ruleter = mappingRules.get(name).iterator();
									while (ruleter.hasNext()) {
										String k = ruleter.next();
										if (eNode.hasAttribute(k)) {
											conditions.put(k, eNode.getAttribute(k));
										}
									}
									subFeature = feature.getFeature(name, conditions);
								} else {
									subFeature = feature.getFeature(name);
								}
							} else {
								subFeature = feature.getFeature(name);
							}
							if (subFeature != null) {
								try {
									// A name mismatch deeper down is swallowed here so the
									// remaining siblings are still merged.
									assimilate((Element)cNode, subFeature, mappingRules, mergeMap, weightings);
								} catch (IllegalArgumentException e) {
									// do nothing
								}
								// Matched features are removed from this list so that only
								// features with no DOM counterpart are inserted below.
								unprocessed.remove(subFeature);
							}
						}
					}
						try {
							cNode = (Node) cNode.getNextSibling();
						} catch (IndexOutOfBoundsException e) {
							cNode = null;
						}
					
				}
				if (unprocessed != null) {
					Iterator<FeatureModel> iterator = unprocessed.iterator();
					while (iterator.hasNext()) {
						FeatureModel subFeature = iterator.next();
						if (subFeature.getName().equals(element.getNodeName())) {
							throw new RuntimeException("Wtf: " + subFeature.getName());
						}
						Node n = subFeature.toElement(element.getOwnerDocument());
						if (n != null) {
							// The weights come from the table for this element's name, and nodes
							// inserted earlier in this loop already count as siblings for the next
							// one.
							Node before = getBefore(n, element.getChildNodes(), weightings.get(element.getNodeName()));
							if (before != null) {
								element.insertBefore(n, before);
							} else {
								element.appendChild(n);
							}
						}
					}
				}	
			}
		}
		
	}


	/**
	 * Copies only the attributes the element lacks, so values already present in the DOM win over
	 * the feature's values.
	 */
	private static void dirtyMerge(Element element, FeatureModel feature) {
		String name = element.getNodeName();
		if (!name.equals(feature.getName())) {
			throw new IllegalArgumentException("Can not merge "+ name + " into " + feature.getName());
		} else {
			Iterator<String> ineter = feature.getValues().keySet().iterator();
			while (ineter.hasNext()) {
				String k = ineter.next();
				if (!element.hasAttribute(k)) {
					element.setAttribute(k, (String) feature.getValues().get(k));
				}
			}
		}
		
		
	}
	
	
	public static abstract class FeatureSetter<T1 extends Enum<T1>>  {
		private Class<T1> mClass;

		public FeatureSetter(String name, Class<T1> attributeClass) {
			mClass = attributeClass;
		}
		
		public boolean hasAttribute(String key) {
			return getEnum(key) != null;
			
		}
		
		/**
		 * Looks the key up as an exact, case-sensitive enum constant name and returns null when no
		 * such constant exists.
		 */
		private T1 getEnum(String key) {
			Enum<T1> e = null;
			try 
			{
				    e = Enum.valueOf(mClass, key);
			}
			catch(IllegalArgumentException exc) {   
			}
			return (T1) e;		
		}

		/**
		 * Calls applyFeature once for each attribute of node whose name is a constant of the enum,
		 * in the order of the attribute map; the value applyFeature returns is ignored.
		 */
		public void go(Node node) {
			NamedNodeMap attributes = node.getAttributes();
			for (int i=0; i<attributes.getLength(); i++) {
				Node item = attributes.item(i);
				String key = item.getNodeName();
				String value = item.getNodeValue();
				if (hasAttribute(key)) {
					applyFeature(getEnum(key), value);
				}
			}
		}
		public abstract boolean applyFeature(T1 attribute, String value);
	}

	
}
