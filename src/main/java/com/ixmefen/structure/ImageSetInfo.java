/*
 * Lets SetInfo create ImageInfo elements through createElement.
 */
package com.ixmefen.structure;

public class ImageSetInfo extends SetInfo<ImageInfo> {

	@Override
	protected ImageInfo createElement() {
		return new ImageInfo();
	}

}
