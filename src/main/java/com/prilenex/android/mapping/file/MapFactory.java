/*
 * Opens mind-map files in several formats and writes them back on a background thread. The reader
 * is picked from the MIME type, the file extension or the resource's file type. Saves are tracked
 * per file path in shared static state. A save requested while its path is already being written
 * is parked in a queue keyed by path. Clearing a path's saving mark, after success or failure,
 * starts one parked save and retries pending working-directory deletions. Every static method that
 * touches the flags or queues synchronizes on the class.
 */
package com.prilenex.android.mapping.file;

import android.content.Context;
import android.net.Uri;

import com.prilenex.android.manager.uri.FileMeta;
import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.file.formats.Freemind;
import com.prilenex.android.mapping.file.formats.PrileNexReader;
import com.prilenex.android.mapping.file.formats.PrileNexWriter;
import com.prilenex.android.mapping.file.formats.XMindReader;
import com.prilenex.android.mapping.file.formats.XMindWriter;
import com.prilenex.android.mapping.models.MapModel;
import com.prilenex.android.mapping.models.ResourceModel;
import com.prilenex.android.util.Logger;
import org.w3c.dom.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

public class MapFactory {
	protected static final String TAG = "MapFactory";

	public static interface OnSaveCallback {
		public abstract void onSaveFailed();

		public abstract void onSaveComplete();
	}

	/**
	 * File paths with a save in progress; a path is added when a save starts and removed when it
	 * ends.
	 */
	private static Set<String> mSaving = new HashSet<String>();
	/**
	 * Parked saves keyed by file path, so a later request for the same path replaces the earlier
	 * one and only the newest is written.
	 */
	private static Map<String, SaveJob> mSaveQueue = new HashMap<String, SaveJob>();
	/**
	 * Resources waiting for their working directory to be deleted, keyed by that directory's path.
	 */
	private static Map<String, ResourceModel> mDeleteQueue = new HashMap<String, ResourceModel>();

	private Freemind freemind;
	private PrileNexReader prilenex;
	private XMindReader xmind;

	/**
	 * Each instance keeps its own readers, which the instance methods reuse instead of creating
	 * new ones per call.
	 */
	public MapFactory() {
		super();
		this.freemind = new Freemind();
		this.prilenex = new PrileNexReader();
		this.xmind = new XMindReader();

	}
	/***
	 * Create a ResourceModel for the given path and mimetype and open it with the reader matching the mime type
	 * or file extension.
	 */
	public static MapModel openMap(Uri path, String mime, String authority) {

		MapModel model = null;
		ResourceModel res = new ResourceModel();
		res.setFile(new File(path.getPath()));
		FileMeta meta = new FileMeta(path, mime);
		meta.setAuthority(authority);
		res.setFileMeta(meta);

		// A format matches on either the MIME type or the extension, so mime
		// "application/octet-stream" with file "a.mm" still takes the Freemind branch.
		String extension = FilenameUtils.getExtension(res.getFile().getName());
		if ("application/mmap".equalsIgnoreCase(mime) || "mmap".equalsIgnoreCase(extension)) {
			// Unpacking fills the zip table of contents, whose "dir" and "document" entries are
			// joined to locate the document inside the unpacked archive.
			PrileNexWriter.unpackageMap(res);
			String documentPath = res.getZipToc().get("dir") + res.getZipToc().get("document");
			try {
				File document = new File(documentPath);
				model = new PrileNexReader().openMap(document, res, false);
				model.resource = res;
			} catch (Exception e) {
				Logger.log(TAG, "Exception", e);
				// Read failures here are rethrown unchecked, whereas the XMind branch below logs
				// them and returns null.
				throw new RuntimeException(e);
			}
		} else if ("application/xmmap".equalsIgnoreCase(mime) || "xmmap".equalsIgnoreCase(extension)) {
			try {
				model = new PrileNexReader().openMap(res, false);
				model.resource = res;
			} catch (Exception e) {
				Logger.log(TAG, "Exception", e);
				throw new RuntimeException(e);
			}
		} else if ("application/mm".equalsIgnoreCase(mime) || "mm".equalsIgnoreCase(extension)) {
			Freemind freemind = new Freemind();
			model = freemind.openMap(res);
			model.resource = res;
		} else if ("application/xmind".equalsIgnoreCase(mime) || "xmind".equalsIgnoreCase(extension)){
			XMindWriter.unpackageMap(res);
			String documentPath = res.getZipToc().get("dir") + res.getZipToc().get("document");
			File file = new File(documentPath);
			XMindReader reader = new XMindReader();
			try {

				model = reader.openMap(file, res, false);
				model.resource = res;
			} catch (Exception e) {
				e.printStackTrace();
				model = null;
			}
		}else {
			// Any combination not matched above is rejected, so callers never receive a null model
			// for an unknown type.
			throw new IllegalArgumentException("Unsupported mime type: " + mime);
		}
		return model;
	}

