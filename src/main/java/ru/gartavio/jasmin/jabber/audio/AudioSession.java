/*
 * Runs one voice call over a SOCKS5 bytestream, from signalling through streaming to hang-up. The
 * call is negotiated with iq packets carrying a jaudio element with the session id. An outgoing
 * call is confirmed by a result reply and an incoming one is answered by accept(). Once the
 * bytestream reports WORKING, a sender thread records from the microphone, encodes speex frames
 * and writes them out. A reader thread reads frames, decodes and plays them, and keeps the call
 * timer, speed and activity level up to date. The state field is shared across threads, and drop()
 * tears everything down from whichever thread sees a failure.
 */
package ru.gartavio.jasmin.jabber.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import ru.gartavio.audio.speex.SpeexProcessor;
import ru.gartavio.jasmin.jabber.JProfile;
import ru.gartavio.jasmin.jabber.PacketHandler;
import ru.gartavio.jasmin.jabber.XML_ENGINE.Node;
import ru.gartavio.jasmin.jabber.bytestreams.IOController;
import ru.gartavio.jasmin.jabber.bytestreams.SOCKS5Controller;
import ru.gartavio.jasmin.resources;

public class AudioSession
{
	public static final String NAMESPACE="http://jasmineim.ru/features/jaudio";
	
	private static AudioRecord input;
	private static AudioTrack output;
	
	private static int BUFFER_SIZE=5;
	
	/**
	 * Seconds spent in the call, counted by the reader thread's once-per-second task.
	 */
	public int time=0;
	/**
	 * Payload bytes received during the last full second.
	 */
	public int speed;
	/**
	 * Playback level from 0 to 1, set by checkActivity.
	 */
	public float activity;
	
	private IOController io;
	
	public String ID;
	public JProfile profile;
	public String partner_jid;
	public boolean incoming;
	public State state;
	
	/**
	 * Id of the incoming request iq, reused as the id of the accept reply and of the cancel sent
	 * for incoming calls.
	 */
	private String accept_id;
	
	private Thread sender;
	private WriteThread writer;
	
	public static enum State
	{
		WAIT,
		RINGING,
		CALLING,
		INTALK,
		DROPPED
	}
	
	public static interface OnStateListener
	{
		public void onState();
	}
	
	public OnStateListener callback;
	
	private static int sess_id=0;
	
	private static final int SAMPLE_RATE=44100;
	
	/**
	 * Matches a request to this session by comparing the sid attribute of its jaudio child with
	 * ID.
	 */
	public final boolean checkSID(Node jaudio_request)
	{
		if(jaudio_request==null) return false;
		Node jaudio=jaudio_request.findFirstLocalNodeByNameAndNamespace("jaudio", NAMESPACE);
		String sid=jaudio.getParameter("sid");
		if(sid.equals(ID)) return true;
		return false;
	}
	
	/**
	 * When a request is given, the locally generated ID is replaced by the request's sid and
	 * partner_jid by its sender, so both sides use the same session id.
	 */
	public AudioSession(JProfile profile,String partner_jid,boolean incoming,boolean drop,Node request)
	{
		generateID();
		this.profile=profile;
		this.partner_jid=partner_jid;
		this.incoming=incoming;
		
		if(request!=null)
		{
			accept_id=request.getParameter("id");
			this.partner_jid=request.getParameter("from");
			Node jaudio=request.findFirstLocalNodeByNameAndNamespace("jaudio", NAMESPACE);
			ID=jaudio.getParameter("sid");
		}
		
		// The bytestream is set up before the state is chosen, because drop() below closes io.
		prepareIO();
		
		// For a declined incoming call the state is still null here, so drop() passes its DROPPED
		// check and sends the cancel.
		if(!incoming) state=State.WAIT;
		else if(drop) drop();
		else
		{
			state=State.RINGING;
			SessionManager.playRingtone();
		}
		
		notifyCallback();
	}
	
	/**
	 * Locks on the class so that sessions created at once get distinct numbers: the first is
	 * "jaudio_sess_0", the next "jaudio_sess_1".
	 */
	private void generateID()
	{
		synchronized(AudioSession.class)
		{
			ID="jaudio_sess_"+sess_id;
			sess_id++;
		}
	}
	
	/**
	 * Called from the UI, from the sender and reader threads and from the bytestream listener;
	 * synchronized, and returns at once if already dropped.
	 */
	public synchronized void drop()
	{
		if(this.state==State.DROPPED) return;
		// Must come before sendCancel, which sets DROPPED, because stopStreams only releases the
		// player while the state is INTALK.
		stopStreams();
		sendCancel();
		io.close();
		// Hides the call panel after a 1500 ms delay, which leaves the final state visible
		// briefly.
		resources.service.runOnUi(new Runnable(){
			
			@Override
			public void run()
			{
				SessionManager.hideCallPanel();
			}
			
		},1500);
		SessionManager.removeSession();
		state=State.DROPPED;
		SessionManager.stopRingtone();
		notifyCallback();
	}
	
