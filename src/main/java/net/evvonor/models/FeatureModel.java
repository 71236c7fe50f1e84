/*
 * Builds a tree of named nodes, each with an attribute map, optional text content and an ordered
 * child list, and turns it back into DOM nodes through toElement. Children are found by name, by
 * name plus an integer hash, or by name plus required attribute values. The name and
 * name-plus-hash lookups, and contains, remember their last hit in mCache. integrate grafts a
 * feature into the tree by walking a DOM node's ancestors up to the one whose hashCode equals this
 * model's hash, creating any missing intermediate features named and hashed after those ancestors.
 */
package net.evvonor.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.evvonor.App;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FeatureModel {
	
	/**
	 * Holds the last child returned or matched by a lookup and is checked before any scan, so with
	 * several same-named children a name lookup can return the one hit last rather than the first
	 * in the list.
	 */
	private FeatureModel mCache;
	private Integer mHash = null;
	
	private final String mName;
	private String mContent;
	private HashMap<String, String> mValues = new HashMap<String, String>();
	private ArrayList<FeatureModel> mFeatures = null;

	public FeatureModel(String name, int hash)  {
		mName = name;
		mCache = null;
		setHash(hash);
	}


	public HashMap<String, String> getValues() {
		return mValues;
	}


	public void setValues(HashMap<String, String> values) {
		this.mValues = values;
	}


	public ArrayList<FeatureModel> getFeatures() {
		return mFeatures;
	}


	public String getName() {
		return mName;
	}


	public void setFeatures(ArrayList<FeatureModel> features) {
		this.mFeatures = features;
	}


	/**
	 * Keys are write-once: a second call with the same key throws instead of replacing the stored
	 * value.
	 */
	public void setAttribute(String key, String value) {
		if (mValues.containsKey(key)) {
			throw new IllegalArgumentException("Key already exists for: " + getName() + " key:" + key);
		}
		mValues.put(key, value);
	}


	public String getContent() {
		return mContent;
	}


	public void setContent(String text) {
		mContent = text;
		
	}


	public boolean hasChildFeatures() {
		return (mFeatures != null && mFeatures.size() > 0);
	}
	
	public Node toElement(Document doc) {
		Node node;
		
		// A feature named #text becomes a DOM text node holding mContent; its attributes and
		// children are not written.
		if ("#text".equals(getName())) {
			node =  doc.createTextNode(getContent());
		} else {
			// When App.supportsXmlTransform() is false, a name such as #65 is read as a character
			// code and becomes a one-character text node, here "A"; if the rest of the name is not
			// a number, the code falls through and builds an element instead.
			if (!App.supportsXmlTransform() && getName() != null && getName().length() > 0 && getName().charAt(0) == '#') {
				try {
					Integer charValue = new Integer(getName().substring(1));
					Character character = (char) charValue.intValue();
					
					return doc.createTextNode(character.toString());
				} catch (NumberFormatException e) {
					
				}
			}	
			Element element = doc.createElement(getName());
			Iterator<String> iterator = mValues.keySet().iterator(); 
			while (iterator.hasNext()) {
				String k = iterator.next();
				element.setAttribute(k, mValues.get(k));
			}
			if (hasChildFeatures()) {
				Iterator<FeatureModel> featureIterator = mFeatures.iterator();
				while (featureIterator.hasNext()) {
					FeatureModel subFeature = featureIterator.next();
					Node subFeatureElement = subFeature.toElement(doc);
					if (subFeatureElement != null) {
						element.appendChild(subFeatureElement);
					}
				}
			}
			node = element;
		
		}
		
		
		
		return node;
	}


	private static class FeaturePath {
		private final String mName;
		private final int mHash;
		
		public FeaturePath(String name, int hash) {
			mName = name;
			mHash = hash;
		}
		
		public int getHash() {
			return mHash;
		}
		
		public String getName() {
			return mName;
		}
	}
	
	public void addFeature(FeatureModel feature) {
		if (mFeatures == null) {
			mFeatures = new ArrayList<FeatureModel>();
		}
		
		// Rejects a child that has the same name as its parent by throwing a RuntimeException.
		if (feature.getName().equals(getName())) {
			throw new RuntimeException("Wtf!:" + getName());
		}
		
		mFeatures.add(feature);
		
	}

	public void addAllFeatures(ArrayList<FeatureModel> subFeatures) {
		if (mFeatures == null) {
			mFeatures = new ArrayList<FeatureModel>();
		}
		mFeatures.addAll(subFeatures);
		
	}

	public FeatureModel getFeature(String nodeName) {
		if (mFeatures == null) {
			return null;
		}
		
		if (mCache != null && mCache.matches(nodeName)) {
			return mCache;
		} else {	
			Iterator<FeatureModel> iterator = mFeatures.iterator();
			while (iterator.hasNext()) {
				FeatureModel feature = iterator.next();
				if (feature.getName().equals(nodeName)) {
					mCache = feature;
					return mCache;
				}
			}
		}
		return null;
		
	}

	public FeatureModel getFeature(String name, int hash) {
		if (mCache != null && mCache.matches(name, hash)) {
			return mCache;
		} else {
			Iterator<FeatureModel> iterator = mFeatures.iterator();
			while (iterator.hasNext()) {
				FeatureModel feature = iterator.next();
				if (feature.matches(name, hash)) {
					mCache = feature;
					return mCache;
				}
			}
		}
		return null;
	}

	public boolean contains(String nodeName) {
		if (mCache != null && mCache.matches(nodeName)) {
			return true;
		} else {
			if (hasChildFeatures()) {
				Iterator<FeatureModel> iterator = mFeatures.iterator();
				while (iterator.hasNext()) {
					FeatureModel feature = iterator.next();
					if (feature.matches(nodeName)) {
						mCache = feature;
						return true;
					}
				}
			}
			return false;
		}

	}

	public boolean contains(String name, int hash) {
		if (mCache != null && mCache.matches(name, hash)) {
			return true;
		} else {
			if (hasChildFeatures()) {
				Iterator<FeatureModel> iterator = mFeatures.iterator();
				while (iterator.hasNext()) {
					FeatureModel feature = iterator.next();
					if (feature.matches(name, hash)) {
						mCache = feature;
						return true;
					}
				}
			}
			return false;
		}
	}

	public boolean matches(String name) {
		return mName.equals(name);
	}

	/**
	 * getHash() returns an Integer and the int argument is boxed, so equals compares the values,
	 * not the object identity.
	 */
	public boolean matches(String name, int hash) {
		return (mName.equals(name) && this.getHash().equals(hash));
	}

	/**
	 * Collects the ancestors of from, outermost first, stopping at the first one whose hashCode
	 * equals to's hash, which ends up as element 0. For example, if from sits under B, B sits
	 * under A and A matches, the result is [A, B]. Returns null when no ancestor matches,
	 * including when from has no parent.
	 */
	public static ArrayList<FeaturePath> getPath(Node from, FeatureModel to) {
		ArrayList<FeaturePath> path = new ArrayList<FeaturePath>();
		
		Node parentNode = from.getParentNode();
		
		while (parentNode != null) {
			FeaturePath fPath = new FeaturePath(parentNode.getNodeName(), parentNode.hashCode());
			path.add(0, fPath);
			
			if (parentNode.hashCode() == to.getHash()) {
				return path;
			}
			
			parentNode = parentNode.getParentNode();
		}
		
		return null;
	}

	public void integrate(FeatureModel feature, ArrayList<FeaturePath> path) {
		FeatureModel lastFeature = this;
		// A null path, meaning no matching ancestor was found, or an empty path adds nothing.
		if (path == null || path.size() == 0) {
			// void
		} else if (path.size() == 1) {
			addFeature(feature);
		} else {
			// Index 0 is this model itself, so the walk starts at 1; with the path [A, B] it finds
			// or creates child B under this model and then adds the feature to B.
			for (int i =1; i < path.size(); i++) {
				String name = path.get(i).getName();
				int hash = path.get(i).getHash();
				if (!lastFeature.contains(name, hash)) {
					FeatureModel subFeature = new FeatureModel(name, hash);
					lastFeature.addFeature(subFeature);
				}
				lastFeature = lastFeature.getFeature(name, hash);
			}
			lastFeature.addFeature(feature);
			
		}
		
	}

	public void integrate(FeatureModel feature, Node node) {
		ArrayList<FeaturePath> path = getPath(node, this);
		integrate(feature, path);
	}
	
	/**
	 * The path is computed once, and every feature in the list is placed under the same ancestor
	 * chain in list order.
	 */
	public void integrate(List<FeatureModel> featureList, Node node) {
		ArrayList<FeaturePath> path = getPath(node, this);
		for (FeatureModel feature : featureList) {
			integrate(feature, path);	
		}
	}


	public void setHash(int hash) {
		mHash = new Integer(hash);
	}


	public Integer getHash() {
		return mHash;
	}


	/**
	 * Returns the first child with this name whose attributes include every condition key with an
	 * equal value; an empty map matches the first same-named child that has a non-null value map.
	 * This lookup neither reads nor updates mCache.
	 */
	public FeatureModel getFeature(String nodeName, HashMap<String, String> conditions) {
		
		if (hasChildFeatures()) {
			Iterator<FeatureModel> iterator = mFeatures.iterator();
			while (iterator.hasNext()) {
				FeatureModel model = iterator.next();
				if (model.matches(nodeName)) {
					HashMap<String, String> values = model.getValues();
					if (values != null) {
						Iterator<String> conditionter = conditions.keySet().iterator();
						boolean found = true;
						while (conditionter.hasNext()) {
							String k = conditionter.next();
							if (!values.containsKey(k)) {
								found = false;
								break;
							} else {
								if (!values.get(k).equals(conditions.get(k))) {
									found = false;
									break;
								}
								
							}
						}
						if (found) {
							return model;
						}
						
					}
					
					
				}
			}
			
		}
		return null;
	}


	/**
	 * Removes only the single child found by the name lookup, so at most one child is removed per
	 * call.
	 */
	public void remove(String name) {
		FeatureModel feature = getFeature(name);
		if (feature != null) {
			mFeatures.remove(feature);
			
		}
		
		
	}
	



}
