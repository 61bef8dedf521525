package ru.gartavio.jasmin.jabber.audio;

import android.media.Ringtone;
import android.media.RingtoneManager;

import ru.gartavio.jasmin.jabber.JProfile;
import ru.gartavio.jasmin.jabber.XML_ENGINE.Node;
import ru.gartavio.jasmin.resources;

/** The one current call of the process, its ringtone and its panel. */
public class SessionManager
{
	private static volatile AudioSession session;
	static Ringtone ringtone;
	
	public static AudioSession currentSession()
	{
		return session;
	}
	
	/** Makes a session current and shows it on the call panel. */
	public static void setSession(AudioSession session)
	{
		SessionManager.session=session;
		SessionWindowController.show(session);
	}
	
	/** Removes the current session once it is dropped; a session still going stays. */
	public static void removeSession()
	{
		AudioSession current=session;
		if(current!=null && current.state==AudioSession.State.DROPPED) session=null;
	}
	
	/** Hides the panel unless a session is current again. */
	public static void hideCallPanel()
	{
		if(session==null) SessionWindowController.hide();
	}
	
	public static synchronized void playRingtone()
	{
		ringtone=RingtoneManager.getRingtone(resources.ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
		if(ringtone!=null) ringtone.play();
	}
	
	public static synchronized void stopRingtone()
	{
		if(ringtone!=null) ringtone.stop();
	}
	
	/** A jaudio iq: a request rings, or is refused while a session is current; a cancel drops the current session. */
	public static void handle(JProfile profile,Node iq)
	{
		if("set".equals(iq.getParameter("type")))
		{
			AudioSession incoming=new AudioSession(profile, iq.getParameter("from"), true, session!=null, iq);
			if(incoming.state!=AudioSession.State.DROPPED) setSession(incoming);
			return;
		}
		AudioSession current=session;
		if("error".equals(iq.getParameter("type")) && current!=null && current.checkSID(iq)) current.drop();
	}
}