	public final void call()
	{
		// The handler is registered before the iq is written so that the reply carrying its id is
		// matched. A result reply opens the bytestream; any other type, including a missing one
		// treated as "", ends the call.
		PacketHandler h=new PacketHandler(false){
			  @Override
			  public void execute()
			  {
			   String type=(slot.getParameter("type")==null) ? "" : slot.getParameter("type");
			   if(type.equals("result")) io.open();
			   else drop(); 
			  }	
		};
		profile.putPacketHandler(h);
		
		Node iq=new Node("iq");
		iq.putParameter("from", profile.getFullJIDWithResource());
		iq.putParameter("to", partner_jid);
		iq.putParameter("id", h.getID());
		iq.putParameter("type", "set");
		Node jaudio=new Node("jaudio","",NAMESPACE);
		jaudio.putParameter("sid", ID);
		iq.putChild(jaudio);
		profile.stream.write(iq, profile);
		state=State.CALLING;
		notifyCallback();
	}
	
	/**
	 * Only answers while RINGING. The state is not changed here: it becomes INTALK once the
	 * bytestream reports WORKING.
	 */
	public final void accept()
	{
		if(state!=State.RINGING) return;
		SessionManager.stopRingtone();
		Node iq=new Node("iq");
        iq.putParameter("from", profile.getFullJIDWithResource());
        iq.putParameter("to", partner_jid);
        iq.putParameter("id", accept_id);
        iq.putParameter("type", "result");
        profile.stream.write(iq, profile);
	}
	
	private final void sendCancel()
	{
		if(state==State.DROPPED) return;
		Log.e(this.getClass().getSimpleName(), "Sending cancel");
		Node iq=new Node("iq");
		iq.putParameter("from", profile.getFullJIDWithResource());
		iq.putParameter("to", partner_jid);
		// An incoming call is cancelled under the request's id, an outgoing one under the session
		// id.
		iq.putParameter("id", incoming ? accept_id : ID);
		iq.putParameter("type", "error");
		Node jaudio=new Node("jaudio","",NAMESPACE);
		jaudio.putParameter("sid", ID);
		iq.putChild(jaudio);
		Node error=new Node("error");
		error.putParameter("type", "cancel");
		iq.putChild(error);
		profile.stream.write(iq, profile);
	    state=State.DROPPED;
	}
	
	private final void startStreams()
	{
		// Guards against a second WORKING event starting another sender thread.
		if(state==State.INTALK || state==State.DROPPED) return;
		state=State.INTALK;
		sender=new Thread(){
			  @Override
			  public void run()
			  {
				  android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
				  int buffer_size=AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
				  
				  // own reference: stopStreams() nulls the field before this thread releases the recorder
				  final AudioRecord input=AudioSession.input=new AudioRecord(MediaRecorder.AudioSource.MIC,SAMPLE_RATE,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT,buffer_size);
				  
				  input.startRecording();
				  
				  Log.e("AudioSession","=-=-=-=-= SENDER STARTED =-=-=-=-=");
				  
				  // One frame of FRAME_SIZE/2 samples, the only length encodeFrame accepts; the
				  // 256-byte output holds any length that fits in the one-byte prefix.
				  final short[] buffer=new short[SpeexProcessor.getFrameSize()/2];
				  byte[] buf=new byte[256];
				  
				  OutputStream out=((SOCKS5Controller) io).getOutputStream();
				  
				  int nbBytes=0;
				  
				  // The loop ends when another thread moves the state off INTALK, for example when
				  // sendCancel sets DROPPED.
				  while(state==AudioSession.State.INTALK)
				  {
					  try
					  {
						  int readed=input.read(buffer, 0, buffer.length);
						  // Partial or failed reads are skipped, so only full frames are encoded
						  // and sent.
						  if(readed>0 && readed==buffer.length)
						  {
							  nbBytes=SpeexProcessor.INSTANCE.encodeFrame(buffer,buf);
						  }
						  else continue;
						  // each frame is sent as a length byte followed by the encoded data
						  out.write(nbBytes);
						  out.write(buf,0,nbBytes);
					  }
					  catch (Exception e)
					  {
						e.printStackTrace();
						drop();
						break;
					  }
				  }
				  
				  Log.e("AudioReader", "Stopped");
				  try{input.stop();}catch (Exception e) {}
				  
				  try{input.release();}catch (Exception e) {}
			  }
			    
		};
		sender.start();
		notifyCallback();
	}
	
