/*
 * Request for one thumbnail: its URI and the wanted width and height.
 */
package com.ixmefen.api;

public class ThumbnailParam
{
	public String m_thumbnailURI;
	public int m_width, m_height;
}