	public MapModel openMap(ResourceModel rModel) {
		MapModel model = null;
		try {

			// Unlike the static overload, this dispatches on the resource's own file type, and any
			// exception is logged and yields null.
			switch (rModel.getFileType()) {
			case PRILENEX_XML:
				model = prilenex.openMap(rModel, false);
				break;
			case FREEMIND:
				model = freemind.openMap(rModel);
				break;
			case XMIND_ZIP:
				// Zipped formats must be unpacked first so that the zip table of contents can
				// supply the document path.
				XMindWriter.unpackageMap(rModel);
				String p = rModel.getZipToc().get("dir") + rModel.getZipToc().get("document");
				 File file = new File(p);

				model = xmind.openMap(file, rModel, false);
				break;
			case PRILENEX_ZIP:
				PrileNexWriter.unpackageMap(rModel);
				String path = rModel.getZipToc().get("dir") + rModel.getZipToc().get("document");
				file = new File(path);
				model = prilenex.openMap(file, rModel, false);
				break;
			case XMIND:
				 // Plain XMind passes no document file and relies on the reader to use the
				 // resource itself.
				 model = xmind.openMap(null, rModel, false);
				break;

			default:
				model = freemind.openMap(rModel);
				break;
			}
		} catch (Exception e) {
			Logger.log(TAG, "Exception", e);
			e.printStackTrace();
		}
		return model;
	}

	/**
	 * Returns null while the resource is being saved, so a half-written file is never peeked at.
	 */
	public MapModel getHeader(ResourceModel rModel) {
		MapModel model = null;
		if (!isSaving(rModel)) {
			switch (rModel.getFileType()) {
			case PRILENEX_ZIP:
				try {
                    // Tries the cheap peek into the zip first; on success it returns immediately
                    // and skips the fall-through.
                    model = prilenex.peekZip(rModel);
                    return model;
                } catch (Exception e) {
                    Logger.log(TAG, "Exception", e);
                }
				// falls through to reading the plain document header
			case PRILENEX_XML:
				try {
					// Passing true asks the reader for a header-only read instead of the full map.
					model = prilenex.openMap(rModel, true);
				} catch (Exception e) {
					Logger.log(TAG, "Exception", e);
					e.printStackTrace();
				}
				break;
			case FREEMIND:
				model = freemind.getHeader(rModel);
				break;

			// XMind and other types have no header reader here and yield null.
			default:
				break;
			}
		}
		return model;
	}

	public MapModel readMap(Document mapDoc, boolean peek, ResourceModel res) {
		return freemind.readMap(mapDoc, peek, res);
	}