	/**
	 * Only the player is released here; the recorder is stopped and released by the sender thread
	 * after its loop exits.
	 */
	private final void stopStreams()
	{
		if(state==State.INTALK)
		{
			try{output.stop();}catch (Exception e) {}
			try{output.release();}catch (Exception e) {}
			input=null;
			output=null;
		}
	}
	
	private final void prepareIO()
	{
		// The bytestream mode follows the call direction, IN for incoming and OUT for outgoing,
		// keyed by the partner and the session ID.
		io=new SOCKS5Controller(profile, incoming ? SOCKS5Controller.Mode.IN : SOCKS5Controller.Mode.OUT, partner_jid, ID, false);
		((SOCKS5Controller) io).setReader(new Thread(){
			
			private Runnable task;
			private Runnable activity_task;
			
			// Decoded frames are played 160 samples at a time.
			short[] buffer=new short[160];
			
			private long timestamp;
 			private long timestamp_summ;
			private InputStream in;
			
			private int received=0;
			
			private int sz;
			private byte[] buf;
			private int total;
			private int readed;
			
			@Override
			public void run()
			{
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
				
				int buffer_size=AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
				// Tablets play through the music stream, other devices through the voice-call
				// stream.
				output=new AudioTrack(resources.IT_IS_TABLET ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL,SAMPLE_RATE,AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT,buffer_size,AudioTrack.MODE_STREAM);
				output.play();
				
				// Ticks once a second: it advances the call time, publishes last second's byte
				// count as speed, resets the count, and reposts itself until the call is dropped.
				task=new Runnable()
				{
					@Override
					public void run()
					{
						time++;
						speed=received;
						received=0;
						if(state!=AudioSession.State.DROPPED) resources.service.runOnUi(task, 1000);
						notifyCallback();
					}
				};
				task.run();
				
				// Refreshes the UI every 100 ms so the activity level stays current between the
				// one-second ticks.
				activity_task=new Runnable(){
					@Override
					public void run()
					{
						if(state!=AudioSession.State.DROPPED) resources.service.runOnUi(activity_task, 100);
						notifyCallback();
					}	
				};
				activity_task.run();
				
				in=((SOCKS5Controller) io).getInputStream();
				
				timestamp=System.currentTimeMillis();
				
				try
				{
					while(true)
					{
						// each frame arrives as a length byte followed by the encoded data
						sz=in.read();
						if(sz<0) throw new Exception("Stream end reached");
					    buf=new byte[sz];
					    total=0;
					    // A single read may return fewer bytes than asked, so reading repeats
					    // until the whole frame of sz bytes is in. Only payload bytes are added to
					    // received; the length byte is not counted.
					    while(total<sz)
					    {
					    	readed=in.read(buf, total, sz-total);
					    	if(readed==-1) throw new Exception("Stream end reached");
					    	total+=readed;
					    	received+=readed;
					    }
					    
					    SpeexProcessor.INSTANCE.decodeFrame(buf,buffer);
					    checkActivity(buffer);
						output.write(buffer, 0, buffer.length);
					}
				}
				catch(Exception exc)
				{ 
					exc.printStackTrace();
					// Any read, decode or playback failure, including end of stream, ends the
					// call.
					drop();
				}	
			};
		});
		
		io.setEventListener(new IOController.OnEventListener()
		{
			@Override
			public void onStateChanged(IOController.State state)
			{
				if((state==IOController.State.CANCELED || state==IOController.State.CLOSED) && AudioSession.this.state!=AudioSession.State.DROPPED) drop();
				else if(state==IOController.State.ERROR && AudioSession.this.state!=AudioSession.State.DROPPED) drop();
				else if(state==IOController.State.WORKING)
				{
					Log.e(this.getClass().getSimpleName(), "Starting audio session");
					startStreams();
				}
			}

			@Override
			public void OnData(byte[] data, int length) {}
		});
	}
	
	/**
	 * Takes the largest positive sample and scales it threefold against Short.MAX_VALUE, capped at
	 * 1; a peak of 8192 gives about 0.75. A louder frame raises activity at once, while a quieter
	 * one lowers it by only 0.01 per frame, so the level falls off smoothly.
	 */
	private final void checkActivity(short[] buffer)
	{
		int max=0;
		
		int sz=buffer.length;
		for(int i=0;i<sz;i++)
		{
			int s=buffer[i];
			if(s>max) max=s;
		}
		
		float activity_=max;
		activity_/=Short.MAX_VALUE;
		activity_*=3;
		
		if(activity_>1) activity_=1;
		
		if(activity>activity_)
		{
			if(activity>0.01) activity-=0.01;
		}
		else
		{    
			activity=activity_;
		}
	}
	
