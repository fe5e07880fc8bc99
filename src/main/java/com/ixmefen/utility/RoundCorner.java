package com.ixmefen.utility;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Clips a bitmap to a rounded rectangle: the shape is drawn as a mask on a transparent ARGB_8888
 * canvas, and the bitmap is then drawn through it.
 */
public class RoundCorner
{
	/**
	 * Returns a copy of bitmap, scaled to width x height (-1 keeps the bitmap's own width or
	 * height), with rounded corners. radii holds 8 values, the X and Y radii of the top-left,
	 * top-right, bottom-right and bottom-left corners, as in Path.addRoundRect.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float[] radii, int width, int height)
	{
		int w = width < 0 ? bitmap.getWidth() : width;
		int h = height < 0 ? bitmap.getHeight() : height;
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Path path = new Path();
		path.addRoundRect(new RectF(0, 0, w, h), radii, Path.Direction.CW);
		canvas.drawPath(path, paint);
		// SRC_IN keeps the bitmap's pixels only where the opaque mask was drawn, and takes the
		// mask's alpha at the anti-aliased edges.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// A null source rect scales the whole bitmap to w by h, so a 200 x 100 bitmap with width
		// 100 and height -1 comes out squeezed to 100 x 100.
		canvas.drawBitmap(bitmap, null, new Rect(0, 0, w, h), paint);
		return output;
	}
}
