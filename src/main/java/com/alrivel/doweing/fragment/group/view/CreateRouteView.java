/*
 * A map overlay for drawing a route by tapping: each confirmed single tap is turned into a map
 * coordinate and appended to a polyline, and the first point also gets a start marker. Undo moves
 * the last point to the front of a redo list, redo appends it back, and any new tap clears that
 * list. The listener hears when the route reaches or drops below two points, and also gets search,
 * position and pin-visibility clicks. attachMap must be called first, because addPoints does
 * nothing without a map controller. A panel of color blocks sets the route color, which a round
 * swatch displays.
 */
package com.alrivel.doweing.fragment.group.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.model.BitmapDescriptorFactory2;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.fnmapkit.model.MapMarker;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.zenlavik.fnmapkit.model.MarkerConfig;
import com.zenlavik.fnmapkit.model.PolylineOptions2;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.util.Tracker;

import java.util.ArrayList;

public class CreateRouteView extends RelativeLayout
{
    /**
     * A swatch whose background is its color; it draws a red outline when selected and a light
     * blue one otherwise.
     */
    public static class ColorBlockView extends View
    {
        private Paint paint = new Paint();

        private RectF bounds;

        private int backgroundColor;

        public int getBackgroundColor()
        {
            return backgroundColor;
        }

        public ColorBlockView(Context context)
        {
            this(context, null);
        }

        public ColorBlockView(Context context, AttributeSet attrs)
        {
            this(context, attrs, 0);
        }

        public ColorBlockView(Context context, AttributeSet attrs, int defStyleAttr)
        {
            super(context, attrs, defStyleAttr);

            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);

            bounds = new RectF();

            Drawable bg = getBackground();
            // The super constructor has already applied any XML background, so it can be read
            // here; a non-color background falls back to the transparent resource color.
            backgroundColor = bg instanceof ColorDrawable ? ((ColorDrawable) bg).getColor() : context.getResources().getColor(R.color.transparent);
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            paint.setColor(isSelected() ? 0xffd0021b : 0xffbbdefb);

            canvas.drawRect(bounds, paint);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // Only exact sizes update the outline; otherwise the bounds keep their old value,
            // which starts empty, so nothing is drawn.
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY || MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY)
                return;

            int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

            // The stroke is 5.76/86.4, or one fifteenth of the width, so a 90-pixel block gets a
            // 6-pixel stroke; insetting by half the stroke keeps the outline's outer edge on the
            // view edge.
            float strokeWidth = 5.76f * measuredWidth / 86.4f;

            bounds.set(strokeWidth / 2, strokeWidth / 2, measuredWidth - strokeWidth / 2, measuredHeight - strokeWidth / 2);

