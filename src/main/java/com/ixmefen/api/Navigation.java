/*
 * Describes one top-level catalog and its sub-navigation. The catalog maps to a fixed position,
 * and that position indexes the navigation name and catalog ID resource arrays. Subclasses supply
 * the sub-navigation names and fill a SearchParam and a filter-disable list for a chosen entry.
 */
package com.ixmefen.api;

import android.content.res.Resources;

import com.ixmefen.base.R;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class Navigation implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    public static enum Catalog 
    { 
        MOVIE,      // 电影
        TELEPLAY,   // 电视剧
        CARTOON,    // 卡通
        VARIETY,    // 综艺
    }
    
    protected abstract String[] getSubNavigationNameArray(Resources resources);
    public abstract void setSubNavigationSearchParam(int which, Resources resources, SearchParam searchParam);

    public abstract void setDisableFilterItem(ArrayList<Boolean> disables);
    
    private Catalog m_catalog;
    
    public Navigation(Catalog catalog)
    {
        m_catalog = catalog;
    }
    
    public int getNavigationIndex()
    {
        // Example: TELEPLAY enters at its own case and increments twice, from -1 to 1. MOVIE gives
        // 0 and VARIETY gives 3. A null catalog throws in the switch.
        int index = -1;
        // the cases fall through, so each one counts its position
        switch (m_catalog)
        {
        case VARIETY:
            ++index;
        case CARTOON:
            ++index;
        case TELEPLAY:
            ++index;
        case MOVIE:
            ++index;
            break;
        }
        
        return index;
    }
    
    public static Catalog getNavigationCatalog(int index)
    {
        Catalog catalog = Catalog.MOVIE;
        switch (index)
        {
        case 3:
            catalog = Catalog.VARIETY;
            break;
        case 2:
            catalog = Catalog.CARTOON;
            break;
        case 1:
            catalog = Catalog.TELEPLAY;
            break;
        case 0:
            catalog = Catalog.MOVIE;
            break;
        // Out-of-range indexes fall back to MOVIE, so this reverses getNavigationIndex only for 0
        // to 3.
        default:
            catalog = Catalog.MOVIE;
        }
        
        return catalog;
    }
    
    public String getName(Resources resources)
    {
        // The navigation and catalog_id resource arrays must list their entries in the same order
        // as these positions.
        return resources.getStringArray(R.array.navigation)[getNavigationIndex()];
    }
    
    public int getCatalogID(Resources resources)
    {
        return resources.getIntArray(R.array.catalog_id)[getNavigationIndex()];
    }
    
    public int getSubNavigationCount(Resources resources)
    {
        return getSubNavigationNameArray(resources).length;
    }
    
    public String getSubNavigationName(int which, Resources resources)
    {
        return getSubNavigationNameArray(resources)[which];
    }
}
