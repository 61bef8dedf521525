/*
 * Starts the program's background work: publishes the context, the service and the call panel
 * drawables through resources, readies the Speex codec and the call window, then builds and
 * connects a JProfile from the stored "jid" and "password". runOnUi lets other threads, such as
 * the profile's reader thread, queue work on the main thread.
 */
package ru.gartavio.jasmin.Service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import ru.gartavio.audio.speex.SpeexProcessor;
import ru.gartavio.jasmin.R;
import ru.gartavio.jasmin.jabber.JProfile;
import ru.gartavio.jasmin.jabber.audio.SessionWindowController;
import ru.gartavio.jasmin.resources;

/** The program's service: readies what the call code shares and connects the account of the default preferences ("jid", "password"). */
public class jasminSvc extends Service
{
	/**
	 * Bound to the main looper, so every task given to runOnUi runs on the UI thread whichever
	 * thread posts it.
	 */
	private final Handler handler=new Handler(Looper.getMainLooper());
	public JProfile profile;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set before anything below, because code started later reads resources.ctx, for example
		// when SessionManager fetches the ringtone.
		resources.ctx=this;
		resources.service=this;
		// True for the large and xlarge screen size buckets, since the masked size values rise
		// with the size.
		resources.IT_IS_TABLET=(getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)>=Configuration.SCREENLAYOUT_SIZE_LARGE;
		resources.call_panel_opened=getResources().getDrawable(R.drawable.call_panel_opened);
		resources.call_panel_closed=getResources().getDrawable(R.drawable.call_panel_closed);
		SpeexProcessor.init();
		// Must come before connect(): an incoming jaudio stanza is handed to SessionManager, which
		// shows the session through SessionWindowController.
		SessionWindowController.init(this);
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(this);
		// A missing preference gives an empty string. Login then fails inside the profile's own
		// thread and does not fail here.
		profile=new JProfile(preferences.getString("jid", ""), preferences.getString("password", ""));
		profile.connect();
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Returns null, so clients cannot bind to the service; it is only started.
		return null;
	}
	
	public final void runOnUi(Runnable task)
	{
		handler.post(task);
	}
	
	public final void runOnUi(Runnable task,long delayMs)
	{
		handler.postDelayed(task, delayMs);
	}
}
