/*
 * Runs jasminSvc live from the console. main runs this class through JUnit and exits with 0 on
 * success and 1 otherwise. In run, a reader thread queues stdin lines. The loop turns each line
 * into a call or a panel tap, then advances the main looper by the real time elapsed. It prints
 * the connection and each change of the panel text, and end of input queues "quit" to finish the
 * test.
 */
package ru.gartavio.jasmin.jabber.audio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.Scanner;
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
 * The start: Robolectric hosts jasminSvc for the account of the system properties jid and password, runs the main looper
 * in real time, prints the panel's texts when they change, and turns typed lines into what a user would do: "call JID"
 * (what the contact list would do), "accept", "drop" and "fold" (taps on the panel).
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
		// commit writes synchronously, so the account is in the preferences before setupService
		// creates the service.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("jid", System.getProperty("jid")).putString("password", System.getProperty("password")).commit();
		jasminSvc svc=Robolectric.setupService(jasminSvc.class);
		final BlockingQueue<String> lines=new LinkedBlockingQueue<String>();
		new Thread(){
			@Override
			public void run()
			{
				for(Scanner in=new Scanner(System.in);in.hasNextLine();) lines.add(in.nextLine().trim());
				lines.add("quit");
			}
		}.start();
		String shown="", connected=null;
		View panel=SessionWindowController.root;
		for(long clock=System.currentTimeMillis(), now;;clock=now)
		{
			// The 20 ms timeout keeps the loop turning without input, so the looper still
			// advances.
			String line=lines.poll(20, TimeUnit.MILLISECONDS);
			if("quit".equals(line)) return;
			if(line!=null && line.startsWith("call "))
			{
				AudioSession session=new AudioSession(svc.profile, line.substring(5).trim(), false, false, null);
				SessionManager.setSession(session);
				session.call();
			}
			// Lines other than the three tap words map to 0 and tap nothing.
			int tap="accept".equals(line) ? R.id.call_btn_1 : "drop".equals(line) ? R.id.call_btn_2 : "fold".equals(line) ? R.id.call_hide_show_btn : 0;
			if(tap!=0) panel.findViewById(tap).performClick();
			// Idling by the milliseconds since the last pass runs delayed main-thread tasks at
			// about real time; the loop header then sets clock to now.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((now=System.currentTimeMillis())-clock));
			// connected stays set after its first non-null value, so the line prints once.
			if(connected==null && (connected=svc.profile.getFullJIDWithResource())!=null) System.out.println("Connected as "+connected);
			String text=panel.getVisibility()!=View.VISIBLE ? "panel hidden" : "panel: "+((TextView) panel.findViewById(R.id.call_nickname)).getText()+": "+((TextView) panel.findViewById(R.id.call_info)).getText();
			if(!text.equals(shown)) System.out.println(shown=text);
		}
	}
}
