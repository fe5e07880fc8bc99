/*
 * Lets the user edit a search filter in five rows (catalog, kind, country, age and language) and
 * returns the edited SearchParam to the caller. onCreate takes a SearchParam from saved state or
 * from the launching intent. It keeps that param as the baseline and a clone as the working copy,
 * builds one inflated row per filter, and greys out rows named in the disable list. It then fills
 * each row's option text and search index from the param. Tapping an enabled row opens
 * FilterSecondaryActivity for a result, and onActivityResult writes the chosen text back to that
 * row and updates the matching index field; the caption's complete button rebuilds the working
 * param from those texts and indexes and returns RESULT_OK only when it differs from the baseline.
 */
package com.ixmefen.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmefen.api.SearchParam;
import com.ixmefen.app.ActivityManager;
import com.ixmefen.utility.Dimension;
import com.ixmefen.utility.Global;
import com.ixmefen.widget.BackgroundFactory;
import com.ixmefen.widget.EntryView;
import com.ixmefen.widget.OverableScrollView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class FilterHomeActivity extends CaptionActivity{
	// 请求码
	private static final int SHOW_SECONDARY_FILTER_ACTIVITY = 1;
	// 在 onActivityResult 中区分是那个项目值更新, intent 中的key
	public static final String PARAM_HOME_ITEM_ID = "home_item_id";  
	/**
	 * Carries the tapped row's current option text to the secondary screen and the chosen text
	 * back.
	 */
	public static final String PARAM_OPTION_ITEM_TEXT = "option_item_text";
	/**
	 * Sent with every row tap, so the secondary screen always gets the catalog row's text
	 * alongside the tapped row's.
	 */
	public static final String PARAM_CATALOG_OPTION_ITEM_TEXT = "catalog_option_item_text";
	/**
	 * Extra under which the rebuilt SearchParam is returned to the caller with RESULT_OK.
	 */
	public static final String PARAM_FILTER_SEARCH = "filter_search";
	// 5个首页项目id
	public final static int HOME_CATALOG_ITEM = 0;
	public final static int HOME_KIND_ITEM = 1;
	public final static int HOME_COUNTRY_ITEM = 2;
	public final static int HOME_AGE_ITEM = 3;
	public final static int HOME_LANGUAGE_ITEM = 4;
	/**
	 * Indexed by m_catalogSearchIndex 0..3; each resource is an int array of positions into
	 * R.array.kind, the kinds offered for that catalog.
	 */
	public static int[] kindsID = {R.array.movie_kind_english, R.array.teleplay_kind_english,R.array.cartoon_kind_english, R.array.variety_kind_english};//在XML中定义了与栏目相对应的剧类数组

	private final int BUTTON_TOP_MARGIN = Dimension.dip2px(5);
	private final int BUTTON_BOTTOM_MARGIN = Dimension.dip2px(20);
	private int BUTTON_HEIGHT;
	
	/**
	 * Position of the catalog in R.array.navigation (or in R.array.cartoon_catalog when read from
	 * a param), -1 meaning all; 1 and -1 hide the kind row.
	 */
	private int m_catalogSearchIndex = -1;
	/**
	 * Position in R.array.kind and R.array.kind_english, -1 meaning all.
	 */
	private int m_kindSearchIndex = -1;
	/**
	 * Country group 0..4, matching both R.array.country and the CN, HT, UA, JS, OT arrays, -1
	 * meaning all.
	 */
	private int m_countrySearchIndex = -1;
	/**
	 * Position in R.array.language and R.array.language_english, -1 meaning all.
	 */
	private int m_languageSearchIndex = -1;
	/**
	 * Baseline as received; the complete button compares the working param against it.
	 */
	private SearchParam m_preSearchParam = null;
	/**
	 * Working copy that the complete button rewrites and onSaveInstanceState saves.
	 */
	private SearchParam m_searchParam = null;

	/**
	 * One inflated row per title, indexed by the HOME_*_ITEM ids.
	 */
	private View[] btn;
	private View.OnClickListener filter_home_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String titleText = ((TextView)(v.findViewById(R.id.text))).getText().toString();
			String optionItemText = ((TextView)(v.findViewById(R.id.option_text))).getText().toString();
			Intent intent = new Intent(FilterHomeActivity.this, FilterSecondaryActivity.class);
			intent.putExtra("titleText", titleText);
			intent.putExtra("backText", getCaptionTitle());
			// The row's view id equals its HOME_*_ITEM index and comes back in the result to tell
			// onActivityResult which row to update.
			intent.putExtra(PARAM_HOME_ITEM_ID, v.getId());
			intent.putExtra(PARAM_OPTION_ITEM_TEXT, optionItemText);
			View view = btn[HOME_CATALOG_ITEM]; //栏目
			intent.putExtra(PARAM_CATALOG_OPTION_ITEM_TEXT, ((TextView)(view.findViewById(R.id.option_text))).getText().toString());
			ActivityManager.getInstance().toNextActivityForResult(FilterHomeActivity.this, intent, SHOW_SECONDARY_FILTER_ACTIVITY);
		}
	};
	/** 将给定的字符串数组中的元素值compare按照匹配的顺序找出一个数组元素的下标返回 */
	private int ConvertToIndex(String[] array, String compare){
		// Linear scan where the first exact match wins; e.g. {"a","b","b"} with "b" gives 1, and
		// no match or an empty array gives -1.
		for(int i = 0; i < array.length; i ++){
			if(array[i].equals(compare)) return i;
		}
		return -1;
	}	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case SHOW_SECONDARY_FILTER_ACTIVITY: {
			// A cancelled secondary screen leaves row texts and indexes unchanged.
			if(resultCode == Activity.RESULT_OK) {
				// The -1 default for a missing extra skips the update below.
				int homeItemId = data.getIntExtra(PARAM_HOME_ITEM_ID, -1);
				String optionItemText = data.getStringExtra(PARAM_OPTION_ITEM_TEXT);
				String[] mediaKind = getResources().getStringArray(R.array.kind);
				if(-1 != homeItemId){					
					// homeItemId is used directly as a btn index, so it is expected to be 0..4.
					TextView textView = (TextView)(btn[homeItemId].findViewById(R.id.option_text));
					textView.setText(optionItemText);
					switch(homeItemId)
					{
						case HOME_CATALOG_ITEM : {	// 用户选择了栏目
							TextView kTextView = (TextView)(btn[HOME_KIND_ITEM].findViewById(R.id.option_text)); // 剧类
							String kindText = kTextView.getText().toString(); //剧类
							String[] navigation = getResources().getStringArray(R.array.navigation);
							// navigation entries 0..3 map to catalog indexes 0..3; any other text,
							// the all option included, resets catalog and kind to all and hides
							// the kind row.
							if(optionItemText.equals(navigation[0])){
								m_catalogSearchIndex = 0;	// 电影
								btn[HOME_KIND_ITEM].setVisibility(View.VISIBLE);
							}
							else if(optionItemText.equals(navigation[1])){
								m_catalogSearchIndex = 1;	// 电视
								btn[HOME_KIND_ITEM].setVisibility(View.GONE);
								kTextView.setText(getResources().getString(R.string.all));
								m_kindSearchIndex = -1;
								// Leaves the switch early: the kind is already reset, so the
								// mismatch check below is skipped.
								break;
							}
							else if(optionItemText.equals(navigation[2])){
								m_catalogSearchIndex = 2;	// 动漫
								btn[HOME_KIND_ITEM].setVisibility(View.VISIBLE);
							}
							else if(optionItemText.equals(navigation[3])){
								m_catalogSearchIndex = 3;	// 综艺
								btn[HOME_KIND_ITEM].setVisibility(View.VISIBLE);
							}
							else{
								m_catalogSearchIndex = -1;	// 全部
								kTextView.setText(getResources().getString(R.string.all));
								m_kindSearchIndex = -1;
								btn[HOME_KIND_ITEM].setVisibility(View.GONE);
							}
							// 栏目和剧类不匹配就将主页的剧类赋值为“全部，显示全部项目”
							if(-1 != m_catalogSearchIndex){
								// The current kind text is kept only if it appears among the new
								// catalog's kinds.
								int[] catalogKinds = getResources().getIntArray(kindsID[m_catalogSearchIndex]);
								int i = 0;
								for(i = 0; i < catalogKinds.length; i ++){
									if(mediaKind[catalogKinds[i]].equals(kindText)){
										break;
									}
								}
								// The loop ran off the end without a match, so the kind row falls
								// back to all.
								if(i == catalogKinds.length){
									kTextView.setText(getResources().getString(R.string.all));
									m_kindSearchIndex = -1;
								}
							}
							break;
						}
						case HOME_KIND_ITEM: {
							// 用户选择了影视剧类
							if(-1 == m_catalogSearchIndex){
								// 保存剧类信息到m_kindSearchIndex，查询时使用 
								int i = 0;
								// With no catalog, the kind's position in the full R.array.kind
								// list is stored.
								for(i = 0; i < mediaKind.length; i ++){
									if(mediaKind[i].equals(optionItemText)){
										m_kindSearchIndex = i;
										break;
									}
								}
								// No match leaves i equal to the length, which marks the kind as
								// all.
								if(i == mediaKind.length){
									m_kindSearchIndex = -1;
								}
							}
							else if(-1 != m_catalogSearchIndex){
								// Only this catalog's kinds are searched, but the stored value is
								// the position in R.array.kind; e.g. catalogKinds {4, 7} with a
								// text matching mediaKind[7] gives 7.
								int[] catalogKinds = getResources().getIntArray(kindsID[m_catalogSearchIndex]);
								int i = 0;
								for(i = 0; i < catalogKinds.length; i ++){
									if(mediaKind[catalogKinds[i]].equals(optionItemText)){
										m_kindSearchIndex = catalogKinds[i];
										break;
									}
								}
								if(i == catalogKinds.length){
									m_kindSearchIndex = -1;
								}
							}
							break;
						}
						case HOME_COUNTRY_ITEM: // 用户选择了国家和地区
							String[] country_zh = getResources().getStringArray(R.array.country);
							// Position in R.array.country, later used as the country group index
							// 0..4.
							m_countrySearchIndex = ConvertToIndex(country_zh, optionItemText);
							break;
						case HOME_AGE_ITEM: // 用户选择了影片年龄
							// The age choice lives only in the row text; the complete button
							// parses it from there.
							break;
						case HOME_LANGUAGE_ITEM: //用户选择了影视语言
							String[] language_zh = getResources().getStringArray(R.array.language);
							// Position in R.array.language; the same position picks the English
							// value on completion.
							m_languageSearchIndex = ConvertToIndex(language_zh, optionItemText);
							break;
						default: break;
					}
				}
			}
			break;
		}
		default: break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		BUTTON_HEIGHT = (int)getResources().getDimension(R.dimen.filter_home_button_height);
		super.onCreate(savedInstanceState);
		Bundle args = null;
		// Saved state wins over the intent. It holds the working param and the disable list saved
		// under the same keys, so after a restart the edited param becomes the baseline for the
		// change check. The rows' uncompleted choices are read back from it further down.
		if(savedInstanceState != null){
			args = savedInstanceState;
		}
		else{
			args = getIntent().getExtras();
		}
		List<Boolean> filterDisable = null;
		if(args != null){
			// The baseline keeps the param as received and the working copy is its clone; the
			// complete button compares the two to decide the result.
			m_preSearchParam = (SearchParam)args.getSerializable("filterSearchNavigationParam");
			try {
				m_searchParam = (SearchParam)m_preSearchParam.clone();
			}
			catch (Exception e){}
			
			// Optional per-row disable flags, indexed like the rows.
			filterDisable = (ArrayList<Boolean>)(args.getSerializable("filterDisableParam"));
		}
		
		// The caption's right button becomes the complete button; its click handler is set in
		// initCaptionRight.
		Button caption_right = (Button)getCaptionRightView(getCaptionView());
		caption_right.setText(R.string.complete);
		// Order matches the HOME_*_ITEM ids, which index btn.
		int[] title = {
				R.string.catalog, 
				R.string.kind, 
				R.string.country, 
				R.string.age, 
				R.string.language
		};		
		btn = new View[title.length];
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Right padding of the first enabled row, copied onto disabled rows after the loop.
		int rightPadding = 0;
		
		ArrayList<Integer> disableIndex = new ArrayList<Integer>();
		
		for(int i = 0; i < title.length; i ++){
			LayoutInflater inflater = LayoutInflater.from(this);
			btn[i] = inflater.inflate(R.layout.filter_home_item, null);
			TextView titleView = (TextView)btn[i].findViewById(R.id.text);
			titleView.setText(getResources().getString(title[i]));
			TextView optionView = (TextView)btn[i].findViewById(R.id.option_text);
			optionView.setText(getResources().getString(R.string.all));
			// The view id equals the row index, which the click listener sends as the home item
			// id.
			btn[i].setId(i);
			LinearLayout.LayoutParams lP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, BUTTON_HEIGHT);
			lP.topMargin = BUTTON_TOP_MARGIN;
			lP.bottomMargin = BUTTON_BOTTOM_MARGIN;
			
			layout.addView(btn[i], lP);	
			
			// A flag list shorter than the rows leaves the remaining rows enabled.
			boolean disable = false;
			if(filterDisable != null){
				try {
					disable = filterDisable.get(i);
				}
				catch (IndexOutOfBoundsException e){}
			}
			// Disabled rows get a plain background, grey text and no click listener, so they
			// cannot open the secondary screen.
			if(disable){
				btn[i].setBackgroundResource(R.drawable.panel_bkg);
				titleView.setTextColor(getResources().getColor(R.color.gray));//字体颜色
				optionView.setTextColor(getResources().getColor(R.color.gray));
				disableIndex.add(i);
			}
			else {
				btn[i].setBackgroundDrawable(BackgroundFactory.CreateIndicatorBtnBkg(this, EntryView.ALL_RADII, EntryView.INDICATORS, BackgroundFactory.ArrowPos.RIGHT));
				btn[i].setOnClickListener(filter_home_listener);
				// Only enabled rows carry the indicator background, so its right padding is taken
				// from the first one and later given to disabled rows to match.
				if(rightPadding == 0){
					rightPadding = btn[i].getPaddingRight();
				}
			}
		}
		
		// Runs after the loop because a disabled row may come before the first enabled one; with
		// no enabled row, rightPadding stays 0.
		for(Integer i : disableIndex){
			View btnView = btn[i];
			btnView.setPadding(btnView.getPaddingLeft(), btnView.getPaddingTop(), rightPadding, btnView.getPaddingBottom());
		}
		

		// Only the first value of each list in the param is shown. The catalog text is looked up
		// in R.array.navigation first, then in R.array.cartoon_catalog.
		if(m_preSearchParam.m_catalogs != null && m_preSearchParam.m_catalogs.size() > 0){
			String catalog = m_preSearchParam.m_catalogs.get(0);
			((TextView)(btn[HOME_CATALOG_ITEM].findViewById(R.id.option_text))).setText(catalog);
			m_catalogSearchIndex = ConvertToIndex(getResources().getStringArray(R.array.navigation), catalog);
			if(-1 == m_catalogSearchIndex){
				String[] cartooncatalog = getResources().getStringArray(R.array.cartoon_catalog);
				m_catalogSearchIndex = ConvertToIndex(cartooncatalog, catalog);
			}
		}
		// Catalog 1 or no catalog hides the kind row, as onActivityResult does.
		if(1 == m_catalogSearchIndex|| -1 == m_catalogSearchIndex)
		{
			btn[HOME_KIND_ITEM].setVisibility(View.GONE);//剧类隐藏
		}
		// The param holds English kinds; the position in R.array.kind_english gives both the
		// display text from R.array.kind and the index.
		if(m_preSearchParam.m_kinds != null && m_preSearchParam.m_kinds.size() > 0){
			String kind =m_preSearchParam.m_kinds.get(0);
			String[] mediaKind_en = getResources().getStringArray(R.array.kind_english);
			for(int i = 0; i < mediaKind_en.length; i ++){
				if(mediaKind_en[i].equals(kind)){
					String[] mediaKind = getResources().getStringArray(R.array.kind);
					((TextView)(btn[HOME_KIND_ITEM].findViewById(R.id.option_text))).setText(mediaKind[i]);
					m_kindSearchIndex = i;
					break;
				}
			}
		}		
		// The English country's position i in R.array.country_english is searched in each group
		// array in turn; the first group holding i sets the index and text, e.g. i = 5 found only
		// in HT gives 1.
		if(m_preSearchParam.m_countrys != null && m_preSearchParam.m_countrys.size() > 0){
			String country = m_preSearchParam.m_countrys.get(0);
			String[] countryValue = getResources().getStringArray(R.array.country_english);
			int i = 0;
			for(i = 0; i < countryValue.length; i ++){
				if(countryValue[i].equals(country)){
					break;
				}
			}
			if(i < countryValue.length){
				int[] array_ids = {
						R.array.CN, 
						R.array.HT, 
						R.array.UA, 
						R.array.JS,
						R.array.OT
				};
				boolean inGroup = false;
				for(int j = 0; j < array_ids.length; j ++){
					int[] optionNos = getResources().getIntArray(array_ids[j]);
					int k = 0;
					for(k = 0; k < optionNos.length; k ++){
						if(optionNos[k] == i){
							inGroup = true;
							break;
						}
					}

					if(inGroup){
						String[] options = getResources().getStringArray(R.array.country);
						m_countrySearchIndex = j;
						((TextView)(btn[HOME_COUNTRY_ITEM].findViewById(R.id.option_text))).setText(options[m_countrySearchIndex]);
						break;
					}
				}
			}
				
		}
		
		// A single year is shown as is; otherwise a range shows its upper bound followed by the
		// before string.
		if(m_preSearchParam.m_releaseYears != null && m_preSearchParam.m_releaseYears.size() > 0){
			String year = m_preSearchParam.m_releaseYears.get(0);
			((TextView)(btn[HOME_AGE_ITEM].findViewById(R.id.option_text))).setText(year);
		}
		else if(m_preSearchParam.m_releaseYearRange != null){
			String year  = m_preSearchParam.m_releaseYearRange.second;
			String yearBefore = year + getResources().getString(R.string.before);
			((TextView)(btn[HOME_AGE_ITEM].findViewById(R.id.option_text))).setText(yearBefore);
		}
		
		// Same English-to-display mapping as kinds, through R.array.language_english and
		// R.array.language.
		if(m_preSearchParam.m_languages != null && m_preSearchParam.m_languages.size() > 0){
			String language =m_preSearchParam.m_languages.get(0);
			String[] languageValue = getResources().getStringArray(R.array.language_english);
			for(int i = 0; i < languageValue.length; i ++){
				if(languageValue[i].equals(language)){
					String[] languageOptions = getResources().getStringArray(R.array.language);
					((TextView)(btn[HOME_LANGUAGE_ITEM].findViewById(R.id.option_text))).setText(languageOptions[i]);
					m_languageSearchIndex = i;
					break;
				}
			}
		}		
		// Choices made in the rows but not yet completed come back over the ones read from the
		// param, with the kind row shown or hidden for the restored catalog as above.
		if(savedInstanceState != null && savedInstanceState.getStringArray("filterOptionTexts") != null){
			// Both arrays come from onSaveInstanceState: one text per row, and four indexes in
			// catalog, kind, country, language order.
			String[] optionTexts = savedInstanceState.getStringArray("filterOptionTexts");
			for(int i = 0; i < btn.length; i ++){
				((TextView)(btn[i].findViewById(R.id.option_text))).setText(optionTexts[i]);
			}
			int[] searchIndexes = savedInstanceState.getIntArray("filterSearchIndexes");
			m_catalogSearchIndex = searchIndexes[0];
			m_kindSearchIndex = searchIndexes[1];
			m_countrySearchIndex = searchIndexes[2];
			m_languageSearchIndex = searchIndexes[3];
			btn[HOME_KIND_ITEM].setVisibility((1 == m_catalogSearchIndex || -1 == m_catalogSearchIndex) ? View.GONE : View.VISIBLE);
		}
		// The rows go into the first child of the scroll view; if either is missing, the rows are
		// built but never added.
		OverableScrollView scrollView = (OverableScrollView)(findViewById(R.id.over_scroll));
		if(scrollView != null){
			LinearLayout rl = (LinearLayout)scrollView.getChildAt(0);
			if(rl != null){
				rl.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		}
	}
	
	@Override
	protected void initCaptionRight() {
		final View view = getCaptionRightView(getCaptionView());
		if(view != null){
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Snapshot of the five rows' option texts, indexed by HOME_*_ITEM.
					String[] allTextArray = new String[5];
					for(int i = 0; i < allTextArray.length; i ++){
						TextView textView = (TextView)(btn[i].findViewById(R.id.option_text));
						allTextArray[i] = textView.getText().toString();
					}
					
					// Each list is cleared and rebuilt from the rows, so current choices replace
					// whatever the param held.
					if(m_searchParam.m_catalogs != null){
						m_searchParam.m_catalogs.clear();
					}
					if(-1 != m_catalogSearchIndex){
						String catalog = allTextArray[HOME_CATALOG_ITEM];
						// The catalog is stored as the row's display text, not an English value.
						m_searchParam.addCatalog(catalog);
					}
					
					if(m_searchParam.m_kinds != null){
						m_searchParam.m_kinds.clear();
					}
					String[] mediaKind_en = getResources().getStringArray(R.array.kind_english);
					if(-1 != m_kindSearchIndex){
						// The kind index is a position in R.array.kind and picks the same position
						// in kind_english.
						String mediaKind = mediaKind_en[m_kindSearchIndex];
						m_searchParam.addKind(mediaKind);
					}
					
					if(m_searchParam.m_countrys != null){
						m_searchParam.m_countrys.clear();
					}
					// A country group expands into every English country it lists; e.g. a group
					// array {2, 5} adds country_english[2] and country_english[5].
					if(-1 != m_countrySearchIndex){
						int[] countrys = null;
						switch(m_countrySearchIndex){
						case 0:
							countrys = getResources().getIntArray(R.array.CN);
							break;
						case 1:
							countrys = getResources().getIntArray(R.array.HT);
							break;
						case 2:
							countrys = getResources().getIntArray(R.array.UA);
							break;
						case 3:
							countrys = getResources().getIntArray(R.array.JS);
							break;
						case 4:
							countrys = getResources().getIntArray(R.array.OT);
							break;
						default: break;
						}
						String[] countryArray = getResources().getStringArray(R.array.country_english);
						for(int i = 0; i < countrys.length; i ++ ){
							String country = countryArray[countrys[i]];
							m_searchParam.addCountry(country);
						}
					}
					
					if(m_searchParam.m_releaseYears != null){
						m_searchParam.m_releaseYears.clear();
					}
					// Years and range are both cleared, then at most one is set from the age row.
					if(m_searchParam.m_releaseYearRange != null){
						m_searchParam.m_releaseYearRange = null;
					}
					String releaseYear = allTextArray[HOME_AGE_ITEM];
					if(!releaseYear.equals(getResources().getString(R.string.all))){
						// Numeric text is one release year; any other non-all text is the before
						// option, sent as 1900 to six years before the current GMT+8 year, e.g.
						// current year Y gives Y - 6.
						if(Global.isNumeric(releaseYear)){
							m_searchParam.addReleaseYear(releaseYear);
						}
						else {
							Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
							int currentYear = c.get(Calendar.YEAR);
							int endSelectYear = currentYear - 6;
							m_searchParam.setReleaseYearRange("1900", String.valueOf(endSelectYear));
						}
					}
					
					if(m_searchParam.m_languages != null){
						m_searchParam.m_languages.clear();
					}
					if(-1 != m_languageSearchIndex){
						String[] languageArray = getResources().getStringArray(R.array.language_english);
						// The bound check skips an index past the English language list.
						if(m_languageSearchIndex < languageArray.length){
							String language = languageArray[m_languageSearchIndex];
							m_searchParam.addLanguage(language);
						}
					}
					
					// Unchanged filters return RESULT_CANCELED with no data; a changed param
					// restarts at page 1 and drops its cache key before being returned under
					// PARAM_FILTER_SEARCH.
					if(m_searchParam.equals(m_preSearchParam)){
						setResult(Activity.RESULT_CANCELED);
					}
					else {
						m_searchParam.m_page = 1;
						m_searchParam.m_cacheKey = null;
						Intent searchParamDataIntent = new Intent();
						searchParamDataIntent.putExtra(PARAM_FILTER_SEARCH, m_searchParam);
						setResult(Activity.RESULT_OK, searchParamDataIntent);
					}
					// In both cases the screen then closes through ActivityManager.
					ActivityManager.getInstance().toPrevActivity(FilterHomeActivity.this);	
				}
			});
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			// Saved under the key onCreate reads, so after a restart this edited param serves as
			// both the baseline and the working copy.
			SearchParam param = (SearchParam)(m_searchParam.clone());
			param.m_page = 1;
			outState.putSerializable("filterSearchNavigationParam", param);
			// The disable list is taken from the launching intent, not from the param.
			outState.putSerializable("filterDisableParam", getIntent().getSerializableExtra("filterDisableParam"));
			// The rows' current choices, which reach the param only on completion.
			String[] optionTexts = new String[btn.length];
			for(int i = 0; i < btn.length; i ++){
				optionTexts[i] = ((TextView)(btn[i].findViewById(R.id.option_text))).getText().toString();
			}
			outState.putStringArray("filterOptionTexts", optionTexts);
			// Index order here must match the order onCreate reads them back.
			outState.putIntArray("filterSearchIndexes", new int[]{m_catalogSearchIndex, m_kindSearchIndex, m_countrySearchIndex, m_languageSearchIndex});
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public int getLayoutResourceID() {
		// The layout is expected to contain the over_scroll view that onCreate adds the rows to.
		return R.layout.filter_home_page;
	}
}
