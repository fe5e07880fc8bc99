/*
 * Supplies FetchJSON with what the hot-comments request needs: the URL built from an entry ID,
 * whether cookies go with it, and a parser that turns the response text into a list of
 * CommentInfo. The list keeps the array's order, one CommentInfo for each object element.
 */
package com.ixmefen.api;

import com.ixmefen.structure.CommentInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the hot comments of one entry (param: entry ID). The answer is a bare JSON array of
 * comments; nothing is cached.
 */
public class FetchCommentsTop10 extends FetchJSON<Integer, Void, ArrayList<CommentInfo>>
{
    @Override
    protected String getClassName()
    {
        return FetchCommentsTop10.class.getName();
    }

    @Override
    protected String getParamClassName()
    {
        return Integer.class.getName();
    }

    @Override
    protected String getURL(Integer entryID)
    {
        return URLBuilder.buildCommentsTop10URL(entryID);
    }

    @Override
    protected boolean withCookies()
    {
        // The cookie flag comes from URLSet's per-URL table, indexed by the same format constant
        // that names this request's URL.
        return URLBuilder.URLSet.URL_WITH_COOKIES[URLBuilder.URLSet.URL.COMMENTS_TOP_10_URL_FORMAT];
    }

    @Override
    protected ArrayList<CommentInfo> parseJSON(String json)
    {
        ArrayList<CommentInfo> comments = null;
        try {
            JSONArray jarr = new JSONArray(json);
            comments = new ArrayList<CommentInfo>();
            for (int i = 0; i < jarr.length(); ++i)
            {
                // Elements that are not objects are skipped.
                JSONObject jobj = jarr.optJSONObject(i);
                if (jobj != null)
                {
                    CommentInfo comment = new CommentInfo();
                    comment.parseFromJSONObject(jobj);
                    comments.add(comment);
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            // Text that is malformed or is not a JSON array gives null, and any list already
            // started is dropped; an empty array gives an empty list, not null.
            comments = null;
        }

        return comments;
    }
}
