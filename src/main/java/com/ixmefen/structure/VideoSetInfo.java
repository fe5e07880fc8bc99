/*
 * A paged set of videos, filled by SetInfo through createElement.
 */
package com.ixmefen.structure;

public class VideoSetInfo extends SetInfo<VideoInfo>
{

	@Override
	protected VideoInfo createElement() {		
		
		return(new VideoInfo());
	}
}
