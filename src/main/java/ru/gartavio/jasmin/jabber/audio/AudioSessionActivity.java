/*
 * Shows the current call from SessionManager with the partner's avatar and name, an accept button
 * and a hang-up button. The session's state callback redraws the labels and buttons for ringing,
 * calling, talking and finished states.
 */
package ru.gartavio.jasmin.jabber.audio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ru.gartavio.jasmin.R;
import ru.gartavio.jasmin.jabber.JContact;
import ru.gartavio.jasmin.jabber.JProtocol;
import ru.gartavio.jasmin.resources;
import ru.gartavio.jasmin.utilities;

public class AudioSessionActivity extends Activity
{
	private AudioSession mSession;
	private JContact contact;
	
	private ImageView avatar;
	private TextView nickname;
	private TextView info;
	
	private Button btn1;
	private Button btn2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_activity);
		mSession=SessionManager.currentSession();
		// The contact is looked up by bare JID; without a matching contact the call is dropped and
		// the screen closes.
		contact=mSession.profile.getContact(JProtocol.getJIDFromFullID(mSession.partner_jid));
		if(contact==null)
		{
			mSession.drop();
			finish();
			return;
		}
		initViews();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// A finished session is removed when the screen goes to the background.
		if(mSession.state==AudioSession.State.DROPPED) SessionManager.removeSession();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Clearing the callback stops the session's pending UI notifications from reaching this
		// destroyed activity.
		mSession.callback=null;
	}
	
	@SuppressWarnings("deprecation")
	private final void initViews()
	{
		findViewById(R.id.call_back).setBackgroundResource(R.drawable.grey_back);
		findViewById(R.id.call_back).setPadding(16, 16, 16, 16);
		
		avatar=findViewById(R.id.call_avatar);
		nickname=findViewById(R.id.call_nickname);
		info=findViewById(R.id.call_info);
		
		btn1=findViewById(R.id.call_btn_1);
		btn2=findViewById(R.id.call_btn_2);
		
		btn1.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View arg0)
			{
				mSession.accept();
			}
		});
		
		btn2.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View arg0)
			{
				mSession.drop();
			}
		});
		
		// Falls back to the default picture when the contact has no avatar.
		avatar.setImageDrawable(contact.avatar==null ? resources.ctx.getResources().getDrawable(R.drawable.no_avatar) : contact.avatar);
		
		mSession.callback=new AudioSession.OnStateListener()
		{
			@Override
			public void onState()
			{
				buildInterface();
			}
		};
		
		// Called directly once so the screen shows the current state before the session's first
		// notification arrives.
		mSession.callback.onState();
	}
	
	/**
	 * Runs on the UI thread on every session notification, including the 100 ms activity ticks. It
	 * chooses the visible buttons and the info text from the session state.
	 */
	private final void buildInterface()
	{
	 
	 nickname.setText(contact.name);
	 
	 if(mSession.state==AudioSession.State.RINGING)
	 {
		 btn1.setVisibility(View.VISIBLE);
		 info.setVisibility(View.INVISIBLE);
		 
		 info.setVisibility(View.VISIBLE);
		 info.setText("Incoming call");
	 }
	 
	 else if(mSession.state==AudioSession.State.CALLING)
	 {
		 btn1.setVisibility(View.GONE);
		 
		 info.setVisibility(View.VISIBLE);
		 info.setText("Calling ...");
	 }
	 
	 else if(mSession.state==AudioSession.State.INTALK)
	 {
		 btn1.setVisibility(View.GONE);
		 info.setVisibility(View.VISIBLE);
		 // The elapsed time comes from the reader thread's per-second counter, shown as minutes
		 // and seconds.
		 info.setText(utilities.toMMSSTimeString(mSession.time));
	 }
	 
	 else if(mSession.state==AudioSession.State.DROPPED)
	 {
		 btn1.setVisibility(View.GONE);
		 // Both buttons are hidden once the call has ended, so neither accept nor drop can be
		 // pressed again.
		 btn2.setVisibility(View.GONE);
		 info.setVisibility(View.VISIBLE);
		 info.setText("Finished: "+utilities.toMMSSTimeString(mSession.time));
	 }
	 
	}
	
}
