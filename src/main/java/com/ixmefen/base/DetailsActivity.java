/*
 * Builds a read-only details page from a Details object taken from saved state or the launching
 * intent, appending titled panels to the LinearLayout inside the over_scroll view. onCreate sets
 * the text sizes, then setDetailsUI_ walks the fields in a fixed order, calling SetTitle and then
 * either ShowTextView for plain rows or Show for clickable buttons. Each button's tag pairs a
 * search value (or null) with a category tag, and the shared listener turns that pair into a
 * SearchParam and opens ResourceListActivity through ActivityManager. The text sizes must be set
 * before setDetailsUI_ runs, because the helpers read them.
 */
package com.ixmefen.base;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmefen.api.SearchParam;
import com.ixmefen.app.ActivityManager;
import com.ixmefen.structure.DateInfo;
import com.ixmefen.structure.VoteInfo;
import com.ixmefen.utility.Dimension;
import com.ixmefen.widget.BackgroundFactory;
import com.ixmefen.widget.EntryView;
import com.ixmefen.widget.OverableScrollView;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * this class is common base class of details view for all list
 */
public class DetailsActivity extends CaptionActivity {

    /**
     * Key under which onCreate reads the Details object and onSaveInstanceState writes it back.
     */
    public static final String PARAM_DETAILS_INFO = "detailsInfo";

    /**
     * Pixel sizes converted once from dp in the constructor. Indicator buttons use the 20 dp right
     * padding instead of 10 dp, which leaves room for the arrow.
     */
    private final int DETAILS_BUTTON_TEXT_LEFT_RIGHT_PADDING;
    private final int DETAILS_BUTTON_TEXT_TOP_BOTTOM_PADDING;
    private final int DETAILS_BUTTON_TEXT_INDICATOR_RIGHT_PADDING;
    private final int DETAILS_BUTTON_TOP_MARGIN;
    private final int DETAILS_BUTTON_BOTTOM_MARGIN;

    /**
     * Text sizes in sp, read from dimension resources in onCreate; they stay 0 until then.
     */
    private float ITEM_TITLE_TEXT_SIZE;
    private float ITEM_TEXT_SIZE ;

    /**
     * Category tags stored in each button's tag pair and used as case labels in the listener's
     * switch, so they must stay distinct constant values. TAG_KIND and TAG_COUNTRY also select the
     * split path in Show.
     */
    private final int TAG_KIND = 1; // tag used for kind
    private final int TAG_DIRECTORS = 2; // tag used for directors
    private final int TAG_ACTORS = 3; // tag used for actors
    private final int TAG_RELEASEDATE = 4; // tag used for release date
    private final int TAG_COUNTRY = 5; // tag used for countries
    private final int TAG_ALIAS = 6; // tag used for aliases
    private final int TAG_DEVELOPER = 7; // tag used for developers
    private final int TAG_PUBLISHER = 8; // tag used for publishers

    public DetailsActivity() {
        DETAILS_BUTTON_TEXT_LEFT_RIGHT_PADDING = Dimension.dip2px(10);
        DETAILS_BUTTON_TEXT_TOP_BOTTOM_PADDING = Dimension.dip2px(15);
        DETAILS_BUTTON_TEXT_INDICATOR_RIGHT_PADDING = Dimension.dip2px(20);
        DETAILS_BUTTON_TOP_MARGIN = Dimension.dip2px(5);
        DETAILS_BUTTON_BOTTOM_MARGIN = Dimension.dip2px(20);
    }

    /**
     * Details entity data for show in the view
     */
    public static class Details implements Serializable {
        /**
         * Fixed so that a Details put into a Bundle deserializes with the same class version.
         */
        private static final long serialVersionUID = 1L;
        /**
         * name in Chinese
         */
        public String m_cname;
        /**
         * name in english
         */
        public String m_ename;
        /**
         * vote information
         */
        public VoteInfo m_voteInfo;
        /**
         * all directors of the media
         */
        public ArrayList<String> m_directors;
        /**
         * all actors of the media
         */
        public ArrayList<String> m_actors;
        /**
         * the release date of the media
         */
        public DateInfo m_releaseDate;
        /**
         * aliases of the media
         */
        public ArrayList<String> m_alias;
        /**
         * all countries of the media
         */
        public ArrayList<String> m_contrys;
        /**
         * all developer of the media
         */
        public ArrayList<String> m_developers;
        /**
         * all publisher of the media
         */
        public ArrayList<String> m_publishers;
        /**
         * all kinds of the media
         */
        public ArrayList<String> m_kinds;
    }

