package com.prilenex.android.manager.uri.impl;

import android.net.Uri;

import com.prilenex.android.manager.uri.Meta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Orders items for upload so that every parent comes before its children.
 * Items whose parent lies in one of the given authorities are the roots; each
 * root is followed by all of its descendants, depth first. For example:
 *
 * <pre>
 * local
 * -- local/folder1 (folder)
 *    -- local/folder1/email1.mmap (file)
 * -- local/test1.mmap (file)
 * -- local/folder2 (folder)
 *    -- local/folder2/folder3 (folder)
 *       -- local/folder2/folder3/draft.mmap (file)
 *          -- local/folder2/folder3/draft.mmap/Draft (drafts folder)
 *             -- local/folder2/folder3/draft.mmap/Draft/email1.mmap
 * </pre>
 *
 */
public class UploadPrioritizer {

    final List<String> remoteAuthorities;

    public UploadPrioritizer(List<String> remoteAuthorities) {
        this.remoteAuthorities = remoteAuthorities;
    }

    /**
     * Every item must have a non-null parent uri. Items not reachable from a root are dropped from
     * the result. Children keep their order from source, and an item listed twice appears twice.
     */
    public List<Meta> prioritize(final List<Meta> source) {

        // Build a parent map for easier processing
        Map<Uri, List<Meta>> parentMap = new HashMap<Uri, List<Meta>>();
        // Collect all items whose parent belongs to one of the authorities in
        // the root items list
        List<Meta> rootItems = new ArrayList<Meta>();
        for (Meta item : source) {
            if (!parentMap.containsKey(item.getParent())) {
                parentMap.put(item.getParent(), new ArrayList<Meta>());
            }

            List<Meta> parentList = parentMap.get(item.getParent());
            parentList.add(item);

            // The parent's scheme is matched against the authority names with List.contains, so
            // the match is exact and case-sensitive.
            if (remoteAuthorities.contains(item.getParent().getScheme())) {
                rootItems.add(item);
            }
        }

        // Process the tree structure and get the correct order
        List<Meta> result = new ArrayList<Meta>();
        for (Meta rootItem : rootItems) {
            result.add(rootItem);
            addSubItems(rootItem.getUri(), parentMap, result);
        }
        return result;
    }

    /**
     * Recursion depth equals tree depth, so parent links must not form a cycle or this recurses
     * without end.
     */
    private void addSubItems(Uri rootUri, Map<Uri, List<Meta>> parentMap, List<Meta> result) {
        if (parentMap.containsKey(rootUri)) {
            for (Meta item : parentMap.get(rootUri)) {
                result.add(item);
                if (parentMap.containsKey(item.getUri())) {
                    addSubItems(item.getUri(), parentMap, result);
                }
            }
        }
    }
}