	/**
	 * The callback is checked again on the UI thread because the activity may clear it after the
	 * runnable was posted.
	 */
	private final void notifyCallback()
	{
		if(callback!=null) resources.service.runOnUi(new Runnable()
		{
			@Override
			public void run()
			{
				if(callback!=null) callback.onState();
			}
		});
	}
	
	private final static void downsample(short[] in,short[] out)
	{
		int sz=in.length;
		for(int i=0;i<sz;i+=2)
		{
			out[i/2]=in[i];
		}
	}
	
	private static final short[] convert(byte[] in)
	{
		short[] out=new short[in.length/2];
		for(int i=0;i<out.length;i++)
		{
			out[i]=(short)((in[i*2]<<8)&0xff00 | in[i*2+1]&0xff);
		}
		return out;
	}
	
	private class WriteThread extends Thread
	{
		private boolean closed=false;
		
		private final Vector<byte[]> BUFFER=new Vector<byte[]>();
		
		private ReentrantLock mLock=new ReentrantLock();
		
		private short[] to_write;
		
		public void put(byte[] data)
		{
			try
			{
  			    BUFFER.add(data);
				synchronized (this)
				{
					notify();
				}
			}
			catch (Exception e) {e.printStackTrace();}
		}
		
		private byte[] get()
		{
			if(BUFFER.size()>0) return BUFFER.remove(0);
			else return null;
		}
		
		public void close()
		{
			synchronized (this)
			{
			    BUFFER.clear();
				closed=true;
				notify();
			}
		}
		
		private final void filter()
		{
			int quantor=BUFFER.size()/30;
			if(quantor==0) return;
			if(BUFFER.size()>100)
			{
				BUFFER.clear();
				return;
			}
			for(int i=0;i<BUFFER.size();i+=quantor)
			{
				for(int j=0;j<quantor;j++)
				{
					if(i>=BUFFER.size()) break;
					BUFFER.remove(i);
				}
			}
		}
		
		private final void AntiAlias(short[] arr_1, short[] arr_2)
		{
			for(int i=0;i<16;i++)
			{
				arr_1[arr_1.length-3]=(short) ((arr_1[arr_1.length-3]+arr_1[arr_1.length-2]+arr_1[arr_1.length-1]+arr_2[0]+arr_2[1]+arr_2[2])/6);
				arr_1[arr_1.length-2]=(short) ((arr_1[arr_1.length-3]+arr_1[arr_1.length-2]+arr_1[arr_1.length-1]+arr_2[0]+arr_2[1]+arr_2[2])/6);
				arr_1[arr_1.length-1]=(short) ((arr_1[arr_1.length-3]+arr_1[arr_1.length-2]+arr_1[arr_1.length-1]+arr_2[0]+arr_2[1]+arr_2[2])/6);
				arr_2[0]=(short) ((arr_1[arr_1.length-3]+arr_1[arr_1.length-2]+arr_1[arr_1.length-1]+arr_2[0]+arr_2[1]+arr_2[2])/6);
				arr_2[1]=(short) ((arr_1[arr_1.length-3]+arr_1[arr_1.length-2]+arr_1[arr_1.length-1]+arr_2[0]+arr_2[1]+arr_2[2])/6);
				arr_2[2]=(short) ((arr_1[arr_1.length-3]+arr_1[arr_1.length-2]+arr_1[arr_1.length-1]+arr_2[0]+arr_2[1]+arr_2[2])/6);
			}
			
			short avg=(short) ((arr_1[arr_1.length-1]+arr_2[arr_2.length-1])/2);
			arr_1[arr_1.length-1]=avg;
			arr_2[arr_2.length-1]=avg;
		}
		
		@Override
		public void run()
		{
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
			boolean downsample=false;
			
			try
			{
			 while(true)
			 {
			  synchronized(this)
			  { 
				if(!downsample)
				{
					if(BUFFER.size()>50) downsample=true;
					else downsample=false;
				}
				else
				{
					if(BUFFER.size()>5) downsample=true;
					else downsample=false;
				}
				Log.e("AudioSession:buffer_size", BUFFER.size()+" chunks");
			    byte[] buf=get();
			    if(buf==null)
			    {
			      wait();
			      if(closed) return;
			      continue;
			    }
			    
			    if(output==null || output.getPlayState()!=AudioTrack.PLAYSTATE_PLAYING)
			    {
			    	if(output!=null && output.getPlayState()!=AudioTrack.PLAYSTATE_PLAYING) output.play();
			    }
			  }
			 }
			}
			catch(Exception exc) {exc.printStackTrace(); drop();}
		}
		
	}
	
}
