package ru.gartavio.jasmin.jabber.audio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.gartavio.jasmin.R;
import ru.gartavio.jasmin.Service.jasminSvc;

/**
 * The start: Robolectric hosts jasminSvc for the account given as the system properties jid and password. It runs the main
 * looper in real time, prints the call panel's name and info text when they change, and turns typed lines into what
 * a user would do: "call JID" (what the contact list would do), "accept", "drop" and "fold" (taps on the panel).
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	public static void main(String[] args)
	{
		Result result=JUnitCore.runClasses(Start.class);
		for(Failure failure:result.getFailures()) System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
	
	@Test
	public void run() throws Exception
	{
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("jid", System.getProperty("jid")).putString("password", System.getProperty("password")).commit();
		jasminSvc svc=Robolectric.setupService(jasminSvc.class);
		final BlockingQueue<String> lines=new LinkedBlockingQueue<String>();
		new Thread(){
			@Override
			public void run()
			{
				try
				{
					BufferedReader in=new BufferedReader(new InputStreamReader(System.in));
					for(String line;(line=in.readLine())!=null;) lines.add(line.trim());
				}
				catch(Exception e) {e.printStackTrace();}
				lines.add("quit");
			}
		}.start();
		String shown="", connected=null;
		long clock=System.currentTimeMillis();
		while(true)
		{
			String line=lines.poll(20, TimeUnit.MILLISECONDS);
			if("quit".equals(line)) return;
			else if(line!=null && line.startsWith("call "))
			{
				AudioSession session=new AudioSession(svc.profile, line.substring(5).trim(), false, false, null);
				SessionManager.setSession(session);
				session.call();
			}
			else if("accept".equals(line)) SessionWindowController.root.findViewById(R.id.call_btn_1).performClick();
			else if("drop".equals(line)) SessionWindowController.root.findViewById(R.id.call_btn_2).performClick();
			else if("fold".equals(line)) SessionWindowController.root.findViewById(R.id.call_hide_show_btn).performClick();
			else if(line!=null && !line.isEmpty()) System.out.println("Commands: call JID, accept, drop, fold");
			long now=System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now-clock));
			clock=now;
			if(connected==null && (connected=svc.profile.getFullJIDWithResource())!=null) System.out.println("Connected as "+connected);
			View panel=SessionWindowController.root;
			String text=panel.getVisibility()!=View.VISIBLE ? "panel hidden" : "panel: "+((TextView) panel.findViewById(R.id.call_nickname)).getText()+": "+((TextView) panel.findViewById(R.id.call_info)).getText();
			if(!text.equals(shown)) System.out.println(shown=text);
		}
	}
}
