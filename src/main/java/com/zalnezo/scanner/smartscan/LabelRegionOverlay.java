package com.zalnezo.scanner.smartscan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zalnezo.scanner.api.ApiModels;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom view overlay that draws bounding boxes around detected label regions.
 * Boxes are color-coded by the region's color and labeled with field type.
 */
public class LabelRegionOverlay extends View {
    private static final String TAG = "LabelRegionOverlay";

    // Confidence colors
    private static final int COLOR_HIGH = Color.parseColor("#2E7D32");
    private static final int COLOR_MEDIUM = Color.parseColor("#F9A825");
    private static final int COLOR_LOW = Color.parseColor("#EF6C00");
    private static final int COLOR_VERY_LOW = Color.parseColor("#C62828");

    /**
     * setRegions stores the caller's list without copying it. clear() therefore empties that same
     * list.
     */
    private List<ApiModels.LabelRegion> regions = new ArrayList<>();
    private Paint boxPaint;
    private Paint textPaint;
    private Paint textBackgroundPaint;

    // Scale factors for mapping image coordinates to view coordinates
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float offsetX = 0f;
    private float offsetY = 0f;

    // Original image dimensions (for percentage-based positioning)
    private int imageWidth = 0;
    private int imageHeight = 0;

    public LabelRegionOverlay(Context context) {
        super(context);
        init();
    }

    public LabelRegionOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LabelRegionOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(4f);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(28f);
        textPaint.setFakeBoldText(true);

        textBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textBackgroundPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Set label regions to draw
     */
    public void setRegions(List<ApiModels.LabelRegion> regions) {
        // Null becomes an empty list, so onDraw and clear need no null checks.
        this.regions = regions != null ? regions : new ArrayList<>();
        invalidate();
    }

    /**
     * Set the original image dimensions for coordinate calculation
     */
    public void setImageDimensions(int width, int height) {
        this.imageWidth = width;
        this.imageHeight = height;
        invalidate();
    }

    /**
     * Set the scale and offset used when displaying the image
     * This is needed to map image coordinates to view coordinates
     */
    public void setImageTransform(float scaleX, float scaleY, float offsetX, float offsetY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        invalidate();
    }

    /**
     * Clear all regions
     */
    public void clear() {
        regions.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until setImageDimensions has given a non-zero width and height.
        if (regions.isEmpty() || imageWidth == 0 || imageHeight == 0) {
            return;
        }

        for (ApiModels.LabelRegion region : regions) {
            drawRegion(canvas, region);
        }
    }

    private void drawRegion(Canvas canvas, ApiModels.LabelRegion region) {
        // Region coordinates are normalized (0-1), convert to view coordinates
        float left = offsetX + (float) (region.x * imageWidth * scaleX);
        float top = offsetY + (float) (region.y * imageHeight * scaleY);
        float right = left + (float) (region.width * imageWidth * scaleX);
        float bottom = top + (float) (region.height * imageHeight * scaleY);

        RectF rect = new RectF(left, top, right, bottom);

        int color = getColorForRegion(region);
        boxPaint.setColor(color);

        // Draw rounded rectangle
        canvas.drawRoundRect(rect, 4f, 4f, boxPaint);

        // Draw corner indicators for better visibility
        float cornerLength = 12f;

        // Use solid fill for corners
        Paint cornerPaint = new Paint(boxPaint);
        cornerPaint.setStyle(Paint.Style.FILL);
        // About 70% opaque (180 of 255).
        cornerPaint.setAlpha(180);

        // Top-left corner
        canvas.drawRect(left, top, left + cornerLength, top + 4f, cornerPaint);
        canvas.drawRect(left, top, left + 4f, top + cornerLength, cornerPaint);

        // Top-right corner
        canvas.drawRect(right - cornerLength, top, right, top + 4f, cornerPaint);
        canvas.drawRect(right - 4f, top, right, top + cornerLength, cornerPaint);

        // Bottom-left corner
        canvas.drawRect(left, bottom - 4f, left + cornerLength, bottom, cornerPaint);
        canvas.drawRect(left, bottom - cornerLength, left + 4f, bottom, cornerPaint);

        // Bottom-right corner
        canvas.drawRect(right - cornerLength, bottom - 4f, right, bottom, cornerPaint);
        canvas.drawRect(right - 4f, bottom - cornerLength, right, bottom, cornerPaint);

        // Draw label text
        String label = getFieldLabel(region.field);
        // The label's bottom edge sits 8 px above the box top.
        drawLabel(canvas, label, left, top - 8f, color);
    }

    private void drawLabel(Canvas canvas, String label, float x, float y, int color) {
        // Text and background colors
        textPaint.setColor(Color.WHITE);
        textBackgroundPaint.setColor(color);

        float padding = 8f;
        float textWidth = textPaint.measureText(label);
        float textHeight = textPaint.getTextSize();

        // Draw background
        RectF bgRect = new RectF(
            x,
            y - textHeight - padding,
            x + textWidth + padding * 2,
            y
        );
        canvas.drawRoundRect(bgRect, 4f, 4f, textBackgroundPaint);

        // Draw text
        canvas.drawText(label, x + padding, y - padding, textPaint);
    }

    private int getColorForRegion(ApiModels.LabelRegion region) {
        // Use explicit color if provided
        if (region.color != null) {
            // Case-insensitive. A null or unrecognised colour falls through to COLOR_HIGH.
            switch (region.color.toLowerCase()) {
                case "green":
                    return COLOR_HIGH;
                case "yellow":
                    return COLOR_MEDIUM;
                case "orange":
                    return COLOR_LOW;
                case "red":
                    return COLOR_VERY_LOW;
            }
        }

        // Default to the high-confidence color
        return COLOR_HIGH;
    }

    private String getFieldLabel(String field) {
        if (field == null) return "Unknown";

        // Shorter labels for cleaner overlay
        switch (field.toLowerCase()) {
            case "mpn":
                return "Model #";
            case "extendedmpn":
                return "Extended MPN";
            case "serialnumber":
                return "Serial #";
            case "brand":
                return "Brand";
            default:
                return field;
        }
    }
}
