/*
 * Static helpers for the tray: loading drawables, building framed preview tiles, reading photo
 * orientation, applying a topic image to a node, and checking images. createFramedPreview combines
 * createShinePath and createShinePaint. It crops the source into a rounded rectangle, lays a
 * translucent shine over it, and draws the result on a white rounded card with a drop shadow.
 * applyTopicImage runs two commands through the activity's command controller, style first, then
 * image.
 */
package com.prilenex.android.mapping.tray.impl;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore.Images;

import com.prilenex.android.mapping.activities.MapActivity;
import com.prilenex.android.mapping.command.StyleCommand;
import com.prilenex.android.mapping.command.TopicImageCommand;
import com.prilenex.android.mapping.models.ImageLoader;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.models.NodeStyle;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class TrayHelper {

	public static Drawable getDrawable(Uri fileData) {
		InputStream ims = null;
        try {
        	// Only the URI's path is read, so the URI must point to a local file. A missing file
        	// becomes a RuntimeException, and the stream is always closed.
        	ims = new FileInputStream(fileData.getPath());
        	return Drawable.createFromStream(ims, "test");
        } catch (FileNotFoundException e) {
        	e.printStackTrace(); 
        	throw new RuntimeException();
        } finally {
        	IOUtils.closeQuietly(ims);
        }
	}
	
	public static Drawable getDrawable(Bitmap bitmap, Context context) {
		return new BitmapDrawable(context.getResources(), bitmap);
	}
	
	public static Bitmap createFramedPreview(Bitmap previewSrc, int trayWidth, int trayHeight) {
		// The clip area is 10 px smaller than the source. Drawing the source at (-5, -5) trims 5
		// px from each edge; for example, 64x64 becomes 54x54.
		Rect dst = new Rect(0, 0, previewSrc.getWidth()-10, previewSrc.getHeight()-10);
		Bitmap clipped = Bitmap.createBitmap(dst.width(), dst.height(), Bitmap.Config.ARGB_8888);
		Canvas clipCanvas = new Canvas(clipped);
		
		RectF rect = new RectF(dst);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(0xffff0000);
		clipCanvas.drawRoundRect(rect, 8, 8, p);
		
		Paint p1 = new Paint(Paint.ANTI_ALIAS_FLAG);
		// SRC_IN keeps source pixels only where the red round rectangle was drawn, so the corners
		// become transparent with radius 8.
		p1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		clipCanvas.drawBitmap(previewSrc, -5, -5, p1);
		clipCanvas.drawPath(createShinePath(previewSrc.getWidth(), previewSrc.getHeight()), 
				createShinePaint(previewSrc.getWidth(), previewSrc.getHeight()));

		Paint p2 = new Paint();
		p2.setColor(0xffffffff);
		// The white card is drawn first with a grey shadow offset by (4, 4) and blurred by 3, so
		// the shadow shows at the bottom right.
		p2.setShadowLayer(3, 4, 4, 0xffbfbfbf);
		
		Bitmap preview = Bitmap.createBitmap(trayWidth, trayHeight, Bitmap.Config.ARGB_8888);
		Canvas previewCanvas = new Canvas(preview);
		previewCanvas.drawRoundRect(rect, 8, 8, p2);
		
		// The shadow is turned off before the clipped image goes on top, so the image gets no
		// second shadow.
		p2.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
		previewCanvas.drawBitmap(clipped, dst, dst, p2);
		
		return preview;
	}
	
	/**
	 * Returns 0 when the query gives no cursor, column or row.
	 */
	public static int getOrientation(Context context, Uri photoUri) {
		Cursor cursor = context.getContentResolver().query(photoUri,
				new String[] { Images.ImageColumns.ORIENTATION }, null, null,
				null);
		if (cursor != null) {
			try {
				int column = cursor.getColumnIndex(Images.ImageColumns.ORIENTATION);
				// The cursor is closed in the finally block, including when this returns early.
				if (column >= 0 && cursor.moveToFirst()) {
					return cursor.getInt(column);
				}
			} finally {
				cursor.close();
			}
		}

		return 0;
	}
	
	
	/*
	 * Some magic functions to get the shine
	 */
	private static Path createShinePath(int w, int h) {
		// The path covers 95% of the tile. For 100x100: height and width are 95, x and y are 47,
		// the control point is (30, 35), and the curve runs from (0,95) back to (95,0). The filled
		// area is the top-left region above that curve.
		int height = (int)(h * 0.95);
		int width = (int)(w * 0.95);
		
		Path path = new Path();
		path.moveTo(0, 0);
		path.lineTo(0, height);
		
		int x = width/2;
		int y = height/2;
		int x_offset = (int)(x * 0.65f);
		int y_offset = (int)(y * 0.75f);
		
		path.quadTo(x_offset, y_offset, width, 0);
		path.close();
						
		return path;
	}
	
	private static Paint createShinePaint(int w, int h) {
		Paint paint = new Paint();
	
		// The gradient runs from the top-left to (w, 85% of h), from a higher-alpha white to a
		// lower-alpha white, and is clamped beyond those points.
		Shader shader = new LinearGradient(0.0f, 0.0f, 0.0f + w, 
				0.0f + (int)(h * 0.85), 
				0x44ffffff, 0x10ffffff, Shader.TileMode.CLAMP);           
		
		paint.setShader(shader);
		return paint;
	}
	
	public static void applyTopicImage(MapActivity activity, NodeModel node, 
			Uri dataPath, boolean migrateSource) {
		// set the image graphic style before applying the topic image
		NodeStyle style = new NodeStyle(node.style);
		style.graphic = 3;
		
		// The style command runs before the image command; both go through the command controller.
		StyleCommand sc = new StyleCommand(node, style, false);
		activity.getNodeController().getCommandController().execute(sc);
		
		TopicImageCommand image = new TopicImageCommand(node, dataPath,
				activity.getNodeController().getMapModel().resource, 
				migrateSource);
		activity.getNodeController().getCommandController().execute(image);
	}

	public static boolean isValidImage(Uri path, Context context) {
		Rect dim = ImageLoader.getBitmapDimensions(context, path);
		// An image is valid when its decoded dimensions are non-empty; a zero width or height
		// counts as invalid.
		return !dim.isEmpty();
	}
}
