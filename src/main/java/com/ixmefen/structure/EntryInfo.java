/*
 * Extends the trimmed entry with its text and its related images, videos and comments. Each of the
 * three lists is built by JSONParser from a relative_* array, using a TBuilder that creates a
 * fresh element per item.
 */
package com.ixmefen.structure;

import java.util.ArrayList;

import org.json.JSONObject;

public class EntryInfo extends EntryTrimmedInfo {

	public String m_content;
	
	public ArrayList<ImageInfo> m_images;
	public ArrayList<VideoInfo> m_videos;
	public ArrayList<CommentInfo> m_comments;
	
	public void parseFromJSONObject(JSONObject jobj) {
		// The parent tolerates a null jobj, but the lines after this call read from jobj directly
		// and need it to be non-null.
		super.parseFromJSONObject(jobj);
		m_content = jobj.optString("contents");
		m_images = JSONParser.parseFromJSONArray(jobj.optJSONArray("relative_images"), new TBuilder<ImageInfo>(){
			public ImageInfo build() { return new ImageInfo();}});
		m_videos = JSONParser.parseFromJSONArray(jobj.optJSONArray("relative_videos"), new TBuilder<VideoInfo>(){
			public VideoInfo build() { return new VideoInfo();}});
		m_comments = JSONParser.parseFromJSONArray(jobj.optJSONArray("relative_comments"), new TBuilder<CommentInfo>(){
			public CommentInfo build() { return new CommentInfo();}});
	}
}
