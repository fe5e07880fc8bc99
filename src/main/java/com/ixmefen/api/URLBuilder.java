/*
 * Turns request parameters into endpoint URLs for the app's web API by filling printf-style format
 * strings. URLSet keeps the formats: a built-in URLS array and a parallel URL_WITH_COOKIES flag
 * array, both indexed by the URL constants. It can also hold a list read from an
 * ObjectInputStream, which replaces the built-in formats when present. Each static build method
 * gets its format from the shared URLSet instance through the matching getter and URL-encodes
 * free-text pieces as UTF-8. It then fills the format with String.format or appends extra
 * parameters joined by '&' through appendQueryStringBuffer. buildAPIURLFile writes the built-in
 * list to a file in the same serialized shape the stream constructor reads back.
 */
package com.ixmefen.api;

import com.ixmefen.utility.Global;
import com.ixmefen.utility.StringHandle;

import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Holds only static members; the URLSet instance they all use lives in URL_SET_INSTANCE below and
 * is created on the first build call.
 */
public class URLBuilder {
    
    /**
     * Serializable holder for the format strings. Each getter returns the loaded list's entry at a
     * URL constant when a list was read, and otherwise the URLS entry at the same index.
     */
    public static class URLSet implements Serializable {

        // URL id: to identify the url format
        public interface URL {
            static final int SEARCH_SUGGESTION_URL_FORMAT = 0;// 关键字搜索提示
            static final int TOP_10_URL_FORMAT = 1; // 首页Top10
            static final int THUMBNAIL_URL_FORMAT = 2;// 缩略图URL
            static final int SEARCH_URL_FORMAT = 3;// 搜索
            static final int ENTRY_URL_FORMAT = 4;// 词条数据
            static final int IMAGES_URL_FORMAT = 5;// 条目的图片列表
            static final int IMAGE_URL_FORMAT = 6;// 条目的原图片URL

            static final int PLAY_LINKS_URL_FORMAT = 7; // 条目的播放列表
            static final int VIDEOS_URL_FORMAT = 8; // 条目的视频列表

            static final int COMMENT_URL_FORMAT = 9; // 评论
            static final int COMMENTS_URL_FORMAT = 10; // 评论列表
            static final int COMMENTS_TOP_10_URL_FORMAT = 11; // 评论最热Top10

            static final int MY_COLLECTIONS_URL_FORMAT = 12; // 我的收藏列表
            static final int COLLECTION_URL_FORMAT = 13; // 我的收藏

            static final int UPDATE_COLLECTION_URL_FORMAT = 14; // 更新我的收藏
            static final int REMOVE_COLLECTION_URL_FORMAT = 15; // 删除我的收藏
            static final int CREATE_COMMENT_URL_FORMAT = 16; // 新建评论
            static final int DIG_COMMENT_URL_FORMAT = 17; // 推荐评论
            static final int DIG_IMAGE_URL_FORMAT = 18; // 推荐图片

            static final int SIGN_UP_URL_FORMAT = 19; // 注册
            static final int SIGN_IN_URL_FORMAT = 20; // 登陆
            static final int SIGN_OUT_URL_FORMAT = 21; // 登出
            static final int RECEIVE_REGISTRATION_URL_FORMAT = 22; // 上报推送注册ID
            static final int REMOVE_REGISTRATION_URL_FORMAT = 23; // 移除推送注册ID

            /**
             * Number of formats. It must equal the lengths of URLS and URL_WITH_COOKIES and of any
             * loaded list, because buildAPIURLFile copies COUNT entries and every getter indexes
             * directly by constant.
             */
            static final int COUNT = 24;
        }

