/*
 * Runs the real service against a local XMPP server in end-to-end call tests. The peer profile
 * places calls to alice, answers through the test's SOCKS5Controller reader, and records its
 * replies in replies. The Start process answers calls that alice places, and the test drives it
 * through its standard input and output. await repeatedly idles the main looper so that posted UI
 * work runs. peer, the Start process and start_jid are static, so they are created once and reused
 * by later tests.
 */
package ru.gartavio.jasmin.jabber.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import ru.gartavio.audio.speex.SpeexProcessor;
import ru.gartavio.jasmin.R;
import ru.gartavio.jasmin.Service.jasminSvc;
import ru.gartavio.jasmin.jabber.JProfile;
import ru.gartavio.jasmin.jabber.PacketHandler;
import ru.gartavio.jasmin.jabber.XML_ENGINE.Node;
import ru.gartavio.jasmin.jabber.bytestreams.SOCKS5Controller;

/**
 * The service runs as alice on the server of prosody/run. Bob is the peer twice: a profile in this process that calls
 * alice over its own SOCKS5Controller, and the start in a process of its own that answers alice's calls.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest
{
	/**
	 * Created by the first test that runs and reused afterwards, because startService connects it
	 * only while it is null.
	 */
	private static JProfile peer;
	private static PrintStream start_in;
	/**
	 * Every line printed by the Start process, in order; startSays consumes them.
	 */
	private static final BlockingQueue<String> start_out=new LinkedBlockingQueue<String>();
	private static String start_jid;
	/**
	 * The last AudioRecord the fake microphone was read from, checked after hang-up to be
	 * uninitialized.
	 */
	private static volatile AudioRecord recorder;
	
	private final BlockingQueue<Node> replies=new LinkedBlockingQueue<Node>();
	/**
	 * Counts non-empty frames the peer received, written by peer_reader and read by await.
	 */
	private volatile int heard=0;
	private Thread peer_reader;
	private jasminSvc svc;
	private String alice;
	private View panel;
	
	private static void sine(short[] data,int offset,int size)
	{
		// A sine with a period of 16 samples and amplitude 8000.
		for(int i=0;i<size;i++) data[offset+i]=(short) (8000*Math.sin(Math.PI*i/8));
	}
	
	@Before
	public void startService() throws Exception
	{
		Context ctx=RuntimeEnvironment.getApplication();
		// Gives every media source a 1000 ms duration so that the ringtone can be prepared and
		// played under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		// The fake microphone fills each read with the sine, remembers the recorder and sleeps 4
		// ms, which paces the capture loop.
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource(){
			@Override
			public int readInShortArray(short[] data,int offset,int size,boolean blocking)
			{
				sine(data, offset, size);
				recorder=record;
				try{Thread.sleep(4);}catch(InterruptedException e) {}
				return size;
			}
		});
		PlayedAudio.loudest=0;
		// Drops a session a previous test left current, so that each test starts with no call.
		if(SessionManager.currentSession()!=null) SessionManager.currentSession().drop();
		// Written before the service is created, because onCreate reads these preferences.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("jid", "alice@localhost").putString("password", "alice").commit();
		svc=Robolectric.setupService(jasminSvc.class);
		// Read after setupService, since the service's onCreate initializes the call window.
		panel=SessionWindowController.root;
		if(peer==null) (peer=new JProfile("bob@localhost", "bob")).connect();
		await(() -> svc.profile.getFullJIDWithResource()!=null && peer.getFullJIDWithResource()!=null);
		alice=svc.profile.getFullJIDWithResource();
	}
	
	private static void await(BooleanSupplier condition) throws Exception
	{
		// At most 400 rounds of 50 ms, about 20 seconds; each round also runs due tasks on the
		// main looper.
		for(int i=0;i<400 && !condition.getAsBoolean();i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}
	
	private static String text(View root,int id)
	{
		return ((TextView) root.findViewById(id)).getText().toString();
	}
	
	private static void tap(View root,int id)
	{
		root.findViewById(id).performClick();
	}
	
	private static int shown(View root,int id)
	{
		return root.findViewById(id).getVisibility();
	}
	
	private static boolean state(AudioSession.State state)
	{
		return SessionManager.currentSession()!=null && SessionManager.currentSession().state==state;
	}
	
	/** The peer asks for a call with its own jaudio request; every reply to it lands in replies. */
	private void ring(String sid)
	{
		// Permanent, so both the accept result and a later hang-up error for the same id reach
		// replies.
		PacketHandler handler=new PacketHandler(true){
			@Override
			public void execute()
			{
				replies.add(slot);
			}
		};
		peer.putPacketHandler(handler);
		Node iq=new Node("iq");
		iq.putParameter("to", alice);
		iq.putParameter("type", "set");
		// The handler's id as the iq id lets the peer's dispatch route alice's replies to it.
		iq.putParameter("id", handler.getID());
		Node jaudio=new Node("jaudio", "", AudioSession.NAMESPACE);
		jaudio.putParameter("sid", sid);
		iq.putChild(jaudio);
		peer.stream.write(iq, peer);
	}
	
	private AudioSession ringing(String sid) throws Exception
	{
		ring(sid);
		await(() -> state(AudioSession.State.RINGING) && text(panel, R.id.call_info).equals("Incoming call"));
		return SessionManager.currentSession();
	}
	
	/** A call of the peer, accepted on the panel: the peer sends voice and counts the frames it hears. */
	private AudioSession talk() throws Exception
	{
		// A fresh sid per call keeps the bytestream offer from matching an older waiting target.
		String sid="peer_"+System.nanoTime();
		AudioSession session=ringing(sid);
		assertTrue(SessionManager.ringtone.isPlaying());
		assertEquals("Bob", text(panel, R.id.call_nickname));
		// Expands the panel so that the accept button below is reachable.
		tap(panel, R.id.call_hide_show_btn);
		assertEquals(View.VISIBLE, shown(panel, R.id.call_main_controls));
		tap(panel, R.id.call_btn_1);
		assertEquals("result", replies.poll(10, TimeUnit.SECONDS).getParameter("type"));
		// The peer initiates the bytestream for the accepted sid toward alice.
		final SOCKS5Controller io=new SOCKS5Controller(peer, SOCKS5Controller.Mode.OUT, alice, sid, false);
		io.setReader(peer_reader=new Thread(){
			@Override
			public void run()
			{
				short[] frame=new short[160];
				sine(frame, 0, 160);
				byte[] encoded=new byte[256];
				try
				{
					DataInputStream in=new DataInputStream(io.getInputStream());
					// The first pass has length 0, so the peer sends a frame before hearing any.
					// After that it answers each frame it reads with one encoded frame, and -1 at
					// stream end stops the loop.
					for(int length=0;length>=0;length=in.read())
					{
						if(length>0) heard++;
						in.readFully(new byte[length]);
						int size=SpeexProcessor.INSTANCE.encodeFrame(frame, encoded);
						// write(int) sends only the low byte, which carries the whole size because
						// encoded frames are under 256 bytes.
						io.getOutputStream().write(size);
						io.getOutputStream().write(encoded, 0, size);
					}
				}
				catch(Exception e) {}
			}
		});
		io.open();
		// Accepting must also stop the ringtone.
		await(() -> state(AudioSession.State.INTALK) && !SessionManager.ringtone.isPlaying());
		return session;
	}
	
	/** Types a line into the start's process (started at the first call) once it printed expected. */
	private static void startSays(String expected,String typed) throws Exception
	{
		// The process is started once with the test's JVM, class path and library path, Bob's
		// credentials, and preinstrumented jars turned off.
		if(start_in==null)
		{
			final Process start=new ProcessBuilder(System.getProperty("java.home")+"/bin/java", "-Djava.library.path="+System.getProperty("java.library.path"),
					"-Drobolectric.usePreinstrumentedJars=false", "-Djid=bob@localhost", "-Dpassword=bob", "-cp", System.getProperty("java.class.path"), Start.class.getName())
					.redirectErrorStream(true).start();
			start_in=new PrintStream(start.getOutputStream(), true);
			new Thread(){
				@Override
				public void run()
				{
					BufferedReader lines=new BufferedReader(new InputStreamReader(start.getInputStream()));
					try{for(String line;(line=lines.readLine())!=null;System.out.println("start: "+line)) start_out.add(line);}catch(Exception e) {}
				}
			}.start();
		}
		String line;
		// Waits up to 60 seconds per line; when no line comes, poll returns null and the test
		// fails. 13 is the length of "Connected as ", so the rest of that line is the start's JID.
		do if((line=start_out.poll(60, TimeUnit.SECONDS)).startsWith("Connected as ")) start_jid=line.substring(13);
		while(!line.contains(expected));
		if(typed!=null) start_in.println(typed);
	}
	
	private AudioSession call() throws Exception
	{
		// The first call() waits for the start's login to learn its JID.
		if(start_jid==null) startSays("Connected as ", null);
		AudioSession session=new AudioSession(svc.profile, start_jid, false, false, null);
		SessionManager.setSession(session);
		session.call();
		await(() -> state(AudioSession.State.CALLING) && text(panel, R.id.call_info).equals("Calling ..."));
		assertEquals(View.GONE, shown(panel, R.id.call_btn_1));
		// Returns only after the start's own panel reports alice's incoming call.
		startSays("panel: Alice: Incoming call", null);
		return session;
	}
	
	@Test
	public void serviceLogsInAndReadsTheRoster()
	{
		assertTrue(alice.startsWith("alice@localhost/"));
		// Bob is in alice's roster under the name "Bob", and carol is not listed.
		assertEquals("Bob", svc.profile.getContact("bob@localhost").name);
		assertNull(svc.profile.getContact("carol@localhost"));
	}
	
	@Test
	public void incomingCallTalksAndTheTimeTicks() throws Exception
	{
		AudioSession session=talk();
		// The call needs more than 10 frames heard by the peer, loud decoded audio on alice's side
		// and the timer at "00:03".
		await(() -> heard>10 && PlayedAudio.loudest>1000 && text(panel, R.id.call_info).equals("00:03"));
		assertTrue(Color.alpha(((ColorDrawable) panel.findViewById(R.id.call_activity).getBackground()).getColor())>0);
		tap(panel, R.id.call_hide_show_btn);
		assertEquals(View.GONE, shown(panel, R.id.call_main_controls));
		tap(panel, R.id.call_hide_show_btn);
		assertEquals(View.VISIBLE, shown(panel, R.id.call_main_controls));
		session.drop();
	}
	
	@Test
	public void secondCallIsRefusedWhileTalking() throws Exception
	{
		AudioSession session=talk();
		ring("peer_busy");
		// A ring while talking is refused with an error of type cancel.
		assertEquals("cancel", replies.poll(10, TimeUnit.SECONDS).findFirstLocalNodeByNameAndNamespace("error", "jabber:client").getParameter("type"));
		// Three seconds of UI time pass to show that the refusal leaves the current call as it
		// was.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertSame(session, SessionManager.currentSession());
		assertEquals(AudioSession.State.INTALK, session.state);
		assertEquals(View.VISIBLE, panel.getVisibility());
		session.drop();
	}
	
	@Test
	public void hangUpCancelsStopsBothSidesAndHidesThePanel() throws Exception
	{
		AudioSession session=talk();
		tap(panel, R.id.call_hide_show_btn);
		// The second button hangs up.
		tap(panel, R.id.call_btn_2);
		Node cancel=replies.poll(10, TimeUnit.SECONDS);
		// The peer receives an error carrying the hung-up session's sid.
		assertTrue("error".equals(cancel.getParameter("type")) && session.checkSID(cancel));
		// Hang-up stops the peer's reader, marks the call finished and releases the recorder.
		await(() -> !peer_reader.isAlive() && text(panel, R.id.call_info).startsWith("Finished: ") && recorder.getState()==AudioRecord.STATE_UNINITIALIZED);
		assertEquals(View.VISIBLE, shown(panel, R.id.call_main_controls));
		assertEquals(View.GONE, shown(panel, R.id.call_btn_2));
		assertNull(SessionManager.currentSession());
		// The panel hides later, once no session is current.
		await(() -> panel.getVisibility()==View.GONE);
	}
	
	@Test
	public void outgoingCallIsRefusedOrTalksUntilThePeerHangsUp() throws Exception
	{
		AudioSession refused=call();
		// The start refuses this first call.
		start_in.println("drop");
		await(() -> refused.state==AudioSession.State.DROPPED && text(panel, R.id.call_info).startsWith("Finished: "));
		AudioSession session=call();
		start_in.println("accept");
		await(() -> session.state==AudioSession.State.INTALK);
		// The start hangs up once its panel shows two seconds of talk.
		startSays("panel: Alice: 00:02", "drop");
		await(() -> session.state==AudioSession.State.DROPPED && SessionManager.currentSession()==null);
	}
	
	@Test
	public void callScreenDropsAStrangerAndShowsAContactWithWorkingButtons() throws Exception
	{
		AudioSession stranger=ringing("peer_stranger");
		// A partner outside the roster makes the call screen finish at once and drop the call.
		stranger.partner_jid="carol@localhost/phone";
		assertTrue(Robolectric.buildActivity(AudioSessionActivity.class).setup().get().isFinishing());
		assertEquals(AudioSession.State.DROPPED, stranger.state);
		ringing("peer_screen");
		ActivityController<AudioSessionActivity> controller=Robolectric.buildActivity(AudioSessionActivity.class).setup();
		View screen=controller.get().findViewById(R.id.call_back);
		assertEquals("Bob", text(screen, R.id.call_nickname));
		assertEquals("Incoming call", text(screen, R.id.call_info));
		tap(screen, R.id.call_btn_1);
		assertEquals("result", replies.poll(10, TimeUnit.SECONDS).getParameter("type"));
		tap(screen, R.id.call_btn_2);
		assertEquals("error", replies.poll(10, TimeUnit.SECONDS).getParameter("type"));
		await(() -> text(screen, R.id.call_info).startsWith("Finished: ") && shown(screen, R.id.call_btn_2)==View.GONE);
		// Pausing the screen after the call ended leaves no session current.
		controller.pause();
		assertNull(SessionManager.currentSession());
	}
}
