/*
 * Lets SetInfo create EntryTrimmedInfo elements through createElement.
 */
package com.ixmefen.structure;

public class EntryTrimmedSetInfo extends SetInfo<EntryTrimmedInfo> {

	@Override
	protected EntryTrimmedInfo createElement() {
		return new EntryTrimmedInfo();
	}
}
