/*
 * Merges a feature tree into an existing DOM element tree. assimilate walks an element's children,
 * pairs each one with a child feature of the same name and recurses. Afterwards it inserts DOM
 * nodes built from the features that found no partner. Attributes already on an element are kept,
 * and only missing ones are filled in from the feature. getBefore picks each insertion point from
 * a per-parent list of child names in their wanted order. FeatureSetter maps a node's attribute
 * names onto enum constants for a subclass to apply.
 */
package com.prilenex.android.mapping.models;

import com.prilenex.android.mapping.file.formats.PrileNexWriter;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class FeatureSetModel
   {
    /**
     * Returns the child to insert node before, or null to append. Scanning from the end, it stops
     * at the last existing child whose name sorts at or before node's and returns the child after
     * it. With order [a, b, c], children a, c, c and node b, the scan passes both c children,
     * stops at a and returns the first c. A node whose name is not in the order, or that sorts
     * before every listed child, goes before the first child.
     */
    public static Node getBefore(Node node, NodeList existing, List<String> nodeNameORder)
       {
        if (existing.getLength() == 0 || nodeNameORder == null)
           {
            return null;
           }
        Integer insWeight = null;
        if (nodeNameORder.contains(node.getNodeName()))
           {
            insWeight = nodeNameORder.indexOf(node.getNodeName());
           }
        if (insWeight != null)
           {
            Node lastExiting = null;
            for (int i = existing.getLength() - 1; i >= 0; i--)
               {
                Node exNode = existing.item(i);
                if (nodeNameORder.contains(exNode.getNodeName()) && nodeNameORder.indexOf(exNode.getNodeName()) <= insWeight)
                   {
                    return lastExiting;
                   }
                lastExiting = exNode;
               }
            return existing.item(0);
           }
        return existing.item(0);
       }

  

    /**
     * Does the entire merge process. Merging the element into the feature.
     */
    public static void assimilate(Element element, FeatureModel feature,
                                  HashMap<String, ArrayList<String>> mappingRules, Set<Node> mergeMap,
                                  HashMap<String, List<String>> integrationOrders)
       {
        if (feature == null)
           {
            return;
           }
        if (!feature.getName().equals(element.getNodeName()))
           {
            throw new IllegalArgumentException("Can not merge " + element.getNodeName() + " into " + feature.getName());
           }
        // Runs before the mergeMap check, so it happens even for elements that are already merged.
        PrileNexWriter.appendWeightings(integrationOrders, feature);
        // Elements in mergeMap are left untouched, and so are their children.
        if (mergeMap != null && mergeMap.contains(element))
           {
            return;
           }
        dirtyMerge(element, feature);
        /*
         * We will store all unabsorbed features, for when we are finished with the merge.
         */
        ArrayList<FeatureModel> unabsorbedFeatures = null;
        if (feature.hasChildFeatures())
           {
            // Works on a copy, so removing absorbed children leaves the feature's own list intact.
            unabsorbedFeatures = new ArrayList<FeatureModel>(feature.getFeatures());
           }
        if (element.hasChildNodes())
           {
            Node cNode = element.getFirstChild();
            FeatureModel subFeature;
            while (cNode != null)
               {
                if (cNode.getNodeType() == Node.ELEMENT_NODE)
                   {
                    String name = cNode.getNodeName();
                    // contains caches the match. When no mapping rule applies, repeated children
                    // of one name therefore all merge into the same feature.
                    if (feature.contains(name))
                       {
                        if (mappingRules != null)
                           {
                            // A rule lists attribute names, and only those present on the child
                            // are compared. With none present, the empty map matches the first
                            // same-named feature.
                            if (mappingRules.containsKey(name))
                               {
                                Element eNode = (Element) cNode;
                                HashMap<String, String> mapping = new HashMap<String, String>();
                                for (String key : mappingRules.get(name))
                                   {
                                    if (eNode.hasAttribute(key))
                                       {
                                        mapping.put(key, eNode.getAttribute(key));
                                       }
                                   }
                                subFeature = feature.getFeature(name, mapping);
                               }
                            else
                               {
                                subFeature = feature.getFeature(name);
                               }
                           }
                        else
                           {
                            subFeature = feature.getFeature(name);
                           }
                        if (subFeature != null)
                           {
                            try
                               {
                                // An IllegalArgumentException from the nested merge is swallowed
                                // so the remaining siblings still merge, and the sub-feature still
                                // counts as absorbed.
                                assimilate((Element) cNode, subFeature, mappingRules, mergeMap, integrationOrders);
                               }
                            catch (IllegalArgumentException e)
                               {
                                // ignored
                               }
                            unabsorbedFeatures.remove(subFeature);
                           }
                       }
                   }
                // An IndexOutOfBoundsException from getNextSibling ends the walk.
                try
                   {
                    cNode = cNode.getNextSibling();
                   }
                catch (IndexOutOfBoundsException e)
                   {
                    cNode = null;
                   }
               }
           }
        /*
         * Appending unabsorbed features.
         */
        if (unabsorbedFeatures != null)
           {
            for (FeatureModel f : unabsorbedFeatures)
               {
                // A leftover child with the element's own name aborts the merge with a
                // RuntimeException.
                if (f.getName().equals(element.getNodeName()))
                   {
                    throw new RuntimeException("Wtf: " + f.getName());
                   }
                Node n = f.toElement(element.getOwnerDocument());
                if (n != null)
                   {
                    // Uses the order list for this element's name. The child list is live, so
                    // earlier insertions affect the positions chosen for later ones.
                    Node before = getBefore(n, element.getChildNodes(), integrationOrders.get(element.getNodeName()));
                    if (before != null)
                       {
                        element.insertBefore(n, before);
                       }
                    else
                       {
                        element.appendChild(n);
                       }
                   }
               }
           }
       }

    /**
     * Compares by reference through MergeMap.matches.
     */
    private static boolean mergeMapContains(Element element, List<MergeMap> mergeMap)
       {
        for (MergeMap mMap : mergeMap)
           {
            if (mMap.matches(element))
               {
                return true;
               }
           }
        return false;
       }

    public static class MergeMap
       {
        private final Node element;

        public MergeMap(Node element)
           {
            this.element = element;
           }

        public boolean matches(Element other)
           {
            // Reference identity, not DOM node equality.
            return element == other;
           }
       }

    /**
     * Attributes already on the element win; only keys the element lacks are copied from the
     * feature.
     */
    private static void dirtyMerge(Element element, FeatureModel feature)
       {
        String name = element.getNodeName();
        if (!name.equals(feature.getName()))
           {
            throw new IllegalArgumentException("Can not merge " + name + " into " + feature.getName());
           }
        for (String key : feature.getValues().keySet())
           {
            if (!element.hasAttribute(key))
               {
                element.setAttribute(key, feature.getValues().get(key));
               }
           }
       }

    /**
     * Applies the attributes of a node whose names are constants of the given enum.
     * 
     * @param <T>
     */
    public static abstract class FeatureSetter<T extends Enum<T>>
       {
        /**
         * The enum whose constant names are matched exactly, including case, against attribute
         * names.
         */
        private Class<T> mClass;

        public FeatureSetter(String name, Class<T> attributeClass)
           {
            mClass = attributeClass;
           }

        public boolean hasAttribute(String key)
           {
            return getEnum(key) != null;
           }

        /**
         * Enum.valueOf throws IllegalArgumentException for an unknown name. That is turned into
         * null, which hasAttribute reports as false.
         */
        private T getEnum(String key)
           {
            T e = null;
            try
               {
                e = Enum.valueOf(mClass, key);
               }
            catch (IllegalArgumentException e1)
               {
               }
            return e;
           }

        /**
         * The node must be an element, since DOM getAttributes returns null for other node types.
         * Attributes with no matching constant are skipped.
         */
        public void go(Node element)
           {
            NamedNodeMap map = element.getAttributes();
            String key, value;
            for (int i = 0; i < map.getLength(); i++)
               {
                Node a = map.item(i);
                key = a.getNodeName();
                value = a.getNodeValue();
                if (hasAttribute(key))
                   {
                    applyFeature(getEnum(key), value);
                   }
               }
           }

        public abstract boolean applyFeature(T attribute, String value);
       }
   }
