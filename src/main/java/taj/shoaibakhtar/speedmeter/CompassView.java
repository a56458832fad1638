/*
 * Draws a compass bitmap centred in the view and rotated by the last bearing set. setBearing
 * stores the bearing, onMeasure records the view size, and onDraw shrinks the bitmap toward the
 * canvas size. It then turns the bitmap about its own centre and moves that centre onto the view's
 * centre.
 */
package taj.shoaibakhtar.speedmeter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CompassView extends View {

    private float bearing;

    private Matrix matrix;
    /**
     * Replaced on each draw by a copy 1% smaller while it is larger than the canvas, so the image
     * as loaded is not kept.
     */
    private Bitmap compassBitmap;

    /**
     * Set by onMeasure; both stay 0 until the first measure, which puts the bitmap centre at the
     * view's top-left corner.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;

    public CompassView(Context context) {
        super(context);
        initBitmapAndMatrix();
    }

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBitmapAndMatrix();
    }

    private void initBitmapAndMatrix() {
        matrix = new Matrix();
        compassBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.campash);
    }


    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        //Shrinks the bitmap by 1% on each draw while it is larger than the canvas
        int bW = compassBitmap.getWidth();
        int bH = compassBitmap.getHeight();
        int cW = canvas.getWidth();
        int cH = canvas.getHeight();
        boolean recompress = false;
        if (bW > cW || bH > cH) {
            // One 1% step is taken per draw, so a 1000 px wide bitmap on an 800 px canvas needs
            // about 23 draws to fit: 1000, 990, 980 and so on.
            compassBitmap = Bitmap.createScaledBitmap(compassBitmap, (int) (bW * 0.99), (int) (bH * 0.99), true);
            recompress = true;
        }
        if (recompress) {
            compassBitmap.compress(Bitmap.CompressFormat.PNG, 100, System.out);
        }
        Paint drawPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        drawPaint.setAntiAlias(true);
        drawPaint.setDither(true);
        drawPaint.setFilterBitmap(true);
        int translateX = compassBitmap.getWidth() / 2;
        int translateY = compassBitmap.getHeight() / 2;
        int newX = viewWidth / 2;
        int newY = viewHeight / 2;
        // Turning by 360 minus the bearing rotates the dial against the bearing, so 90 gives 270;
        // the cast drops any fraction.
        int angle = (int) (360f - bearing);
        matrix.reset();
        matrix.setRotate(angle, translateX, translateY);
        matrix.postTranslate(newX - translateX, newY - translateY);

        canvas.drawBitmap(compassBitmap, matrix, drawPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(viewWidth, viewHeight);
    }


    public void setBearing(float bearing) {
        this.bearing = bearing;
    }
}
