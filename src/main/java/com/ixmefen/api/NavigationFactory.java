/*
 * Creates one Navigation per catalog and keeps it in a static map, so repeated calls return the
 * same instance. MOVIE and TELEPLAY share one implementation whose sub-navigation is a country
 * list. CARTOON uses cartoon sub-catalogs and VARIETY uses kinds. Each implementation copies its
 * five filter flags into the caller's list.
 */
package com.ixmefen.api;

import android.content.res.Resources;

import com.ixmefen.base.R;

import java.util.ArrayList;
import java.util.TreeMap;

public final class NavigationFactory
{
    /**
     * A TreeMap over the enum orders its keys by ordinal; entries are never removed.
     */
    private static TreeMap<Navigation.Catalog, Navigation> s_catalog_navigation = new TreeMap<Navigation.Catalog, Navigation>();
    
    private NavigationFactory() {} // cannot be instantiated.
    
    public static Navigation create(Navigation.Catalog catalog)
    {
        if (s_catalog_navigation.containsKey(catalog) == false)
        {
            // If doCreate returns null, that null is stored, and every later call for the same
            // catalog returns it.
            Navigation navigation = doCreate(catalog);
            s_catalog_navigation.put(catalog, navigation);
        }
        
        return s_catalog_navigation.get(catalog);
    }

    private static Navigation doCreate(Navigation.Catalog catalog)
    {
        switch (catalog)
        {
        case MOVIE:
        case TELEPLAY:
            return new Navigation(catalog) {

                private static final long serialVersionUID = 1L;

                // All three implementations set the first flag. This one also sets the third;
                // CARTOON sets no other flag, and VARIETY sets the second.
                private final boolean[] FILTER_ITEM_DISABLES = { true, false, true, false, false };
                
                @Override
                public void setDisableFilterItem(ArrayList<Boolean> disables)
                {
                    // The list is cleared first, so it always ends with exactly five entries,
                    // whatever it held before.
                    disables.clear();
                    for (int j = 0; j < FILTER_ITEM_DISABLES.length; ++j)
                    {
                        disables.add(FILTER_ITEM_DISABLES[j]);
                    }
                }

                @Override
                protected String[] getSubNavigationNameArray(Resources resources)
                {
                    return resources.getStringArray(R.array.country);
                }
                
                @Override
                public void setSubNavigationSearchParam(int which,
                        Resources resources, SearchParam searchParam)
                {
                    int[] countryIndexArray = null;
                    // Positions 0 to 4 each select an int array of indexes into country_english.
                    // Any other value leaves the array null, and the loop then throws.
                    switch (which)
                    {
                    case 0:
                        countryIndexArray = resources.getIntArray(R.array.CN);
                        break;
                    case 1:
                        countryIndexArray = resources.getIntArray(R.array.HT);
                        break;
                    case 2:
                        countryIndexArray = resources.getIntArray(R.array.UA);
                        break;
                    case 3:
                        countryIndexArray = resources.getIntArray(R.array.JS);
                        break;
                    case 4:
                        countryIndexArray = resources.getIntArray(R.array.OT);
                        break;
                    }
                    
                    String[] countryNameEnglishArray = resources.getStringArray(R.array.country_english);
                    // Countries are added without clearing those already in searchParam, so
                    // calling this twice adds both sets.
                    for (int i = 0; i < countryIndexArray.length; ++i)
                    {
                        searchParam.addCountry(countryNameEnglishArray[countryIndexArray[i]]);
                    }
                }
            };

        case CARTOON:
            return new Navigation(catalog) {

                private static final long serialVersionUID = 1L;
                
                private final boolean[] FILTER_ITEM_DISABLES = { true, false, false, false, false };
                
                @Override
                public void setDisableFilterItem(ArrayList<Boolean> disables)
                {
                    disables.clear();
                    for (int j = 0; j < FILTER_ITEM_DISABLES.length; ++j)
                    {
                        disables.add(FILTER_ITEM_DISABLES[j]);
                    }
                }

                @Override
                protected String[] getSubNavigationNameArray(Resources resources)
                {
                    return resources.getStringArray(R.array.cartoon_catalog);
                }
                
                @Override
                public void setSubNavigationSearchParam(int which,
                        Resources resources, SearchParam searchParam)
                {
                    // Unlike the country case, existing catalogs are cleared first, so only the
                    // chosen one remains. The value added is the string at position which in
                    // cartoon_catalog.
                    if (searchParam.m_catalogs != null)
                    {
                        searchParam.m_catalogs.clear();
                    }
                    searchParam.addCatalog(getSubNavigationName(which, resources));
                }
            };
            
        case VARIETY:
            return new Navigation(catalog) {

                private static final long serialVersionUID = 1L;
                
                private final boolean[] FILTER_ITEM_DISABLES = { true, true, false, false, false };

                @Override
                public void setDisableFilterItem(ArrayList<Boolean> disables)
                {
                    disables.clear();
                    for (int j = 0; j < FILTER_ITEM_DISABLES.length; ++j)
                    {
                        disables.add(FILTER_ITEM_DISABLES[j]);
                    }
                }
                
                @Override
                protected String[] getSubNavigationNameArray(Resources resources)
                {
                    return resources.getStringArray(R.array.variety_kind);
                }

                @Override
                public void setSubNavigationSearchParam(int which,
                        Resources resources, SearchParam searchParam)
                {
                    // The lookup takes two steps: variety_kind_english maps the position to an
                    // index into kind_english. For example, if position 2 holds 5, kind_english[5]
                    // is added.
                    int kindIndex = resources.getIntArray(R.array.variety_kind_english)[which];
                    String[] kindNameEnglishArray = resources.getStringArray(R.array.kind_english); 
                    // Kinds already present in searchParam are kept.
                    searchParam.addKind(kindNameEnglishArray[kindIndex]);
                }
            };
            
        // None of the four current catalogs reaches this case. A new enum constant would land here
        // and yield null.
        default:
            return null;
        }
    }
}
