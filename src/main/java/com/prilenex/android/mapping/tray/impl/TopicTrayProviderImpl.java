/*
 * Implements the "topic" tray, which saves map nodes as standalone map files with a rendered PNG
 * and lets them be dragged back into a map. persist(thing, node) does the saving: it copies the
 * node into a fresh map on a worker thread, writes the preview, saves the map, and then records
 * the item and shows it in the tray from the UI thread. For a drag, getDragCallback hands out an
 * AttachMapCallback. Its onStartDragging puts the generic preview on the node as a topic image,
 * and onNodeAttached reopens the saved map and copies its root into the target node. remove and
 * onDragSuccess delete both files and the persistence row.
 */
package com.prilenex.android.mapping.tray.impl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.Toast;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.MapRenderer;
import com.prilenex.android.mapping.activities.MapActivity;
import com.prilenex.android.mapping.file.MapFactory;
import com.prilenex.android.mapping.models.MapModel;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.models.ResourceModel;
import com.prilenex.android.mapping.tray.MentalUi;
import com.prilenex.android.mapping.tray.TopicTrayProvider;
import com.prilenex.android.mapping.tray.TrayActivityBridge;
import com.prilenex.android.mapping.tray.TrayDragResultCallback;
import com.prilenex.android.mapping.tray.TrayPersistance;
import com.prilenex.android.mapping.tray.TrayProvider;
import com.prilenex.android.mapping.tray.TrayThing;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import net.evvonor.R;

import org.apache.commons.io.IOUtils;

public class TopicTrayProviderImpl implements TopicTrayProvider {
	/**
	 * Key for this provider: getThings filters stored rows by it, the drophint URL is built from
	 * it, and the drag image is written to a file named after it.
	 */
	public static final String scheme = "topic";
	
	private final TrayActivityBridge activityBridge;
	private final Activity activity;
	private final TrayPersistance persistence;
	private final MentalUi mentalUi;
	/**
	 * Keyed by item URL. Because UriBitmapCache holds a static map, entries are shared with every
	 * other instance, and the class offers no way to remove them.
	 */
	private final UriBitmapCache previewCache;

	public TopicTrayProviderImpl(TrayPersistance persistence, TrayActivityBridge activityBridge, MentalUi mentalUi) {
		this.activityBridge = activityBridge;
		// The activity is read once here; getPreview takes its resources from this reference, not
		// from the bridge.
		activity = activityBridge.getActivity();
		this.persistence = persistence;
		this.mentalUi = mentalUi;
		this.previewCache = new UriBitmapCache();
	}

	@Override 
	public String getScheme() {
		return scheme;
	}
	
