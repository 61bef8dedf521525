package ru.gartavio.jasmin.jabber;

import android.graphics.drawable.Drawable;

/** A roster item: its name, and its avatar where one is known (else null). */
public class JContact
{
	public String name;
	public Drawable avatar;
}
