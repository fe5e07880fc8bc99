/*
 * Keeps a growable list of slots, each holding its data strongly or, once freed with caching,
 * through a soft reference that the garbage collector may clear. get turns a cached value back
 * into a strong one. add, set and get pad the list with null slots when an index lies past its
 * end, so callers can fill positions in any order.
 */
package com.ixmefen.utility;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

//缓存用列表
public class DataArray<Data>
{
	/**
	 * One slot: m_data is the strong value, and m_cache is the soft copy left after freeAt or
	 * freeAll with caching.
	 */
	public static class DataReference<Data>
	{
		public Data     m_data;
		public SoftReference<Data> m_cache;	
		public DataReference(Data data)
		{
			m_data = data;
		}
	}
	
	private ArrayList<DataReference<Data> > m_datas;
	
	public DataArray()
	{
		m_datas = new ArrayList<DataReference<Data> >();
	}
	
	public boolean add(Data data)
	{
		return(m_datas.add(new DataReference<Data>(data)));
	}
	
	/**
	 * Example: with 2 slots, add(5, x) pads slots 2 to 4 with null and then inserts, leaving 6
	 * slots; a negative index is ignored.
	 */
	public void add(int index, Data data)
	{
		try
		{
			m_datas.add(index, new DataReference<Data>(data));
		}
		catch(IndexOutOfBoundsException ie)
		{
			//预留足够的空间
			if(index>0)
			{
				int nullcount = index-m_datas.size();
				for(int i=0 ;i<nullcount ;i++)
				{
					m_datas.add(null);
				}
				add(index, data);
			}
		}		
	}
	
	/**
	 * Pads the list so that index becomes its last slot, then replaces that slot; on a padded slot
	 * the returned previous value is null, and a negative index returns null.
	 */
	public Data set(int index, Data data)
	{
		DataReference<Data> dr = null;
		try
		{
			dr = m_datas.set(index, new DataReference<Data>(data));
		}
		catch(IndexOutOfBoundsException ie)
		{
			//预留足够的空间
			if(index>=0)
			{
				int nullcount = index+1-m_datas.size();
				for(int i=0 ;i<nullcount; i++)
				{
					m_datas.add(null);
				}
				return(set(index, data));
			}
		}	
		
		// Returns the previous value, or null if the slot was empty, held null or its soft
		// reference was cleared.
		return((dr!=null) ? ((dr.m_data!=null || dr.m_cache==null) ? dr.m_data : dr.m_cache.get()) :null);
	}
	
	/**
	 * A miss past the end pads the list up to index and returns null; a freed slot whose soft
	 * reference still holds a value becomes strong again.
	 */
	public Data get(int index)
	{
		try
		{
			DataReference<Data> dr = m_datas.get(index);
		    if(dr != null)
		    {
		    	Data data;
		    	if(dr.m_data != null)
		    	{
		    		data = dr.m_data;
		    	}
		    	else
		    	{
					data = (dr.m_cache != null) ? dr.m_cache.get() : null;		
					if(data != null)
					{
				    	dr.m_data = data;	
					}
		    	}
		    	return(data);
		    }
		}
		catch(IndexOutOfBoundsException ie)
		{
			//预留足够的空间
			if(index >= 0)
			{
				int nullcount = index+1-m_datas.size();
				for(int i=0 ;i<nullcount; i++)
				{
					m_datas.add(null);
				}
			}
		}		
		
		return null;
	}

	/**
	 * A missing index or a null slot is ignored.
	 */
	public void freeAt(int index, boolean bCacheFirst)
	{	
		try
		{
			DataReference<Data> d = m_datas.get(index);
			if(d != null)
			{
				if(!bCacheFirst)
				{
					//不先缓存到SoftReference
					d.m_data  = null;					
				}
				else
				{
					//缓存到SoftReference(从内存中释放的时候再GC掉)
					// An already freed slot keeps its earlier cache.
					if(d.m_data != null)
					{
						d.m_cache = new SoftReference<Data>(d.m_data);
					}
					d.m_data  = null;
				}
			}
		}
		catch(IndexOutOfBoundsException ie)
		{
			
		}
	}
	
	/**
	 * Without caching, the whole list is cleared, so later indices start again from zero; with
	 * caching, every slot stays and holds only a soft reference.
	 */
	public void freeAll(boolean bCacheFirst)
	{
		if(!bCacheFirst)
		{
			//不先缓存到SoftReference
			for(DataReference<Data> d :m_datas)
			{
				if(d != null)
				{
					d.m_data = null;
				}
			}
			m_datas.clear();
		}
		else
		{
			//缓存到SoftReference(从内存中释放的时候再GC掉)
			for(DataReference<Data> d :m_datas)
			{
				if(d != null && d.m_data != null)
				{
					d.m_cache = new SoftReference<Data>(d.m_data);
					d.m_data = null;
				}
			}
		}	
	}
}
