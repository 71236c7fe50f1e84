package com.prilenex.android.mapping;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.prilenex.android.mapping.file.formats.Freemind;
import com.prilenex.android.mapping.models.ResourceModel;

import java.io.File;
import java.util.List;

public class UriHelper {
	private static final String TAG = "UriHelper";

	public enum URI_TYPE {UNKOWN, FILE, CONTENT, WEB, EMAIL};
	public enum FILE_TYPE {UNKOWN, GENERIC, IMAGE, AUDIO, NOTE, MINDMAP, NODE, INLINE_IMAGE, INLINE_ATTACHMENT, TASK, REFRESH_TASK};
	
	/**
	 * Computes the type of resource the given uri is, ex. FILE, WEB, etc.
	 */
	public static URI_TYPE identify(String uri){
		// The scheme prefix is matched case-insensitively. Null, a bare path and every scheme not
		// listed here give UNKOWN.
		return (uri==null)? URI_TYPE.UNKOWN : 
				(uri.toLowerCase().startsWith("file:"))? URI_TYPE.FILE : 
					(uri.toLowerCase().startsWith("content:"))? URI_TYPE.CONTENT : 
						(uri.toLowerCase().startsWith("mailto:"))? URI_TYPE.EMAIL : 
							(uri.toLowerCase().startsWith("http:"))? URI_TYPE.WEB : 
								(uri.toLowerCase().startsWith("https:"))? URI_TYPE.WEB : 
									 URI_TYPE.UNKOWN;
	}
	
	/**
	 * Identifies the datatype of a "file:" uri by its mime type.
	 */
	public static FILE_TYPE identifyFile(String fUri){
		// The type comes only from the file extension through getMimeType. A file: uri with no
		// known MIME type is GENERIC, not UNKOWN.
		return (identify(fUri)!=URI_TYPE.FILE)? FILE_TYPE.UNKOWN : 
			(getMimeType(fUri)!=null &&  getMimeType(fUri).startsWith("image"))? FILE_TYPE.IMAGE : 
				(getMimeType(fUri)!=null && getMimeType(fUri).startsWith("audio"))? FILE_TYPE.AUDIO :
					(getMimeType(fUri) != null && getMimeType(fUri).contains("evvonor"))? FILE_TYPE.MINDMAP :
						FILE_TYPE.GENERIC;
	}
	/**
	 * Identifies the datatype of a "content:" uri by its prefix.
	 */
	public static FILE_TYPE identifyContent(String fUri){
		// Unlike identify(), these prefixes are matched case-sensitively. Each prefix also matches
		// longer paths, so a new prefix that starts like an existing one must go before it.
		return (identify(fUri)!=URI_TYPE.CONTENT)? FILE_TYPE.UNKOWN : 
			(fUri.startsWith("content://media/external/audio"))? FILE_TYPE.AUDIO :
				(fUri.startsWith("content://media/external/image"))? FILE_TYPE.IMAGE :  
					(fUri.startsWith("content://evvonor/note"))? FILE_TYPE.NOTE :
						(fUri.startsWith("content://evvonor/task"))? FILE_TYPE.TASK :
							(fUri.startsWith("content://evvonor/refresh_task"))? FILE_TYPE.REFRESH_TASK :
								(fUri.startsWith("content://net.evvonor/node"))? FILE_TYPE.NODE :
									(fUri.startsWith("content://evvonor/inline_image"))? FILE_TYPE.INLINE_IMAGE :
										(fUri.startsWith("content://evvonor/inline_attachment"))? FILE_TYPE.INLINE_ATTACHMENT :			
											FILE_TYPE.GENERIC;
	}
	/**
	 * Use the full URL to identify the datatype of the target.
	 */
	public static FILE_TYPE identifyUriDatatype(String fUri){
		if(identify(fUri)==URI_TYPE.FILE)
			return identifyFile(fUri);
		else if(identify(fUri)==URI_TYPE.CONTENT)
			return identifyContent(fUri);
		else
			return FILE_TYPE.UNKOWN;
	}

	public static String getUrlId(String fUrl){
		switch(identify(fUrl)){
		case FILE:
			return getFilename(fUrl);
		case EMAIL:
			int mailbit = fUrl.indexOf(":");
			if(mailbit!=-1 && fUrl.length()>mailbit+1)
				return fUrl.substring(mailbit+1);
			else
				return fUrl;
		case CONTENT:
			Uri u = Uri.parse(fUrl);
			// This is null when the uri has no path segments.
			return u.getLastPathSegment();
		}
		return fUrl;
	}
	