        /**
         * The placeholders in each entry decide what the builder passes: %d takes an int id, and
         * %s takes an encoded string or a prebuilt query string. Entries with no placeholder are
         * returned as they are. The order must match the URL constants, so inserting a format
         * means renumbering them and COUNT.
         */
        public static final String[] URLS = {
                "http://www.ixmefen.com/suggest?q=%s&m=entries&format=xhr", // 关键字搜索提示
                "http://www.ixmefen.com/api/v1/base/entry/hotlist?catalog_id=%d", // 首页Top10，type值为catalogID
                "http://i-%s.vcimg.com/%s(%dx%d)/thumb.jpg",
                "http://www.ixmefen.com/api/v1/search/entry?%s",
                "http://www.ixmefen.com/api/v1/base/entry?entry_id=%d&relative_images=4&relative_videos=4&relative_comments=3",
                "http://www.ixmefen.com/api/v1/base/entry/images?entry_id=%d&count=100000",
                "http://i-%s.vcimg.com/%s(600x)/image.jpg",

                "http://www.ixmefen.com/api/v1/base/entry/playlinks?entry_id=%d&count=100000",
                "http://www.ixmefen.com/api/v1/base/entry/videos?entry_id=%d&count=100000",
                "http://www.ixmefen.com/api/v1/base/comment?comment_id=%d",
                "http://www.ixmefen.com/api/v1/base/comment/list?%s&sortorder=DESC",
                "http://www.ixmefen.com/api/v1/base/comment/hotlist?entry_id=%d",
                "http://www.ixmefen.com/api/v1/base/entry/mylist?catalog_id=%d&status=%s&sortorder=DESC",
                "http://www.ixmefen.com/api/v1/base/collection?entry_id=%d",
                "http://www.ixmefen.com/api/v1/base/collection/update",
                "http://www.ixmefen.com/api/v1/base/collection/remove",
                "http://www.ixmefen.com/api/v1/base/comment/create",
                "http://www.ixmefen.com/api/v1/base/comment/dig",
                "http://www.ixmefen.com/api/v1/base/image/dig",
                "https://secure.ixmefen.com/signup?clientLogin=true&source=ios",
                "https://secure.ixmefen.com/signin?clientLogin=true",
                "https://secure.ixmefen.com/signout?clientLogin=true",
                "http://www.ixmefen.com/api/android/receive_registration?member_id=%d&registration_id=%s&sign=%s",
                "http://www.ixmefen.com/api/android/remove_registration?member_id=%d&registration_id=%s&sign=%s" };

        /**
         * Parallel to URLS by index: false for indices 0 through 11 and 19, true for 12 through 18
         * and 20 through 23. Readers such as UpdateCollection.withCookies index it with a URL
         * constant, so its length must stay COUNT.
         */
        public static final boolean[] URL_WITH_COOKIES = { false, // 关键字搜索提示
                false, // 首页Top10，type值为catalogID
                false,
                false,
                false,
                false,
                false,

                false, false, false, false, false, true, true, true, true, true, true, true, false, true,
                true, true, true };

        private static final long serialVersionUID = 1L;

        /**
         * Formats read by the stream constructor. It stays null when none were read, which makes
         * every getter fall back to URLS.
         */
        private ArrayList<String> m_newURLSet;
        public String m_lastModified;