    /**
     * details entity to show
     */
    private Details m_Details;

    /**
     * set ui according to m_Details
     */
    private void setDetailsUI_() {
        // Null when there was neither saved state nor extras, or no entry under
        // PARAM_DETAILS_INFO; the page then stays empty.
        if (null == m_Details) {
            return;
        }

        // Both names are shown as plain text rows, not buttons; null and empty strings are
        // skipped.
        if (null != m_Details.m_cname && m_Details.m_cname.length() > 0) {
            SetTitle(R.string.cname);
            ArrayList<String> list = new ArrayList<String>();
            list.add(m_Details.m_cname);
            ShowTextView(list);
        }

        if (null != m_Details.m_ename && m_Details.m_ename.length() > 0) {
            SetTitle(R.string.ename);
            ArrayList<String> list = new ArrayList<String>();
            list.add(m_Details.m_ename);
            ShowTextView(list);
        }

        // Only the year is shown. Show gives it a single button whose search value is null, so a
        // click passes the button text (the year) to addReleaseYear.
        if (null != m_Details.m_releaseDate) {
            SetTitle(R.string.release_date);
            ArrayList<String> list = new ArrayList<String>();
            list.add(String.valueOf(m_Details.m_releaseDate.m_year));
            Show(list, TAG_RELEASEDATE);
        }

        if (null != m_Details.m_voteInfo) {

            SetTitle(R.string.grade_detail);
            ArrayList<String> list = new ArrayList<String>();
            // Index i holds the label for vote level i+1, so m_votes can have at most five
            // entries.
            final int[] resDescription = {
                R.string.rating_description_1, R.string.rating_description_2, R.string.rating_description_3, 
                R.string.rating_description_4, R.string.rating_description_5
            };

            // Walks from the last vote count down so the highest level comes first; with five
            // counts the first row uses rating_description_5 and m_votes[4].
            for (int i = m_Details.m_voteInfo.m_votes.length - 1; i >= 0; --i) {
                list.add(getResources().getString(resDescription[i]) + "： "
                        + String.valueOf(m_Details.m_voteInfo.m_votes[i]) + getResources().getString(R.string.person));
            }

            ShowTextView(list);
        }

        // Kinds and countries go through Format inside Show, so the value searched can differ from
        // the text shown; the other lists use each entry for both.
        if (null != m_Details.m_kinds && m_Details.m_kinds.size() > 0) {
            SetTitle(R.string.kind);
            Show(m_Details.m_kinds, TAG_KIND);
        }

        if (null != m_Details.m_directors && m_Details.m_directors.size() > 0) {
            SetTitle(R.string.director);
            Show(m_Details.m_directors, TAG_DIRECTORS);
        }

        if (null != m_Details.m_actors && m_Details.m_actors.size() > 0) {
            SetTitle(R.string.actor);
            Show(m_Details.m_actors, TAG_ACTORS);
        }

        if (null != m_Details.m_contrys && m_Details.m_contrys.size() > 0) {
            SetTitle(R.string.country);
            Show(m_Details.m_contrys, TAG_COUNTRY);
        }

        if (null != m_Details.m_alias && m_Details.m_alias.size() > 0) {
            SetTitle(R.string.alias);
            Show(m_Details.m_alias, TAG_ALIAS);
        }

        if (null != m_Details.m_developers && m_Details.m_developers.size() > 0) {
            SetTitle(R.string.developer);
            Show(m_Details.m_developers, TAG_DEVELOPER);
        }

        if (null != m_Details.m_publishers && m_Details.m_publishers.size() > 0) {
            SetTitle(R.string.publisher);
            Show(m_Details.m_publishers, TAG_PUBLISHER);
        }
    }

