/*
 * Holds the service endpoint URLs that the request classes post to. Each is built by appending a
 * path to one shared host constant, so changing the host moves every endpoint at once.
 */
package com.renvanex.cs.net;

public class NetConstant {
	
	private static final String URL_HOST = "http://kefu.example:8003/kefu";
	
	public static final String URL_PUBLIC_INIT = URL_HOST + "/init/";
	public static final String URL_PUBLIC_CREATECON = URL_HOST + "/createcon/";
	public static final String URL_PUBLIC_SEND_MESSAGE = URL_HOST + "/sendmsg/";
	public static final String URL_PUBLIC_VOTE = URL_HOST + "/vote/";
	public static final String URL_PUBLIC_CLOSECON = URL_HOST + "/closecon/";
	public static final String URL_PUBLIC_CLOSEQUE = URL_HOST + "/closeque/";
	public static final String URL_PUBLIC_SEND_PICTURE = URL_HOST + "/sendpic/";
	/**
	 * The Loop* request classes post to the /lx/ paths; every path except the FAQ one ends in a
	 * slash.
	 */
	public static final String URL_PUBLIC_LOOP_MESSAGE = URL_HOST + "/lx/msglist/";
	public static final String URL_PUBLIC_LOOP_GETQUE = URL_HOST + "/lx/getque/";
	public static final String URL_PUBLIC_LOOP_PUSHVOTE = URL_HOST + "/lx/pushvote/";
	public static final String URL_PUBLIC_LOOP_CREATECON = URL_HOST + "/lx/createcon/";
	public static final String URL_PUBLIC_LOOP_CLOSECON = URL_HOST + "/lx/closecon/";
	public static final String URL_PUBLIC_FAQ_CONFIG = URL_HOST + "/feedback/getfaq.php";
	
}
