package com.prilenex.android.mapping.models;

import com.prilenex.android.manager.uri.FileMeta;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.mapping.file.formats.PrileNexWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * A map file resource: its file, sync state, dates, tags and the zip table of contents used while
 * working on it.
 */
public class ResourceModel implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum FileType { FREEMIND, PRILENEX_XML, PRILENEX_ZIP, XMIND_ZIP, UNKOWN, NONE, XMIND }
	
	// States of a map resource --------------
	/** Map is to be uploaded */
	public final static int UPLOAD = 1;
	/** Map is available for download */
	public final static int DOWNLOAD = 2;
	/** Map is missing */
	public final static int MISSING = 3;
	/** Check pending */
	public final static int CHECKING = 4;
	/** User is not signed in */
	public final static int NOT_SIGNED_IN = 5;
	/** Everything is fine */
	public final static int OK = 0;
	/** Map is waiting to be saved */
	public final static int WAITING = 6;
	/** Map is currently being saved */
	public final static int SAVING = 8;	
	/** Map file failed read or write */
	public final static int FAILED = 9;	
	// States of a map resource --------------
	
	private String name;
	private File file;
	private Long mId = null;			// Id
	private String user;				// User-id
	private Integer revision = null;	// Revision numbering
	/**
	 * Holds one of the int state constants above; the default 0 is OK.
	 */
	private int state;
	private Long mTargetSaveDate = null;
	private Long mLastModOverride = null, mLastModOverrideTarget = null;
	private boolean mDropbox = false;
	private Long mStateLastMod = null;
	private long mDropboxCount = 0;
	private int mSaveCount = 0;
	private String title;
	
	public boolean changed = false;
	private FileMeta fileMeta = null;
	private Meta item = null;
	
	public final List<String> tags = new ArrayList<String>();
	
	public boolean doAutoStyle = false;
	public int prilenexBackgroundColour = 0xFFFFFFFF;
	
	/**
	 * Maps "dir" to the working directory and "length" to the count of ordered documents. Keys
	 * "0", "1", ... map to relative paths. Created lazily by getZipToc or setWorkingDir.
	 */
	private HashMap<String, String> mZipToc = null;
	private ArrayList<String> mZipBlacklist = new ArrayList<String>();

	// CTOR
	public ResourceModel() {
		this.changed = false;
	}

	public ResourceModel(final ResourceModel source) {
		this.set(source);
	}

	public Long getId() {
		return mId;
	}
	public void setId(final Long id) {
		this.mId = id;
	}
	
	public String getUser() {
		return this.user;
	}
	public void setUser(final String user) {
		this.user = user;
	}

	public String getName() {
		return this.name;
	}
	
	public boolean hasName() {
		// A name of only whitespace counts as no name.
		return (this.name != null && this.name.trim().length() > 0);
	}

	public void setName(final String name) {
		this.name = name;
	}

	/**
	 * Returns 0 when there is no file on disk, instead of the -1 that getLastModified gives.
	 */
	public long getDate() {
		return (exists()) ? this.getLastModified() : 0;
	}
	
	/**
	 * Returns the target save date if one is set, otherwise the file date.
	 */
	public long getAuthoritiveDate() {
		return (this.getTargetDate() != null) ? this.getTargetDate() : this.getDate();
	}

	public File getFile() {
		return file;
	}

	public void setFile(final File file) {
		this.file = file;
	}
	
	public Integer getRevision() {
		return this.revision;
	}

	public void setRevision(final Integer revision) {
		this.revision = revision;
	}

	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Copies into this object. File, id, name, target date, toc and overrides overwrite only when
	 * the source value is non-null; otherwise this object keeps its own. Tags are replaced, but
	 * blacklist entries are appended. fileMeta and item are shared references. Title, doAutoStyle,
	 * prilenexBackgroundColour and mStateLastMod are not copied.
	 */
	public void set(final ResourceModel source) {
		this.changed = source.changed;
		
		if (source.getFile() != null)
		{
			final File newFile = new File(source.getFile().getPath());
			this.setFile(newFile);
		}
		if (source.getId() != null)
		{
			final Long mapId = new Long(source.getId());
			this.setId(mapId);
		}
		if (source.getName() != null)
		{
			final String name = new String(source.getName());
			this.setName(name);
		}
		if (source.mTargetSaveDate != null) {
			final Long newDate = new Long(source.getTargetDate());
			this.setTargetFileDate(newDate);
		}
		if (source.mZipToc != null) {
			this.mZipToc = new HashMap<String, String>(source.mZipToc);
		}
		if (source.getLastModOverride() != null) {
			this.setLastModOverride(new Long(source.getLastModOverride()));
		}
		if (source.getLastModOverrideTarget() != null) {
			this.setLastModOverrideTarget(new Long(source.getLastModOverrideTarget()));
		}
		this.setDropbox(source.isDropbox());
		this.setDropboxCount(source.getDropboxCount());
		
		this.setRevision(source.getRevision());
		this.setState(source.getState());
		this.setUser(source.getUser());
		
		this.setTags(source.tags);
		this.setSaveCount(source.getSaveCount());
		this.setFileMeta(source.getFileMeta());
		this.setItem(source.getItem());
		
		this.mZipBlacklist.addAll(source.mZipBlacklist);
	}
	
	/**
	 * 
	 * @return string filename
	 */
	public String getFileName() {
		if (!this.hasFile()) {
			return null;
		}
		return this.file.getName(); 
	}
	
	/**
	 * Requires fileMeta to be set.
	 */
	public FileType getFileType() {
		// Identify kind via path and mime
		return identifyMime(this.fileMeta.getMime(), this.getFileName());
	}

	/**
	 * rename a file
	 * @param name
	 */
	public void rename(final String name) {
		// Requires a file. The rename result is not checked, and the stored File keeps the old
		// path.
		File file = this.getFile();
		File target = new File(file.getParent() + File.separator + name);
		file.renameTo(target);
	}
	
	public void setTentativeOk() {
		this.setState(ResourceModel.OK);
	}
	
	public void setTags(final List<String> tags) {
		this.tags.clear();
		if (tags != null) {
			this.tags.addAll(tags);
		}
	}
	
	/**
	 * Either the mime type or the extension can match, case-insensitively, in the order mmap,
	 * xmmap, mm, xmind. NONE is returned only when both are null. For example, ("text/plain",
	 * "a.MM") gives FREEMIND. XMIND is never returned here.
	 */
	public static FileType identifyMime(final String mimetype, final String filename) {
		FileType result = FileType.UNKOWN;
		
		if (mimetype == null && filename == null) {
			result = FileType.NONE;
		}
		else {
			String ext = "";
			if (filename != null) {
				ext = FilenameUtils.getExtension(filename);
				if (ext == null) ext = "";
			}

			if ("application/mmap".equalsIgnoreCase(mimetype) || "mmap".equalsIgnoreCase(ext)) {
				result = FileType.PRILENEX_ZIP;
			}
			else if ("application/xmmap".equalsIgnoreCase(mimetype) || "xmmap".equalsIgnoreCase(ext)) {
				result = FileType.PRILENEX_XML;
			}
			else if ("application/mm".equalsIgnoreCase(mimetype) || "mm".equalsIgnoreCase(ext)) {
				result = FileType.FREEMIND;
			}
			else if ("application/xmind".equalsIgnoreCase(mimetype) || "xmind".equalsIgnoreCase(ext)) {
				result = FileType.XMIND_ZIP;
			}
		}
		
		return result;
	}
	
	public static FileType identifyFile(final File file) {

		FileType result = FileType.UNKOWN;
		
		if (file == null) {
			return FileType.NONE;
		}
		
		// The name is lowercased, so "A.MMAP" matches. Only this method yields XMIND, for ".xmml".
		String fName = file.getName().toLowerCase();
		if (fName.endsWith(".xmmap")) {		
			result = FileType.PRILENEX_XML;
		}
		else if (fName.endsWith(".mm")) {	
			result = FileType.FREEMIND;
		}
		else if (fName.endsWith(".mmap")) {
			result = FileType.PRILENEX_ZIP;
		}
		else if (fName.endsWith(".xmind")) {
			result = FileType.XMIND_ZIP;
		}
		else if (fName.endsWith(".xmml")) {
			result = FileType.XMIND;
		}
		
		return result;
	}

	public String getWorkingDir() {
		
		String result = null;
		if (this.mZipToc != null && this.mZipToc.containsKey("dir")) {
			result = this.mZipToc.get("dir");
		}
		return result;
	}
	
	public void setWorkingDir(final String dir) {
		// Creating the toc also records a default "dir", which the put below then overwrites.
		if (!this.hasZipToc()) {
			this.createZipToc();
		}
		this.mZipToc.put("dir", dir);
	}
	
	public HashMap<String, String> getZipToc() {
		// Creates the toc and the working directory on first call, so this never returns null.
		if (!this.hasZipToc()) {
			this.createZipToc();
		}
		return this.mZipToc;
	}
	
	public void setZipToc(final HashMap<String, String> toc) {
		this.mZipToc = toc;
	}
	
	public void setTargetFileDate(final Long timestamp) {
		this.mTargetSaveDate = timestamp;
	}
	
	/**
	 * Use this as "File date". It will default to file date when not assigned.
	 * @return target save date
	 */
	public Long getTargetDate() {
		return (this.mTargetSaveDate == null) ? Long.valueOf(this.getDate()) : this.mTargetSaveDate;
	}

	/**
	 * 
	 * @return Returns true if this resource file exists on disk.
	 */
	public boolean exists() {
		return (!this.hasFile()) ? false : this.file.exists();
	}
	
	/**
	 * 
	 * @return true when resource has a file assigned to it
	 */
	public boolean hasFile() {
		return (this.file != null);
	}

	public long getLastModified() {
		// Returns -1 when there is no file on disk. The stored override is returned only while the
		// file still reports the exact time recorded by setLastModified and that time differs from
		// the requested one. For example, a request for 1001 that the filesystem stores as 1000
		// reads back as 1001. Once the file changes again, its real time is used.
		return (!this.exists()) ? -1 : 
		(this.getLastModOverride() != null && this.getLastModOverrideTarget() != null && this.file.lastModified() == this.getLastModOverrideTarget() && this.file.lastModified() != this.getLastModOverride()) ? this.getLastModOverride() : this.file.lastModified();
	}
	
	/**
	 * returns true if the date was set on the file
	 * @param dateOut
	 */
	public boolean setLastModified(final long dateOut) {
		boolean result = false;
		if (!this.exists()) {
			result = false;
		}
		else {
			// The requested date and the time the file then reports are recorded even when
			// setLastModified returns false.
			result = this.file.setLastModified(dateOut);
			this.setLastModOverride(dateOut);
			this.setLastModOverrideTarget(this.file.lastModified());
		}
		return result;
	}

	public void setDropbox(final boolean is) {
		this.mDropbox = is;
	}
	
	public boolean isDropbox() {
		return this.mDropbox;
	}
	
	public Long getLastModOverride() {
		return this.mLastModOverride;
	}
	
	public Long getLastModOverrideTarget() {
		return this.mLastModOverrideTarget;
	}
	
	public void setLastModOverride(final Long override) {
		this.mLastModOverride = override;
	}
	
	public void setLastModOverrideTarget(final Long target) {
		this.mLastModOverrideTarget = target;
		if (this.exists()) {
		}
	}
	
	public ResourceModel duplicate() {
		
		return new ResourceModel(this);
	}

	public Long getStateLastMod() {
		return this.mStateLastMod;
	}
	
	public void setStateLastMod(final Long number) {
		this.mStateLastMod = number;
	}
	
	public boolean hasTag(final String tag) {
		
		return this.tags.contains(tag);
	}

	/**
	 * 
	 * @param findPath
	 * @return the toc key mapped to the given path, or null
	 */
	public String reverseTocLookup(final String findPath) {
		// Linear scan that also checks the "dir" and "length" entries. Every toc value must be
		// non-null. With duplicate values, which matching key is returned depends on HashMap
		// order.
		if (this.hasZipToc()) {
			Iterator<String> itr = this.mZipToc.keySet().iterator();
			while (itr.hasNext()) {
				String key = itr.next();
				if (this.mZipToc.get(key).equals(findPath)) {
					return key;
				}
			}
		}
		return null;
	}
	
	public boolean hasZipToc() {
		
		return (this.mZipToc != null);
	}
	
	private void createZipToc() {
		this.mZipToc = new HashMap<String, String>();
		// mkdir creates only the last path element, and its result is ignored.
		String dir = PrileNexWriter.getWorkingDir(this);
		File dirCreate = new File(dir);
		dirCreate.mkdir();
		this.mZipToc.put("dir", dir);
	}

	/**
	 * Appends under the next index. For example, with "length" at "2" the path is stored under
	 * "2", "length" becomes "3", and "2" is returned. A missing or unparseable length restarts at
	 * 0 and overwrites key "0".
	 */
	public String addZipDocument(final String relativePath) {
		Integer length = 0;
		// Has an "ordered" document list 
		String l = this.getZipToc().get("length");
		if (l != null) {
			try {
				length = new Integer(l);
			} catch(NumberFormatException nfe) {
				// Length is initialized leaving it at default = 0
			}
		}
		this.getZipToc().put(length.toString(), relativePath);
		this.getZipToc().put("length", (++length).toString());
		
		return (--length).toString();
	}
	
	/**
	 * append zip file name for attachment save exclude. 
	 * @param fileName
	 */
	public void blacklistZipFilename(final String fileName) {
		
		this.mZipBlacklist.add(fileName);
	}
	
	public boolean isZipBlacklisted(final String filename) {
		
		boolean result = false;
		if (filename != null) {
			Iterator<String> itr = this.mZipBlacklist.iterator();
			while (itr.hasNext()) {
				String blacklisted = itr.next();
				// Substring match, so blacklisting "img.png" also matches "a/img.png.bak".
				if (filename.contains(blacklisted)) {
					result = true;
					break;
				}
			}
		}
		
		return result;
	}

	public void setDropboxCount(final long count) {
		this.mDropboxCount = count;
	}
	
	public long getDropboxCount() {
		return this.mDropboxCount;
	}

	public int getSaveCount() {
		return mSaveCount;
	}

	public void setSaveCount(int saveCount) {
		this.mSaveCount = saveCount;
	} 
	
	public FileMeta getFileMeta() {
		return fileMeta;
	}

	public void setFileMeta(final FileMeta fileMeta) {
		this.fileMeta = fileMeta;
	}

	public Meta getItem() {
		return item;
	}

	public void setItem(final Meta item) {
		this.item = item;
	}

	public String getWorkingTempDir() {
		
		// Sets a default working directory first if none is recorded.
		if (this.getWorkingDir() == null) {
			String path = PrileNexWriter.getWorkingDir(this);
			this.setWorkingDir(path);
		}
		final File workingTemp = new File(this.getWorkingDir(), File.separator  + "tmp");
		// mkdirs also creates missing parent directories.
		if (!workingTemp.exists())
			workingTemp.mkdirs();
		return workingTemp.getPath();
	}
	
	/**
	 * assign a temporary file <tt>tmpPath</tt> to this resource.
	 * The File will be moved within an dedicated <code>tmp</code>
	 * folder within the working directory.
	 * 
	 * @param tmpPath
	 * @return the file within the resource directory, or the original file if it could not be copied.
	 */
	public File assignTemporaryFile(final String tmpPath) {
		// Moves the file into the working tmp directory, keeping its name. When the rename fails,
		// for example across filesystems, the content is copied and the source deleted.
		final String path = this.getWorkingTempDir();

		// First try a move operation
		File in = new File(tmpPath);
		File out = new File(path, in.getName());
		boolean result = in.renameTo(out);

		// If the move fails, copy the content and delete the original
		if (!result) {
			InputStream is = null;
			OutputStream os = null;
			try {
				is = new FileInputStream(new File(tmpPath));
				os = new FileOutputStream(out);
				IOUtils.copy(is, os);
				result = true;
			}
			catch(FileNotFoundException fnfe) {
				fnfe.printStackTrace();
			} 
			catch(IOException ioe) {
				ioe.printStackTrace();
			}
			finally {
				IOUtils.closeQuietly(is);
				IOUtils.closeQuietly(os);
			}

			if (result) {
				in.delete();
			} else {
				out.delete();
				out = in;
			}
		}
		return out;
	}

	/**
	 * sets the "inner" title of the resource
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * gets the "inner" title of the resource
	 * 
	 * @return title as string or if not set <tt>null</tt>
	 */
	public String getTitle() {
		return this.title;
	}
	
	/**
	 * check if resource was modified (needs possibly save)
	 * 
	 * @return <tt>true</tt> if modified (save needed) otherwise <tt>false</tt> 
	 */
	public boolean wasModified() {
		// True once the save counter is positive.
		return this.getSaveCount() > 0;
	}
}
