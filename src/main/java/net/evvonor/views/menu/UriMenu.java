/*
 * Builds a row of link buttons for one mind-map node. readNode hands the node to extractUris,
 * which gathers every link-like string the node carries into an insertion-ordered set: its rich
 * note, its own link, an inline image, relations to other nodes, and web or email addresses found
 * by regex in its text and note. Each string then becomes a styled Button whose icon and label
 * come from UriHelper's classification. The same classification decides at click time whether to
 * open a file, show the note, jump to a related node or send a generic view intent.
 */
package net.evvonor.views.menu;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evvonor.App;
import net.evvonor.R;
import net.evvonor.UriHelper;
import net.evvonor.activities.MapActivity;
import net.evvonor.cloud.MetaData;
import net.evvonor.models.LinkModel;
import net.evvonor.models.MapModel;
import net.evvonor.models.NodeModel;
import net.evvonor.models.ResourceModel;

public class UriMenu extends BaseMenu {

    private static final String TAG = "UriToolbar";

    // Resource patterns.
    private static final String URL_REGEX = "\\b(?:(?:https?|ftp|file|content|market)://|www\\.|ftp\\.)[-A-Z0-9+&@#/%=~_|$?!:,.]*[A-Z0-9+&@#/%=~_|$]";
    private static final String EMAIL_REGEX = "[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}";
    /**
     * NOTE_URL and IMAGE_URL are fixed markers rather than fetchable addresses. extractUris adds
     * them when the node has a rich note or an image, and the click handler compares against them
     * by exact string equality to open the notes or the inline image.
     */
    public static final String NOTE_URL = "content://evvonor/note";
    public static final String IMAGE_URL = "content://evvonor/inline_image";



    public UriMenu(MenuBridge menuBridge, Context context) {
        super(menuBridge);
    }

    /**
     * A null node leaves the previous buttons in place. Otherwise the list is cleared and
     * refilled, so buttons from the prior node never mix with the new ones.
     */
    public void readNode(MapModel map, NodeModel node){
        if (node != null) {
            final List<View> views = extractUris(map, node);
            mViews.clear();
            mViews.addAll(views);
        }
    }


