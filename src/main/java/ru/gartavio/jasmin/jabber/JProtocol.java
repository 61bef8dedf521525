package ru.gartavio.jasmin.jabber;

public class JProtocol
{
	/** "a@b/res" gives "a@b"; a bare JID stays as it is. */
	public static String getJIDFromFullID(String full_id)
	{
		int slash=full_id.indexOf('/');
		return slash<0 ? full_id : full_id.substring(0, slash);
	}
}
