/*
 * Holds the filters, page and ordering for one search, and is compared and cloned field by field
 * so that searches can be matched and copied. Each filter list stays null until its add method
 * creates it on first use. Release years are kept either as a list or as a min/max range, and the
 * setters keep only one of the two.
 */
package com.ixmefen.api;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchParam implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Page numbers start here; Search treats any page above it as a continuation of a cached
	 * search.
	 */
	public static final int FIRST_PAGE = 1;
		
	public static enum OrderBy
	{
		NONE, 
		RATING,
		HITS, 
		UPDATE_TIME, 
	}
	
	/**
	 * Two-value holder with final fields, used for the release-year range.
	 */
	public static class Pair<T1, T2> implements Serializable, Cloneable
	{
		private static final long serialVersionUID = 1L;
		
		public final T1 first;
		public final T2 second;
		
		public Pair(T1 first, T2 second)
		{
			this.first = first;
			this.second = second;
		}
		
		@Override
		protected Object clone() throws CloneNotSupportedException
		{
			return super.clone();
		}
		
		@Override
		public boolean equals(Object o)
		{
			// Casting null succeeds, so a null argument falls through to the identity check in
			// Object.equals, as does an argument of another class.
			try
			{
				Pair<?, ?> p = (Pair<?, ?>)o; // 这里有可能抛出异常
				if(null != p) return first.equals(p.first) && second.equals(p.second);
			}
			catch(ClassCastException e) {}
			
			return super.equals(o);
		}
	}
	
	/**
	 * Key under which results are cached; Search appends later pages to the JSON stored here.
	 */
	public String m_cacheKey;
	public String m_keyword;
	public ArrayList<String> m_catalogs;
	public ArrayList<String> m_countrys;
	public ArrayList<String> m_kinds;
	public ArrayList<String> m_languages;
	public ArrayList<String> m_directors;
	public ArrayList<String> m_actors;
	public ArrayList<String> m_writers;
	public ArrayList<String> m_authors;
	public ArrayList<String> m_alias;
	public ArrayList<String> m_publishers;
	public ArrayList<String> m_developers;
	public ArrayList<String> m_releaseYears;
	public Pair<String, String> m_releaseYearRange;
	public int m_page = FIRST_PAGE;
	public OrderBy m_orderBy = OrderBy.NONE;
	public boolean m_opAnd = false;
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Object.clone copies every field by reference. The lists below are then replaced with
		// their own ArrayList copies, so adding to the copy leaves this instance unchanged, while
		// the strings inside and m_releaseYearRange stay shared.
		SearchParam copy = (SearchParam)super.clone();
		if(null == copy) return copy;
		
		if(null != m_catalogs) copy.m_catalogs = (ArrayList<String>)(m_catalogs.clone());
		if(null != m_countrys) copy.m_countrys = (ArrayList<String>)(m_countrys.clone());
		if(null != m_kinds) copy.m_kinds = (ArrayList<String>)(m_kinds.clone());
		if(null != m_languages) copy.m_languages = (ArrayList<String>)(m_languages.clone());
		if(null != m_directors) copy.m_directors = (ArrayList<String>)(m_directors.clone());
		if(null != m_actors) copy.m_actors = (ArrayList<String>)(m_actors.clone());
		if(null != m_writers) copy.m_writers = (ArrayList<String>)(m_writers.clone());
		if(null != m_authors) copy.m_authors = (ArrayList<String>)(m_authors.clone());
		if(null != m_alias) copy.m_alias = (ArrayList<String>)(m_alias.clone());
		if(null != m_publishers) copy.m_publishers = (ArrayList<String>)(m_publishers.clone());
		if(null != m_developers) copy.m_developers = (ArrayList<String>)(m_developers.clone());
		if(null != m_releaseYears) copy.m_releaseYears = (ArrayList<String>)(m_releaseYears.clone());
		
		return copy;
	}
	
	/**
	 * Null-tolerant equality: two nulls are equal, and null never equals a non-null value.
	 */
	private static boolean objectEquals(Object a, Object b)
	{
		if(null == a) return null == b;
		return a.equals(b);
	}
	
	@Override
	public boolean equals(Object o)
	{
		if(this == o) return true;
		
		try
		{
			// A different type makes the cast throw, which is caught so the method returns false.
			SearchParam sp = (SearchParam)o; // 这里有可能抛出异常
			
			// Lists compare element by element in order, so the same filters added in another
			// order make the params unequal. The cache key and page take part too, so page 2 of a
			// search never equals page 1.
			return objectEquals(m_cacheKey, sp.m_cacheKey) && objectEquals(m_keyword, sp.m_keyword) 
					&& objectEquals(m_catalogs, sp.m_catalogs)
					&& objectEquals(m_countrys, sp.m_countrys) && objectEquals(m_kinds, sp.m_kinds) 
					&& objectEquals(m_languages, sp.m_languages)
					&& objectEquals(m_directors, sp.m_directors) && objectEquals(m_actors, sp.m_actors) 
					&& objectEquals(m_writers, sp.m_writers) && objectEquals(m_authors, sp.m_authors) 
					&& objectEquals(m_alias, sp.m_alias) && objectEquals(m_publishers, sp.m_publishers)
					&& objectEquals(m_developers, sp.m_developers)
					&& objectEquals(m_releaseYears, sp.m_releaseYears) && objectEquals(m_releaseYearRange, sp.m_releaseYearRange)
					&& m_page == sp.m_page && m_orderBy == sp.m_orderBy && m_opAnd == sp.m_opAnd;
		}
		catch(ClassCastException e) {}
		
		return false;
	}
	
	public void addCatalog(String catalog)
	{
		if(null == m_catalogs) m_catalogs = new ArrayList();
		m_catalogs.add(catalog);
	}
	public void addCountry(String country)
	{
		if(null == m_countrys) m_countrys = new ArrayList();
		m_countrys.add(country);
	}
	public void addKind(String kind)
	{
		if(null == m_kinds) m_kinds = new ArrayList();
		m_kinds.add(kind);
	}
	public void addLanguage(String language)
	{
		if(null == m_languages) m_languages = new ArrayList();
		m_languages.add(language);
	}
	/**
	 * Choosing a discrete year drops any year range, so through these setters the two forms of
	 * year filter never coexist.
	 */
	public void addReleaseYear(String release_year)
	{
		if(null == m_releaseYears) m_releaseYears = new ArrayList();
		m_releaseYears.add(release_year);
		
		if(null != m_releaseYearRange) m_releaseYearRange = null;
	}
	/**
	 * Replaces any earlier range and discards the discrete year list.
	 */
	public void setReleaseYearRange(String release_year_min, String release_year_max)
	{
		m_releaseYearRange = new Pair(release_year_min, release_year_max);
		
		if(null != m_releaseYears)
		{
			m_releaseYears.clear();
			m_releaseYears = null;
		}
	}
	public void addDirector(String director)
	{
		if(null == m_directors) m_directors = new ArrayList();
		m_directors.add(director);
	}
	public void addActor(String actor)
	{
		if(null == m_actors) m_actors = new ArrayList();
		m_actors.add(actor);
	}
	public void addWriter(String writer)
	{
		if(null == m_writers) m_writers = new ArrayList();
		m_writers.add(writer);
	}
	public void addAuthor(String author)
	{
		if(null == m_authors) m_authors = new ArrayList();
		m_authors.add(author);
	}
	public void addAlias(String alias)
	{
		if(null == m_alias) m_alias = new ArrayList();
		m_alias.add(alias);
	}
	public void addPublisher(String publisher)
	{
		if(null == m_publishers) m_publishers = new ArrayList();
		m_publishers.add(publisher);
	}
	public void addDeveloper(String developer)
	{
		if(null == m_developers) m_developers = new ArrayList();
		m_developers.add(developer);
	}
}
