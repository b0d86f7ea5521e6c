/*
 * Draws map cluster markers as orange-red filled circles with a black ring and a white bold count.
 * One off-screen FrameLayout holding a TextView is reused for every marker. renderBitmap sets the
 * text, measures the view, chooses a square size, lays it out and draws it into a new bitmap. A
 * single item is drawn with "1", and a cluster with its size, which is drawn only when it holds
 * more than one item.
 */
package app.map.cluster;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

public class CountMarkerRenderer<E> extends DefaultClusterRenderer<PositionedItem<E>> {

    /**
     * Drawn for every bitmap; its onDraw runs before its children draw, so the circle sits behind
     * the count text.
     */
    private FrameLayout container;
    private TextView countView;

    /**
     * 具体实现参见父类代码, 想要什么属性，请重写对应的方法
     */
    public CountMarkerRenderer(Context context, GoogleMap map, ClusterManager<PositionedItem<E>> clusterManager) {
        super(context, map, clusterManager);

        // Captured by the anonymous onDraw and restyled on each call.
        final Paint paint = new Paint(); // 在onDraw函数里用, 避免重复创建对象
        // 采用暖色调的圆形背景
        container = new FrameLayout(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);

                // The radius is 90% of half the width, leaving room for the stroke. A width of 60
                // gives a centre at 30, a radius of 27 and a stroke of (int)(27/12) = 2.
                float screenRadius = canvas.getWidth() / 2;
                float radius = 0.9f * screenRadius;
                int strokeWidth = (int) (radius / 12);
                // Small bitmaps would otherwise get a zero-width stroke.
                if (strokeWidth < 1) {
                    strokeWidth = 1;
                }

                paint.setStyle(Paint.Style.FILL);
                paint.setAntiAlias(true); // 消除锯齿
                paint.setColor(0xffff3f00);
                canvas.drawCircle(screenRadius, screenRadius, radius, paint);

                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xff000000);
                paint.setStrokeWidth(strokeWidth);
                canvas.drawCircle(screenRadius, screenRadius, radius, paint);
            }
        };
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        countView = new TextView(context);
        FrameLayout.LayoutParams textLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        countView.setLayoutParams(textLayoutParams);
        countView.setTextColor(Color.WHITE);
        countView.setTypeface(Typeface.DEFAULT_BOLD);
        container.addView(countView);

        // TextView treats this value as sp; changing it later affects only bitmaps rendered
        // afterwards.
        setTextSize(20);
    }


    public void setTextSize(float size) {
        countView.setTextSize(size);
    }

    @Override
    protected void onBeforeClusterItemRendered(PositionedItem<E> item, MarkerOptions markerOptions) {
        // Centers the circle image on the item's position instead of the default bottom-center
        // anchor.
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(renderBitmap(1)));
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<PositionedItem<E>> cluster, MarkerOptions markerOptions) {
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(renderBitmap(cluster.getSize())));
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<PositionedItem<E>> clusterCluster) {
        // A one-item cluster falls through to the single-item rendering.
        return clusterCluster.getSize() > 1; // 聚类个数大于1时, 才进行聚类展示
    }

    /**
     * 根据传递进来的count文本, 在container容器内布局文本并填充container绘制后的内容
     */
    private Bitmap renderBitmap(int count) {
        countView.setText(String.valueOf(count));

        // Unspecified specs let the text take its natural size before the square is chosen.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        container.measure(widthMeasureSpec, heightMeasureSpec);

        float textWidth = countView.getMeasuredWidth();
        float textHeight = countView.getMeasuredHeight();

        // Text measuring 40 by 50 gives a width of 44, and the larger value, 50, times 1.1 gives a
        // 55-pixel square.
        int width = (int) (textWidth * 1.1f); // 宽度留白
        int size = (int) ((width > textHeight ? width : textHeight) * 1.1f); // 取宽高中较大者再留白, 得到正方形边长

        // The view must be laid out before draw, or it would draw at zero size.
        container.layout(0, 0, size, size);

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // Keeps the corners outside the circle transparent.
        bitmap.eraseColor(0);//transparent

        Canvas canvas = new Canvas(bitmap);
        container.draw(canvas);

        return bitmap;
    }
}
