/*
 * Lets SetInfo create CommentInfo elements through createElement.
 */
package com.ixmefen.structure;

public class CommentSetInfo extends SetInfo<CommentInfo> {

	@Override
	protected CommentInfo createElement() {
		return new CommentInfo();
	}
}
