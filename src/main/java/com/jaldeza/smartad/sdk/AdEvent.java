/*
 * Turns a URL that an ad page tries to open into an event with an id, a scheme and the data left
 * after the prefix. parse first removes the base URL plus "?". parseUrl then tests prefixes on a
 * lowercase copy in a fixed order, so the first match wins. A URL that matches nothing gets id -1.
 */
package com.jaldeza.smartad.sdk;

public class AdEvent {

	/**
	 * Compared by the banner and detail listeners; -1 marks a URL that no rule matched.
	 */
	final static protected int HIDE  = 0;	
	final static protected int NEXT  = 1;	
	final static protected int TEL   = 2;		// tel 전화
	final static protected int MAP   = 3;		// map 구글맵 좌표
	final static protected int YOUTUBE = 4;
	final static protected int MOVIE = 5;		// 동영상
	final static protected int HTTP  = 6;		// expand 웹페이지
	final static protected int PDF   = 7;		// pdf 파일 열기
	final static protected int MARKET = 8;		// 마켓 열기
	final static protected int EMAIL = 9;		// e-mail
	final static protected int YOUTUBEF = 10;		// vnd.youtube
	
	protected int mId;			// event id
	protected String mScheme;	// scheme
	protected String mUrl;
	protected String mData;		// mesage(text, map), phone number, url(movie, expand) 
	
	/**
	 * Ignores url and leaves mId at 0, which equals HIDE, until parseUrl sets the values.
	 */
	AdEvent(String url){
		
	}
	
	/**
	 * protected
	 * @param baseUrl
	 * @param url
	 * @return
	 */
	protected static AdEvent parse(String baseUrl, String url){
		AdEvent evt = new AdEvent(url);
		evt.mUrl = evt.parseUrl(baseUrl, url);
		return evt;
	}
	
	protected String getUrl(){
		return mUrl;
	}
	
	protected int getId(){
		return mId;
	}
	
	protected String getScheme(){
		return mScheme;
	}
	
	protected String getData(){
		return mData;
	}
	
	protected void setValues(int id, String scheme, String data){
		mId = id;
		mScheme = scheme;
		mData = data;
	}
	
	protected String parseUrl(String baseUrl, String url){
		
		// baseUrl remove
		if ( baseUrl != null ){
			url = url.replace(baseUrl+"?", "");
		}
		
		// make a url with case-insensitive
		String cUrl = url.toLowerCase();
		
		// hide
		if ( cUrl.startsWith("touch://hide")){
			setValues(HIDE, "", "");
		} else if ( cUrl.startsWith("touch://close")){
			setValues(HIDE, "", "");
		} else if ( cUrl.startsWith("touch://?close")){
			setValues(HIDE, "", "");
		} else if ( cUrl.startsWith("touch://next")){
			setValues(NEXT, "", "");
		} else if ( cUrl.startsWith("touch://?next")){
			// go to next banner 
			setValues(NEXT, "", "");
		} else if ( cUrl.startsWith("tel://")){
			setValues(TEL, "tel:",  url.replaceFirst("tel://",  "") );
		} else if ( cUrl.startsWith("tel:")){
			setValues(TEL, "tel:",  url.replaceFirst("tel:",  "") );
		} else if ( cUrl.startsWith("map://") ){
			setValues(MAP, "http://maps.google.co.kr", url.replaceFirst("map://", ""));
		} else if ( cUrl.startsWith("http://maps.google.co.kr")){
			setValues(MAP, "http://maps.google.co.kr", url.replaceFirst("http://maps.google.co.kr", ""));

			
		} else if ( cUrl.startsWith("http://www.youtube.com")){
			setValues(YOUTUBE, "http://www.youtube.com", url.replaceFirst("http://www.youtube.com", ""));
		} else if ( cUrl.startsWith("http://") && cUrl.endsWith(".mp4") ){
			setValues(MOVIE, "http://", url.replaceFirst("http://", ""));
		} else if ( cUrl.startsWith("rtsp://") && cUrl.endsWith(".mp4") ){
			setValues(MOVIE, "rtsp://", url.replaceFirst("rtsp://", ""));
		} else if ( cUrl.startsWith("http://") && cUrl.endsWith(".pdf") ){
			setValues(PDF, "http://", url.replaceFirst("http://", ""));
			
			
		} else if ( cUrl.startsWith("chttp://")) {
			setValues(HTTP, "http://", url.replaceFirst("chttp://", ""));
		} else if ( cUrl.startsWith("http://")) {
			setValues(HTTP, "http://", url.replaceFirst("http://", ""));
		} else if ( cUrl.startsWith("market://")) {
			setValues(MARKET, "market://", url.replaceFirst("market://", ""));
		} else if ( cUrl.startsWith("mail:")){
			setValues(EMAIL,  "mailto:", url.replaceFirst("mail:", ""));
		} else if ( cUrl.startsWith("mailto:")){
			setValues(EMAIL,  "mailto:", url.replaceFirst("mailto:", ""));
		} else if ( cUrl.startsWith("vnd.youtube")){
			setValues(YOUTUBEF,  "vnd.youtube:", url.replaceFirst("vnd.youtube:", ""));

			
		} else {	
			// On no match, scheme and data stay null and the returned URL is unchanged.
			mId = -1;	
		}
		
		return url;
	}
}