            paint.setStrokeWidth(strokeWidth);
        }

        /**
         * Keeps the cached color in step so the match in initColorBlocks and the value passed to
         * setRouteColor stay correct.
         */
        @Override
        public void setBackgroundColor(int color)
        {
            super.setBackgroundColor(color);

            backgroundColor = color;
        }
    }

    /**
     * A round swatch filled with the route color and ringed in white.
     */
    public static class RouteColorView extends View
    {
        private Paint paint;

        private RectF bounds;

        private float strokeWidth;

        public RouteColorView(Context context)
        {
            this(context, null);
        }

        public RouteColorView(Context context, AttributeSet attrs)
        {
            this(context, attrs, 0);
        }

        public RouteColorView(Context context, AttributeSet attrs, int defStyleAttr)
        {
            super(context, attrs, defStyleAttr);

            setBackgroundColor(0xff2196f3);

            paint = new Paint();
            paint.setColor(getResources().getColor(R.color.dw_white));
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);

            bounds = new RectF();
        }

        @Override
        public void draw(Canvas canvas)
        {
            Path clip = new Path();
            RectF rectF = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());
            // Radii of half the width and half the height make a square view a circle; the clip
            // comes before super.draw so the background is clipped too.
            clip.addRoundRect(rectF, getMeasuredWidth() / 2, getMeasuredHeight() / 2, Path.Direction.CW);

            canvas.clipPath(clip);

            super.draw(canvas);
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            // The radii shrink by half the stroke to match the inset bounds, so the ring follows
            // the clipped edge.
            canvas.drawRoundRect(bounds, getMeasuredWidth() / 2 - strokeWidth / 2, getMeasuredHeight() / 2 - strokeWidth / 2, paint);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY || MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY)
                return;

            int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

            // The ring is 2.88/69.12, or one twenty-fourth of the width, so a 48-pixel swatch gets
            // a 2-pixel ring.
            strokeWidth = 2.88f * measuredWidth / 69.12f;

            bounds.set(strokeWidth / 2, strokeWidth / 2, measuredWidth - strokeWidth / 2, measuredHeight - strokeWidth / 2);

            paint.setStrokeWidth(strokeWidth);
        }
    }

    public interface CreateRouteListener
    {
        void onSearchLocationClick(CreateRouteView view);

        void onRouteValidChanged(CreateRouteView view, boolean valid);

        void onPositionClick(CreateRouteView view);

        void onPinVisibleChanged(CreateRouteView view, boolean visible);
    }

    /**
     * Points in drawing order; the polyline is always set from this list.
     */
    private ArrayList<LatLng2> routePoints = new ArrayList<LatLng2>();

    /**
     * Points removed by undo, with the most recently undone one at index 0.
     */
    private ArrayList<LatLng2> undoPoints = new ArrayList<LatLng2>();

    /**
     * Changes only the button label and what the listener is told; nothing here draws a pin.
     */
    private boolean pinVisible = false;

    private MapProvider mapController;

    private FNMapView map;

    private CreateRouteListener listener;

    private LinearLayout undoButton, redoButton;

    private LinearLayout pinVisibleButton;

    private TextView pinVisibleText;

    private LinearLayout colorPanel;

    private RouteColorView routeColorView;

    private ImageView searchLocButton, positionButton;

    private View searchLocOverlay, positionOverlay;

    private MapPolyline routeLine;

    private MapMarker startMarker;

    /**
     * Must equal a block's background color exactly for that block to start out selected, and
     * matches the swatch's default color.
     */
    private int routeColor = 0xff2196f3;

    private View selectedColorBlock;

    public CreateRouteView(Context context)
    {
        this(context, null);
    }

    public CreateRouteView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CreateRouteView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // The casts below rely on the inflated layout having these view types under these ids.
        LayoutInflater.from(context).inflate(R.layout.view_create_route, this, true);

        undoButton = (LinearLayout) findViewById(R.id.ll_undo);

        redoButton = (LinearLayout) findViewById(R.id.ll_redo);

        pinVisibleButton = (LinearLayout) findViewById(R.id.ll_pin_visible);

        colorPanel = (LinearLayout) findViewById(R.id.ll_color_panel);

        pinVisibleText = (TextView) findViewById(R.id.txt_pin_visible);

        routeColorView = (RouteColorView) findViewById(R.id.route_color_view);

        searchLocButton = (ImageView) findViewById(R.id.img_search_loc);

        positionButton = (ImageView) findViewById(R.id.img_position);

        searchLocOverlay = findViewById(R.id.view_search_loc);

        positionOverlay = findViewById(R.id.view_position);

        // gestureListener is already set here because field initializers run before the rest of
        // the constructor body.
        gestureDetector = new GestureDetector(context, gestureListener);

        undoButton.setOnClickListener(clickListener);

        redoButton.setOnClickListener(clickListener);

        pinVisibleButton.setOnClickListener(clickListener);

        routeColorView.setOnClickListener(clickListener);

        positionButton.setOnClickListener(clickListener);

        searchLocButton.setOnClickListener(clickListener);

        initColorBlocks();

        updateButtons();

        // Bottom layer that feeds touches to the tap detector and passes them on to the map
        FrameLayout mapFrame = new FrameLayout(context)
        {
            // Every event goes both to the tap detector and to the map, so a tap can add a point
            // while drags and pinches still move the map; returning true claims the whole gesture.
            @Override
            public boolean dispatchTouchEvent(MotionEvent event)
            {
                gestureDetector.onTouchEvent(event);

                if (map != null)
                    map.dispatchTouchEvent(event);

                return true;
            }
        };

        mapFrame.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // Index 0 puts this frame beneath the inflated buttons and panels, so they get touches
        // first.
        addView(mapFrame, 0);
    }

    /**
     * redoing is true only when called from redo, so that the remaining redo points survive.
     * Points passed before attachMap are dropped.
     */
    private void addPoints(boolean redoing, LatLng2... points)
    {
        Tracker.start();

        if (mapController == null)
            return;

        boolean isChanged = false;

        // Read before adding so the listener fires only when the count crosses to two: one point
        // plus a tap makes two and fires, while two plus a tap makes three and does not.
        boolean isEnabled = routePoints.size() >= 2;

        // The line is created lazily with the current color, and again after undo has removed it.
        if (routeLine == null)
        {
            PolylineOptions2 options = new PolylineOptions2();

            options.color(routeColor);

            options.width(8.64f);

            routeLine = mapController.addPolyline(options);
        }

        for (LatLng2 point : points)
        {
            // Only a point added to an empty route gets the start marker; isChanged then makes
            // sure the undo button gets enabled.
            if (routePoints.size() == 0)
            {
                View view = new TextView(getContext());

                // This 34 by 34 view is rendered into the marker bitmap, centered on the point by
                // the 0.5 anchor.
                view.setLayoutParams(new ViewGroup.LayoutParams(34, 34));

                view.setBackgroundResource(R.drawable.start_dot);

                MarkerConfig config = new MarkerConfig();

                config.position(point);

                config.anchor(0.5f, 0.5f);

                config.icon(BitmapDescriptorFactory2.fromView(view));

                startMarker = mapController.addMarker(config);

                isChanged = true;
            }

            routePoints.add(point);
        }

        routeLine.setPoints(routePoints);

        // A newly added point makes the redo history stale, so it is dropped.
        if (!redoing && undoPoints.size() != 0)
        {
            undoPoints.clear();

            isChanged = true;
        }

        if (isChanged)
            updateButtons();

        if (isEnabled)
            return;

        if (routePoints.size() > 1 && listener != null)
            listener.onRouteValidChanged(this, true);
    }

    /**
     * The panel is hidden with GONE, so any other state counts as hidden.
     */
    private boolean isColorPanelVisible()
    {
        return colorPanel.getVisibility() == View.VISIBLE;
    }

    private void initColorBlocks()
    {
        Tracker.start();

        hideColorPanel();

        for (int i = 0; i < colorPanel.getChildCount(); i++)
        {
            View view = colorPanel.getChildAt(i);

            if (!(view instanceof ColorBlockView))
                continue;

            ColorBlockView colorBlockView = (ColorBlockView) view;

            // Selection matches on exact ARGB equality with the route color.
            if (routeColor == colorBlockView.getBackgroundColor())
            {
                colorBlockView.setSelected(true);

                selectedColorBlock = colorBlockView;
            }

            colorBlockView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ColorBlockView view = (ColorBlockView) v;

                    if (selectedColorBlock != null)
                    {
                        // Tapping the block that is already selected does nothing.
                        if (selectedColorBlock.equals(view))
                            return;
                        else
                            selectedColorBlock.setSelected(false);
                    }

                    v.setSelected(true);

                    selectedColorBlock = view;

                    // The panel stays open after a pick; only the swatch button toggles it.
                    setRouteColor(view.getBackgroundColor());
                }
            });
        }
    }

    /**
     * Sets undo and redo from whether their lists are empty, dims disabled buttons to 0.4 alpha,
     * and picks the label for the current pin state.
     */
    private void updateButtons()
    {
        Tracker.start();

        if (routePoints.size() > 0)
        {
            undoButton.setEnabled(true);

            undoButton.setAlpha(1.0f);
        }
        else
        {
            undoButton.setEnabled(false);

            undoButton.setAlpha(0.4f);
        }

        if (undoPoints.size() > 0)
        {
            redoButton.setEnabled(true);

            redoButton.setAlpha(1.0f);
        }
        else
        {
            redoButton.setEnabled(false);

            redoButton.setAlpha(0.4f);
        }

        pinVisibleText.setText(getContext().getString(pinVisible ? R.string.btn_hide_point : R.string.btn_show_point));
    }

    private GestureDetector gestureDetector;

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener()
    {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            if (mapController != null)
            {
                // The tap's screen pixel, truncated to whole pixels, is projected to a map
                // coordinate.
                LatLng2 p = mapController.getProjection().fromScreenLocation(new Point((int) e.getX(), (int) e.getY()));

                addPoints(false, p);
            }

            return true;
        }
    };

    private OnClickListener clickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.ll_undo:
                    undo();
                    break;

                case R.id.ll_redo:
                    redo();
                    break;

                case R.id.ll_pin_visible:
                    setPinVisible(!pinVisible);
                    break;

                case R.id.route_color_view:
                    if (isColorPanelVisible())
                        hideColorPanel();
                    else
                        showColorPanel();
                    break;

                case R.id.img_search_loc:
                    if (listener != null)
                        listener.onSearchLocationClick(CreateRouteView.this);
                    break;

                case R.id.img_position:
                    if (listener != null)
                        listener.onPositionClick(CreateRouteView.this);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Re-adds the most recently undone point. addPoints refreshes the buttons only when the route
     * was empty, so the buttons are refreshed here once the redo list runs out.
     */
    private void redo()
    {
        Tracker.start();

        if (undoPoints.size() == 0)
            return;

        addPoints(true, undoPoints.remove(0));

        if (undoPoints.size() == 0)
            updateButtons();
    }

    private void showColorPanel()
    {
        Tracker.start();

        colorPanel.setVisibility(View.VISIBLE);
    }

    private void hideColorPanel()
    {
        Tracker.start();

        colorPanel.setVisibility(View.GONE);
    }

    /**
     * Captures isDisabled before removing so the listener fires only on the drop below two points:
     * going from two to one fires, going from one to zero does not.
     */
    private void undo()
    {
        Tracker.start();

        if (routeLine == null || routePoints.size() == 0)
            return;

        boolean isDisabled = routePoints.size() > 1;

        LatLng2 point = routePoints.remove(routePoints.size() - 1);

        // The redo button must turn on if the redo list was empty before this point was pushed.
        boolean state = undoPoints.size() == 0;

        undoPoints.add(0, point);

        routeLine.setPoints(routePoints);

        // When the last point is removed, the marker and line go too, so the next tap starts a new
        // line and marker.
        if (routePoints.size() == 0)
        {
            if (startMarker != null)
            {
                startMarker.remove();

                startMarker = null;
            }

            routeLine.remove();

            routeLine = null;

            state = true;
        }

        if (state)
            updateButtons();

        if (isDisabled && routePoints.size() < 2 && listener != null)
            listener.onRouteValidChanged(this, false);
    }

    /**
     * The listener is told even when the value does not change; only the label update is skipped.
     */
    private void setPinVisible(boolean visible)
    {
        Tracker.start();

        if (listener != null)
            listener.onPinVisibleChanged(this, visible);

        if (pinVisible == visible)
            return;

        pinVisible = visible;

        updateButtons();
    }

    /**
     * Clears both point lists, removes the map objects, restores the default color and hides the
     * pin label and color panel.
     */
    public void reset()
    {
        Tracker.start();

        setPinVisible(false);

        setRouteColor(0xff2196f3);

        if (routeLine != null)
        {
            routeLine.remove();

            routeLine = null;
        }

        if (startMarker != null)
        {
            startMarker.remove();

            startMarker = null;
        }

        routePoints.clear();

        undoPoints.clear();

        updateButtons();

        hideColorPanel();
    }

    /**
     * The view forwards touches to mapView and uses mapController for projection, lines and
     * markers.
     */
    public void attachMap(FNMapView mapView, MapProvider mapController)
    {
        Tracker.start();

        map = mapView;

        this.mapController = mapController;
    }

    public int getRouteColor()
    {
        return routeColor;
    }

    /**
     * Returns a new array, so changing it does not affect the route.
     */
    public LatLng2[] getRoutePoints()
    {
        return routePoints.toArray(new LatLng2[0]);
    }

    public void setListener(CreateRouteListener listener)
    {
        this.listener = listener;
    }

    /**
     * INVISIBLE rather than GONE, so the layout keeps its space.
     */
    public void setPositionEnabled(boolean enabled)
    {
        positionOverlay.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The line is recolored if it exists; if not, the next line is created with this color.
     */
    public void setRouteColor(int color)
    {
        Tracker.start();

        if (routeColor == color)
            return;

        routeColor = color;

        routeColorView.setBackgroundColor(routeColor);

        if (routeLine != null)
            routeLine.setColor(routeColor);
    }

    /**
     * Appends to any existing route and clears the redo list; null is ignored.
     */
    public void setRoutePoints(LatLng2[] points)
    {
        Tracker.start();

        if (points != null)
            addPoints(false, points);
    }

    /**
     * Like setPositionEnabled, this hides the overlay but keeps its space.
     */
    public void setSearchEnabled(boolean enabled)
    {
        searchLocOverlay.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }
}