        /**
         * Reads one object from the stream and keeps it as the format list. A null stream, or any
         * exception while reading, leaves m_newURLSet null, so the built-in formats stay in use.
         */
        public URLSet(ObjectInputStream objectInputStream) {
            if (objectInputStream != null) {
                try {
                    // The cast checks only that the object is an ArrayList; element types are not
                    // verified here. A list shorter than COUNT makes later getters throw
                    // IndexOutOfBoundsException.
                    m_newURLSet = (ArrayList<String>) objectInputStream.readObject();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Copies the COUNT built-in formats into an ArrayList and serializes it to ApiUrls.conf
         * under Global.PrivateStorge.GetRootPath(), the same shape the stream constructor casts
         * back to. Failures to open or write are printed and swallowed, so callers get no signal
         * when the file was not written.
         */
        public static void buildAPIURLFile() {
            ArrayList<String> urls = new ArrayList<String>(URL.COUNT);
            for (int i = 0; i < URL.COUNT; ++i) {
                urls.add(URLS[i]);
            }
            try (FileOutputStream fileOutputStream = new FileOutputStream(
                        Global.PrivateStorge.GetRootPath() + "/ApiUrls.conf")) {
                if (fileOutputStream != null) {
                    ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
                    // The list is written as one object, so a reader must call readObject once on
                    // an ObjectInputStream over the same bytes. The flush before close pushes the
                    // buffered object data to the file.
                    objectOutputStream.writeObject(urls);
                    objectOutputStream.flush();
                    objectOutputStream.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Called only by getInstance, so the shared instance carries no loaded list and serves the
         * built-in formats.
         */
        private URLSet() {
        }

        /**
         * Creates the instance on the first call and keeps it in URLBuilder.URL_SET_INSTANCE;
         * later calls return that same object.
         */
        public static URLSet getInstance() {
            if (URL_SET_INSTANCE == null) {
                URL_SET_INSTANCE = new URLSet();
            }
            return URL_SET_INSTANCE;
        }

        /**
         * Like every getter below, it prefers the loaded list when one exists and otherwise reads
         * URLS at the same constant.
         */
        public String getSEARCH_SUGGESTION_URL_FORMAT() {
            return m_newURLSet != null ? m_newURLSet.get(URL.SEARCH_SUGGESTION_URL_FORMAT)
                    : URLS[URL.SEARCH_SUGGESTION_URL_FORMAT];
        }

        public String getTOP_10_URL_FORMAT() {
            return m_newURLSet != null ? m_newURLSet.get(URL.TOP_10_URL_FORMAT) : URLS[URL.TOP_10_URL_FORMAT];
        }

        public String getTHUMBNAIL_URL_FORMAT() {
            return m_newURLSet != null ? m_newURLSet.get(URL.THUMBNAIL_URL_FORMAT) : URLS[URL.THUMBNAIL_URL_FORMAT];
        }

        public String getSEARCH_URL_FORMAT() {
            return m_newURLSet != null ? m_newURLSet.get(URL.SEARCH_URL_FORMAT) : URLS[URL.SEARCH_URL_FORMAT];
        }

        public String getENTRY_URL_FORMAT() {
            return m_newURLSet != null ? m_newURLSet.get(URL.ENTRY_URL_FORMAT) : URLS[URL.ENTRY_URL_FORMAT];
        }

        public String getIMAGES_URL_FORMAT() {
            return m_newURLSet != null ? m_newURLSet.get(URL.IMAGES_URL_FORMAT) : URLS[URL.IMAGES_URL_FORMAT];
        }

        public String getIMAGE_URL_FORMAT() {
            return m_newURLSet != null ? m_newURLSet.get(URL.IMAGE_URL_FORMAT) : URLS[URL.IMAGE_URL_FORMAT];
        }

        public String getPLAY_LINKS_URL_FORMAT() {
            return m_newURLSet != null ? m_newURLSet.get(URL.PLAY_LINKS_URL_FORMAT) : URLS[URL.PLAY_LINKS_URL_FORMAT];
        }

        public String getVIDEOS_URL_FORMAT() {
            return m_newURLSet != null ? m_newURLSet.get(URL.VIDEOS_URL_FORMAT) : URLS[URL.VIDEOS_URL_FORMAT];
        }

        public String getCOMMENT_URL_FORMAT() {
            return m_newURLSet != null ? m_newURLSet.get(URL.COMMENT_URL_FORMAT) : URLS[URL.COMMENT_URL_FORMAT];
        }

        public String getCOMMENTS_URL_FORMAT() {
            return m_newURLSet != null ? m_newURLSet.get(URL.COMMENTS_URL_FORMAT) : URLS[URL.COMMENTS_URL_FORMAT];
        }

        public String getCOMMENTS_TOP_10_URL_FORMAT() {
            return m_newURLSet != null ? m_newURLSet.get(URL.COMMENTS_TOP_10_URL_FORMAT) : URLS[URL.COMMENTS_TOP_10_URL_FORMAT];
        }

        public String getMY_COLLECTIONS_URL_FORMAT() {
            return m_newURLSet != null ? m_newURLSet.get(URL.MY_COLLECTIONS_URL_FORMAT) : URLS[URL.MY_COLLECTIONS_URL_FORMAT];
        }

        public String getCOLLECTION_URL_FORMAT() {
            return m_newURLSet != null ? m_newURLSet.get(URL.COLLECTION_URL_FORMAT) : URLS[URL.COLLECTION_URL_FORMAT];
        }

        public String getUPDATE_COLLECTION_URL_FORMAT() {
            return m_newURLSet != null ? m_newURLSet.get(URL.UPDATE_COLLECTION_URL_FORMAT)
                    : URLS[URL.UPDATE_COLLECTION_URL_FORMAT];
        }

        public String getREMOVE_COLLECTION_URL_FORMAT() {
            return m_newURLSet != null ? m_newURLSet.get(URL.REMOVE_COLLECTION_URL_FORMAT)
                    : URLS[URL.REMOVE_COLLECTION_URL_FORMAT];
        }

        public String getCREATE_COMMENT_URL_FORMAT() {
            return m_newURLSet != null ? m_newURLSet.get(URL.CREATE_COMMENT_URL_FORMAT)
                    : URLS[URL.CREATE_COMMENT_URL_FORMAT];
        }

        public String getDIG_COMMENT_URL_FORMAT() {
            return m_newURLSet != null ? m_newURLSet.get(URL.DIG_COMMENT_URL_FORMAT)
                    : URLS[URL.DIG_COMMENT_URL_FORMAT];
        }

        public String getDIG_IMAGE_URL_FORMAT() {
            return m_newURLSet != null ? m_newURLSet.get(URL.DIG_IMAGE_URL_FORMAT) : URLS[URL.DIG_IMAGE_URL_FORMAT];
        }

        public String getSIGN_UP_URL_FORMAT() {
            return m_newURLSet != null ? m_newURLSet.get(URL.SIGN_UP_URL_FORMAT) : URLS[URL.SIGN_UP_URL_FORMAT];
        }

        public String getSIGN_IN_URL_FORMAT() {
            return m_newURLSet != null ? m_newURLSet.get(URL.SIGN_IN_URL_FORMAT) : URLS[URL.SIGN_IN_URL_FORMAT];
        }

        public String getSIGN_OUT_URL_FORMAT() {
            return m_newURLSet != null ? m_newURLSet.get(URL.SIGN_OUT_URL_FORMAT) : URLS[URL.SIGN_OUT_URL_FORMAT];
        }

        public String getRECEIVE_REGISTRATION_URL_FORMAT() {
            return m_newURLSet != null ? m_newURLSet.get(URL.RECEIVE_REGISTRATION_URL_FORMAT)
                    : URLS[URL.RECEIVE_REGISTRATION_URL_FORMAT];
        }

        public String getREMOVE_REGISTRATION_URL_FORMAT() {
            return m_newURLSet != null ? m_newURLSet.get(URL.REMOVE_REGISTRATION_URL_FORMAT)
                    : URLS[URL.REMOVE_REGISTRATION_URL_FORMAT];
        }

    }

    /**
     * Filled by URLSet.getInstance; every build method reads its format through this instance.
     */
    private static URLSet URL_SET_INSTANCE;

    /**
     * Separator between query parameters. appendQueryStringBuffer adds it only between items,
     * never before the first.
     */
    public static final String PREFIX_X = "&";
    /**
     * The search operators already carry %20 in place of spaces, so they are appended raw and
     * never passed through URLEncoder; decoded, OPERATOR_AND reads " AND ".
     */
    public static final String OPERATOR_NOT = "%20NOT%20";
    public static final String OPERATOR_OR = "%20OR%20";
    public static final String OPERATOR_AND = "%20AND%20";

    /**
     * Encodes the query as UTF-8, where a space becomes '+', before filling the single %s. It
     * returns null if encoding throws. A null query makes URLEncoder.encode throw
     * NullPointerException, which is not caught here.
     */
    public static String buildSearchSuggestionURL(String query) {
        String str = null;
        try {
            str = String.format(URLSet.getInstance().getSEARCH_SUGGESTION_URL_FORMAT(), URLEncoder.encode(query, "UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return str;
    }

    /**
     * The int fills the format's %d. A replacement format must keep exactly that placeholder, or
     * String.format throws.
     */
    public static String buildTop10URL(int catalogID) {
        return String.format(URLSet.getInstance().getTOP_10_URL_FORMAT(), catalogID);
    }

    /**
     * Splits key on '/' and uses the first two pieces for the two %s slots, with width and height
     * filling (%dx%d). Example: key "ab/cd" with 120 and 160 gives i-ab in the host and
     * cd(120x160) in the path. A key without '/' yields one piece, so the second slot is empty,
     * and pieces after the second are dropped.
     */
    public static String buildThumbnailURL(String key, int width, int height) {

        String[] strs = key.split("/");
        String str = null;
        try {
            str = String.format(URLSet.getInstance().getTHUMBNAIL_URL_FORMAT(), URLEncoder
                    .encode(strs.length > 0 ? strs[0] : "", "UTF-8"),
                    URLEncoder.encode(1 < strs.length ? strs[1] : "", "UTF-8"), width, height);
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return str;
    }

    /**
     * Builds the query string in stages: first the optional kw= keyword, then a q= clause of field
     * filters joined by OPERATOR_AND, then the page, orderby and op parameters. The whole string
     * goes into the single %s of the search format.
     */
    public static String buildSearchURL(SearchParam param) {
        StringBuffer qBuffer = new StringBuffer();
        // A null keyword adds nothing, while an empty one still adds "kw=".
        if (param.m_keyword != null) {
            try {
                appendQueryStringBuffer(qBuffer, PREFIX_X, "kw=", URLEncoder.encode(param.m_keyword, "UTF-8"));
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Field clauses collect in this buffer so they can be joined with OPERATOR_AND and passed
        // as one string to StringHandle.sortBySplitor before being placed after q=.
        StringBuffer queryBuffer = new StringBuffer();
        // Each filter list is added only when it is non-null and non-empty, as field:(...) with
        // its values encoded by querySetToString.
        if (param.m_catalogs != null && !param.m_catalogs.isEmpty()) {
            appendQueryStringBuffer(queryBuffer, OPERATOR_AND, "catalog.name:", querySetToString(param.m_catalogs));
        }
        if (param.m_countrys != null && !param.m_countrys.isEmpty()) {
            appendQueryStringBuffer(queryBuffer, OPERATOR_AND, "country:", querySetToString(param.m_countrys));
        }
        if (param.m_kinds != null && !param.m_kinds.isEmpty()) {
            appendQueryStringBuffer(queryBuffer, OPERATOR_AND, "kind:", querySetToString(param.m_kinds));
        }
        if (param.m_languages != null && !param.m_languages.isEmpty()) {
            appendQueryStringBuffer(queryBuffer, OPERATOR_AND, "language:", querySetToString(param.m_languages));
        }
        if (param.m_directors != null && !param.m_directors.isEmpty()) {
            appendQueryStringBuffer(queryBuffer, OPERATOR_AND, "director:", querySetToString(param.m_directors));
        }
        if (param.m_actors != null && !param.m_actors.isEmpty()) {
            appendQueryStringBuffer(queryBuffer, OPERATOR_AND, "actor:", querySetToString(param.m_actors));
        }
        if (param.m_writers != null && !param.m_writers.isEmpty()) {
            appendQueryStringBuffer(queryBuffer, OPERATOR_AND, "writer:", querySetToString(param.m_writers));
        }
        if (param.m_authors != null && !param.m_authors.isEmpty()) {
            appendQueryStringBuffer(queryBuffer, OPERATOR_AND, "author:", querySetToString(param.m_authors));
        }
        if (param.m_alias != null && !param.m_alias.isEmpty()) {
            appendQueryStringBuffer(queryBuffer, OPERATOR_AND, "alias:", querySetToString(param.m_alias));
        }
        if (param.m_publishers != null && !param.m_publishers.isEmpty()) {
            appendQueryStringBuffer(queryBuffer, OPERATOR_AND, "publisher:", querySetToString(param.m_publishers));
        }
        if (param.m_developers != null && !param.m_developers.isEmpty()) {
            appendQueryStringBuffer(queryBuffer, OPERATOR_AND, "developer:", querySetToString(param.m_developers));
        }
        // An explicit list of years takes precedence, and the range is used only when that list is
        // null or empty. Example: a range from 2000 to 2010 adds year:%7B2000+TO+2010%7D.
        if (param.m_releaseYears != null && !param.m_releaseYears.isEmpty()) {
            appendQueryStringBuffer(queryBuffer, OPERATOR_AND, "year:", querySetToString(param.m_releaseYears));
        }
        else if (param.m_releaseYearRange != null) {
            appendQueryStringBuffer(queryBuffer, OPERATOR_AND, "year:", queryRangeToString(param.m_releaseYearRange));
        }

        // Here '&' is appended unconditionally, so when no keyword was given the query string
        // starts with "&q=" rather than "q=".
        if (queryBuffer.length() > 0) {
            qBuffer.append(PREFIX_X);
            qBuffer.append("q=");
            qBuffer.append(StringHandle.sortBySplitor(queryBuffer.toString(), OPERATOR_AND));
        }

        // The page is sent only when it is past FIRST_PAGE, so the first page adds no page=
        // parameter.
        if (SearchParam.FIRST_PAGE < param.m_page) {
            appendQueryStringBuffer(qBuffer, PREFIX_X, "page=", String.format("%d", param.m_page));
        }
        // A null m_orderBy throws NullPointerException at this switch, and any ordering not listed
        // adds no orderby parameter.
        switch (param.m_orderBy) {
            case RATING:
                appendQueryStringBuffer(qBuffer, PREFIX_X, "orderby=", "rating");
                break;
            case HITS:
                appendQueryStringBuffer(qBuffer, PREFIX_X, "orderby=", "hits");
                break;
            case UPDATE_TIME:
                appendQueryStringBuffer(qBuffer, PREFIX_X, "orderby=", "update_time");
                break;
            default:
                break;
        }
        if (param.m_opAnd) {
            appendQueryStringBuffer(qBuffer, PREFIX_X, "op=", "and");
        }

        // qBuffer may be empty, which leaves the search format's query empty.
        return String.format(URLSet.getInstance().getSEARCH_URL_FORMAT(), qBuffer.toString());
    }

    /**
     * Adds prefix only when the buffer already has content, so the first item needs no separator.
     * value is appended through StringBuffer.append(Object), which uses its toString(), so ints
     * and strings both work. This method does no escaping, so callers must encode value first.
     */
    private static <T> void appendQueryStringBuffer(StringBuffer qBuffer, String prefix, String keyword, T value) {
        if (qBuffer.length() > 0) {
            qBuffer.append(prefix);
        }
        qBuffer.append(keyword);
        qBuffer.append(value);
    }

    /**
     * URL-encodes each value, combines the results with '+' through
     * StringHandle.combineStringArray and wraps them in parentheses. It returns null if encoding
     * throws. A null element makes URLEncoder.encode throw NullPointerException.
     */
    private static String querySetToString(ArrayList<String> query) {
        String str = null;
        try {
            ArrayList<String> strs = new ArrayList<String>();
            for (String q : query) {
                strs.add(URLEncoder.encode(q, "UTF-8"));
            }
            str = "(" + StringHandle.combineStringArray(strs, "+") + ")";
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Encodes the whole "{first TO second}" text at once, so the braces and spaces arrive as %7B,
     * %7D and '+'. A null pair value appears as the text "null".
     */
    private static String queryRangeToString(SearchParam.Pair<String, String> query) {
        String str = null;
        try {
            str = URLEncoder.encode("{" + query.first + " TO " + query.second + "}", "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }

    public static String buildEntryURL(int entryID) {
        return String.format(URLSet.getInstance().getENTRY_URL_FORMAT(), entryID);
    }

    public static String buildImagesURL(int entryID) {
        return String.format(URLSet.getInstance().getIMAGES_URL_FORMAT(), entryID);
    }

    /**
     * Splits key on '/' like buildThumbnailURL but reads strs[1] directly, so key must contain a
     * '/'. Otherwise ArrayIndexOutOfBoundsException is thrown, and the encoding catch does not
     * handle it. The image size is fixed in the format rather than passed in.
     */
    public static String buildImageURL(String key) {
        String str = null;
        String[] strs = key.split("/");
        try {
            str = String.format(URLSet.getInstance().getIMAGE_URL_FORMAT(), URLEncoder.encode(strs[0], "UTF-8"),
                    URLEncoder.encode(strs[1], "UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }

    public static String buildVideosURL(int entryID) {
        return String.format(URLSet.getInstance().getVIDEOS_URL_FORMAT(), entryID);
    }

    /**
     * The entry id is formatted first, so the buffer is already non-empty and
     * appendQueryStringBuffer adds '&platform=' after the existing query. A null or empty platform
     * leaves the formatted URL unchanged, and platform is appended without encoding.
     */
    public static String buildPlayLinksURL(PlayLinksParam param) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(String.format(URLSet.getInstance().getPLAY_LINKS_URL_FORMAT(), param.m_entryID));
        if (param.m_platform != null && 0 < param.m_platform.length()) {
            appendQueryStringBuffer(buffer, PREFIX_X, "platform=", param.m_platform);
        }
        return buffer.toString();
    }

    public static String buildCommentURL(int commentID) {
        return String.format(URLSet.getInstance().getCOMMENT_URL_FORMAT(), commentID);
    }

    /**
     * Builds the parameter string for the single %s that comes before the fixed sortorder
     * parameter. The id type picks which id key is written first. An unmatched type writes no id,
     * so subcomments or page becomes the first item, with no leading '&'.
     */
    public static String buildCommentsURL(CommentsParam param) {
        StringBuffer buffer = new StringBuffer();
        switch (param.m_idType) {
            case PARENT_COMMENT:
                appendQueryStringBuffer(buffer, PREFIX_X, "parent_comment_id=", param.m_id);
                break;
            case ENTRY:
                appendQueryStringBuffer(buffer, PREFIX_X, "entry_id=", param.m_id);
                break;
            case IMAGE:
                appendQueryStringBuffer(buffer, PREFIX_X, "image_id=", param.m_id);
                break;
            default:
                break;
        }

        // Example: ENTRY with id 5, subcomments on and the first page gives
        // entry_id=5&subcomments=1.
        if (param.m_subComments) {
            appendQueryStringBuffer(buffer, PREFIX_X, "subcomments=", 1);
        }
        if (CommentsParam.FIRST_PAGE < param.m_page) {
            appendQueryStringBuffer(buffer, PREFIX_X, "page=", String.format("%d", param.m_page));
        }

        return String.format(URLSet.getInstance().getCOMMENTS_URL_FORMAT(), buffer.toString());
    }

    public static String buildCommentsTop10URL(int entryID) {
        return String.format(URLSet.getInstance().getCOMMENTS_TOP_10_URL_FORMAT(), entryID);
    }

    /**
     * Maps the status enum to its lowercase word for the %s slot, while the catalog id fills %d. A
     * status with no case leaves status null, which String.format writes as "null".
     */
    public static String buildMyCollectionsURL(MyCollectionsParam param) {
        String status = null;
        switch (param.m_status) {
            case WISH:
                status = "wish";
                break;
            case DOING:
                status = "doing";
                break;
            case DID:
                status = "did";
                break;

            default:
                break;
        }

        StringBuffer buffer = new StringBuffer(String.format(URLSet.getInstance().getMY_COLLECTIONS_URL_FORMAT(),
                param.m_catalogID, status));

        // The format already contains a query string, so the page is appended after it with '&'.
        if (MyCollectionsParam.FIRST_PAGE < param.m_page) {
            appendQueryStringBuffer(buffer, PREFIX_X, "page=", String.format("%d", param.m_page));
        }

        return buffer.toString();
    }

    public static String buildCollectionURL(int entryID) {
        return String.format(URLSet.getInstance().getCOLLECTION_URL_FORMAT(), entryID);
    }

    /**
     * Returns the fixed endpoint without reading param. UpdateCollection sends the entry, status,
     * score and content in the POST body instead.
     */
    public static String buildUpdateCollectionURL(UpdateCollectionParam param) {
        return URLSet.getInstance().getUPDATE_COLLECTION_URL_FORMAT();
    }

    /**
     * This method and the write builders below return the format entry itself, so their arguments
     * do not change the URL.
     */
    public static String buildRemoveCollectionURL(int entryID) {
        return URLSet.getInstance().getREMOVE_COLLECTION_URL_FORMAT();
    }

    public static String buildCreateCommentURL(CreateCommentParam param) {
        return URLSet.getInstance().getCREATE_COMMENT_URL_FORMAT();
    }

    public static String buildDigCommentURL(DigCommentParam param) {
        return URLSet.getInstance().getDIG_COMMENT_URL_FORMAT();
    }

    public static String buildDigImageURL(int imageID) {
        return URLSet.getInstance().getDIG_IMAGE_URL_FORMAT();
    }

    /**
     * The sign-up, sign-in and sign-out formats have no placeholders and are returned unchanged.
     */
    public static String buildSignUpURL() {
        return URLSet.getInstance().getSIGN_UP_URL_FORMAT();
    }

    public static String buildSignInURL() {
        return URLSet.getInstance().getSIGN_IN_URL_FORMAT();
    }

    public static String buildSignOutURL() {
        return URLSet.getInstance().getSIGN_OUT_URL_FORMAT();
    }

    /**
     * memberID fills %d, and the registration id and sign are URL-encoded for the two %s slots.
     * Unlike most builders here, it returns an empty string rather than null when encoding throws.
     * A null registration id or sign throws NullPointerException from URLEncoder.encode.
     */
    public static String buildReceiveRegistraionURL(RegistrationParam param) {
        String str = "";
        try {
            str = String.format(URLSet.getInstance().getRECEIVE_REGISTRATION_URL_FORMAT(), param.m_memberID,
                    URLEncoder.encode(param.m_registrationID, "UTF-8"), URLEncoder.encode(param.m_sign, "UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Uses the same argument order and failure behaviour as buildReceiveRegistraionURL; only the
     * format differs.
     */
    public static String buildRemoveRegistraionURL(RegistrationParam param) {
        String str = "";
        try {
            str = String.format(URLSet.getInstance().getREMOVE_REGISTRATION_URL_FORMAT(), param.m_memberID,
                    URLEncoder.encode(param.m_registrationID, "UTF-8"), URLEncoder.encode(param.m_sign, "UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }

}