	public static String getMimeType(String fUri)
	{
		if(identify(fUri)==URI_TYPE.FILE)
		{
			String extension = getExtension(fUri);
			// With no extension there is no MIME type, so the caller gets null.
			if(extension!=null)
			{
				// special case for our mindmap file extensions
				if( extension.equals("mm") || 
					extension.equals("xmmap") ||
					extension.equals("xmind") ||
					extension.equals("mmap"))
					return "application/evvonor";
				// Unknown extensions give null here.
				return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			}		}
		return null;
	}
	/**
	 * Get the file extension.  It only counts on "content:" and "file:"
	 */
	public static String getExtension(String fUri)
	{
		if(identify(fUri)==URI_TYPE.FILE || identify(fUri)==URI_TYPE.CONTENT)
		{
			int extIndex = fUri.lastIndexOf('.');
			if(extIndex>=0 && extIndex<fUri.length()-1)
				return fUri.substring(extIndex+1).toLowerCase();
		}
		return null;
	}
	/**
	 * 
	 * @param fUri MUST BE AN ABSOLUTE PATH
	 */
	public static String getFilename(String fUri)
	{
		if(identify(fUri)==URI_TYPE.FILE)
		{
			if(fUri.toLowerCase().contains("file://"))
			{
				String filepath = Uri.decode(fUri.substring("file://".length()));
				File f = new File(filepath);
				return f.getName();
			}
			else
			{
				throw new IllegalArgumentException("Need absolute file path..");
			}
		}
		return null;
	}
	/**
	 * Decoded file path of a "file://" uri.
	 */
	public static String getFilepath(String fUri)
	{
		if(identify(fUri)==URI_TYPE.FILE)
		{
			int cut = fUri.toLowerCase().startsWith("file://")? "file://".length() : "file:".length();
			String filepath = Uri.decode(fUri.substring(cut));
			File f = new File(filepath);
			return f.getPath();
		}
		return null;
	}
	/**
	 * Parse out the last ID from a Evvonor Node URI
	 */
	public static String getNodeId(String fUrl){
		Uri u = Uri.parse(fUrl);
		return u.getLastPathSegment();
	}
	/**
	 * convert the pathUri into a path relative to the location of the given resource
	 * @param pathUri the target filepath
	 * @param resource the current resource
	 */
	public static String asRelativePath(String pathUri, ResourceModel resource)
	{
		String fromPath = null;
		if(resource != null && resource.getFile() != null)
		{
			// While a map loads it has no item yet, and its file is the base.
			fromPath = resource.getFile().getPath();
			if(resource.getItem() != null) {
			File f = new File(resource.getFileMeta().getLocation().getPath());
			fromPath = f.getParent();
			if(resource.getItem().getParent() != null)
				fromPath = resource.getItem().getParent().getPath();
			// The base is the item's own path (parent plus item name), not only its directory. A
			// null parent leaves just the name.
			fromPath = (new File(fromPath, resource.getItem().getName())).getPath();
			}
			
			if(fromPath != null && !fromPath.trim().equals("")){
				String target = Freemind.uriToFreemind(pathUri);
				// If this fails, the Freemind form of the target is returned, not the original
				// pathUri.
				try {
					target = ResourceUtils.getRelativePath(target, fromPath, File.separator);
				} catch (Exception e) {
					e.printStackTrace();
				} 
				return target;
			}
		}
		// Without a resource file, the input is returned unchanged.
		return pathUri;
	}
	/**
	 * Androidize a structured file uri by adding a the "file:" prefix
	 * Do not do this for free form file strings
	 */
	public static String androidizeUri(String rPath){
		// Any recognised scheme is left alone. Otherwise the prefix is plain "file:", e.g.
		// "/sdcard/a.mm" becomes "file:/sdcard/a.mm".
		return (identify(rPath)!=URI_TYPE.UNKOWN)? rPath : "file:"+rPath;
	}
	public static boolean supportsMime(PackageManager pm, String mimeType){
		Intent filter = new Intent(Intent.ACTION_VIEW);
		// The placeholder file uri lets filters that require a file scheme match together with the
		// MIME type.
		filter.setDataAndType(Uri.parse("file://test"), mimeType);
		// MATCH_DEFAULT_ONLY keeps only activities that startActivity could pick for this intent.
		List<ResolveInfo> acts  = pm.queryIntentActivities(filter, PackageManager.MATCH_DEFAULT_ONLY);
		return acts.size()>0;
	}
	/**
	 * Checks whether an activity of this application can view the given mime type.
	 * @param context used to get the {@link android.content.pm.PackageManager} and this package name
	 * @param mimeType to test
	 * @return true if one of the matching activities belongs to this application
	 */
	public static boolean supportsInternalMime(Context context, String mimeType){
		PackageManager pm = context.getPackageManager();
		String thisPackageName = context.getApplicationContext().getPackageName();
		Intent filter = new Intent(Intent.ACTION_VIEW);
		filter.setDataAndType(Uri.parse("file://test"), mimeType);
		List<ResolveInfo> acts  = pm.queryIntentActivities(filter, PackageManager.MATCH_DEFAULT_ONLY);
		for(ResolveInfo info : acts){
			if( info.activityInfo.packageName.equals(thisPackageName) )
				return true;
		}
		return false;
	}
}
