/*
 * Keeps the user's tags for map resources in a tags.xml file under App.filePath and applies them
 * to in-memory ResourceModel lists. readTags parses the file and replaces each matching model's
 * tag list, then gives models with a file but no tags the untagged pseudo tag. saveTags writes the
 * lists back and leaves out models that carry only that pseudo tag. Tags are stored comma-joined
 * and decoded with Uri.decode when read. The other methods gather, filter, rename or delete tags
 * in memory and style the tag filter buttons; only saveTags writes the file.
 */
package net.evvonor;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.Xml;
import android.widget.Button;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.evvonor.models.ResourceModel;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlSerializer;

public class TagHelper {

    /**
     * Resolved once when the class loads; call updatePath after App.filePath changes, or reads and
     * writes keep using the old directory.
     */
    private static String path = App.filePath + "tags.xml";


    public static void updatePath() {
        path = App.filePath + "tags.xml";
    }

    public static Button createButton(Context ctx, String text) {
        Button button = new Button(ctx);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        // 0xFFFFFF has a zero alpha byte, so the background is fully transparent rather than
        // white.
        button.setBackgroundColor(0xFFFFFF);

        return button;
    }

    /**
     * Extract All Tags
     *
     * @return SortedSet of Strings
     */
    public static SortedSet<String> extractTags(List<ResourceModel> rModels, boolean includePseuoTags, Context context) {
        if (rModels == null) return null;

        String untagged = context.getString(R.string.title_tags_untagged);

        Comparator<String> comparator = TagHelper.getComparator(untagged);
        SortedSet<String> tags = new TreeSet<String>(comparator);
        for (ResourceModel rModel : rModels) {
            for (String tag : rModel.tags) {
                // Skips blank tags, tags of models whose file no longer exists on disk, and the
                // pseudo tag unless includePseuoTags is set; the TreeSet drops duplicates.
                if (tag == null || tag.trim().length() == 0 || !rModel.getFile().exists() ||
                        (!includePseuoTags && tag.equals(untagged)))
                    continue;
                tags.add(tag);
            }
        }

        // A set holding only the pseudo tag is emptied, so no filter is offered when nothing is
        // really tagged.
        if (tags.size() == 1 && tags.contains(untagged)) {
            tags.clear();
        }
        return tags;
    }

    private static Comparator<String> getComparator(final String untagged) {
        return new Comparator<String>() {
            @Override
            public int compare(String object1, String object2) {

                // Places the pseudo tag after every other tag and orders the rest with
                // case-sensitive compareTo; for b, U and a, where U is the pseudo tag, the order
                // is a, b, U.
                return object1.equals(object2) && object1.equals(untagged) ? 0 : object1.equals(untagged) ? 1 : object2.equals(untagged) ? -1 : object1.compareTo(object2);
            }
        };
    }

    /**
     * Filter Maps by Tag
     */
    public static List<ResourceModel> filterMaps(List<ResourceModel> rModels, String tag) {
        ArrayList<ResourceModel> filtered = new ArrayList<ResourceModel>();
        for (ResourceModel rModel : rModels) {
            // Matches by exact string equality and keeps the input order.
            if (rModel.tags.contains(tag)) {
                filtered.add(rModel);
            }
        }
        return filtered;
    }

    /**
     * Make Button Default State (no tag filter)
     */
    public static void setDefault(Button mLastButton) {
        mLastButton.setBackgroundDrawable(null);
    }

    /**
     * Make Button Active State (tag filter is turned on)
     */
    public static void setActive(Button mLastButton) {
        mLastButton.setBackgroundResource(R.drawable.gradient_orange_button);
    }


    public static void deleteTag(List<ResourceModel> rModels, String tag) {
        for (ResourceModel rModel : rModels) {
            // List.remove drops only the first equal entry, and a model left with no tags does not
            // get the pseudo tag back here.
            if (rModel.tags.contains(tag)) {
                rModel.tags.remove(tag);
            }
        }
    }

    public static void renameTag(List<ResourceModel> masterMaps, String oldName, String newName) {
        for (ResourceModel rModel : masterMaps) {
            if (rModel.tags.contains(oldName)) {
                // The new name is appended, so it moves to the end of the model's tag list.
                rModel.tags.remove(oldName);
                rModel.tags.add(newName);
            }
        }
    }

