/*
 * Builds the page for one top-level catalog: header labels, a top-10 view and a vertical list of
 * sub-navigation buttons, all driven by a Navigation taken from the intent extras or saved state.
 * Each button builds a SearchParam from the catalog name and starts ResourceListActivity through
 * ActivityManager, passing a title, a back label and a list of disabled filters. The search-mode
 * hooks show or release the over_view header around the parent's search handling.
 */
package com.ixmefen.base;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmefen.api.Navigation;
import com.ixmefen.api.SearchParam;
import com.ixmefen.app.ActivityManager;
import com.ixmefen.utility.Dimension;
import com.ixmefen.widget.BackgroundFactory;
import com.ixmefen.widget.OverView;
import com.ixmefen.widget.Top10View;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class NavigateActivity extends SearchableActivity {

    /**
     * PARAM_NAVIGATION is both the intent extra and the saved-state key for the Navigation;
     * PARAM_FILTER_DISABLE names the Boolean list sent to ResourceListActivity.
     */
    public final static String PARAM_NAVIGATION = "navigation";
    public final static String PARAM_FILTER_DISABLE = "filterDisable";

    private Navigation m_navagation = null;

    /**
     * Starts from the catalog name alone and uses the first catalog entry as cache key;
     * sub-navigation buttons then refine this param and extend the key.
     */
    public SearchParam getSearchParam() {
        SearchParam searchParam = new SearchParam();
        searchParam.addCatalog(m_navagation.getName(getResources()));
        searchParam.m_cacheKey = searchParam.m_catalogs.get(0);
        return searchParam;
    }

    public View getTop10View() {
        return findViewById(R.id.top_10);
    }

    public View getSubNavigtionListView() {
        return findViewById(R.id.catalog_list);
    }

    /**
     * Hot label is the hot prefix followed by the catalog name; the catalog label is the name
     * followed by the catalog suffix.
     */
    protected void setLabelText() {
        Resources resources = getResources();

        String catalog = m_navagation.getName(resources);

        String hot = resources.getString(R.string.hot) + catalog;
        ((TextView) findViewById(R.id.hot_label)).setText(hot);

        String catalogList = catalog + resources.getString(R.string.catalog);
        ((TextView) findViewById(R.id.catalog_label)).setText(catalogList);
    }

    /**
     * Pressed, focused and normal arrow drawables, passed to BackgroundFactory for every
     * sub-navigation button with the arrow on the right.
     */
    final public static int[] INDICATORS = {R.drawable.arrow_right_pressed, R.drawable.arrow_right_focus, R.drawable.arrow_right};

   /**
    * Set from dimension resources in onCreate before any button is built; the height is in pixels,
    * the text size in sp.
    */
   public int SUB_NAVIGATION_BUTTON_HEIGHT;
    public float SUB_NAVIGATION_BUTTON_TEXT_SIZE;
    public int SUB_NAVIGATION_BUTTON_TEXT_PADDING;

    /**
     * Single-line, left-aligned button whose text colour comes from the button_text_color state
     * list.
     */
    Button createSubNavigationButton(String name) {
        Button btn = new Button(this);
        btn.setText(name);
        btn.setSingleLine();
        btn.setTextSize(SUB_NAVIGATION_BUTTON_TEXT_SIZE);
        // The parser is closed in finally; if parsing fails the trace is printed and the button
        // keeps its default text colour.
        XmlResourceParser parser = getResources().getXml(R.drawable.button_text_color);
        try {
            btn.setTextColor(ColorStateList.createFromXml(getResources(), parser));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            parser.close();
        }
        btn.setGravity(Gravity.LEFT| Gravity.CENTER_VERTICAL);
        return btn;
    }

    /**
     * A full-width divider one pixel high in the splitor colour.
     */
    View createSplitorView() {
        View splitor = new View(this);
        splitor.setBackgroundColor(getResources().getColor(R.color.splitor));
        splitor.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return splitor;
    }

    /**
     * If the top_10 view is not a Top10View the cast fails silently and no top-10 list is loaded.
     */
    protected void createTop10() {
        try {
        Top10View topView = (Top10View) getTop10View();
        topView.load(m_navagation.getCatalogID(getResources()), false);
        } catch (ClassCastException e) {
            ;
        }
    }

    /**
     * Adds an "all" button, then for each sub-navigation a divider followed by its button, so n
     * sub-navigations give n + 1 buttons and n dividers.
     */
    protected void createSubNavigationList() {
        final Resources resources = getResources();
        LinearLayout listView = (LinearLayout) getSubNavigtionListView();
        final Button buttonAll = createSubNavigationButton(resources.getString(R.string.all));
        buttonAll.setBackgroundDrawable(BackgroundFactory.CreateIndicatorBtnBkg(this, null, INDICATORS, BackgroundFactory.ArrowPos.RIGHT));
        // Only the left padding is replaced by the text padding; the other sides keep the
        // background's padding.
        buttonAll.setPadding(SUB_NAVIGATION_BUTTON_TEXT_PADDING, buttonAll.getPaddingTop(), buttonAll.getPaddingRight(), buttonAll.getPaddingBottom());
        buttonAll.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                SearchParam searchParam = getSearchParam();
                Intent intent = new Intent(NavigateActivity.this, ResourceListActivity.class);
                intent.putExtra("titleText", buttonAll.getText().toString() + getCaptionTitle());
                intent.putExtra("backText", getCaptionTitle());
                intent.putExtra("searchParam", searchParam);
                // The "all" entry sends a one-element list holding true, while sub-navigation
                // buttons let the Navigation fill the list.
                ArrayList<Boolean> disableFilter = new ArrayList<Boolean>();
                disableFilter.add(true);
                intent.putExtra(PARAM_FILTER_DISABLE, disableFilter);
                ActivityManager.getInstance().toNextActivity(NavigateActivity.this, intent);
            }
        });
        listView.addView(buttonAll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, SUB_NAVIGATION_BUTTON_HEIGHT));
        int size = m_navagation.getSubNavigationCount(resources);
        for (int i = 0; i < size; ++i) {
            listView.addView(createSplitorView());

            final Button button = createSubNavigationButton(m_navagation.getSubNavigationName(i, resources));
            button.setBackgroundDrawable(BackgroundFactory.CreateIndicatorBtnBkg(this, null, INDICATORS, BackgroundFactory.ArrowPos.RIGHT));
            button.setPadding(SUB_NAVIGATION_BUTTON_TEXT_PADDING, button.getPaddingTop(), button.getPaddingRight(), button.getPaddingBottom());
            // Copied into a final local so each anonymous listener keeps its own index.
            final int subIndex = i;
            button.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    SearchParam searchParam = getSearchParam();
                    m_navagation.setSubNavigationSearchParam(subIndex, resources, searchParam);
                    String name = m_navagation.getSubNavigationName(subIndex, resources);
                    // Extends the cache key per sub-navigation, e.g. a base key "Film" with
                    // sub-navigation "Action" becomes "Film_Action", so each list caches
                    // separately.
                    searchParam.m_cacheKey += "_" + name;
                    Intent intent = new Intent(NavigateActivity.this, ResourceListActivity.class);
                    intent.putExtra("titleText", button.getText().toString() + getCaptionTitle());
                    intent.putExtra("backText", getCaptionTitle());
                    intent.putExtra("searchParam", searchParam);
                    ArrayList<Boolean> disableFilter = new ArrayList<Boolean>();
                    m_navagation.setDisableFilterItem(disableFilter);
                    intent.putExtra(PARAM_FILTER_DISABLE, disableFilter);
                    ActivityManager.getInstance().toNextActivity(NavigateActivity.this, intent); 
                }
            });
            listView.addView(button, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, SUB_NAVIGATION_BUTTON_HEIGHT));
        }
    }

    @Override
    public void enterSearch(){
        try
        {
        	OverView view = (OverView)findViewById(R.id.over_view);
	        if(view != null) {
	        	view.showHead();
	    		view.setMustNoInterrupt(true);
	    	}
        }
        catch(ClassCastException  exp){
            ;
        }
        super.enterSearch();
    }
    
    @Override
    public void finishEnterSearch(){
        try
        {
        	OverView view = (OverView)findViewById(R.id.over_view);
	        if(view != null) {
	        	view.showHeadImmediately();
	    		view.setMustNoInterrupt(true);
	    	}
        }
        catch(ClassCastException  exp){
            ;
        }
        super.finishEnterSearch();
    }
    
    @Override
    public void exitSearch(){
    	// The parent leaves search mode first, then the header show ends and interruption is
    	// allowed again.
    	super.exitSearch();
        try
        {
        	OverView view = (OverView)findViewById(R.id.over_view);
	        if(view != null) {
	        	view.endShow();
	    		view.setMustNoInterrupt(false);
	    	}
        }
        catch(ClassCastException  exp){
            ;
        }
    }

    @Override
    public int getLayoutResourceID() {
        return R.layout.navigate_page;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// These values are read before super.onCreate, so they are already set while it runs.
    	SUB_NAVIGATION_BUTTON_HEIGHT = (int)getResources().getDimension(R.dimen.sub_navigation_button_height);
        SUB_NAVIGATION_BUTTON_TEXT_SIZE = Dimension.px2sp((int)getResources().getDimension(R.dimen.sub_navigation_button_text_size));
        SUB_NAVIGATION_BUTTON_TEXT_PADDING = (int)getResources().getDimension(R.dimen.sub_navigation_button_text_padding);
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
            savedInstanceState = getIntent().getExtras();
        if (savedInstanceState != null) {
            // Saved state takes precedence over the intent extras; a value of another type is
            // ignored and m_navagation stays null.
            try {
                m_navagation = (Navigation) savedInstanceState.getSerializable(PARAM_NAVIGATION);
            } catch (ClassCastException e) {
                ;
            }
        }

        // All three calls dereference m_navagation, so a Navigation must have been supplied.
        setLabelText();
        createTop10();
        createSubNavigationList();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved under the same key onCreate reads, so the catalog survives recreation.
        savedInstanceState.putSerializable(PARAM_NAVIGATION, m_navagation);
    }
}
