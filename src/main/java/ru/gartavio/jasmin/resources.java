package ru.gartavio.jasmin;

import android.content.Context;
import android.graphics.drawable.Drawable;

import ru.gartavio.jasmin.Service.jasminSvc;

/** What the running program shares: its context, its service and the call panel's drawables (readied by jasminSvc). */
public class resources
{
	public static Context ctx;
	public static jasminSvc service;
	public static boolean IT_IS_TABLET;
	public static Drawable call_panel_opened;
	public static Drawable call_panel_closed;
}
