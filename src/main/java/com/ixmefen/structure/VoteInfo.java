/*
 * Holds vote counts per score level, where index i holds the count stored under key "i+1".
 */
package com.ixmefen.structure;

import java.io.Serializable;

import org.json.JSONObject;

public class  VoteInfo implements JSONParsable, Serializable
{
    private static final long serialVersionUID = 1L;	
    public static final int VOTE_LEVEL_COUNT = 5;
	
	public final int [] m_votes;
	
	public VoteInfo()
	{
		m_votes = new int[VOTE_LEVEL_COUNT];
	}
	
	@Override
	public void parseFromJSONObject(JSONObject jo) 
	{		
		if(jo != null)
		{
			//注意分数从1-VOTE_LEVEL_COUNT
			for(int i=0 ;i<m_votes.length; i++)
			{
				// For example, {"1":3,"5":7} yields [3,0,0,0,7]; a missing key counts as 0.
				m_votes[i] = jo.optInt(String.format("%d", i+1));
			}	
		}
	}	
}
