/*
 * Stateless helpers that turn bytes, free text, lists and dates into strings. They give digests as
 * uppercase hex, pick names out of mixed Chinese and Latin text, join or split lists, and build
 * labels from Android string resources.
 */
package com.ixmefen.utility;

import android.content.res.Resources;

import com.ixmefen.base.R;
import com.ixmefen.structure.DateInfo;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class StringHandle {
	private StringHandle() { }
	
	public static String DIAGONAL = "/";
	public static String COMMA = ",";
	
	private static char[] hexChar = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};     

	/**
	 * Each byte becomes two uppercase hex digits, high nibble first; masking before the shift
	 * avoids sign extension, so byte -1 (0xFF) gives index 15 twice, which is "FF".
	 */
	public static String toHexString(byte[] b) {     
		StringBuilder sb = new StringBuilder(b.length * 2);     
		for (int i = 0; i < b.length; i++) {     
			sb.append(hexChar[(b[i] & 0xf0) >>> 4]);     
			sb.append(hexChar[b[i] & 0x0f]);
		}     
		return sb.toString();
	}

	/**
	 * Feeds the file to MD5 in 4096-byte chunks and returns the 16-byte digest as 32 hex
	 * characters.
	 */
	public static String getFileMD5(File file) throws Exception {
		FileInputStream fileInputStream = new FileInputStream(file);
		byte[] buffer = new byte[1024 * 4];
		int length = -1;
		MessageDigest digest = MessageDigest.getInstance("MD5");
		while ((length = fileInputStream.read(buffer)) != -1) {
			digest.update(buffer, 0, length);
		}
		fileInputStream.close();
		return toHexString(digest.digest());
	}
	
	public static String getMD5(final byte[] bytes) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		digest.update(bytes, 0, bytes.length);
		return toHexString(digest.digest());
	}

	public static String pickChineseString(final String strSource){
		String strItem = new String(strSource);
		
		// Removes every character outside U+4E00–U+9FA5: "Tom 汤姆" gives "汤姆", while "Tom " keeps
		// nothing and falls back to the trimmed "Tom".
		strItem = strSource.replaceAll("[^\u4e00-\u9fa5]","");
		if(strItem.length() <= 0) {
			strItem = strSource.trim();
		}
		
		return strItem;
	}
	
	public static String pickCatalogString(final String strSource) {
		String strItem = new String(strSource);
		
		// Splits on single spaces, commas or tabs and returns the trimmed second piece only when
		// there are three or more pieces: "a,b,c" gives "b" and "a b" comes back whole; adjacent
		// separators make empty pieces, so "a  b c" gives "".
		String[] arrItem = strItem.split("[ ,\t]");
		if(2 < arrItem.length) {
			strItem = arrItem[1].trim();
		} else {
			strItem = strSource.trim();
		}
		
		return strItem;
	}
	
	public static String pickActorChineseString(final String strSource) {
		final String ACTOR_CHAR = "饰";
		final String PICKED_ACTOR_CHAR = "饰演";
		
		String strItem = new String(strSource);
		
		// When the only Chinese left is PICKED_ACTOR_CHAR or ACTOR_CHAR, the text before its first
		// occurrence is processed again: "Tom Hanks 饰演" leaves "Tom Hanks ", which has no Chinese
		// and comes back trimmed as "Tom Hanks".
		strItem = pickChineseString(strItem);
		if(strItem.equals(PICKED_ACTOR_CHAR)) {
			strItem = strSource.substring(0, strSource.indexOf(PICKED_ACTOR_CHAR));
			strItem = pickActorChineseString(strItem);
		} else if(strItem.equals(ACTOR_CHAR)) {
			strItem = strSource.substring(0, strSource.indexOf(ACTOR_CHAR));
			strItem = pickActorChineseString(strItem);
		}
		
		return strItem;
	}
	
	public static String combineStringArray(final ArrayList<String> strArray, final String strComma) {
		StringBuffer stringBuffer = new StringBuffer();

		if(null != strArray) {
			for(String strValue : strArray) {
				// The separator is added only once the buffer holds text, so [\"\", \"a\"] with
				// "," gives "a"; a null list gives "".
				if(0 < stringBuffer.length()) {
					stringBuffer.append(strComma);
				}
				stringBuffer.append(strValue);
			}
		}
		
		return stringBuffer.toString();
	}
	
	public static ArrayList<String> splitStringArray(final String strString,final String strComma) {
		ArrayList<String> strArray = new ArrayList<String>();
		// strComma is a regular expression; pieces are trimmed and empty ones dropped, e.g. " a,
		// ,b " with "," gives [a, b].
		String[] stringArray = strString.split(strComma);
		for(int i = 0;i < stringArray.length; ++i) {
			String strValue = stringArray[i].trim();
			if(0 < strValue.length()) {
				strArray.add(strValue);
			}
		}
		
		return strArray;
	}
	
	public static String createYMD(final Resources resources, final DateInfo dateInfo) {
		StringBuffer stringBuffer = new StringBuffer();
		
		// Each non-zero field is written followed by its unit label and zero fields are skipped:
		// month 3, day 5 and year 0 give "3" plus the month label, then "5" plus the day label,
		// and all zeros give "".
		if (0 != dateInfo.m_year) {
			stringBuffer.append(String.format("%d", dateInfo.m_year));
			stringBuffer.append(resources.getString(R.string.year));
		}
		
		if (0 != dateInfo.m_month) {
			stringBuffer.append(String.format("%d", dateInfo.m_month));
			stringBuffer.append(resources.getString(R.string.month));
		}
		
		if (0 != dateInfo.m_day) {
			stringBuffer.append(String.format("%d", dateInfo.m_day));
			stringBuffer.append(resources.getString(R.string.day));
		}
		
		return stringBuffer.toString();
	}
	
	public static String createRelativeTime(final Resources resources, final Date date) {
		// Elapsed whole seconds are grouped by duration, not by calendar day. 150 s gives "2" plus
		// the minute label, 25 hours gives the yesterday label, and 72 hours or more gives a date
		// whose format depends on whether the year is the current one. A delta of zero or less
		// uses year_date_format.
		long deltaTimes = (System.currentTimeMillis() - date.getTime()) / 1000;
		
		if (0 < deltaTimes) {
			if (60 > deltaTimes) {
				return String.format("%d", deltaTimes) + resources.getString(R.string.relative_second);
			} else if (3600 > deltaTimes) {
				return String.format("%d", deltaTimes / 60) + resources.getString(R.string.relative_minute);
			} else if (86400 > deltaTimes) {
				return String.format("%d", deltaTimes / 60 / 60) + resources.getString(R.string.relative_hour);
			} else if (172800 > deltaTimes) {
				return resources.getString(R.string.relative_yesterday);
			} else if (259200 > deltaTimes) {
				return resources.getString(R.string.relative_the_day_before_yesterday);
			} else {
				SimpleDateFormat sdf = null;
				if (new Date().getYear() == date.getYear()) {
					sdf = new SimpleDateFormat(resources.getString(R.string.this_year_date_format));
				} else {
					sdf = new SimpleDateFormat(resources.getString(R.string.before_this_year_date_format));
				}
				return sdf.format(date);
			}
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat(resources.getString(R.string.year_date_format));
			return sdf.format(date);
		}
	}
	
	public static String convertStatusString(final Resources resources, final String strSource) {
		String strResult = strSource;
		
		// Only the three known codes are localized; any other value is returned unchanged.
		if (strSource.equals("wish")) {
			strResult = resources.getString(R.string.status_wish);
		} else if (strSource.equals("doing")) {
			strResult = resources.getString(R.string.status_doing);
		} else if (strSource.equals("did")) {
			strResult = resources.getString(R.string.status_did);
		}
		
		return strResult;
	}
	
	public static String sortBySplitor(final String source, final String splitor) {
		String result = source;
		if (null == source || null == splitor) {
			return result;
		}
		
		// splitor is a regular expression when splitting but is inserted literally when joining.
		// Items sort by case-sensitive String order, e.g. "b=2&a=1" gives "a=1&b=2", and a null
		// source or splitor returns the source as is.
		String[] arrays = source.split(splitor);
		Arrays.sort(arrays);
		if(null != arrays) {
			StringBuffer stringBuffer = new StringBuffer();
			
			for(int i = 0;i < arrays.length; ++i) {
				if(0 < stringBuffer.length()) {
					stringBuffer.append(splitor);
				}
				stringBuffer.append(arrays[i]);
			}
			
			result = stringBuffer.toString();
		} 
		
		return result;
	}
}
