/*
 * Holds one node of a tree of named features, each with attributes, optional text content, an
 * integer hash and ordered child features, and rebuilds that tree as DOM nodes through toElement.
 * Children are found by name, by name and hash, or by name and attribute values. The name and
 * name-and-hash lookups remember their last hit in mCache, and remove clears it when it takes that
 * child out. getPath records the chain of DOM ancestors up to the node whose hashCode equals this
 * feature's hash. integrate then walks that chain down the feature tree, creating any missing
 * steps, so a feature lands under the matching branch.
 */
package com.prilenex.android.mapping.models;

import com.prilenex.android.mapping.App;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FeatureModel
   {

    /**
     * Maps attribute name to value. setAttribute refuses duplicate keys, while setValues stores
     * the passed map itself in place of the old one.
     */
    private HashMap<String, String> mValues;

    private String mContent;

    /**
     * Set by the constructor, so matches(name, hash) can always unbox it. It is compared against
     * DOM Node.hashCode values in getPath.
     */
    private Integer mHash = null;

    /**
     * Stays null until a child is added or a list is set; hasChildFeatures treats null and empty
     * alike.
     */
    private ArrayList<FeatureModel> mFeatures = null;

    /**
     * Holds the last child returned by a name or name-and-hash lookup. It is checked first on the
     * next lookup and cleared by remove.
     */
    private FeatureModel mCache;

    private final String mName;

    /**
     * Starts with an empty attribute map, no children, no content and no cached child.
     */
    public FeatureModel(String name, int hash)
       {
        mValues = new HashMap<String, String>();
        mName = name;
        mCache = null;
        setHash(hash);
       }

    public HashMap<String, String> getValues()
       {
        return mValues;
       }

    public void setValues(HashMap<String, String> values)
       {
        mValues = values;
       }

    public ArrayList<FeatureModel> getFeatures()
       {
        return mFeatures;
       }

    public String getName()
       {
        return mName;
       }

    public void setFeatures(ArrayList<FeatureModel> mFeatures)
       {
        this.mFeatures = mFeatures;
       }

    /**
     * A key that is already present throws, even when v equals the stored value.
     */
    public void setAttribute(String k, String v)
       {
        if (mValues.containsKey(k))
           {
            throw new IllegalArgumentException("Key already exists for: " + getName() + " key:" + k);
           }
        mValues.put(k, v);
       }

    public String getContent()
       {
        return mContent;
       }

    public void setContent(String mContent)
       {
        this.mContent = mContent;
       }

    public boolean hasChildFeatures()
       {
        return mFeatures != null && mFeatures.size() > 0;
       }

    /**
     * Builds a DOM node for this feature and, recursively, for its children in list order. A
     * feature named "#text" becomes a text node holding its content.
     */
    public Node toElement(Document doc)
       {
        Node me;
        if ("#text".equals(getName()))
           {
            me = doc.createTextNode(getContent());
           }
        else
           {
            // When App.supportsXmlTransform() is false, a name such as "#65" becomes a text node
            // holding the single char with code 65. A '#' name whose rest does not parse as an
            // integer falls through to createElement.
            if (!App.supportsXmlTransform())
               {
                if (getName() != null && getName().length() > 0 && getName().charAt(0) == '#')
                   {
                    try
                       {
                        Integer integer = new Integer(getName().substring(1));
                        Character c = (char) integer.intValue();
                        me = doc.createTextNode(c.toString());
                        return me;
                       }
                    catch (NumberFormatException e)
                       {

                       }
                   }
               }
            me = doc.createElement(getName());
            // Attributes are set in HashMap iteration order, not in the order they were added.
            Iterator<String> iterator = mValues.keySet().iterator();
            while (iterator.hasNext())
               {
                String k = iterator.next();
                ((Element) me).setAttribute(k, mValues.get(k));
               }
            if (hasChildFeatures())
               {
                Iterator<FeatureModel> featureIterator = mFeatures.iterator();
                while (featureIterator.hasNext())
                   {
                    FeatureModel f = featureIterator.next();
                    Node n = f.toElement(doc);
                    if (n != null)
                       {
                        me.appendChild(n);
                       }
                   }
               }
           }
        return me;
       }

    public void addFeature(FeatureModel f)
       {
        if (mFeatures == null)
           {
            mFeatures = new ArrayList<FeatureModel>();
           }
        if (f.getName().equals(getName()))
           {
           }
        mFeatures.add(f);
       }

    /**
     * Appends in list order without checking for duplicates.
     */
    public void addAllFeatures(ArrayList<FeatureModel> features)
       {
        if (mFeatures == null)
           {
            mFeatures = new ArrayList<FeatureModel>();
           }
        mFeatures.addAll(features);
       }

    /**
     * Returns the first child with exactly this name, or null. A cached hit is returned first,
     * even when an earlier child has the same name.
     */
    public FeatureModel getFeature(String name)
       {
        FeatureModel found = null;
        if (mCache != null && mCache.matches(name))
           {
            found = mCache;
           }
        else if (mFeatures != null)
           {
            for (FeatureModel f : mFeatures)
               {
                if (f.getName().equals(name))
                   {
                    mCache = f;
                    found = mCache;
                    break;
                   }
               }
           }
        return found;
       }

    /**
     * Works like the name lookup but also requires an equal hash. integrate calls contains first,
     * which guarantees a hit here.
     */
    public FeatureModel getFeature(String name, int hash)
       {
        if (mCache == null || !mCache.matches(name, hash))
           {
            for (FeatureModel f : mFeatures)
               {
                if (f.matches(name, hash))
                   {
                    mCache = f;
                    return mCache;
                   }
               }
            return null;
           }
        return mCache;
       }

    /**
     * Also caches the first match, so a following getFeature(name) returns that same child.
     */
    public boolean contains(String name)
       {
        if (mCache != null && mCache.matches(name))
           {
            return true;
           }
        if (hasChildFeatures())
           {
            for (FeatureModel f : mFeatures)
               {
                if (f.matches(name))
                   {
                    mCache = f;
                    return true;
                   }
               }
           }
        return false;
       }

    public boolean contains(String name, int hash)
       {
        if (mCache != null && mCache.matches(name, hash))
           {
            return true;
           }
        if (hasChildFeatures())
           {
            for (FeatureModel f : mFeatures)
               {
                if (f.matches(name, hash))
                   {
                    mCache = f;
                    return true;
                   }
               }
           }
        return false;
       }

    public boolean matches(String name)
       {
        return mName.equals(name);
       }

    public boolean matches(String name, int hash)
       {
        return mName.equals(name) && getHash().equals(hash);
       }

    /**
     * One ancestor step recorded by getPath: a DOM node's name and its hashCode.
     */
    private static class FeaturePath
       {
        private final String mName;

        private final int mHash;

        public FeaturePath(String name, int hash)
           {
            mName = name;
            mHash = hash;
           }

        public int getHash()
           {
            return mHash;
           }

        public String getName()
           {
            return mName;
           }
       }

    /**
     * Walks up from element's parent, inserting each ancestor at index 0 so the list ends
     * outermost first, and stops once an ancestor's hashCode equals dest's hash. For P2 > P1 >
     * element with P2 matching, the result is [P2, P1]. It returns null when no ancestor matches,
     * and integrate ignores a null path.
     */
    public static ArrayList<FeaturePath> getPath(Node element, FeatureModel dest)
       {
        ArrayList<FeaturePath> path = new ArrayList<FeaturePath>();
        Node temp = element.getParentNode();
        while (temp != null)
           {
            FeaturePath fPath = new FeaturePath(temp.getNodeName(), temp.hashCode());
            path.add(0, fPath);
            if (temp.hashCode() == dest.getHash())
               {
                return path;
               }
            temp = temp.getParentNode();
           }
        return null;
       }

    /**
     * path[0] is this feature's own node and is skipped. Each later step is looked up by name and
     * hash; a missing step is created with that name and hash so the walk can descend, and the
     * feature is added to the last step. A null or
     * empty path does nothing, and a single step adds the feature to this one.
     */
    public void integrate(FeatureModel feature, ArrayList<FeaturePath> path)
       {
        if (path == null || path.size() == 0)
           {
            return;
           }
        if (path.size() == 1)
           { // goes right to the root
            addFeature(feature);
           }
        else
           {
            FeatureModel compare = this;
            for (int i = 1; i < path.size(); i++)
               {
                String fName = path.get(i).getName();
                int fHash = path.get(i).getHash();
                // contains caches the child it finds, so the getFeature call below returns it
                // straight from mCache.
                if (!compare.contains(fName, fHash))
                   {
                    FeatureModel newFeature = new FeatureModel(fName, fHash);
                    compare.addFeature(newFeature);
                   }
                // After the contains check a matching child always exists, so compare moves
                // exactly one level down on each step.
                compare = compare.getFeature(fName, fHash);
               }
            compare.addFeature(feature);
           }
       }

    /**
     * The path starts at parent's own parent, not at parent itself.
     */
    public void integrate(FeatureModel feature, Node parent)
       {
        ArrayList<FeaturePath> path = getPath(parent, this);
        integrate(feature, path);
       }

    /**
     * Computes the path once and integrates each feature along it, so all of them land under the
     * same branch in list order.
     */
    public void integrate(List<FeatureModel> features, Node parent)
       {
        ArrayList<FeaturePath> path = getPath(parent, this);
        for (FeatureModel f : features)
           {
            integrate(f, path);
           }
       }

    public void setHash(int hash)
       {
        mHash = new Integer(hash);
       }

    public Integer getHash()
       {
        return mHash;
       }

    /**
     * Returns the first child named nodeName whose values hold every key of attributes with an
     * equal value. Extra keys on the child are allowed, and an empty attributes map matches the
     * first child of that name. This lookup neither reads nor sets mCache.
     */
    public FeatureModel getFeature(String nodeName, Map<String, String> attributes)
       {
        if (hasChildFeatures())
           {
            for (FeatureModel feature : mFeatures)
               {
                if (feature.matches(nodeName))
                   {
                    HashMap<String, String> values = feature.getValues();
                    if (values != null)
                       {
                        boolean match = true;
                        for (String key : attributes.keySet())
                           {
                            if (!values.containsKey(key))
                               {
                                match = false;
                                break;
                               }
                            if (!values.get(key).equals(attributes.get(key)))
                               {
                                match = false;
                                break;
                               }
                           }
                        if (match)
                           {
                            return feature;
                           }
                       }
                   }
               }
           }
        return null;
       }

    /**
     * Removes only the child that getFeature(nodeName) returns, which may be the cached one rather
     * than the first with that name.
     */
    public void remove(String nodeName)
       {
        FeatureModel feature = getFeature(nodeName);
        if (feature != null)
           {
            mFeatures.remove(feature);
            if (mCache == feature)
               {
                mCache = null;
               }
           }
       }

    /**
     * List contains and remove use equals, which FeatureModel does not override, so the child is
     * matched by identity.
     */
    public void remove(FeatureModel feature)
       {
        if (mFeatures.contains(feature))
           {
            mFeatures.remove(feature);
            if (mCache == feature)
               {
                mCache = null;
               }
           }
       }

    @Override
    public String toString()
       {
        return String.format("%s", getName());
       }

   }
