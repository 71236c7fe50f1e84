/*
 * Builds a row of buttons, one per link-like target found on a selected map node: dynamic-task
 * actions, its note, its hyperlink, an inline attachment or image, linked nodes, and URLs or email
 * addresses found in its text and rich content. readNode collects these as URI strings in a
 * LinkedHashSet, so repeats are dropped and the first-seen order is kept. It then turns each
 * string into a styled button whose icon and label come from UriHelper's classification. Clicking
 * a button classifies the string again and either opens it inside the app, jumps to a node, runs a
 * task action, or hands it to an external app through an Intent, showing a toast when nothing can
 * open it.
 */
package com.prilenex.android.mapping.views.menu;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.Toast;

import com.prilenex.android.HomeActivity;
import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.UriHelper;
import com.prilenex.android.mapping.activities.MapActivity;
import com.prilenex.android.mapping.models.AttachmentModel;
import com.prilenex.android.mapping.models.LinkModel;
import com.prilenex.android.mapping.models.MapModel;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.views.MapViewKeyListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evvonor.R;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class UriMenu extends BaseMenu
{
	/**
	 * Compared against the lower-cased button text of WEB links; a URL starting with this prefix
	 * gets a fixed task label instead of the raw URL.
	 */
	private static final String TASKS_URL_MATCH_PATTERN = "https://connect.vendor.example/action/task/";
	/**
	 * Written with upper-case classes only, but extractMatches compiles it CASE_INSENSITIVE, so
	 * lower-case addresses match too.
	 */
	private static final String EMAIL_REGEX = "[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}";
	/**
	 * The last character class leaves out '.', ',', '!', '?' and ':', so sentence punctuation
	 * right after a URL is not captured.
	 */
	private static final String URL_REGEX = "\\b(?:(?:https?|ftp|file|content|market)://|www\\.|ftp\\.)[-A-Z0-9+&@#/%=~_|$?!:,.]*[A-Z0-9+&@#/%=~_|$]";
	private static final String TAG = "UriToolbar";

	/**
	 * These pseudo-URIs are matched by exact string equality in the click handler, so the string
	 * added to the set must equal the constant unchanged.
	 */
	public static final String NOTE_URL = "content://evvonor/note";
	public static final String ATTACH_URL = "content://evvonor/inline_attachment";
	public static final String IMAGE_URL = "content://evvonor/inline_image";
	public static final String TASK_URL = "content://evvonor/task";
	public static final String REFRESH_TASK_URL = "content://evvonor/refresh_task";

	public UriMenu(MenuBridge menuBridge, Context context)
	{
		super(menuBridge);
	}

	/**
	 * Replaces the whole button list for the given node; a null node returns early and leaves the
	 * previous buttons in place.
	 */
	public void readNode(MapModel map, NodeModel node)
	{
		if (node == null)
		{
			return;
		}

		List<View> views = extractUris(map, node);
		mViews.clear();
		mViews.addAll(views);
	}

	private ArrayList<View> extractUris(final MapModel mapModel, final NodeModel node)
	{

		final MapActivity mapActivity = mMenuBridge.getMapActivity();
		// create a set of URI strings (preventing duplicates).
		LinkedHashSet<String> urls = new LinkedHashSet<String>();
		// Insertion order sets button order: task actions, note, link, attachment, image, related
		// nodes, then text URLs, rich-content URLs, rich-content emails and text emails.
		if (node.hasTask() && node.getTask().isDyanmicTask())
		{
			urls.add(Uri.parse(TASK_URL).toString());
			urls.add(Uri.parse(REFRESH_TASK_URL).toString());
		}
		if (node.richContent != null)
		{
			urls.add(Uri.parse(NOTE_URL).toString());
		}

		if (node.getLink() != null)
		{
			// The node's link is resolved against the map's resource to an absolute form; the
			// click handler compares against this same form to recover the relative link.
			urls.add(Uri.parse(node.getAbsLink(mapModel.resource)).toString());
		}

		if (node.hasAttachments())
		{
			urls.add(Uri.parse(ATTACH_URL).toString());
		}

		if (node.hasImage())
		{
			urls.add(Uri.parse(IMAGE_URL).toString());
		}

		urls.addAll(extractRelations(mapModel, node));

		// regular hyperlinks
		urls.addAll(extractMatches(node.getText(), URL_REGEX, "http://"));
		urls.addAll(extractMatches(node.richContent, URL_REGEX, "http://"));
		// emails
		urls.addAll(extractMatches(node.richContent, EMAIL_REGEX, "mailto:"));
		urls.addAll(extractMatches(node.getText(), EMAIL_REGEX, "mailto:"));

		ArrayList<View> views = new ArrayList<View>();

		// Drawables
		final Drawable webIcon = mapActivity.getApplicationContext().getResources().getDrawable(R.drawable.page_world);
		final Drawable fileIcon = mapActivity.getApplicationContext().getResources().getDrawable(R.drawable.internal_hyperlink);
		final Drawable imageIcon = mapActivity.getApplicationContext().getResources().getDrawable(R.drawable.internal_image);
		final Drawable audioIcon = mapActivity.getApplicationContext().getResources().getDrawable(R.drawable.internal_audio);
		final Drawable emailIcon = mapActivity.getApplicationContext().getResources().getDrawable(R.drawable.marker_email);
		final Drawable noteIcon = mapActivity.getApplicationContext().getResources().getDrawable(R.drawable.note);
		final Drawable nodeIcon = mapActivity.getApplicationContext().getResources().getDrawable(R.drawable.icon_node);
		final Drawable mmIcon = mapActivity.getApplicationContext().getResources().getDrawable(R.drawable.internal_mindmap);
		final Drawable taskIcon = mapActivity.getApplicationContext().getResources().getDrawable(R.drawable.internal_dynamic_task);

		// create views
		for (final String url : urls)
		{
			Button button = new Button(mapActivity.getApplicationContext());

			String text = url;
			button.setBackgroundResource(R.drawable.gradient_blue_flipped);
			button.setTextColor(Color.BLUE);
			button.setTypeface(null, Typeface.BOLD);
			int padding = App.dpiScale(12);
			button.setPadding(padding, padding, padding, padding);
			button.setCompoundDrawablePadding(App.dpiScale(5));

			final String fUrl = url;
			String id = UriHelper.getUrlId(url);

			// Set icons.
			button.setCompoundDrawablesWithIntrinsicBounds(fileIcon, null, null, null);
			switch (UriHelper.identify(fUrl))
			{
				case FILE:
					switch (UriHelper.identifyFile(fUrl))
					{
						case AUDIO:
							button.setCompoundDrawablesWithIntrinsicBounds(audioIcon, null, null, null);
							break;
						case IMAGE:
							button.setCompoundDrawablesWithIntrinsicBounds(imageIcon, null, null, null);
							break;
						case MINDMAP:
							button.setCompoundDrawablesWithIntrinsicBounds(mmIcon, null, null, null);
							break;
						default:
							break;
					}

					text = id;
					break;
				case CONTENT:
					switch (UriHelper.identifyContent(fUrl))
					{
						case AUDIO:
							button.setCompoundDrawablesWithIntrinsicBounds(audioIcon, null, null, null);
							String audio = mapActivity.getString(R.string.map_hyperlink_audio);
							text = String.format("%s (%s)", audio, id);
							break;
						case IMAGE:
							button.setCompoundDrawablesWithIntrinsicBounds(imageIcon, null, null, null);
							String image = mapActivity.getString(R.string.map_hyperlink_image);
							text = String.format("%s (%s)", image, id);
							break;
						case INLINE_IMAGE:
							button.setCompoundDrawablesWithIntrinsicBounds(imageIcon, null, null, null);
							text = mapActivity.getString(R.string.map_hyperlink_image);
							break;
						case INLINE_ATTACHMENT:
							button.setCompoundDrawablesWithIntrinsicBounds(fileIcon, null, null, null);
							// Only the first attachment is shown; ATTACH_URL is added only when
							// hasAttachments is true, so the iterator has an element here.
							AttachmentModel attach = node.getAttachments().iterator().next();
							text = attach.getFilename();
							break;
						case NOTE:
							button.setCompoundDrawablesWithIntrinsicBounds(noteIcon, null, null, null);
							button.setBackgroundResource(R.drawable.gradient_green_flipped);
							text = mapActivity.getString(R.string.map_notes);
							break;
						case TASK:
							button.setCompoundDrawablesWithIntrinsicBounds(taskIcon, null, null, null);
							button.setBackgroundResource(R.drawable.gradient_green_flipped);
							text = mapActivity.getString(R.string.map_uri_menu_task);
							break;
						case REFRESH_TASK:
							button.setCompoundDrawablesWithIntrinsicBounds(taskIcon, null, null, null);
							button.setBackgroundResource(R.drawable.gradient_blue_flipped);
							text = mapActivity.getString(R.string.map_uri_menu_refresh_task);
							break;
						case NODE:
							String nodeId = UriHelper.getNodeId(fUrl);
							// If the referenced node is not in the map, the label stays the raw
							// URI string.
							NodeModel rNode = mapModel.getNode(nodeId);
							if (rNode != null)
							{
								text = App.truncateText(rNode.getText());
							}
							button.setCompoundDrawablesWithIntrinsicBounds(nodeIcon, null, null, null);
							button.setBackgroundResource(R.drawable.gradient_yellow_flipped);
							break;
						default:
							break;
					}
					break;
				case WEB:
					// Case-insensitive check: the text is lowercased, and the prefix is already
					// lower case.
					if (text.toLowerCase().startsWith(TASKS_URL_MATCH_PATTERN))
					{
						text = mapActivity.getString(R.string.send_to_tasks_web_link_text);
					}
					button.setCompoundDrawablesWithIntrinsicBounds(webIcon, null, null, null);
					break;
				case EMAIL:
					text = id;
					button.setCompoundDrawablesWithIntrinsicBounds(emailIcon, null, null, null);
					break;
				default:
					text = id;
					break;
			}
			button.setText(text);

			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Marks the current map resource as changed on every click, before the target
					// type is dispatched.
					mapActivity.getNodeController().getMapModel().resource.changed = true;

					switch (UriHelper.identify(fUrl))
					{
						case FILE:
						{
							String url = fUrl;
							// Two MIME candidates: the one UriHelper derives from the URL, and
							// "application/<ext>" built from the extension, which stays null when
							// there is no extension.
							final String sysMime = UriHelper.getMimeType(url);
							String ext = UriHelper.getExtension(url);
							String appMime = null;
							if (ext != null)
							{
								appMime = "application/" + ext;
							}
							// Types the app opens itself go to HomeActivity as a relative path,
							// together with the map's item as JSON.
							if (UriHelper.supportsInternalMime(mMenuBridge.getMapActivity(), appMime))
							{
								String relativePath = url;
								// When this URL is the node's own resolved link, the original
								// stored link is used so the path stays relative to the map.
								if (node.getLink() != null && url.equals(Uri.parse(node.getAbsLink(mapModel.resource)).toString()))
								{
									relativePath = node.getLink();
								}
								// Drops everything up to the first colon, so "file:docs/plan"
								// becomes "docs/plan".
								if (relativePath.contains(":"))
								{
									relativePath = relativePath.substring(relativePath.indexOf(":") + 1);
								}
								Intent internalLaunch = new Intent(mMenuBridge.getMapActivity().getApplicationContext(), HomeActivity.class);
								internalLaunch.setData(Uri.parse("system://open_relative"));
								internalLaunch.putExtra("relativePath", relativePath);
								internalLaunch.putExtra("itemJson", mapModel.resource.getItem().toJsonObject().toString());
								mMenuBridge.getMapActivity().startActivity(internalLaunch );
							}
							else
							{

								// External apps support.
								String filepath = UriHelper.getFilepath(url);
								File file = new File(filepath);
								// A missing file shows a toast and the break leaves the FILE case
								// without trying any MIME type.
								if (!file.exists())
								{
									String message = String.format("%s: %s", mapActivity.getString(R.string.map_hyperlink_file_open_fail), file.getPath());
									Toast.makeText(mapActivity, message, Toast.LENGTH_SHORT).show();
									break;
								}

								// The system MIME is tried before the app MIME; null entries are
								// skipped and the first one some installed app supports is
								// launched.
								String[] mimeFits = new String[] { sysMime, appMime };
								boolean matchFound = false;

								for (String mime : mimeFits)
								{
									if (mime == null)
									{
										continue;
									}

									PackageManager pm = mapActivity.getPackageManager();
									if (UriHelper.supportsMime(pm, mime))
									{
										Intent i = new Intent(Intent.ACTION_VIEW);
										i.setDataAndType(Uri.parse(url), mime);
										i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										mapActivity.startActivity(i);
										matchFound = true;
										break;
									}
								}

								if (!matchFound)
								{
									String message = String.format("%s: %s", mapActivity.getString(R.string.map_hyperlink_file_open_fail), url);
									Toast.makeText(mapActivity, message, Toast.LENGTH_SHORT).show();
								}
							}
							break;
						}
						default:
						{
							// Pseudo-URIs are checked by equality first, then node links, and
							// anything left falls through to a generic ACTION_VIEW.
							if (IMAGE_URL.equals(fUrl))
							{
								if (node != null && node.hasImage())
								{
									Uri data = Uri.parse(node.getImage().getDataUri().toString());

									// if uri is in the private storage...
									if (data.getScheme().equalsIgnoreCase("file"))
									{
										// ...then make sure it's available to external apps by first moving
										// it to a public directory.
										data = makePublic(data);
									}

									// makePublic returns null when the copy fails, so nothing is
									// launched in that case.
									if (data != null)
									{
										Intent browse = new Intent(Intent.ACTION_VIEW);
										browse.setDataAndType(data, "image/*");
										Intent chooser = Intent.createChooser(browse, null);
										mapActivity.startActivity(chooser);
									}
								}
								break;
							}
							if (ATTACH_URL.equals(fUrl))
							{
								if (node != null && node.hasAttachments())
								{
									AttachmentModel attachment = node.getAttachments().iterator().next();
									Uri data = Uri.parse(attachment.getDataUri().toString());

									// if uri is in the private storage...
									if (data.getScheme().equalsIgnoreCase("file"))
									{
										// ...then make sure it's available to external apps by first moving it to a public directory
										data = makePublic(data);
									}

									if (data != null)
									{
										Intent browse = new Intent(Intent.ACTION_VIEW);
										// Takes the MIME type from the attachment's filename
										// extension, falling back to "application/<ext>" when
										// MimeTypeMap does not know it.
										String extension = FilenameUtils.getExtension(attachment.getFilename());
										MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
										String mime = mimeMap.getMimeTypeFromExtension(extension);
										if (mime == null)
										{
											mime = "application/" + extension;
										}
										browse.setDataAndType(data, mime);
										Intent chooser = Intent.createChooser(browse, null);
										mapActivity.startActivity(chooser);
									}
								}
								break;
							}

							if (NOTE_URL.equals(fUrl))
							{
								// open the notes editor
								mapActivity.getUIController().doUICommand(MapViewKeyListener.UI_NOTE);
								break;
							}

							if (TASK_URL.equals(fUrl))
							{
								mapActivity.doTasksActivity();
								break;
							}

							if (REFRESH_TASK_URL.equals(fUrl))
							{
								mapActivity.doTaskRefresh();
								break;
							}

							// A related-node URI centres the map on that node and selects it; an
							// id that no longer resolves does nothing.
							if (UriHelper.identifyContent(fUrl) == UriHelper.FILE_TYPE.NODE)
							{

								String nodeId = UriHelper.getNodeId(fUrl);
								MapModel mModel = mapActivity.getNodeController().getMapModel();
								NodeModel rNode = mModel.getNode(nodeId);
								if (rNode != null)
								{
									mapActivity.centreOverNode(rNode, true, true);
									mapActivity.selectNode(rNode);
								}
								break;
							}

							// Any other URI goes to whichever app handles ACTION_VIEW; an
							// exception such as no matching activity is caught and shown as a
							// toast.
							try
							{
								Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(fUrl));
								mapActivity.startActivity(browse);
							}
							catch (Exception e)
							{
								String message = String.format("%s: %s", mapActivity.getString(R.string.map_hyperlink_file_open_fail), fUrl);
								Toast.makeText(mapActivity, message, Toast.LENGTH_SHORT).show();
							}
							break;
						}
					}
				}
			});

			views.add(button);
		}
		return views;
	}

	/**
	 * Extracts matches in the supplied string for the given regex
	 * @param str
	 *            The string to search for matches
	 * @param regex
	 *            The regex the searches will be using
	 * @param missingProtocol
	 *            The protocol to be appended, if it's absent in a match (eg. "http://")
	 * @return the list of matches
	 */
	private LinkedHashSet<String> extractMatches(String str, String regex, String missingProtocol)
	{
		LinkedHashSet<String> matches = new LinkedHashSet<String>();
		if (str != null)
		{
			Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(str);
			while (matcher.find())
			{
				String match = matcher.group();
				if (!match.contains(":"))
				{
					match = missingProtocol + match;
				}

				// normalize protocol case
				match = fixProtocolCase(match);

				matches.add(match);
			}
		}
		return matches;
	}

	/**
	 * Returns a node URI for the far end of each link touching the node: when the node is the
	 * link's source the destination id is used, otherwise the source id.
	 */
	private LinkedHashSet<String> extractRelations(MapModel mapModel, NodeModel node)
	{
		LinkedHashSet<String> matches = new LinkedHashSet<String>();
		if (node != null && mapModel != null)
		{
			ArrayList<LinkModel> relations = mapModel.linkStorage.getLinks(node.getID());
			for (LinkModel relation : relations)
			{
				String otherEndId = relation.getSourceID();
				if (otherEndId.equals(node.getID()))
				{
					otherEndId = relation.getDestinationID();
				}

				matches.add(String.format("content://net.evvonor/node/%s", otherEndId));
			}
		}
		return matches;
	}

	private String fixProtocolCase(String match)
	{
		String s = null;
		if (match.contains(":"))
		{
			int colonIndex = match.indexOf(":");
			if (match.length() - 1 != colonIndex)
			{
				String protocol = match.substring(0, colonIndex).toLowerCase();
				s = protocol + match.substring(colonIndex);
			}
		}
		return s;
	}

	/**
	 * Copies a private file into the public temp directory under a random UUID name so external
	 * apps can read it, and returns the new file URI or null if the copy fails.
	 */
	private Uri makePublic(Uri privateLocation)
	{
		Uri uri = null;

		File dest = new File(App.getPublicTempPath(), UUID.randomUUID().toString());
		OutputStream os = null;
		try
		{
			os = new FileOutputStream(dest);
			IOUtils.copy(new FileInputStream(new File(privateLocation.getPath())), os);
			uri = Uri.fromFile(dest);
		}
		catch (FileNotFoundException e)
		{
		}
		catch (IOException e)
		{
		}
		finally
		{
			// Closes the output stream on every path, including after a caught exception.
			IOUtils.closeQuietly(os);
		}

		return uri;
	}
}