	/**
	 * @param onAfter
	 *            {@link Runnable} to perform after save
	 */
	public static boolean saveMap(final MapModel mapModel, final File file, String mime, final Context context,
			final Runnable onAfter, final OnSaveCallback onSaveCallback) {
		// A save already running for this path is not interrupted; the request is parked and
		// written after it, and the call still reports true.
		if (isSaving(mapModel.resource)) {
			SaveJob job = new SaveJob(mapModel, file, context, onAfter, onSaveCallback);
			addToSaveQueue(job);
			return true;
		} else {
			setSaving(mapModel.resource, true);
		}
		Logger.log("SaveMap", "Save map:" + file.getPath());
		try {
			// The file type comes from the given MIME type and the target file name, not from the
			// resource's stored type.
			ResourceModel.FileType fType = ResourceModel.identifyMime(mime, file.getName());
			final Runnable payload;
			switch (fType) {
			case PRILENEX_ZIP:
			{
				payload = new Runnable() {
					@Override
					public void run() {
						PrileNexWriter mjw = new PrileNexWriter();
						try {
							mjw.packageMap(mapModel, file, context);
						} catch (SaveFailedException e1) {
							// Wrapped unchecked so it escapes the thread and reaches the thread
							// group's handler below, which reports the failure.
							throw new RuntimeException();
						}
					}
				};
				break;
			}
			case PRILENEX_XML:  // prilenex
			{
				// The stream is opened on the calling thread, so a failure to open it lands in the
				// outer catch, which clears the saving mark and reports failure.
				final FileOutputStream foStream = new FileOutputStream(file);
				payload = new Runnable(){
					@Override
					public void run() {
						PrileNexWriter mjw = new PrileNexWriter();
						mjw.writeMap(mapModel,foStream, context);
						closeStream(foStream);
					}
				};
				break;
			}
			case XMIND:
			case XMIND_ZIP:
			{
				payload = new Runnable(){
					@Override
					public void run() {
						XMindWriter.packageMap(mapModel, file, context);
					}
				};
				break;
			}
			case FREEMIND: // freemind
			{
				final FileOutputStream foStream = new FileOutputStream(file);
				payload = new Runnable(){
					@Override
					public void run() {
						Freemind.saveMap(mapModel, foStream);
						closeStream(foStream);
					}
				};
				break;
			}

			default:
				throw new RuntimeException("SaveMap : Unkown file type:" + mime);
			}
			// Runs on the background thread: it names the resource after the first floating node's
			// text, writes, runs onAfter, then clears the saving mark, which starts the next
			// parked save.
			Runnable saveTask = new Runnable() {
				@Override
				public void run() {
					final ResourceModel rModel = mapModel.resource;
					String title = mapModel.floatingNodes.get(0).getText();
					rModel.setName(title);
					payload.run();
					if (onAfter != null) {
						onAfter.run();
					}
					setSaving(rModel, false);
				}
			};
			// Any exception escaping the save thread, including one thrown by onAfter, ends up
			// here, so the saving mark is still cleared and the callback is told.
			ThreadGroup tg = new ThreadGroup("mjfa1_tg") {
				@Override
				public void uncaughtException(Thread t, Throwable e) {
					Logger.log("ThreadException Catcher", "Caught save exception", e);
					setSaving(mapModel.resource, false);
					onSaveCallback.onSaveFailed();
				}

			};
			// Requests a 65536-byte stack for the writer thread; the platform may treat this size
			// as a hint only.
			Thread saveThread = new Thread(tg, saveTask, "mjfa1", 65536);
			saveThread.start();

		} catch (Exception e) {
			Logger.log(TAG, "Exception", e);
			e.printStackTrace();
			setSaving(mapModel.resource, false);
			onSaveCallback.onSaveFailed();
		}
		return true;
	}

	/**
	 * After this, instance reads that use prilenex or freemind fail.
	 */
	public void panic() {
		prilenex = null;
		freemind = null;
	}

