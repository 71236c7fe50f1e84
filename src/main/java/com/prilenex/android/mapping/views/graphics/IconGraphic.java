/*
 * Sizes and draws a node's row of icons. Stock icons for a link, a note and attachments come
 * first, followed by the icons listed in the node's style. calcRect sets the width from the icon
 * count, and draw places each icon in the next slot using the running mIconIndex. Both count the
 * link only when it does not belong to a dynamic task, so the width and the drawn slots agree.
 */
package com.prilenex.android.mapping.views.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.UriHelper;
import com.prilenex.android.mapping.models.NodeModel;

public class IconGraphic {
    public boolean doDraw = false;
    public NodeModel node;
    public int ICON_SPACING = App.dpiScale(3);
    public int ICON_WIDTH = App.dpiScale(16);
    public int ICON_HEIGHT = App.dpiScale(16);
    public Rect bounds;
    private Paint mPaint;
    private int dy;
    private int mIconIndex;

    public IconGraphic(NodeModel nodeModel) {
        node = nodeModel;
        bounds = new Rect();

        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0xFF3333FF);
        mPaint.setStrokeWidth(1);
    }

    public void calcRect() {
        int iconCount = countStock();

        if (node.style.icons != null) {
            iconCount += node.style.icons.size();
        }

        // The width is count × (ICON_WIDTH + ICON_SPACING): three icons at 16 and 3 px give 57 px,
        // and zero icons give 0.
        int w = ICON_WIDTH * iconCount;
        if (iconCount > 0) {
            w += ICON_SPACING * iconCount;
        }

        int h = ICON_HEIGHT;

        bounds.right = bounds.left + w;
        bounds.bottom = bounds.top + h;
    }

    public void draw(Canvas canvas, int x, int y) {
        // The slot index is reset so each draw starts again from the first slot.
        mIconIndex = 0;

        drawStock(canvas, x, y);

        if (node.style.icons != null) {
            for (String iconHref : node.style.icons) {
                Bitmap bitmap = App.iconBitmaps.get(iconHref);
                // A style icon that has no loaded bitmap still takes its slot, using the
                // placeholder, so it matches the width from calcRect.
                if (bitmap == null) {
                    bitmap = App.missingBitmap;
                }

                drawIcon(canvas, bitmap, x, y);
            }
        }

    }

    private int countStock() {
        int count = 0;

        if (node.hasNote()) count++;
        if (hasLink()) count++;
        if (node.hasAttachments()) count++;

        return count;
    }

    private boolean hasLink() {
        boolean hasLink = node.hasLink();
        boolean isDynamic = node.hasTask() && node.getTask().isDyanmicTask();

        return hasLink && !isDynamic;
    }

    private void drawStock(Canvas canvas, int x, int y) {
        // The drawing order is link, note, attachments; countStock counts the same three
        // conditions.
        if (hasLink()) {
            Bitmap bitmap = getHyperlinkIcon();
            drawIcon(canvas, bitmap, x, y);
        }

        if (node.hasNote()) {
            Bitmap bitmap = App.iconBitmaps.get("internal_note");
            drawIcon(canvas, bitmap, x, y);
        }

        if (node.hasAttachments()) {
            Bitmap bitmap = App.iconBitmaps.get("internal_hyperlink");
            drawIcon(canvas, bitmap, x, y);
        }
    }

    private Bitmap getHyperlinkIcon() {

        // File and content links get an icon chosen by their data type, falling back to the
        // generic hyperlink icon, while web and email links get their own icons. Any other kind
        // falls through to the generic hyperlink icon.
        switch (UriHelper.identify(node.getLink())) {
            case FILE:
            case CONTENT:

                switch (UriHelper.identifyUriDatatype(node.getLink())) {
                    case AUDIO:
                        return App.iconBitmaps.get("internal_audio");
                    case IMAGE:
                        return App.iconBitmaps.get("internal_image");
                    case MINDMAP:
                        return App.iconBitmaps.get("internal_mindmap");
                }

                return App.iconBitmaps.get("internal_hyperlink");
            case WEB:
                return App.iconBitmaps.get("internal_web");
            case EMAIL:
                return App.iconBitmaps.get("internal_mail");
        }

        return App.iconBitmaps.get("internal_hyperlink");
    }

    private boolean drawIcon(Canvas canvas, Bitmap bitmap, int x, int y) {
        // A null bitmap is skipped without advancing the slot index.
        if (bitmap == null) return false;

        // Matching the canvas density keeps drawBitmap from rescaling the icon.
        bitmap.setDensity(canvas.getDensity());

        // Slot n starts at n × (spacing + width) past the left edge: with 16 and 3 px, the third
        // icon (n = 2) is 38 px in.
        canvas.drawBitmap(bitmap,
                bounds.left + x + mIconIndex * (ICON_SPACING + ICON_WIDTH),
                bounds.top + y + dy, mPaint);

        mIconIndex++;

        return true;
    }
}
