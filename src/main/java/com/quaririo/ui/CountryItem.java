/*
 * Holds one country's names, code, GMT offset, flag name and two free-call values. It chooses a
 * display name by locale string and formats the current time at a given offset.
 */
package com.quaririo.ui;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CountryItem {

	public final String FIELD_COUNTRY_CODE	="COUNTRY_CODE";
	public final String FIELD_COUNTRY_NAME	="COUNTRY_NAME";
	public final String FIELD_COUNTRY_FLAG	="COUNTRY_FLAG";
	public final String FIELD_COUNTRY_TIME	="COUNTRY_TIME";
	public final String FIELD_COUNTRY_GMT	="COUNTRY_GMT";
	
	public String Code;
	public String NameKor;
	public String NameEng;
	public String Gmt;
	public String Flag;
	public int	  FreeMobile;
	public int	  FreeWired;
	
	public String strLocale;
	
	CountryItem(String nameKor, String nameEng, String code, String gmt, String flag, int freeMobile, int freeWired, String locale )
	{
		NameKor = nameKor;
		NameEng = nameEng;
		Code = code;
		Gmt = gmt;
		
		strLocale = locale;

		// A null flag makes indexOf throw; the exception is caught, nPos stays 0 and Flag stays
		// null. For "kr.png", nPos is 2 and Flag becomes "kr" after the last four characters are
		// dropped.
		int nPos = 0;
		try {
			nPos = flag.indexOf(".png");
		} catch( NullPointerException e ) {
			
		}

		if( nPos > 0 )
			Flag = flag.substring(0,flag.length() - 4);
		else
			Flag = flag;
		
		FreeMobile = freeMobile;
		FreeWired = freeWired;
	}

	public String getName(){
		// Only the locale string "한국어" selects the Korean name; any other value gives NameEng.
		if( strLocale.equalsIgnoreCase("한국어" ))
			return NameKor;
		else
			return NameEng;
	}
	
	public String getGmtTime( String gmt ){
		// Expects a sign and four digits, so "+0900" becomes the zone id "GMT+09:00". Any other
		// length, or no leading sign, returns an empty string. TimeZone falls back to GMT for an
		// id it cannot parse.
		if( gmt.length() != 5 )
			return "";
		
		if( !gmt.startsWith("+") && !gmt.startsWith("-") )
			return "";
		
		String zone = String.format( "GMT%s:%s", 
			gmt.substring(0,3),gmt.substring(3,gmt.length()));
		
		SimpleDateFormat format = new SimpleDateFormat( "MMM-dd aa HH:mm", Locale.getDefault() );
		format.setTimeZone( TimeZone.getTimeZone(zone) );
		
		return format.format( new Date() );
	}
}