    /**
     * Extracts all URIs that may be contained within the node data.
     * @param mapModel the map containing the node
     * @param node the node to read
     * @return A List of button views to be added to the Uri toolbar.
     */
    private ArrayList<View> extractUris(MapModel mapModel, final NodeModel node) {
        // Extract all URLs we can find
        final MapActivity mapActivity = mMenuBridge.getMapActivity();
        // The set keeps first-insertion order and drops repeats. Buttons therefore follow the
        // order added below: note, own link, image, relations, text URLs, note URLs, note emails,
        // text emails. An address found in both text and note yields a single button.
        final LinkedHashSet<String> urls = new LinkedHashSet<String>();

        // Extract any inline resources.

        // Add the rich note content
        if (node.richContent != null) {
            urls.add(Uri.parse(NOTE_URL).toString());
        }
        if (node.getLink() != null) {
            // The stored link goes through getAbsLink with the map's resource before parsing, so
            // both the label and the click handler use that form rather than the raw link.
            urls.add(Uri.parse(node.getAbsLink(mapModel.resource)).toString());
        }

        // Add an inline_image link, if node has one.
        if (node.hasImage()) {
            urls.add(Uri.parse(IMAGE_URL).toString());
        }

        // Add any node relations
        urls.addAll(extractRelations(mapModel, node));

        // URLs in node text.
        urls.addAll(extractMatches(node.getText(), URL_REGEX, "http://"));
        // URLs in notes.
        urls.addAll(extractMatches(node.richContent, URL_REGEX, "http://"));
        // Email in notes.
        urls.addAll(extractMatches(node.richContent, EMAIL_REGEX, "mailto:"));
        // Email in the text
        urls.addAll(extractMatches(node.getText(), EMAIL_REGEX, "mailto:"));

        // Create button views
        final ArrayList<View> views = new ArrayList<View>();

        // Each icon is loaded once per call and shared by every button built in the loop below.
        final Drawable webIcon = mapActivity.getApplicationContext().getResources().getDrawable(R.drawable.page_world);
        final Drawable fileIcon = mapActivity.getApplicationContext().getResources().getDrawable(R.drawable.internal_hyperlink);
        final Drawable imageIcon = mapActivity.getApplicationContext().getResources().getDrawable(R.drawable.internal_image);
        final Drawable audioIcon = mapActivity.getApplicationContext().getResources().getDrawable(R.drawable.internal_audio);
        final Drawable emailIcon = mapActivity.getApplicationContext().getResources().getDrawable(R.drawable.marker_email);
        final Drawable noteIcon = mapActivity.getApplicationContext().getResources().getDrawable(R.drawable.note);
        final Drawable nodeIcon = mapActivity.getApplicationContext().getResources().getDrawable(R.drawable.icon_node);
        final Drawable mmIcon = mapActivity.getApplicationContext().getResources().getDrawable(R.drawable.internal_mindmap);

        for (final String url :urls) {

            final Button button = new Button(mapActivity.getApplicationContext());
            String text = url;

            button.setBackgroundResource(R.drawable.gradient_blue_flipped);
            button.setTextColor(Color.BLUE);
            button.setTypeface(null, Typeface.BOLD);

            // Set padding/margin
            int padding = App.dpiScale(12);
            button.setPadding(padding, padding, padding, padding);

            button.setCompoundDrawablePadding(App.dpiScale(5));

            // Decide what to display as button text.
            final String fUrl = url;
            // id becomes the label for email, file and unrecognised addresses and appears inside
            // the audio and image content labels; web addresses keep the full URL as text.
            String id = UriHelper.getUrlId(url);
            // Set icon and label based on identified resource type.
            button.setCompoundDrawablesWithIntrinsicBounds(fileIcon, null, null, null);
            switch (UriHelper.identify(fUrl)) {
                case WEB:
                    button.setCompoundDrawablesWithIntrinsicBounds(webIcon, null, null, null);
                    break;
                case EMAIL:
                    text = id;
                    button.setCompoundDrawablesWithIntrinsicBounds(emailIcon, null, null, null);
                    break;
                case FILE:
                    text = id;
                    switch (UriHelper.identifyFile(fUrl)) {
                        case AUDIO:
                            button.setCompoundDrawablesWithIntrinsicBounds(audioIcon, null, null, null);
                            break;
                        case IMAGE:
                            button.setCompoundDrawablesWithIntrinsicBounds(imageIcon, null, null, null);
                            break;
                        case MINDMAP:
                            button.setCompoundDrawablesWithIntrinsicBounds(mmIcon, null, null, null);
                            // For a linked mind map, cached metadata for the file path can supply
                            // a friendlier name; a missing entry or an empty name leaves the label
                            // as id.
                            File mmFile = new File(UriHelper.getFilepath(fUrl));
                            ResourceModel resource = MetaData.getCacheForPath(mapActivity, mmFile.getPath());
                            if (resource != null) {
                                if (resource.getName() != null && resource.getName().length() > 0) {
                                    text = resource.getName();
                                }
                            }
                            break;
                    }
                    break;
                case CONTENT:
                    switch (UriHelper.identifyContent(fUrl)) {
                        case AUDIO:
                            button.setCompoundDrawablesWithIntrinsicBounds(audioIcon, null, null, null);
                            final String audio = mapActivity.getString(R.string.map_hyperlink_audio);
                            // For example, an audio link with id "clip" is labelled with the audio
                            // string followed by " (clip)".
                            text = String.format("%s (%s)", audio, id);
                            break;
                        case IMAGE:
                            button.setCompoundDrawablesWithIntrinsicBounds(imageIcon, null, null, null);
                            final String image = mapActivity.getString(R.string.map_hyperlink_image);
                            text = String.format("%s (%s)", image, id);
                            break;
                        case INLINE_IMAGE:
                            button.setCompoundDrawablesWithIntrinsicBounds(imageIcon, null, null, null);
                            text = mapActivity.getString(R.string.map_hyperlink_image);
                            break;
                        case NOTE:
                            button.setCompoundDrawablesWithIntrinsicBounds(noteIcon, null, null, null);
                            button.setBackgroundResource(R.drawable.gradient_green_flipped);
                            text = mapActivity.getString(R.string.map_notes);
                            break;
                        case NODE:
                            // Check that this node is valid
                            String nodeId = UriHelper.getNodeId(fUrl);
                            // Relation buttons show the target node's truncated text. If the id no
                            // longer resolves in this map, the label stays the raw content URL.
                            NodeModel rNode = mapModel.getNode(nodeId);
                            if (rNode != null) {
                                text = App.truncateText(rNode.getText());
                            }
                            button.setCompoundDrawablesWithIntrinsicBounds(nodeIcon, null, null, null);
                            button.setBackgroundResource(R.drawable.gradient_yellow_flipped);
                            break;
                    }
                    break;
                default:
                    text = id;
                    break;
            }
            // Set the button text
            button.setText(text);

            // The listener captures fUrl and node, so each button acts on the address and node it
            // was built for.
            button.setOnClickListener(new View.OnClickListener(){
                @SuppressWarnings("incomplete-switch")
                @Override
                public void onClick(View v) {
                    // Set the map 'changed' flag.
                    mapActivity.getNodeController().getMapModel().changed = true;
                    // Follow the link.
                    switch (UriHelper.identify(fUrl)) {

                        // Only FILE links take this branch; web, email and content links all fall
                        // through to default.
                        case FILE:
                            final String url = fUrl;
                            final String sysMime = UriHelper.getMimeType(url);
                            final String ext = UriHelper.getExtension(url);
                            String appMime = null;
                            // An extension "xyz" gives the fallback type "application/xyz";
                            // without an extension, only the system type can be tried.
                            if (ext != null) appMime = "application/" + ext;

                            final File file  = new File(UriHelper.getFilepath(url));
                            // A missing file is reported with its path, and no intent is sent.
                            if (!file.exists()) {
                                final String message = String.format("%s: %s", mapActivity.getString(R.string.map_hyperlink_file_open_fail), file.getPath());
                                Toast.makeText(mapActivity, message, Toast.LENGTH_SHORT).show();
                                break;
                            }

                            boolean handled = false;
                            // The system MIME type is tried before the extension-based one and
                            // null types are skipped. The first type some activity can view is
                            // used, and at most one activity is started.
                            for (final String mime :new String[]{sysMime, appMime}) {
                                if (mime != null && supportsMime(mapActivity.getPackageManager(), mime)) {
                                    final Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setDataAndType(Uri.parse(url), mime);
                                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    mapActivity.startActivity(i);
                                    handled = true;
                                    break;
                                }
                            }
                            if (!handled) {
                                final String message = String.format("%s: %s", mapActivity.getString(R.string.map_hyperlink_file_open_fail), url);
                                Toast.makeText(mapActivity, message, Toast.LENGTH_SHORT).show();
                            }
                            break;

                        default:
                            // Marker URLs are checked before the general case, so they never reach
                            // a plain ACTION_VIEW as raw content URLs.
                            if(IMAGE_URL.equals(fUrl)) {
                                // Inline image
                                if (node != null && node.hasImage()) {
                                    final Uri data = Uri.parse(node.getImage().getDataUri().toString());
                                    final Intent browse = new Intent(Intent.ACTION_VIEW);
                                    browse.setDataAndType(data, "image/*");
                                    final Intent chooser = Intent.createChooser(browse, null);
                                    mapActivity.startActivity(chooser);
                                }
                            } else if(NOTE_URL.equals(fUrl)){
                                // Open the notes
                                mapActivity.getUIController().doUICommand(8);
                            } else if (UriHelper.identifyContent(fUrl) == UriHelper.FILE_TYPE.NODE) {
                                // Show / edit link to relation.
                                String nodeID = UriHelper.getNodeId(fUrl);
                                // The target is looked up in the node controller's current map; if
                                // it is gone, the click only sets the changed flag.
                                MapModel mModel = mapActivity.getNodeController().getMapModel();
                                NodeModel rNode = mModel.getNode(nodeID);
                                if (rNode != null) {
                                    // Select the node.
                                    mapActivity.centreOverNode(rNode, true, true);
                                    mapActivity.selectNode(rNode);
                                }
                            } else {
                                try {
                                    // Web, mailto and remaining content addresses go to whatever
                                    // activity handles ACTION_VIEW. startActivity throws when none
                                    // does, and the catch turns that into a toast.
                                    final Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(fUrl));
                                    mapActivity.startActivity(browse);
                                } catch (Exception e) {
                                    final String message = String.format("%s: %s", mapActivity.getString(R.string.map_hyperlink_file_open_fail), fUrl);
                                    Toast.makeText(mapActivity, message, Toast.LENGTH_SHORT).show();
                                }
                            }
                            break;
                    }
                }
            });
            views.add(button);
        }
        return views;
    }

    private LinkedHashSet<String> extractMatches(String text, String regex, String defaultPrefix) {
        // Extract all matches
        final LinkedHashSet<String> matches = new LinkedHashSet<String>();

        if (text != null) {
            Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(text);
            // Add matches to set
            while (matcher.find()) {
                String match = matcher.group();
                if (!match.contains(":")){
                    match = defaultPrefix + match;
                }
                match = fixProtocolCase(match);
                matches.add(match);
            }
        }
        return matches;
    }

    /**
     * Yields one node URL per link touching the node, pointing at the link's other end: for a link
     * from A to B, reading A gives B and reading B gives A.
     */
    private LinkedHashSet<String> extractRelations(MapModel mapModel, NodeModel node) {
        // Extract all linked nodes
        final LinkedHashSet<String> matches = new LinkedHashSet<String>();
        if (node != null && mapModel != null) {
            ArrayList<LinkModel> relations = mapModel.linkStorage.getLinks(node.getID());
            // Two links to the same other node produce one entry, because the set drops the
            // repeated URL.
            for (LinkModel relation :relations) {
                String destinationId = relation.getSourceID();
                // Get linked node
                if (destinationId.equals(node.getID())) {
                    destinationId = relation.getDestinationID();
                }
                String rUrl = String.format("content://net.evvonor/node/%s", destinationId);
                // Add to set of valid links.
                matches.add(rUrl);
            }
        }

        return matches;
    }

    /**
     * True when at least one activity resolves a view intent carrying only this MIME type.
     * MATCH_DEFAULT_ONLY limits the check to activities accepting the default category, which are
     * the ones an implicit startActivity can reach.
     */
    private boolean supportsMime(PackageManager packageManager, String mime) {
        final Intent testIntent = new Intent(Intent.ACTION_VIEW);
        testIntent.setType(mime);

        final List<ResolveInfo> list =
            packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Lowercases the scheme part (everything before the first colon) of a match.
     * @param match the matched text
     * @return the match with a lowercase scheme, or null if it has no scheme
     *         or nothing follows the colon
     */
    private String fixProtocolCase(String match) {
        String fixed = null;
        if (match.contains(":")) {
            int sep = match.indexOf(":");
            if ((match.length() - 1) == sep) {
                // it's malformed.
            } else {
                String scheme = match.substring(0, sep);
                scheme = scheme.toLowerCase();
                fixed = scheme + match.substring(sep);
            }
        }
        return fixed;
    }
}