	/**
	 * Asks the OS to sync the file to disk and ignores a failed sync, then flushes; the finally
	 * block always closes the stream.
	 */
	private static void closeStream(FileOutputStream foStream) {
		try {
			try{
				foStream.getFD().sync();
			}catch(IOException e){}
			foStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				foStream.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Only one parked save is started per call; the next one starts when that save in turn clears
	 * its saving mark.
	 */
	private static void onPostSave(ResourceModel resource) {
		dispatchSaveQueue();
		dispatchDeleteQueue();
		resource.setState(0);
	}

	public static synchronized boolean isSaving(ResourceModel resource) {
		if (resource != null && resource.getFile() != null) {
			return mSaving.contains(resource.getFile().getPath());
		} else {
			return false;
		}
	}

	/**
	 * A null resource or a resource without a file is reported by throwing rather than by
	 * returning false.
	 */
	public static synchronized boolean isInSaveQueue(ResourceModel resource) throws FileNotFoundException {
		if(resource == null){
			throw new FileNotFoundException();
		}
		if(resource.getFile() == null) {
			throw new FileNotFoundException();
		} else {
			return mSaveQueue.containsKey(resource.getFile().getPath());
		}
	}

	/**
	 * Null resources or resources without a file are ignored. Clearing the mark also triggers
	 * onPostSave, so every path that ends a save starts the queue dispatch from here.
	 */
	public static synchronized void setSaving(ResourceModel resource, boolean saving) {
		if (resource != null && resource.getFile() != null) {
			String path = resource.getFile().getPath();
			if (saving) {
				if (!mSaving.contains(path)) {
					mSaving.add(path);
				}
				resource.setState(8);
			} else {
				if (mSaving.contains(path)) {
					mSaving.remove(path);
				}
				onPostSave(resource);
			}
		}
	}

	public static synchronized void addToSaveQueue(SaveJob job) {
		if (job != null) {
			ResourceModel resource = job.getMap().resource;
			if (resource != null && resource.getFile() != null) {
				String path = resource.getFile().getPath();
				mSaveQueue.put(path, job);
			}
		}
	}

	public static synchronized void removeFromSaveQueue(SaveJob job) {
		if (job != null) {
			ResourceModel resource = job.getMap().resource;
			if (resource != null && resource.getFile() != null) {
				String path = resource.getFile().getPath();
				mSaveQueue.remove(path);
			}
		}
	}

	/**
	 * Only the first key in the map's iteration order is taken, and HashMap gives no order, so
	 * parked saves do not run first-in first-out.
	 */
	private static synchronized boolean dispatchSaveQueue() {
		if (mSaveQueue.size() > 0) {
			Iterator<String> iterator = mSaveQueue.keySet().iterator();
			if (iterator.hasNext()) {
				String k = iterator.next();
				SaveJob job = mSaveQueue.get(k);
				removeFromSaveQueue(job);
				// The job stores no MIME type, so the type is read again from the resource's file
				// metadata.
				MapFactory.saveMap(job.getMap(), job.getFile(), job.getMap().resource.getFileMeta().getMime(),
						job.getContext(), job.getOnAfter(), job.getOnSaveCallback());
				return true;
			}
		}
		return false;
	}

	/**
	 * The deletion is tried at once and stays queued if the resource is still saving or has a save
	 * parked.
	 */
	public static synchronized void addToDeleteQueue(ResourceModel resource) {
		if (resource != null && resource.getWorkingDir() != null) {
			String path = resource.getWorkingDir();
			mDeleteQueue.put(path, resource);
			dispatchDeleteQueue();
		}
	}

	private static synchronized void dispatchDeleteQueue() {
		ResourceModel resource;
		ArrayList<String> deleted = new ArrayList<String>();
		for (String k : mDeleteQueue.keySet()) {
			resource = mDeleteQueue.get(k);
			try {
				// An exception here, such as one from a resource without a file, is caught, and
				// that entry stays queued for the next attempt.
				if (!isSaving(resource) && !isInSaveQueue(resource)) {
					if(resource.getFile() != null) {
						Uri location = Uri.fromFile(resource.getFile());
						// Drops the cached map keyed by the file's URI string before its working
						// directory is removed.
						if(App.mapCache.containsKey(location.toString())) {
							App.mapCache.remove(location.toString());
						}
					}
					deleteWorkingDir(resource);
					deleted.add(k);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Keys are removed after the loop because removing them while iterating over the key set
		// would throw ConcurrentModificationException.
		for (String k : deleted) {
			mDeleteQueue.remove(k);
		}
	}

	private static void safeDelete(String dir) {
		// A directory is deleted only if its path contains "~"; any other path is silently left in
		// place.
		if (dir != null && dir.contains("~")) {
			FileIO.deleteDir(new File(dir));
		}
	}

	public static void deleteWorkingDir(ResourceModel resource) {
		// A resource without a file is skipped even if it has a working directory.
		if (resource != null && resource.getFile() != null && resource.getWorkingDir() != null) {
			safeDelete(resource.getWorkingDir());
		}
	}

	/**
	 * Holds the arguments of a parked saveMap call so that dispatchSaveQueue can replay it later.
	 */
	private static class SaveJob {
		private final MapModel mMapModel;
		private final File mFile;
		private final Context mContext;
		private final Runnable mOnAfter;
		private final OnSaveCallback mOnSaveCallback;

		public SaveJob(MapModel mapModel, File file, Context context, Runnable onAfter, OnSaveCallback onSaveCallback) {
			super();
			mMapModel = mapModel;
			mFile = file;
			mContext = context;
			mOnAfter = onAfter;
			mOnSaveCallback = onSaveCallback;
		}

		public MapModel getMap() {
			return mMapModel;
		}

		public File getFile() {
			return mFile;
		}

		public Context getContext() {
			return mContext;
		}

		public Runnable getOnAfter() {
			return mOnAfter;
		}

		public OnSaveCallback getOnSaveCallback() {
			return mOnSaveCallback;
		}
	}
}
