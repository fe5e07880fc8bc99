/*
 * Shows one level of filter choices as a single-select list and hands the chosen text back to the
 * screen that opened it. onCreate reads a category ID, the current option text and a catalog
 * option from the launch extras or from saved state. setFilterSecondaryUI then picks the option
 * strings for that category, and SetSecondaryPage builds radio buttons for them, with a leading
 * "all" button, and checks the current one. Tapping any button sets an OK result carrying the
 * category ID and the button's text, then returns to the previous activity. onSaveInstanceState
 * writes the three values back under the same keys, so a recreated page rebuilds the same list.
 */
package com.ixmefen.base;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixmefen.app.ActivityManager;
import com.ixmefen.utility.Dimension;
import com.ixmefen.widget.BackgroundFactory;
import com.ixmefen.widget.BackgroundFactory.ArrowPos;
import com.ixmefen.widget.EntryView;
import com.ixmefen.widget.OverableScrollView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParserException;

public class FilterSecondaryActivity extends CaptionActivity {

	private final int BUTTON_PADDING = Dimension.dip2px(10);
	private final int BUTTON_TOP_MARGIN = Dimension.dip2px(5);
	private final int BUTTON_BOTTOM_MARGIN = Dimension.dip2px(20);
	/**
	 * Read from a dimension resource in onCreate before the page is built; it stays 0 until then,
	 * and every button added by SetSecondaryPage takes its height from it.
	 */
	private int BUTTON_HEIGHT;

	/**
	 * Option index that checks the leading "all" button. It equals the -1 that ConvertToIndex
	 * returns for text not in the list, so an unknown option also selects "all".
	 */
	public static final int OPTION_ALL_ID = -1;
	
	/**
	 * Category ID, current option text and catalog option, restored in onCreate and written back
	 * in onSaveInstanceState.
	 */
	private int m_homeID = -1;
	private String m_option;
	private String m_catalogOption;

	/**
	 * Four-entry indicator table passed to BackgroundFactory for every radio background; the first
	 * two entries have no indicator and the last two use the check drawable.
	 */
	private final int[] INDICATORS = {
			BackgroundFactory.NO_INDICATORS,
			BackgroundFactory.NO_INDICATORS,
			R.drawable.action_check,
			R.drawable.action_check
	};					
		
	/**
	 * Builds a radio group and appends it to the first child of the over_scroll view. The "all"
	 * button comes first with top rounded corners, then each option, the last one with bottom
	 * rounded corners; a 1px splitter follows every button except the last. With an empty array
	 * only the "all" button and one splitter are added.
	 */
	private void SetSecondaryPage(String strings[], int optionID) {
		
		// radio group holding the options
		RadioGroup radioGroup = new RadioGroup(this);
		radioGroup.setOrientation(LinearLayout.VERTICAL);
		radioGroup.setBackgroundResource(R.drawable.panel_bkg);
		
		// the "all" option
		RadioButton clearButton = (RadioButton) LayoutInflater.from(this).inflate(R.layout.filter_secondary_item, null);
		clearButton.setText(getResources().getString(R.string.all));
		clearButton.setBackgroundDrawable(BackgroundFactory.CreateRadioButtonBkg(
				this, EntryView.TOP_RADII, INDICATORS, ArrowPos.RIGHT));
		clearButton.setPadding(BUTTON_PADDING, 0, BUTTON_PADDING, 0);
		clearButton.setOnClickListener(filter_secondary_listener);
		// The text colour list is parsed from XML for each button; a parse failure is only logged
		// and leaves the default colour, and the parser is closed either way.
		XmlResourceParser xrp = getResources().getXml(R.drawable.button_text_color);
		try {
			clearButton.setTextColor(ColorStateList.createFromXml(getResources(), xrp));
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		xrp.close();

		radioGroup.addView(clearButton, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, BUTTON_HEIGHT));
		radioGroup.addView(createSplitorView());
		if (OPTION_ALL_ID == optionID) {
		//check the all button
			clearButton.setChecked(true);
		}

		for (int i = 0; i < strings.length; i++) {
			RadioButton childButton = (RadioButton)(LayoutInflater.from(this)
					.inflate(R.layout.filter_secondary_item, null));
			childButton.setText(strings[i]);
			childButton.setOnClickListener(filter_secondary_listener);
			xrp = getResources().getXml(R.drawable.button_text_color);
			try {
				childButton.setTextColor(ColorStateList.createFromXml(getResources(), xrp));
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			xrp.close();
			// The last option closes the rounded panel and gets no splitter after it; in a
			// one-element array that single option is the last.
			if (strings.length - 1 == i) {
				childButton.setBackgroundDrawable(BackgroundFactory
						.CreateRadioButtonBkg(this, 
										EntryView.BOTTOM_RADII, 
										INDICATORS,
										ArrowPos.RIGHT));
				childButton.setPadding(BUTTON_PADDING, 0, BUTTON_PADDING, 0);
				radioGroup.addView(childButton, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, BUTTON_HEIGHT));
			} else {
				childButton.setBackgroundDrawable(BackgroundFactory
						.CreateRadioButtonBkg(this, 
										null, 
										INDICATORS, 
										ArrowPos.RIGHT));
				childButton.setPadding(BUTTON_PADDING, 0, BUTTON_PADDING, 0);
				radioGroup.addView(childButton, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, BUTTON_HEIGHT));
				radioGroup.addView(createSplitorView());
			}

			// i counts only the option strings, so optionID 0 checks the first option, not the
			// "all" button.
			if (i == optionID) {
				childButton.setChecked(true);
			}
		}

		LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		pl.topMargin = BUTTON_TOP_MARGIN;
		pl.bottomMargin = BUTTON_BOTTOM_MARGIN;

		OverableScrollView scrollView = (OverableScrollView) findViewById(R.id.over_scroll);

		// If the layout has no over_scroll view, or that view has no first child, the built group
		// is silently dropped.
		if (scrollView != null) {
			LinearLayout lay = (LinearLayout) scrollView.getChildAt(0);
			if (lay != null) {
				lay.addView(radioGroup, pl);
			}
		} 
	}

	/**
	 * Full-width divider one pixel high in the splitor colour, placed between adjacent buttons.
	 */
	View createSplitorView() {
		View view = new View(this);
		view.setBackgroundColor(getResources().getColor(R.color.splitor));
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1));
		return view;
	}

	/**
	 * Returns the index of the first string equal to option, or -1 when none matches; a null
	 * option matches nothing.
	 */
	private int ConvertToIndex(String[] strings, String option) {
		int index = -1;

		for (int i = 0; i < strings.length; i++) {
			if (strings[i].equals(option)) {
				index = i;
				return index;
			}
		}

		return index;
	}

	/**
	 * Chooses the option strings for category homeID and the index to check, then builds the page;
	 * an unrecognised homeID builds nothing.
	 */
	private void setFilterSecondaryUI(int homeID, String option,
			String catalogOption) {
		String[] homeStrings = getResources().getStringArray(R.array.navigation);

		switch (homeID) {
		case FilterHomeActivity.HOME_CATALOG_ITEM:
			int selectedID = ConvertToIndex(homeStrings, option);
			SetSecondaryPage(homeStrings, selectedID);
			break;
		case FilterHomeActivity.HOME_KIND_ITEM:
			String[] kindStrings = getResources().getStringArray(R.array.kind);
			// When the catalog is "all", the kind list drops every kind index named in
			// teleplay_kind_english except that array's final entry. For example, with that array
			// {0, 3, 5}, kinds 0 and 3 are removed and kind 5 stays.
			if (catalogOption.equals(getResources().getString(R.string.all))) {
				int[] teleplayKinds = getResources().getIntArray(R.array.teleplay_kind_english);
				ArrayList <String> temp = new ArrayList<String> ();
				
				for (int kindIndex = 0; kindIndex < kindStrings.length; ++kindIndex) {
					boolean keep = true;
					for (int i = 0; i < teleplayKinds.length; ++ i) {
						if ((i != teleplayKinds.length-1) && (teleplayKinds[i] == kindIndex)) {
							keep = false;
							break;
						}
					}
					if (keep) {
						temp.add(kindStrings[kindIndex]);
					}
				}	
				
				String[] strings = new String[temp.size()];
				temp.toArray(strings);
				
				int selectedKindID = ConvertToIndex(strings, option);
				SetSecondaryPage(strings, selectedKindID);
			} else {
				// Otherwise the catalog text picks a row of FilterHomeActivity.kindsID: navigation
				// entries 2 and 3 select rows 2 and 3, and any other catalog uses row 0. That
				// resource lists indexes into the kind array; for example {1, 4} yields
				// kindStrings[1] then kindStrings[4].
				int selectedKindID =-1;                                                                
				int index = 0;
				
				if (catalogOption.equals(homeStrings[2])) {
					index = 2;
				} else if (catalogOption.equals(homeStrings[3])) {
					index = 3;
				} 
				
				int[] kindIndexes = getResources().getIntArray(
						FilterHomeActivity.kindsID[index]);

					ArrayList <String> temp = new ArrayList<String> ();

					for (int i = 0; i < kindIndexes.length; i++) {
						temp.add(kindStrings[kindIndexes[i]]);
					}

					String kindOptions[] = new String[temp.size()];
					temp.toArray(kindOptions);
					selectedKindID = ConvertToIndex(kindOptions, option);

					SetSecondaryPage(kindOptions, selectedKindID);
				}
			
			break;
		case FilterHomeActivity.HOME_COUNTRY_ITEM:
			String[] conntryStrings = getResources().getStringArray(R.array.country);
			int selectedCountryID = ConvertToIndex(conntryStrings, option);

			SetSecondaryPage(conntryStrings, selectedCountryID);
			break;
		case FilterHomeActivity.HOME_AGE_ITEM:
			// The year is taken in the GMT+8 zone. For a current year Y the list runs from Y down
			// to Y-5, then Y-6 followed by the "before" text, seven options in all.
			int thisYear = Calendar.getInstance(
					TimeZone.getTimeZone("GMT+8")).get(Calendar.YEAR);
			String[] yearStrings = { String.valueOf(thisYear),				
					String.valueOf(thisYear - 1), String.valueOf(thisYear - 2),
					String.valueOf(thisYear - 3), String.valueOf(thisYear - 4),
					String.valueOf(thisYear - 5),				
					String.valueOf(thisYear - 6) + getResources().getString(R.string.before) };
			int selectedYearID = ConvertToIndex(yearStrings, option);

			SetSecondaryPage(yearStrings, selectedYearID);
			break;
		case FilterHomeActivity.HOME_LANGUAGE_ITEM:
			String[] langStrings = getResources().getStringArray(R.array.language);
			int selectedLangID = ConvertToIndex(langStrings, option);
			
			SetSecondaryPage(langStrings, selectedLangID);
			break;
		default:
			break;

		}
	}

	/**
	 * Shared by the "all" button and every option, so the returned text is either an option string
	 * or the "all" text. setResult comes before toPrevActivity so the result is already in place
	 * when the page is left.
	 */
	private View.OnClickListener filter_secondary_listener 
			= new View.OnClickListener() {
				public void onClick(View v) {
					((RadioButton) v).setChecked(true);
					
					Intent data = new Intent();
					data.putExtra("home_item_id", m_homeID);
					data.putExtra("option_item_text", ((RadioButton)v).getText().toString());
					
					setResult(RESULT_OK, data);
					ActivityManager.getInstance().toPrevActivity(FilterSecondaryActivity.this);
				}
	};

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Set first because setFilterSecondaryUI, reached at the end of onCreate, sizes every
		// button with it.
		BUTTON_HEIGHT = (int) getResources().getDimension(R.dimen.filter_secondary_button_height);
		
        super.onCreate(savedInstanceState);
        
		Bundle bundle = null;
		// A fresh start takes the launching intent's extras; a recreation takes the values saved
		// in onSaveInstanceState. A missing key gives 0 for the category and null for the texts.
		if (savedInstanceState == null) {
			bundle = getIntent().getExtras();
		} else {
			bundle = savedInstanceState;
		}
        
		if (bundle != null) {
			m_homeID = bundle.getInt("home_item_id");
			m_option = bundle.getString("option_item_text");
			m_catalogOption = bundle.getString("catalog_option_item_text");
				
			setFilterSecondaryUI(m_homeID, m_option, m_catalogOption);
		}
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // save the state
        outState.putInt("home_item_id", m_homeID);
        outState.putString("option_item_text", m_option);
        outState.putString("catalog_option_item_text", m_catalogOption);
    }
	
	@Override
	public int getLayoutResourceID() {
		return R.layout.filter_secondary_page;
	}

	/**
	 * INVISIBLE hides the caption's right-hand view but keeps its space in the caption layout.
	 */
	@Override
	protected void initCaptionRight() {
		View captionRightView = getCaptionRightView(getCaptionView());
		if (captionRightView != null) {
			captionRightView.setVisibility(View.INVISIBLE);
		}
	}
}
