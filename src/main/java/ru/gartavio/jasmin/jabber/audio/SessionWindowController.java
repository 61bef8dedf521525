/*
 * Shows and drives a floating call panel for an audio session, drawn as a system-alert overlay
 * above other apps. init must run first: it attaches the inflated layout to the window manager and
 * wires the buttons, leaving the panel hidden. show binds a session, looks up its contact and
 * installs a state listener that redraws the panel on each state change, then fades the panel in.
 * hide fades it out and detaches that listener. All state is static, so one panel and one session
 * are handled at a time.
 */
package ru.gartavio.jasmin.jabber.audio;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.gartavio.jasmin.R;
import ru.gartavio.jasmin.Service.jasminSvc;
import ru.gartavio.jasmin.jabber.JContact;
import ru.gartavio.jasmin.jabber.JProtocol;
import ru.gartavio.jasmin.resources;
import ru.gartavio.jasmin.utilities;

public class SessionWindowController {
	private static jasminSvc svc;
	private static JContact contact;
	static AudioSession mSession;
	private static Button hide_show;
	private static Button btn1, btn2;
	private static ImageView avatar;
	private static TextView nickname, info;
	static View root;
	private static View activity;
	
	/**
	 * Sets the svc and root fields that show and hide depend on. FLAG_NOT_TOUCH_MODAL passes
	 * touches outside the overlay to the windows beneath it, and FLAG_NOT_FOCUSABLE leaves key
	 * input with the app behind.
	 */
	public static final void init(jasminSvc svc){
		SessionWindowController.svc = svc;
		int flags = 0;
		flags = flags | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		flags = flags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		WindowManager wm = (WindowManager) svc.getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, flags, PixelFormat.TRANSLUCENT);
		lp.gravity = Gravity.LEFT|Gravity.TOP;
		// Makes the whole overlay partly transparent on top of its translucent pixel format.
		lp.alpha = 0.7f;
		LinearLayout lay = (LinearLayout)LayoutInflater.from(svc).inflate(R.layout.call_activity, null);
		wm.addView(lay, lp);
		initViews(lay);
	}
	
	/**
	 * Collapses or expands the main controls and swaps the toggle button's drawable to match.
	 */
	private static final void setMainPanelVisibility(int visibility){
		if(visibility==View.VISIBLE){
			root.findViewById(R.id.call_main_controls).setVisibility(View.VISIBLE);
			hide_show.setBackgroundDrawable(resources.call_panel_opened);
		} else {
			root.findViewById(R.id.call_main_controls).setVisibility(View.GONE);
			hide_show.setBackgroundDrawable(resources.call_panel_closed);
		}
	}
	
	private static final void initViews(final ViewGroup view_group){
		root = view_group.findViewById(R.id.call_back);
		root.setBackgroundResource(R.drawable.grey_back);
		root.setPadding(8, 8, 8, 8);
		// The panel stays hidden until show binds a session.
		root.setVisibility(View.GONE);
		activity = root.findViewById(R.id.call_activity);
		hide_show = view_group.findViewById(R.id.call_hide_show_btn);
		hide_show.setBackgroundDrawable(resources.call_panel_opened);
		hide_show.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The toggle only responds while talking; clicks in other states are ignored.
				if(mSession.state==AudioSession.State.INTALK){
					if(view_group.findViewById(R.id.call_main_controls).getVisibility()==View.VISIBLE)
						setMainPanelVisibility(View.GONE);
					else
						setMainPanelVisibility(View.VISIBLE);
				}
			}
		});
		avatar = view_group.findViewById(R.id.call_avatar);
		nickname = view_group.findViewById(R.id.call_nickname);
		info = view_group.findViewById(R.id.call_info);
		btn1 = view_group.findViewById(R.id.call_btn_1);
		btn2 = view_group.findViewById(R.id.call_btn_2);
		btn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Hides the accept button at once, so it cannot be pressed again before the new
				// state redraws the panel.
				btn1.setVisibility(View.GONE);
				mSession.accept();
			}
		});
		btn2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSession.drop();
			}
		});
	}
	
	/**
	 * Calls the listener once right away, so the panel shows the current state before any change
	 * arrives, then opens the main controls.
	 */
	private static final void setCallback(){
		mSession.callback = new AudioSession.OnStateListener() {
			public void onState() {
				buildInterface();
			}
		};
		mSession.callback.onState();
		setMainPanelVisibility(View.VISIBLE);
	}
	
	private static final void buildInterface(){
		// Resets the background to fully transparent on each redraw, so only INTALK shows
		// brightness; there an activity of 0.5 gives (int)127.5 = 127 alpha.
		activity.setBackgroundColor(Color.argb(0, 255, 255, 255));
		// Uses a default drawable when the contact has no avatar.
		avatar.setImageDrawable((contact.avatar==null?resources.ctx.getResources().getDrawable(R.drawable.no_avatar):contact.avatar));
		nickname.setText(contact.name);
		if(mSession.state==AudioSession.State.RINGING) {
			btn1.setVisibility(View.VISIBLE);
			btn2.setVisibility(View.VISIBLE);
			info.setVisibility(View.INVISIBLE);
			info.setVisibility(View.VISIBLE);
			info.setText("Incoming call");
		}
		else if(mSession.state==AudioSession.State.CALLING){
			btn1.setVisibility(View.GONE);
			btn2.setVisibility(View.VISIBLE);
			info.setVisibility(View.VISIBLE);
			info.setText("Calling ...");
		}
		else if(mSession.state==AudioSession.State.INTALK) {
			// Background brightness follows the current voice activity level
			activity.setBackgroundColor(Color.argb((int)(mSession.activity*255f), 255, 255, 255));
			btn1.setVisibility(View.GONE);
			btn2.setVisibility(View.VISIBLE);
			info.setVisibility(View.VISIBLE);
			info.setText(utilities.toMMSSTimeString(mSession.time));
		}
		else if(mSession.state==AudioSession.State.DROPPED){
			// Forces the controls open so the final call time shows even if the user had collapsed
			// them.
			setMainPanelVisibility(View.VISIBLE);
			btn1.setVisibility(View.GONE);
			btn2.setVisibility(View.GONE);
			info.setVisibility(View.VISIBLE);
			info.setText("Finished: "+utilities.toMMSSTimeString(mSession.time));
		}
	}
	
	public static final void show(final AudioSession session){
		svc.runOnUi(new Runnable() {
			public void run() {
				mSession = session;
				// Reduces the partner's full ID to a bare JID before the contact lookup.
				contact = mSession.profile.getContact(JProtocol.getJIDFromFullID(mSession.partner_jid));
				setCallback();
				AlphaAnimation aa = new AlphaAnimation(0, 1);
				aa.setDuration(500);
				// The view must be visible before the fade-in starts, or the animation would not
				// be seen.
				root.setVisibility(View.VISIBLE);
				root.startAnimation(aa);
			}
		});
	}
	
	public static final void hide(){
		svc.runOnUi(new Runnable() {
			public void run() {
				AlphaAnimation aa = new AlphaAnimation(1, 0);
				aa.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
						
					}
					public void onAnimationRepeat(Animation animation) {
						
					}
					// Hides the panel only after the fade ends and drops the listener, so later
					// state changes no longer redraw it. The null check covers hide being called
					// before any show.
					public void onAnimationEnd(Animation animation) {
						root.setVisibility(View.GONE);
						if(mSession!=null) mSession.callback = null;
					}
				});
				// The fade-out takes one second, twice the half-second fade-in.
				aa.setDuration(1000);
				root.startAnimation(aa);
			}
		});
	}
}
