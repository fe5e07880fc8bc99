/*
 * A paged set of play links, filled by SetInfo through createElement.
 */
package com.ixmefen.structure;

public class PlayLinkSetInfo extends SetInfo<PlayLinkInfo>
{
	@Override
	protected PlayLinkInfo createElement() {
		
		return(new PlayLinkInfo());
	}
}