	@Override
	public void acquire(AcquireParameters parameters, AcquireCallback callback) {
		// Shows only a short hint toast; it neither creates an item nor calls the callback.
		Toast.makeText(getActivityBridge().getActivity(), R.string.temp_topic_provider_drag, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void remove(TrayThing item){
		// Both the data and the preview URI must be set, as persist(thing, node) does; a null URI
		// fails here. A failed delete is ignored, and the row is removed anyway.
		File f = new File(item.getData().getPath());
		File f2 = new File(item.getPreview().getPath());
		
		if (f.exists()) f.delete();
		if (f2.exists()) f2.delete();
		persistence.remove(item);
	}
	
	@Override
	public TrayThing getThing(Uri id) {
		 return null;
	}

	@Override
	public List<? extends TrayThing> getAllTheThings() {
		return persistence.getThings(getScheme());
	}

	@Override
	public Drawable getIcon(Context context) {
		return context.getResources().getDrawable(R.drawable.provider_topic);
	}

	@Override 
	public void onDragSuccess(TrayThing draggable) {
		// Removes the dragged item the same way as remove: both backing files and its persistence
		// row.
		remove(draggable);
	}

	@Override
	public Bitmap getDrophint() {
		TrayThing status = new TrayThingImpl(Uri.parse(String.format("%s://drophint", getScheme())),
				null, null, getScheme());
		return getPreview(status);
	}
	
	@Override
	public Bitmap getPreview(TrayThing draggable) {
		// The tile never depends on the item's content: each URL gets the same drawable on a
		// gradient, framed, and the result is cached so each URL is rendered once.
		Bitmap bitmap = previewCache.getPreview(draggable.getUrl());
		if (bitmap == null) {
			BitmapDrawable bmpDrawable = (BitmapDrawable)activity.getResources().getDrawable(R.drawable.tray_topic_provider_content);
						
			// The square canvas is 64 dp, converted to pixels by App.dpiScale.
			Bitmap iconBitmap = Bitmap.createBitmap(App.dpiScale(64), App.dpiScale(64), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(iconBitmap);
			Rect src = new Rect(0, 0, bmpDrawable.getBitmap().getWidth(), bmpDrawable.getBitmap().getHeight());
			Rect dst = new Rect(0, 0, iconBitmap.getWidth(), iconBitmap.getHeight());
			
			// If the drawable is smaller in either dimension, it is drawn unscaled and centred;
			// otherwise dst keeps the full canvas and the drawable is scaled to fill it. Example:
			// a 48x40 bitmap on a 64x64 canvas gives diffX 8 and diffY 12, so dst becomes
			// (8,12)-(56,52).
			if (bmpDrawable.getBitmap().getWidth() < iconBitmap.getWidth() ||
				bmpDrawable.getBitmap().getHeight() < iconBitmap.getHeight()) {
				int diffX = (iconBitmap.getWidth() - bmpDrawable.getBitmap().getWidth()) / 2;
				int diffY = (iconBitmap.getHeight() - bmpDrawable.getBitmap().getHeight()) / 2;
				
				dst = new Rect(0, 0, bmpDrawable.getBitmap().getWidth(), bmpDrawable.getBitmap().getHeight());
				dst.offsetTo(diffX, diffY);
			}
			
			Paint p = new Paint();
			// The two-colour gradient runs along the diagonal of dst and is clamped outside it;
			// drawPaint fills the whole canvas with it behind the icon.
			Shader shader = new LinearGradient(0.0f, 0.0f, 0.0f + dst.width(), 0.0f + dst.height(), new int[]{0xffcecedd, 0xffaaaabb}, (float[])null, Shader.TileMode.CLAMP);
			p.setShader(shader);
			c.drawPaint(p);
			c.drawBitmap(bmpDrawable.getBitmap(), src, dst, new Paint());

			// The framed result has the same size as the canvas, so the tile stays at 64 dp.
			bitmap = TrayHelper.createFramedPreview(iconBitmap, iconBitmap.getWidth(), iconBitmap.getHeight());

			previewCache.cachePreview(draggable.getUrl(), bitmap);
		}
		return bitmap;
	}
	
	@Override
	public TrayDragResultCallback getDragCallback(TrayThing item, MentalUi mentalUi) {
		return new AttachMapCallback(this, mentalUi, item);
	}
	
	/**
	 * Serializable so it can be stored with its item. provider and mentalUi are transient, so
	 * after deserialization setDependencies must be called before any callback runs, or they are
	 * null.
	 */
	private static class AttachMapCallback implements Serializable, TrayDragResultCallback {
		private static final long serialVersionUID = 2912359975616676034L;
		
		private transient TrayProvider provider = null; // dont go serializing this
		private transient MentalUi mentalUi = null;
		private TrayThing item;
		
		public AttachMapCallback(TrayProvider provider, MentalUi mentalUi, TrayThing item) {
			this.item = item;
			setDependencies(provider, mentalUi);
		}
		
		@Override
		public void setDependencies(TrayProvider provider, MentalUi mentalUi) {
			this.provider = provider;
			this.mentalUi = mentalUi;
		}
		
		@Override
		public void onNodeAttached(NodeModel node, MapModel map) {
			// node.copy overwrites the node's geometry, so the drop position is saved here and
			// restored after the copy.
			Rect r = new Rect(node.absBounds);
			
			// persist(thing, node) adds the saved node as the only floating node of a fresh map,
			// so index 0 is expected to be that node in the reopened file.
			MapModel m = MapFactory.openMap(item.getData(), "application/mmap", "local");
			m.dirtyAllNodes();
			
			m.floatingNodes.get(0).flattenSubnodes();
			NodeModel root = m.floatingNodes.get(0);
			
			// The root is imported into the target map before node.copy reads it.
			map.importNode(root, true);
			
			node.copy(root, map);
			node.absBounds = r;
			node.graphic.resize();
			node.graphic.invalidate();
			
			// After copying, the node's direction is set from its dock, and only then is the UI
			// told the drag succeeded.
			node.setDirection(node.dock.direction);
			
			mentalUi.onTrayDragSuccess(item);
		}
		
		@Override
		public void onAttachFailed() {
			mentalUi.onTrayDragFailed(item);
		}
		
		@Override
		public void onStartDragging(NodeModel node, MapModel map) {
			// The bridge's activity must be a MapActivity, or this cast throws ClassCastException.
			MapActivity activity = (MapActivity)provider.getActivityBridge().getActivity();
			Bitmap previewBitmap = provider.getPreview(item);
			
			// Every drag writes to the same "topic.png" in the public temp directory, overwriting
			// the previous one.
			File dstPath = new File(App.getPublicTempPath(), provider.getScheme()+".png");
			try {
				previewBitmap.compress(Bitmap.CompressFormat.PNG, 75, new FileOutputStream(dstPath));
				TrayHelper.applyTopicImage(activity, node, Uri.fromFile(dstPath), false);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			// The bounds are shifted by (-50, -20) after the image has been applied.
			node.absBounds.offset(-50, -20);
		}
	}

	@Override
	public void persist(TrayThing draggable) {
		persistence.persist(draggable);
	}

	@Override
	public TrayActivityBridge getActivityBridge() {
		return activityBridge;
	}

	@Override
	public boolean isSupported(Context context) {
		return true;
	}

	@Override
	public boolean isTrayThingValid(TrayThing item) {
		// An item is valid only while both its map file and its preview PNG exist on disk.
		File f = new File(item.getData().getPath());		
		File f2 = new File(item.getPreview().getPath());
		
		if (f.exists() && f2.exists()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String getPreviewMimeType(TrayThing draggable) {
		return "image/*";
	}
	
	@Override
	public void persist(final TrayThing thing, final NodeModel node) {
		// One random UUID names both files, so the map (private temp) and its preview (public
		// temp) share a base name.
		final UUID uuid = UUID.randomUUID();
		final File saveFile = new File(App.getPrivateTempPath(), uuid.toString() + ".mmap");
		final File savePreview = new File(App.getPublicTempPath(), uuid.toString() + ".png");

		// store new values in data and preview automatically and invisible
		thing.setData(Uri.fromFile(saveFile));
		thing.setPreview(Uri.fromFile(savePreview));
		
		// The resource points at the future map file; the map is still empty here and is filled by
		// generatePreview on the worker thread.
		ResourceModel resource = new ResourceModel();
		resource.setFile(saveFile);
		
		final MapModel map = new MapModel(resource);
		
		// The item is marked as processing before the thread starts; the mark is cleared only in
		// the UI-thread runnable after saveMap runs it.
		mentalUi.addProcessing(thing);
		
		final Runnable saveMap = new Runnable() {
			@Override
			public void run() {
				// This callback ignores both outcomes; the follow-up work lives in the Runnable
				// passed to saveMap.
				final MapFactory.OnSaveCallback saveCallback = new MapFactory.OnSaveCallback() {
					@Override
					public void onSaveFailed() { }
					
					@Override
					public void onSaveComplete() { }
				};

				MapFactory.saveMap(map, resource.getFile(), "application/mmap", activityBridge.getActivity(),
					new Runnable() {
						@Override
						public void run() {
							Runnable r = new Runnable() {
								@Override
								public void run() {
									// Runs on the UI thread through runOnUiThread. The row is
									// stored before the item is added to the tray.
									persistence.persist(thing);
									mentalUi.removeProcessing(thing);
									mentalUi.addTrayThing(thing, true);
								}
							};
							
							activityBridge.getActivity().runOnUiThread(r);
						}
					}, saveCallback);
			}
		};
				
		Runnable generatePreview = new Runnable() {
			@Override
			public void run() {
				// A copy of the node with dock and parent cleared, so it becomes a top-level
				// floating node of the new map.
				NodeModel importNode = new NodeModel(node, map);
				importNode.dock = null;
				importNode.parentNode = null;
				
				map.importNode(importNode, true);
				map.floatingNodes.add(importNode);
				
				map.dirtyAllNodes();
				importNode.absBounds.setEmpty();
				
				Bitmap previewBitmap = MapRenderer.renderMap(map, 1600);

				OutputStream fileOutputStream = null;
				try {
					fileOutputStream = new FileOutputStream(savePreview);
					// Android ignores the quality value for PNG, which is lossless.
					previewBitmap.compress(Bitmap.CompressFormat.PNG, 75, fileOutputStream);
				} catch (FileNotFoundException e) {
					// If the file cannot be opened, the map is still saved, but with no preview
					// file, so isTrayThingValid later returns false for the item.
					e.printStackTrace();
				} finally {
					IOUtils.closeQuietly(fileOutputStream);
				}
				
				// The map is saved on the same worker thread after the preview is written, so the
				// preview exists before the row is persisted.
				saveMap.run();
			}
		};
		
		// A new thread is started on each call, and persist returns at once.
		new Thread(generatePreview).start();
	}
	
}
