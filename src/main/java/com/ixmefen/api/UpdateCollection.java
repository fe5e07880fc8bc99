/*
 * Sends a collection update as a URL-encoded POST form through FetchJSON's hook methods and
 * reports the server's error text. getURL supplies the fixed update endpoint, and withCookies
 * reads its flag from URLBuilder's table, which is true for this endpoint. getHttpEntity builds
 * the form from UpdateCollectionParam, and parseJSON reduces the reply to the value of its "error"
 * key.
 */
package com.ixmefen.api;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCollection extends FetchJSON<UpdateCollectionParam, Void, String> {

    @Override
    protected String getClassName() {
        return UpdateCollection.class.getName();
    }

    @Override
    protected String getParamClassName() {
        return UpdateCollectionParam.class.getName();
    }

    @Override
    protected String getHttpMethod() {
        return "POST";
    }

    @Override
    protected HttpEntity getHttpEntity(UpdateCollectionParam param) {
        HttpEntity entity = null;

        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("entry_id", String.valueOf(param.m_entryID)));
        String status = null;
        // A null m_status throws NullPointerException at this switch.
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
        pairs.add(new BasicNameValuePair("status", status));
        // The score is halved with integer division before sending, so 7 becomes 3 and 10 becomes
        // 5.
        pairs.add(new BasicNameValuePair("score", String.valueOf(param.m_score / 2)));
        if (param.m_content != null && 0 < param.m_content.length()) {
            pairs.add(new BasicNameValuePair("content", param.m_content));
        }
        try {
            // Returns null only if UTF-8 encoding throws.
            entity = new UrlEncodedFormEntity(pairs, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return entity;
    }

    @Override
    protected String getURL(UpdateCollectionParam param) {
        return URLBuilder.buildUpdateCollectionURL(param);
    }

    @Override
    protected boolean withCookies() {
        return URLBuilder.URLSet.URL_WITH_COOKIES[URLBuilder.URLSet.URL.UPDATE_COLLECTION_URL_FORMAT];
    }

    /**
     * Returns "" when the reply has no "error" key, and null when the text is not valid JSON.
     */
    @Override
    protected String parseJSON(String json) {
        String errorString = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            errorString = jsonObject.optString("error");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return errorString;
    }

}
