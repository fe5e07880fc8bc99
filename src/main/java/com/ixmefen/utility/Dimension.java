/*
 * Converts between dip, px and sp using the system-wide DisplayMetrics, which are read afresh on
 * every call.
 */
package com.ixmefen.utility;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Unit conversions with the system display metrics, so they also work in static initialisers,
 * before any Context exists.
 */
public class Dimension
{
	private static DisplayMetrics metrics()
	{
		return Resources.getSystem().getDisplayMetrics();
	}

	/** dip to px, rounded: 10 dip at density 1.5 gives 15 px. */
	public static int dip2px(float dip)
	{
		return (int) (dip * metrics().density + 0.5f);
	}

	/** px to sp, for setTextSize(float) with a px dimension. */
	public static float px2sp(int px)
	{
		// Example: 30 px at scaledDensity 1.5 gives 20 sp, with no rounding.
		return px / metrics().scaledDensity;
	}

	/** dip to sp: the same physical size as dip, in sp. */
	public static float dip2sp(float dip)
	{
		// Example: 10 dip at density 2 and scaledDensity 2.5 (a larger font setting) gives 8 sp.
		return dip * metrics().density / metrics().scaledDensity;
	}
}