    /**
     * set the title in details view
     */
    private void SetTitle(int resTitleID) {
        // The title is added straight into the first child of over_scroll, above the panel that
        // the next call appends. If over_scroll or its first child is missing, the title is
        // silently dropped.
        TextView tv = new TextView(this);
        tv.setText(resTitleID);
        tv.setTextSize(ITEM_TITLE_TEXT_SIZE);
        tv.setTextColor(getResources().getColor(R.color.item_title_text));
        tv.setShadowLayer(1, 0, 1, getResources().getColor(R.color.light));
        OverableScrollView oScrollV = (OverableScrollView) findViewById(R.id.over_scroll);

        if (null != oScrollV) {
            LinearLayout pLayout = (LinearLayout) oScrollV.getChildAt(0);

            if (null != pLayout) {
                pLayout.addView(tv);
            }
        }
    }

    /**
     * show text view according to the content
     */
    private void ShowTextView(ArrayList<String> arrContents_) {
        // Builds a vertical panel of rows that cannot be clicked; an empty list still adds an
        // empty panel with its margins.
        LinearLayout lineLayout = new LinearLayout(this);
        lineLayout.setOrientation(LinearLayout.VERTICAL);
        lineLayout.setBackgroundResource(R.drawable.panel_bkg);

        for (int i = 0; i < arrContents_.size(); ++i) {
            TextView btn = new TextView(this);
            btn.setText(arrContents_.get(i));
            btn.setTextColor(getResources().getColor(R.color.gray));
            btn.setTextSize(ITEM_TEXT_SIZE);
            btn.setGravity(Gravity.LEFT);
            btn.setPadding(DETAILS_BUTTON_TEXT_LEFT_RIGHT_PADDING,
                    DETAILS_BUTTON_TEXT_TOP_BOTTOM_PADDING, DETAILS_BUTTON_TEXT_LEFT_RIGHT_PADDING,
                    DETAILS_BUTTON_TEXT_TOP_BOTTOM_PADDING);
            lineLayout.addView(btn, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // A separator goes only between rows, so n rows get n-1 lines of 1 px each.
            if (i < arrContents_.size() - 1) {
                View lineView = new View(this);
                lineView.setBackgroundColor(getResources().getColor(R.color.splitor));
                ViewGroup.LayoutParams lineParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                lineView.setLayoutParams(lineParams);
                lineLayout.addView(lineView);
            }
        }

        // The margins separate this panel from the title above and from the next title below.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = DETAILS_BUTTON_TOP_MARGIN;
        params.bottomMargin = DETAILS_BUTTON_BOTTOM_MARGIN;
        // Attaches the panel by the same path as SetTitle, so titles and panels stay interleaved
        // in call order.
        OverableScrollView oScrollV = (OverableScrollView) findViewById(R.id.over_scroll);

        if (null != oScrollV) {
            LinearLayout pLayout = (LinearLayout) oScrollV.getChildAt(0);

            if (null != pLayout) {
                pLayout.addView(lineLayout, params);
            }
        }
    }

    /**
     * split each entry into its first token (search value) and last token (display text)
     */
    private Pair<ArrayList<String>, ArrayList<String>> Format(ArrayList<String> arrContents_) {
        // Two lists of the same length: first holds the search values, second the display texts.
        Pair<ArrayList<String>, ArrayList<String>> arrContents = new Pair<ArrayList<String>, ArrayList<String>>(
                new ArrayList<String>(), new ArrayList<String>());

        for (String it : arrContents_) {
            // Splits on a space, comma or tab; for example "12 Action" gives ["12", "Action"], and
            // "Drama" gives ["Drama"], which is used for both.
            String[] strArray = it.split("[ ,	]");
            arrContents.first.add(strArray[0]);
            arrContents.second.add(strArray[strArray.length - 1]);
        }

        return arrContents;
    }

    /**
     * show items according to the content
     */
    private void Show(ArrayList<String> showContents_, int resTagID) {
        // alias holds the texts to display, and arrContents holds the search values. arrContents
        // stays null for the other categories, in which case the listener falls back to the
        // button's text.
        ArrayList<String> alias = showContents_;
        ArrayList<String> arrContents = null;
        if (TAG_KIND == resTagID || TAG_COUNTRY == resTagID) {
            Pair<ArrayList<String>, ArrayList<String>> formatted = Format(showContents_);
            alias = formatted.second;
            arrContents = formatted.first;
        }
        
        LinearLayout lineLayout = new LinearLayout(this);
        lineLayout.setOrientation(LinearLayout.VERTICAL);
        lineLayout.setBackgroundResource(R.drawable.panel_bkg);

        // A single item gets a button with all corners rounded. Otherwise the first button is
        // rounded at the top, the last at the bottom and any middle ones are square, so a stacked
        // list looks like one rounded panel.
        if (1 == alias.size()) {
            Button btn = new Button(this);
            btn.setBackgroundDrawable(BackgroundFactory.CreateIndicatorBtnBkg(this,
                    EntryView.ALL_RADII, EntryView.INDICATORS, BackgroundFactory.ArrowPos.RIGHT));
            btn.setText(alias.get(0));
            btn.setTextSize(ITEM_TEXT_SIZE);
            btn.setGravity(Gravity.LEFT);

            // Parses the text colour state list from XML for each button. If parsing fails, the
            // stack trace is printed and the button keeps its default text colour; the parser is
            // closed in every case.
            XmlResourceParser xmlColor = getResources().getXml(R.drawable.button_text_color);
            try {
                ColorStateList clist = ColorStateList.createFromXml(getResources(), xmlColor);
                btn.setTextColor(clist);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                xmlColor.close();
            }

            btn.setPadding(DETAILS_BUTTON_TEXT_LEFT_RIGHT_PADDING,
                    DETAILS_BUTTON_TEXT_TOP_BOTTOM_PADDING,
                    DETAILS_BUTTON_TEXT_INDICATOR_RIGHT_PADDING,
                    DETAILS_BUTTON_TEXT_TOP_BOTTOM_PADDING);
            // The listener casts every tag to this pair, so any button given this listener must
            // carry a (search value or null, category tag) pair.
            btn.setTag(new Pair<String, Integer>(arrContents != null ? arrContents.get(0) : null, resTagID));
            btn.setOnClickListener(listener);
            lineLayout.addView(btn, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            for (int i = 0; i < alias.size(); ++i) {
                Button btn = new Button(this);
                btn.setText(alias.get(i));
                btn.setTextSize(ITEM_TEXT_SIZE);
                btn.setGravity(Gravity.LEFT);

                XmlResourceParser xmlColor = getResources().getXml(R.drawable.button_text_color);
                try {
                    ColorStateList clist = ColorStateList.createFromXml(getResources(), xmlColor);
                    btn.setTextColor(clist);
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    xmlColor.close();
                }

                // Index i lines up with alias because Format fills both lists in one pass.
                btn.setTag(new Pair<String, Integer>(arrContents != null ? arrContents.get(i) : null, resTagID));
                btn.setOnClickListener(listener);

                // With exactly two items, the first gets the top corners and the second the bottom
                // corners; middle buttons appear only from three items on.
                if (0 == i) {
                    btn.setBackgroundDrawable(BackgroundFactory.CreateIndicatorBtnBkg(this,
                            EntryView.TOP_RADII, EntryView.INDICATORS,
                            BackgroundFactory.ArrowPos.RIGHT));
                } else if (alias.size() - 1 == i) {
                    btn.setBackgroundDrawable(BackgroundFactory.CreateIndicatorBtnBkg(this,
                            EntryView.BOTTOM_RADII, EntryView.INDICATORS,
                            BackgroundFactory.ArrowPos.RIGHT));
                } else {
                    btn.setBackgroundDrawable(BackgroundFactory.CreateIndicatorBtnBkg(this, null,
                            EntryView.INDICATORS, BackgroundFactory.ArrowPos.RIGHT));
                }

                btn.setPadding(DETAILS_BUTTON_TEXT_LEFT_RIGHT_PADDING,
                        DETAILS_BUTTON_TEXT_TOP_BOTTOM_PADDING,
                        DETAILS_BUTTON_TEXT_INDICATOR_RIGHT_PADDING,
                        DETAILS_BUTTON_TEXT_TOP_BOTTOM_PADDING);
                lineLayout.addView(btn, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                // As in ShowTextView, separators go only between buttons.
                if (alias.size() - 1 != i) {
                    View lineView = new View(this);
                    lineView.setBackgroundColor(getResources().getColor(R.color.splitor));
                    ViewGroup.LayoutParams lineParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                    lineView.setLayoutParams(lineParams);
                    lineLayout.addView(lineView);
                }
            }
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = DETAILS_BUTTON_TOP_MARGIN;
        params.bottomMargin = DETAILS_BUTTON_BOTTOM_MARGIN;
        OverableScrollView oScrollV = (OverableScrollView) findViewById(R.id.over_scroll);

        if (null != oScrollV) {
            LinearLayout pLayout = (LinearLayout) oScrollV.getChildAt(0);

            if (null != pLayout) {
                pLayout.addView(lineLayout, params);
            }
        }
    }

    /**
     * listener to item buttons: opens a resource search for the clicked value
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @SuppressWarnings("unchecked")
        public void onClick(View v) {
            // The pair comes from Show: its first element is the search value or null, its second
            // is the category tag.
            Pair<String, Integer> pair = (Pair<String, Integer>) v.getTag();
            SearchParam sp = new SearchParam();
            String backText = "";
            // The search uses the displayed text unless Show stored a separate search value.
            String text = ((TextView) v).getText().toString();

            if (null != pair.first) {
                text = pair.first;
            }

            // An unknown tag leaves the SearchParam without a criterion and backText empty.
            switch (pair.second) {
                case TAG_KIND:
                    sp.addKind(text);
                    backText = getResources().getString(R.string.kind) + ": ";
                    break;
                case TAG_DIRECTORS:
                    sp.addDirector(text);
                    backText = getResources().getString(R.string.director) + ": ";
                    break;
                case TAG_ACTORS:
                    sp.addActor(text);
                    backText = getResources().getString(R.string.actor) + ": ";
                    break;
                case TAG_RELEASEDATE:
                    sp.addReleaseYear(text);
                    backText = getResources().getString(R.string.release_date) + ": ";
                    break;
                case TAG_COUNTRY:
                    sp.addCountry(text);
                    backText = getResources().getString(R.string.country) + ": ";
                    break;
                case TAG_ALIAS:
                    sp.addAlias(text);
                    backText = getResources().getString(R.string.alias) + ": ";
                    break;
                case TAG_DEVELOPER:
                    sp.addDeveloper(text);
                    backText = getResources().getString(R.string.developer) + ": ";
                    break;
                case TAG_PUBLISHER:
                    sp.addPublisher(text);
                    backText = getResources().getString(R.string.publisher) + ": ";
                    break;
                default:
                    break;
            }
            
            sp.m_opAnd = true;
            
            Intent intent = new Intent(DetailsActivity.this, ResourceListActivity.class);
            // The back label is this page's caption. The new page's title uses the displayed text,
            // not the search value: a kind entry "12 Action" searches by "12" but is titled with
            // the kind label plus "Action".
            intent.putExtra("backText", getCaptionTitle());
            intent.putExtra("titleText", backText + ((TextView) v).getText().toString());
            intent.putExtra("searchParam", sp);
            ActivityManager.getInstance().toNextActivity(DetailsActivity.this, intent);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the sizes are ready before any helper builds views. The
        // float pixel dimension is truncated to int and then converted to sp.
        ITEM_TITLE_TEXT_SIZE = Dimension.px2sp((int)getResources().getDimension(R.dimen.details_item_title_text_size));
        ITEM_TEXT_SIZE = Dimension.px2sp((int)getResources().getDimension(R.dimen.details_item_text_size));
        
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the intent extras, so a recreated activity rebuilds from
        // the copy stored by onSaveInstanceState.
        Bundle b = savedInstanceState;
        if (b == null) {
            b = getIntent().getExtras();
        }

        if (b != null) {
            m_Details = (Details)b.getSerializable(PARAM_DETAILS_INFO);
        }

        // The helpers look up over_scroll with findViewById, so the content view must already
        // contain it when this runs.
        setDetailsUI_();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the same Details object, or null if none was loaded, so recreation redraws the
        // same page.
        outState.putSerializable(PARAM_DETAILS_INFO, m_Details);
    }

    @Override
    public int getLayoutResourceID() {
        // This layout must contain over_scroll whose first child is a LinearLayout, because every
        // helper casts to that.
        return R.layout.details_page;
    }
}
