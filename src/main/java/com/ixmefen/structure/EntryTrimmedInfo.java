/*
 * Parses an entry summary from JSON: names, people, rating, vote and release date, counts and
 * update time. createOptionalStrings then builds the labelled detail lines shown for an entry, and
 * the navigation category decides which lines appear and in what order. It only reads fields set
 * by parseFromJSONObject, so parsing must happen first. Most string lists come from
 * JSONParser.parseStringArray; alias is the only list split out of a single string.
 */
package com.ixmefen.structure;

import android.content.res.Resources;

import com.ixmefen.base.R;
import com.ixmefen.utility.StringHandle;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class EntryTrimmedInfo implements JSONParsable {

	public int m_id;
	public ArrayList<CatalogInfo> m_catalogs;
	public String m_thumbnailURI;
	public String m_cname;
	public String m_ename;
	public ArrayList<String> m_alias;
	public ArrayList<String> m_kinds;
	public ArrayList<String> m_directors;
	public ArrayList<String> m_actors;
	public float m_rating;
	public VoteInfo m_voteInfo;
	public DateInfo m_releaseDateInfo;
	public int m_episodeCount;
	public ArrayList<String> m_contrys;
	public ArrayList<String> m_developers;
	public ArrayList<String> m_publishers;
	public boolean m_canPlay;
	public String m_playThumbnailURI;
	public int m_imageCount;
	public int m_videoCount;
	public int m_commentCount;
	public Date m_updateTime;

	public void parseFromJSONObject(JSONObject jobj) {
		if(null != jobj) {
			m_id = jobj.optInt("id");
			m_catalogs = JSONParser.parseFromJSONArray(jobj.optJSONArray("catalog"), new TBuilder<CatalogInfo>(){
				public CatalogInfo build() { return new CatalogInfo();}});
			m_thumbnailURI = jobj.optString("thumbnail");
			m_cname = jobj.optString("cname");
			m_ename = jobj.optString("ename");
			String strAlias = jobj.optString("alias");
			// optString returns "" for a missing key, so m_alias stays null unless alias has text.
			// Otherwise it is split on StringHandle.DIAGONAL.
			if(null != strAlias && strAlias.length() > 0)
				m_alias = StringHandle.splitStringArray(strAlias, StringHandle.DIAGONAL);
			m_kinds = JSONParser.parseStringArray(jobj.optJSONArray("kind"));
			m_directors = JSONParser.parseStringArray(jobj.optJSONArray("director"));
			m_actors = JSONParser.parseStringArray(jobj.optJSONArray("actor"));
			// optDouble yields NaN for a missing or non-numeric rating, so m_rating can be NaN.
			m_rating = (float)jobj.optDouble("rating");
			JSONObject jobjVoteInfo = jobj.optJSONObject("vote_info");
			// The vote and release date objects are created only when present, so readers must
			// check them for null; createOptionalStrings does this for the release date.
			if(null != jobjVoteInfo) {
				m_voteInfo = new VoteInfo();
				m_voteInfo.parseFromJSONObject(jobjVoteInfo);
			}
			JSONObject jobjReleaseDateInfo = jobj.optJSONObject("release_date");
			if(null != jobjReleaseDateInfo) {
				m_releaseDateInfo = new DateInfo();
				m_releaseDateInfo.parseFromJSONObject(jobjReleaseDateInfo);
			}
			m_episodeCount = jobj.optInt("episodes");
			m_contrys = JSONParser.parseStringArray(jobj.optJSONArray("country"));
			m_developers = JSONParser.parseStringArray(jobj.optJSONArray("developer"));
			m_publishers = JSONParser.parseStringArray(jobj.optJSONArray("publisher"));
			m_canPlay = jobj.optBoolean("can_play");
			m_playThumbnailURI = jobj.optString("play_thumbnail");
			m_imageCount = jobj.optInt("images");
			m_videoCount = jobj.optInt("videos");
			m_commentCount = jobj.optInt("comments");
			// Seconds are multiplied by 1000L so the product is computed as a long and cannot
			// overflow int; 1325943983 gives 1325943983000 ms. A missing value gives 0, the epoch.
			m_updateTime = new Date(jobj.optInt("update_time") * 1000L);
		}
	}
	
	/**
	 * Separates a label from its joined values in each detail line.
	 */
	public static final String COLON = ": ";
	/**
	 * The category is matched by substring against the navigation array's entries 0 to 3 in turn,
	 * and the first match wins; no match falls through to the default list. A category reaching
	 * the fourth test needs the array to hold at least four entries. Each line is a label, COLON,
	 * and the values joined with DIAGONAL, and null or empty lists are skipped, so no label
	 * appears without values.
	 */
	public static ArrayList<String> createOptionalStrings(EntryTrimmedInfo entry, String category, Resources res) {
		ArrayList<String> optionalStrings = new ArrayList<String>();
		String [] categories =  res.getStringArray(R.array.navigation);
		// Entries 0 and 1 produce the same lines in the same order: director, actor, kind, show
		// date.
		if(-1 != category.indexOf(categories[0])) {
			// director, actor, kinds, show date
			if(null != entry.m_directors && !entry.m_directors.isEmpty())
				optionalStrings.add(res.getString(R.string.director)+COLON+StringHandle.combineStringArray(entry.m_directors, StringHandle.DIAGONAL));
			if(null != entry.m_actors && !entry.m_actors.isEmpty())
				optionalStrings.add(res.getString(R.string.actor)+COLON+StringHandle.combineStringArray(entry.m_actors, StringHandle.DIAGONAL));
			if(null != entry.m_kinds && !entry.m_kinds.isEmpty()) {
				ArrayList<String> kinds = new ArrayList<String>();
				for(String k : entry.m_kinds) {
					// Each kind is split on space, comma or tab and only the last piece is kept.
					// For example, "Drama, Comedy" splits into "Drama", "" and "Comedy", which
					// gives "Comedy".
					String [] splitKind = k.split("[ ,\t]");
					kinds.add(splitKind[splitKind.length - 1]);
				}
				optionalStrings.add(res.getString(R.string.kind)+COLON+StringHandle.combineStringArray(kinds, StringHandle.DIAGONAL));
			}
			if(null != entry.m_releaseDateInfo)
				optionalStrings.add(res.getString(R.string.show_date)+COLON+StringHandle.createYMD(res, entry.m_releaseDateInfo));
		} else if(-1 != category.indexOf(categories[1])) {
			// same as the first category
			if(null != entry.m_directors && !entry.m_directors.isEmpty())
				optionalStrings.add(res.getString(R.string.director)+COLON+StringHandle.combineStringArray(entry.m_directors, StringHandle.DIAGONAL));
			if(null != entry.m_actors && !entry.m_actors.isEmpty())
				optionalStrings.add(res.getString(R.string.actor)+COLON+StringHandle.combineStringArray(entry.m_actors, StringHandle.DIAGONAL));
			if(null != entry.m_kinds && !entry.m_kinds.isEmpty()) {
				ArrayList<String> kinds = new ArrayList<String>();
				for(String k : entry.m_kinds) {
					String [] splitKind = k.split("[ ,\t]");
					kinds.add(splitKind[splitKind.length - 1]);
				}
				optionalStrings.add(res.getString(R.string.kind)+COLON+StringHandle.combineStringArray(kinds, StringHandle.DIAGONAL));
			}
			if(null != entry.m_releaseDateInfo)
				optionalStrings.add(res.getString(R.string.show_date)+COLON+StringHandle.createYMD(res, entry.m_releaseDateInfo));
		} else if(-1 != category.indexOf(categories[2])) {
			// developer, Kinds, actor, director, showdate
			if(null != entry.m_developers && !entry.m_developers.isEmpty())
				optionalStrings.add(res.getString(R.string.developer)+COLON+StringHandle.combineStringArray(entry.m_developers, StringHandle.DIAGONAL));
			if(null != entry.m_kinds && !entry.m_kinds.isEmpty()) {
				ArrayList<String> kinds = new ArrayList<String>();
				for(String k : entry.m_kinds) {
					String [] splitKind = k.split("[ ,\t]");
					kinds.add(splitKind[splitKind.length - 1]);
				}
				optionalStrings.add(res.getString(R.string.kind)+COLON+StringHandle.combineStringArray(kinds, StringHandle.DIAGONAL));
			}
			if(null != entry.m_actors && !entry.m_actors.isEmpty())
				optionalStrings.add(res.getString(R.string.actor)+COLON+StringHandle.combineStringArray(entry.m_actors, StringHandle.DIAGONAL));
			if(null != entry.m_directors && !entry.m_directors.isEmpty())
				optionalStrings.add(res.getString(R.string.director)+COLON+StringHandle.combineStringArray(entry.m_directors, StringHandle.DIAGONAL));
			if(null != entry.m_releaseDateInfo)
				optionalStrings.add(res.getString(R.string.show_date)+COLON+StringHandle.createYMD(res, entry.m_releaseDateInfo));
		} else if(-1 != category.indexOf(categories[3])) {
			// emcee, first TV date, Kinds
			if(null != entry.m_actors && !entry.m_actors.isEmpty())
				optionalStrings.add(res.getString(R.string.emcee)+COLON+StringHandle.combineStringArray(entry.m_actors, StringHandle.DIAGONAL));
			if(null != entry.m_releaseDateInfo)
				optionalStrings.add(res.getString(R.string.first_televise_date)+COLON+StringHandle.createYMD(res, entry.m_releaseDateInfo));
			if(null != entry.m_kinds && !entry.m_kinds.isEmpty()) {
				ArrayList<String> kinds = new ArrayList<String>();
				for(String k : entry.m_kinds) {
					String [] splitKind = k.split("[ ,\t]");
					kinds.add(splitKind[splitKind.length - 1]);
				}
				optionalStrings.add(res.getString(R.string.kind)+COLON+StringHandle.combineStringArray(kinds, StringHandle.DIAGONAL));
			}
			
		}else {// any other category
			// The default list adds developer and publisher after director, actor and kind, and
			// has no date line.
			if(null != entry.m_directors && !entry.m_directors.isEmpty())
				optionalStrings.add(res.getString(R.string.director)+COLON+StringHandle.combineStringArray(entry.m_directors, StringHandle.DIAGONAL));
			if(null != entry.m_actors && !entry.m_actors.isEmpty())
				optionalStrings.add(res.getString(R.string.actor)+COLON+StringHandle.combineStringArray(entry.m_actors, StringHandle.DIAGONAL));
			if(null != entry.m_kinds && !entry.m_kinds.isEmpty()) {
				ArrayList<String> kinds = new ArrayList<String>();
				for(String k : entry.m_kinds) {
					String [] splitKind = k.split("[ ,\t]");
					kinds.add(splitKind[splitKind.length - 1]);
				}
				optionalStrings.add(res.getString(R.string.kind)+COLON+StringHandle.combineStringArray(kinds, StringHandle.DIAGONAL));
			}
			if(null != entry.m_developers && !entry.m_developers.isEmpty())
				optionalStrings.add(res.getString(R.string.developer)+COLON+StringHandle.combineStringArray(entry.m_developers, StringHandle.DIAGONAL));
			if(null != entry.m_publishers && !entry.m_publishers.isEmpty())
				optionalStrings.add(res.getString(R.string.publisher)+COLON+StringHandle.combineStringArray(entry.m_publishers, StringHandle.DIAGONAL));
		}
		return optionalStrings;
	}
}
