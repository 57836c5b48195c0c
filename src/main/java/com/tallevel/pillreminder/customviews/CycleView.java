/*
 * Custom view that draws a 28-day pill pack as a grid of pill bitmaps, with weekday and
 * day-of-month labels, arrows or curved connectors showing the order of the days, a ring around
 * today and the month names underneath. onSizeChanged chooses the layout (7 columns by 4 rows when
 * the content area is wider, 4 by 7 when it is taller), centres and sizes it and loads the
 * bitmaps. onDraw places each node from setNodes, records its centre in nodeXs/nodeYs, then draws
 * connectors from those stored centres. onTouchEvent hit-tests the same stored centres and reports
 * touched nodes to the listener.
 */
package com.tallevel.pillreminder.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.alarms.ThemeUtils;
import app.util.DateTimeUtil;
import app.util.DialogUtil;

import com.tallevel.pillreminder.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CycleView extends View {
    /**
     * drawArrow treats any value other than LEFT or RIGHT, including null, as pointing down.
     */
    protected enum Direction {
        RIGHT, DOWN, LEFT
    }

    /**
     * One day cell: a disabled node shows the empty pill regardless of its other flags, and taken
     * wins over pending.
     */
    public static class Node {
        public Calendar date;
        public boolean enabled;
        public boolean taken;
        public boolean pending;
        public boolean hasNote;
    }

    public interface OnNodeClickedListener {
        void onNodeClicked(Node node);
    }

    protected Drawable tableDrawable;

    protected Bitmap pillInBitmap;
    protected Bitmap pillInColoredBitmap;
    protected Bitmap pillOutBitmap;
    protected Bitmap pillVoidBitmap;

    /**
     * Half the pill bitmap width, set in onSizeChanged; it is the touch radius and scales the
     * arrows and text.
     */
    private float nodeRadius;
    private float arrowSize;

    protected float topOffset;
    protected float leftOffset;

    protected float availableHeight;
    protected float availableWidth;

    protected Rect tableBounds;

    protected float contentHeight;
    protected float contentWidth;

    protected float horizontalMargin;
    protected float horizontalMarginEnd;

    protected float verticalMargin;

    protected float labelOffset;

    /**
     * Node centres from the last onDraw, indexed like nodes and sized for the 28 grid cells; they
     * stay at zero until the first draw.
     */
    protected float[] nodeXs;
    protected float[] nodeYs;

    protected RectF arcBounds;

    protected Node[] nodes;

    /**
     * Derived in onSizeChanged from the content shape: either 7 columns by 4 rows or 4 columns by
     * 7 rows.
     */
    protected int rowCount;
    protected int columnCount;

    protected Paint connectorPaint;
    protected Paint arrowPaint;
    protected Paint arcPaint;

    protected Paint dayTextPaint;
    protected Paint dayTextOutlinePaint;
    protected Paint monthTextPaint;

    protected Paint tintPaint;

    protected SimpleDateFormat dayFormat;

    protected OnNodeClickedListener listener;

    protected Context context;

    public CycleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Horizontal margins inset the first and last columns from the pack edge; labelOffset
        // reserves a strip at the bottom for the month label.
        horizontalMarginEnd = horizontalMargin = DialogUtil.dpToPx(16.0f, context);
        verticalMargin = DialogUtil.dpToPx(8.0f, context);
        labelOffset = DialogUtil.dpToPx(24.0f, context);

        arcBounds = new RectF();

        connectorPaint = new Paint();
        connectorPaint.setAntiAlias(true);
        connectorPaint.setStyle(Paint.Style.STROKE);
        connectorPaint.setStrokeWidth(DialogUtil.dpToPx(2.0f, context));

        arrowPaint = new Paint();
        arrowPaint.setAntiAlias(true);
        arrowPaint.setStyle(Paint.Style.STROKE);
        arrowPaint.setStrokeWidth(DialogUtil.dpToPx(2.0f, context));

        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(connectorPaint.getStyle());
        arcPaint.setStrokeWidth(DialogUtil.dpToPx(2.25f, context));

        dayTextPaint = new Paint();
        dayTextPaint.setAntiAlias(true);
        dayTextPaint.setTextAlign(Paint.Align.CENTER);
        dayTextPaint.setColor(Color.BLACK);

        dayTextOutlinePaint = new Paint();
        dayTextOutlinePaint.setAntiAlias(true);
        dayTextOutlinePaint.setTextAlign(Paint.Align.CENTER);
        dayTextOutlinePaint.setColor(Color.BLACK);
        dayTextOutlinePaint.setFakeBoldText(true);
        dayTextOutlinePaint.setStyle(Paint.Style.STROKE);

        monthTextPaint = new Paint();
        monthTextPaint.setAntiAlias(true);
        monthTextPaint.setTextAlign(Paint.Align.CENTER);
        monthTextPaint.setFakeBoldText(true);

        tintPaint = new Paint();
        // MULTIPLY tints the note icon toward the theme's accent colour.
        tintPaint.setColorFilter(new PorterDuffColorFilter(ThemeUtils.resolveColor(getContext(), R.attr.colorAccent), PorterDuff.Mode.MULTIPLY));

        this.context = context;

        // Fixed at 28 to match the grid cells that onSizeChanged lays out.
        nodeXs = new float[28];
        nodeYs = new float[28];
    }

    /**
     * Draws an open chevron, two strokes meeting at a tip, centred on the connector midpoint
     * between two nodes.
     */
    protected void drawArrow(float arrowX, float arrowY, Direction direction, Canvas arrowCanvas) {
        Path path = new Path();

        // Dividing by 2.25 here and multiplying by 2.25 below makes the chevron extend half ahead
        // of and behind the centre, and arrowSize to each side. Example: nodeRadius 40 gives
        // arrowSize 12 and half about 5.33, so a RIGHT arrow has its tip 5.33 px right of centre
        // and its arms 12 px above and below.
        float half = arrowSize / 2.25f;

        float startX;
        float corner1X;
        float corner2X;

        float startY;
        float corner1Y;
        float corner2Y;

        if (direction == Direction.LEFT) {
            // Define arrow points
            startX = arrowX - half;
            corner1X = arrowX + half;
            corner2X = arrowX + half;

            startY = arrowY;
            corner1Y = arrowY - 2.25f * half;
            corner2Y = arrowY + 2.25f * half;
        } else if (direction == Direction.RIGHT) {
            // Define arrow points
            startX = arrowX + half;
            corner1X = arrowX - half;
            corner2X = arrowX - half;

            startY = arrowY;
            corner1Y = arrowY - 2.25f * half;
            corner2Y = arrowY + 2.25f * half;
        } else {
            // Define arrow points
            startX = arrowX;
            corner1X = arrowX - 2.25f * half;
            corner2X = arrowX + 2.25f * half;

            startY = arrowY + half;
            corner1Y = arrowY - half;
            corner2Y = arrowY - half;
        }

        // Create arrow path
        path.moveTo(corner1X, corner1Y);
        // The tip is the middle point, so the path runs from one arm through the tip to the other.
        path.lineTo(startX, startY);
        path.lineTo(corner2X, corner2Y);

        // Draw path
        arrowCanvas.drawPath(path, arrowPaint);
    }

    /**
     * Uses the centres onDraw has just stored, so it must run after the node loop. Each node
     * except the last gets a connector toward the next node in sequence order.
     */
    protected void drawConnectors(Canvas canvas) {
        // Load note image
        Bitmap noteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.note);

        // Loop all nodes
        for (int i=0; i<nodes.length; i++) {
            Node node = nodes[i];

            // Draw note icon
            if (node.hasNote) {
                // Places the icon over the node's top-right corner: its right edge sits 6 dp past
                // the pill's right edge and it is centred vertically on the pill's top edge.
                canvas.drawBitmap(
                    noteBitmap,
                    nodeXs[i] + nodeRadius - noteBitmap.getWidth() + DialogUtil.dpToPx(6.0f, context),
                    nodeYs[i] - nodeRadius - (noteBitmap.getHeight() * 0.5f),
                    tintPaint
                );
            }

            // Ignore last node because there is no connector from it
            if (i == nodes.length - 1) {
                // The break follows the note drawing so the last node still shows its note.
                break;
            }

            float connectorX;
            float connectorY;

            float xn = nodeXs[i];
            float yn = nodeYs[i];
            Direction direction = null;

            float xn1 = nodeXs[i+1];
            float yn1 = nodeYs[i+1];

            // The order of the checks matters: a row wrap moves both down and left, and testing
            // yn1 > yn before xn1 < xn classifies it as DOWN.
            if (xn1 > xn) {
                connectorX = xn + ((xn1 - xn) / 2.0f);
                connectorY = yn;

                direction = Direction.RIGHT;
            } else if (yn1 > yn) {
                connectorX = xn;
                connectorY = yn + ((yn1 - yn) / 2.0f);

                direction = Direction.DOWN;
            } else if (xn1 < xn) {
                connectorX = xn - ((xn - xn1) / 2.0f);
                connectorY = yn;

                direction = Direction.LEFT;
            } else {
                connectorX = xn;
                connectorY = yn;
            }

            // Check if must draw round connector
            if (rowCount > columnCount && direction == Direction.RIGHT) {
                // Calculate margin
                float margin = (0.5f * (xn1 - nodeRadius - (xn + nodeRadius)));

                // Create path and move 0
                Path path = new Path();
                // In the 4-column layout, days run down each column, so a RIGHT step means jumping
                // from a column's bottom to the next column's top. The curve climbs midway between
                // the two pills, using margin, half the gap between their edges. Example: centres
                // at x=100 and x=200 with radius 40 leave edges at 140 and 160, so margin is 10
                // and the line rises at x=150 to the top row's y.
                path.moveTo(nodeXs[i] + nodeRadius, nodeYs[i]);

                // Draw round lines
                path.quadTo(nodeXs[i] + nodeRadius + margin, nodeYs[i], nodeXs[i] + nodeRadius + margin, nodeYs[i] - margin);
                path.lineTo(nodeXs[i] + nodeRadius + margin, nodeYs[0] + margin);
                path.quadTo(nodeXs[i] + nodeRadius + margin, nodeYs[0], nodeXs[i+1] - nodeRadius, nodeYs[0]);

                // Draw path
                canvas.drawPath(path, connectorPaint);
            } else if (columnCount > rowCount && direction == Direction.DOWN) {
                // Calculate margin
                float margin = (0.5f * (yn1 - nodeRadius - (yn + nodeRadius)));

                // Create path and move 0
                Path path = new Path();
                // Mirror of the column case for the 7-column layout: a DOWN step wraps from a
                // row's end back to column 0, curving along the gap below the current row and
                // ending at the top edge of the next row's first pill.
                path.moveTo(nodeXs[i], nodeYs[i] + nodeRadius);

                // Draw round lines
                path.quadTo(nodeXs[i], nodeYs[i] + nodeRadius + margin, nodeXs[i] - margin, nodeYs[i] + nodeRadius + margin);
                path.lineTo(nodeXs[0] + margin, nodeYs[i] + nodeRadius + margin);
                path.quadTo(nodeXs[0], nodeYs[i] + nodeRadius + margin, nodeXs[0], nodeYs[i+1] - nodeRadius);

                // Draw path
                canvas.drawPath(path, connectorPaint);
            } else {
                // Draw arrow
                drawArrow(connectorX, connectorY, direction, canvas);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until setNodes supplies nodes, which also creates the dayFormat used
        // below.
        if (nodes == null || nodes.length == 0) {
            return;
        }

        // Setup pill table drawable
        tableDrawable = context.getResources().getDrawable(R.drawable.pill_table_shape);
        // The drawable and the colours below are resolved from the theme on every draw, so a theme
        // change takes effect at the next invalidate.
        tableDrawable.setColorFilter(ThemeUtils.resolveColor(context, R.attr.colorPillPack), PorterDuff.Mode.SRC_ATOP);
        tableDrawable.setBounds(tableBounds);

        // Setup connector paint
        connectorPaint.setColor(ThemeUtils.resolveColor(context, R.attr.colorPillPackElements));
        arrowPaint.setColor(connectorPaint.getColor());
        arcPaint.setColor(connectorPaint.getColor());
        monthTextPaint.setColor(connectorPaint.getColor());

        // Draw table
        tableDrawable.draw(canvas);

        // Removing one pill diameter and the margins makes the first column's centre land at the
        // left margin plus radius and the last column's at the right margin minus radius. Example:
        // width 480, radius 40 and 16 px margins leave 368, a column step of about 61.3 px across
        // 7 columns. The height also loses labelOffset, keeping the month strip free.
        float availableReducedWidth = contentWidth - (nodeRadius * 2) - horizontalMargin - horizontalMarginEnd;
        float availableReducedHeight = contentHeight - (nodeRadius * 2) - verticalMargin - labelOffset;

        // Store Month names
        String monthNames = "";

        // Draw each column, row by row
        for (int row=0; row<rowCount; row++) {
            for (int col=0; col<columnCount; col++) {
                // Check if there is more pills to draw
                int nodePosition = rowCount < columnCount ? columnCount * row + col : rowCount * col + row;
                // Positions only grow along a row, so once one passes the end of nodes the rest of
                // that row is skipped too.
                if (nodePosition >= nodes.length) {
                    break;
                }

                // Calculate current node position
                float x = getPaddingLeft() + leftOffset + horizontalMargin + nodeRadius + col * (availableReducedWidth / (columnCount - 1));
                // columnCount and rowCount are always 4 or 7, so the divisions by count minus one
                // never divide by zero.
                float y = getPaddingTop() + topOffset + verticalMargin + nodeRadius + row * (availableReducedHeight / (rowCount - 1));

                // Store node positions
                nodeXs[nodePosition] = x;
                // drawConnectors and onTouchEvent both read these stored centres, so they reflect
                // the last drawn layout.
                nodeYs[nodePosition] = y;

                // Draw pill
                Bitmap pillBitmap;
                Node node = nodes[nodePosition];
                // Disabled is checked first, then taken; only a node that is neither can show the
                // coloured pending pill.
                if (!node.enabled) {
                    pillBitmap = pillVoidBitmap;
                } else if (node.taken) {
                    pillBitmap = pillOutBitmap;
                } else {
                    pillBitmap = node.pending ? pillInColoredBitmap : pillInBitmap;
                }
                canvas.drawBitmap(pillBitmap, x - pillBitmap.getWidth() * 0.5f, y - pillBitmap.getHeight() * 0.5f, null);

                // Draw text
                String dayText = dayFormat.format(nodes[nodePosition].date.getTime());
                String numberText = String.valueOf(nodes[nodePosition].date.get(Calendar.DAY_OF_MONTH));
                // The weekday's baseline sits one descent above the centre, and the day number is
                // drawn one line below it, so the pair straddles the pill centre.
                float textTop = y - dayTextPaint.descent();

                // White text is used only on enabled, taken pills, which use the pillOut bitmap.
                dayTextPaint.setColor(node.enabled && node.taken ? Color.WHITE : Color.BLACK);

                // Text
                canvas.drawText(dayText, x, textTop, dayTextPaint);
                canvas.drawText(numberText, x, textTop - dayTextPaint.ascent() + dayTextPaint.descent(), dayTextPaint);

                // Check if the day is today
                boolean isToday = DateTimeUtil.daysBetween(nodes[nodePosition].date.getTime(), DateTimeUtil.todayAt(0,0).getTime()) == 0;
                // A zero day difference from today's midnight marks the current day.
                if (isToday) {
                    // Outline effect to the text
                    dayTextOutlinePaint.setColor(dayTextPaint.getColor());
                    canvas.drawText(dayText, x, textTop, dayTextOutlinePaint);
                    canvas.drawText(numberText, x, textTop - dayTextPaint.ascent() + dayTextPaint.descent(), dayTextOutlinePaint);

                    // Draw surrounding circle
                    float size = (float) ((nodeRadius + arcPaint.getStrokeWidth() * 2.0f) * Math.sin(45.0));
                    // arcBounds is reused across nodes to avoid allocating a RectF per draw.
                    arcBounds.set(x - size, y - size, x + size, y + size);
                    canvas.drawArc(arcBounds, 0, 360, false, arcPaint);
                }

                // Check if two months are needed to be drawn
                String monthName = String.format(Locale.getDefault(),"%tB", nodes[nodePosition].date);
                // contains() keeps each full month name once, so a cycle crossing from one month
                // into the next yields a label such as "March - April".
                if (!monthNames.contains(monthName)) {
                    monthNames += (monthNames.equals("") ? "" : " - ") + monthName;
                }
            }
        }

        // Draw connectors
        drawConnectors(canvas);

        // Draw month name
        float x = getPaddingLeft() + availableWidth / 2.0f;
        // Centred in the bottom labelOffset strip: the strip's middle, shifted by half of descent
        // plus ascent so the text's vertical centre sits on that line rather than its baseline.
        float y = getPaddingTop() + topOffset + contentHeight - labelOffset + (labelOffset * 0.5f);
        y -= (monthTextPaint.descent() + monthTextPaint.ascent()) / 2;
        canvas.drawText(monthNames, x, y, monthTextPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Runs before the first draw and on every resize; onDraw depends on all of the fields set
        // here.
        float paddingHorizontal = getPaddingLeft() + getPaddingRight();
        float paddingVertical = getPaddingTop() + getPaddingBottom();

        availableWidth = w - paddingHorizontal;
        availableHeight = h - paddingVertical;

        // Portrait space caps the content at 320×480 dp and landscape at 480×320 dp, each then
        // clamped to the space actually available.
        float maxHeight = availableHeight > availableWidth ? DialogUtil.dpToPx(480.0f, context) : DialogUtil.dpToPx(320.0f, context);
        maxHeight = Math.min(availableHeight, maxHeight);

        float maxWidth = availableHeight > availableWidth ? DialogUtil.dpToPx(320.0f, context) : DialogUtil.dpToPx(480.0f, context);
        maxWidth = Math.min(availableWidth, maxWidth);

        contentWidth = maxWidth;
        contentHeight = maxHeight;

        // Offsets centre the capped content box within the padded area.
        topOffset = (availableHeight - contentHeight) * 0.5f;
        leftOffset = (availableWidth - contentWidth) * 0.5f;

        // Setup number of columns and rows
        columnCount = contentHeight > contentWidth ? 4 : 7;
        // 28/4 = 7 rows or 28/7 = 4 rows; the min term adds a partial row only if 28 did not
        // divide evenly.
        rowCount = 28 / columnCount + Math.min(28 % columnCount, 1);

        // Load bitmaps
        pillInBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pill_in);
        // The bitmaps are decoded again on every size change.
        pillInColoredBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pill_in_colored);
        pillOutBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pill_out);
        pillVoidBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pill_void);

        tableBounds = new Rect(
            (int)leftOffset + getPaddingLeft(),
            (int)topOffset + getPaddingTop(),
            (int)leftOffset + getPaddingLeft() + (int)contentWidth,
            (int)topOffset + getPaddingTop() + (int)contentHeight
        );

        // Node radius from the pill bitmap
        nodeRadius = pillInBitmap.getWidth() * 0.5f;

        // Arrow and text sizes are proportional to the pill bitmap, so they scale with its
        // density-specific size.
        arrowSize = nodeRadius * 0.30f;

        // All three text paints share one size, half the node radius.
        dayTextPaint.setTextSize(nodeRadius * 0.5f);
        dayTextOutlinePaint.setTextSize(dayTextPaint.getTextSize());
        monthTextPaint.setTextSize(dayTextPaint.getTextSize());
    }

    @Override
    @SuppressLint("FloatMath")
    public boolean onTouchEvent (MotionEvent event) {
        // Only the lift of a finger counts as a tap, and nothing happens until both nodes and a
        // listener are set.
        if (event.getAction() == MotionEvent.ACTION_UP && nodes != null && listener != null) {
            // Check if touched a node
            for (int i=0; i<nodes.length; i++) {
                // Calculate distance between touched point and node
                float distance = (float)Math.sqrt(
                    ((nodeXs[i] - event.getX()) * (nodeXs[i] - event.getX())) +
                    ((nodeYs[i] - event.getY()) * (nodeYs[i] - event.getY()))
                );

                // Every node whose circle contains the point is reported, not just the nearest.
                if (distance <= nodeRadius) {
                    listener.onNodeClicked(nodes[i]);
                }
            }
        }

        // Consuming every event, ACTION_DOWN included, is what makes the later ACTION_UP reach
        // this view.
        return true;
    }

    public void setNodes(Node[] nodes) {
        // The weekday format is created with the locale current when the nodes are set.
        dayFormat = new SimpleDateFormat("EEE", Locale.getDefault());
        this.nodes = nodes;
        // Forces onDraw to recompute node positions and redraw with the new data.
        invalidate();
    }

    public void setOnNodeClickedListener(OnNodeClickedListener onNodeClickedListener) {
        listener = onNodeClickedListener;
    }
}