    /**
     * Read Tags from tags.xml and apply to rModels
     */
    public static void readTags(List<ResourceModel> rModels, String untagged) {
        File file = new File(path);

        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();

        if (file.exists()) {
            FileInputStream fiStream = null;
            try {
                try {
                    fiStream = new FileInputStream(file);
                    DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                    Document doc = docBuilder.parse(fiStream);

                    Node root = doc.getDocumentElement();
                    Node node = root.getFirstChild();

                    // Walks the root's direct children; the newline text nodes written by saveTags
                    // have no attributes and are passed over, as are elements lacking PATH or
                    // TAGS.
                    while (node != null) {
                        NamedNodeMap attr = node.getAttributes();

                        if (attr != null) {
                            Node fileNameNode = attr.getNamedItem("PATH");
                            Node tagsNode = attr.getNamedItem("TAGS");
                            if (fileNameNode != null && tagsNode != null) {
                                String fileName = fileNameNode.getNodeValue();
                                String tags = tagsNode.getNodeValue();

                                // Relative entries are stored without a directory
                                if (!fileName.contains(File.separator))
                                    fileName = App.filePath + fileName;

                                setTag(rModels, fileName, tags);
                            }
                        }
                        try {
                            node = node.getNextSibling();
                        } catch (IndexOutOfBoundsException e) {
                            node = null;
                        }

                    }
                    // Reached only when parsing succeeds; a parse error jumps to the catch and
                    // leaves models without the pseudo tag, and a missing file skips this step
                    // too.
                    setUntagged(rModels, untagged);

                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (fiStream != null) {
                        fiStream.close();
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    public static String encodeTags(List<String> tags) {
        if (tags == null) return null;

        return App.uriJoin(tags, ",");
    }

    public static void saveTags(List<ResourceModel> rModels, String untagged) {
        // Writes nothing when no model has a file, so an existing tags.xml is left as it is.
        if (hasMaps(rModels)) {
            File file = new File(path);
            XmlSerializer serializer = Xml.newSerializer();
            // The whole document is built in memory first, so a serializer failure ends the method
            // before the file is opened.
            StringWriter writer = new StringWriter();
            try {

                serializer.setOutput(writer);

                serializer.startTag("", "tags");
                // Newlines between elements keep the file readable; readTags ignores these text
                // nodes.
                serializer.text("\n");
                for (ResourceModel rModel : rModels) {
                    // A failure on one model skips only that model's element.
                    try {
                        // Maps carrying only the untagged pseudo tag are not stored
                        if (rModel.getFile() != null && rModel.tags != null &&
                                !(rModel.tags.size() == 1 && untagged.equals(rModel.tags.get(0)))) {
                            serializer.startTag("", "map");
                            // Stores the full path; readTags also accepts bare file names and
                            // resolves them against App.filePath.
                            serializer.attribute("", "PATH", rModel.getFile().getPath());
                            serializer.attribute("", "TAGS", App.uriJoin(rModel.tags, ","));
                            serializer.endTag("", "map");
                            serializer.text("\n");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                serializer.endTag("", "tags");
                serializer.endDocument();


                // Opening FileOutputStream truncates the existing file, which is then replaced
                // with the UTF-8 text.
                Writer out = new BufferedWriter(new OutputStreamWriter(
                        new FileOutputStream(file), "UTF8"), 8192);
                out.write(writer.toString());
                out.flush();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void setTag(List<ResourceModel> rModels, String fileName, String tag) {
        // An entry with empty TAGS leaves the model's current tags untouched.
        if (tag == null || tag.trim().length() == 0) return;
        for (ResourceModel rModel : rModels) {
            // Only the first model whose path matches exactly gets the tags, and they replace its
            // previous list.
            if (rModel.hasFile() && rModel.getFile().getPath().equals(fileName)) {
                rModel.tags.clear();
                rModel.tags.addAll(expandTags(tag));
                break;
            }
        }
    }

    private static void setUntagged(List<ResourceModel> rModels, String untagged) {
        for (ResourceModel rModel : rModels) {
            if (rModel.getFile() != null && rModel.tags.size() == 0) {
                rModel.tags.add(untagged);
            }
        }
    }

    public static List<String> expandTags(String uriTag) {
        if (uriTag == null) return new ArrayList<String>();
        if (uriTag.trim().length() == 0) return new ArrayList<String>();
        // Splitting on commas before decoding lets encoded commas survive: a%2Cb,c gives a,b and
        // c. String.split drops trailing empty pieces, so a,b, gives two tags, while a,,b keeps an
        // empty one.
        List<String> tags = new ArrayList<String>(Arrays.asList(uriTag.split(",")));

        ArrayList<String> decodedtags = new ArrayList<String>();

        for (String tag : tags) {
            decodedtags.add(Uri.decode(tag));
        }
        return decodedtags;
    }


    private static boolean hasMaps(List<ResourceModel> maps) {
        if (maps == null || maps.size() == 0) return false;
        for (ResourceModel rModel : maps) {
            // Returns true at the first model with a file; a null or empty list gives false.
            if (rModel.hasFile()) return true;
        }
        return false;
    }
}
