package ru.gartavio.jasmin.jabber.audio;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/** Hears what the program plays: Robolectric's AudioTrack tells no one of short[] writes. */
@Implements(AudioTrack.class)
public class PlayedAudio extends ShadowAudioTrack
{
	static volatile int loudest;
	
	@Implementation
	protected int native_write_short(short[] data,int offset,int size,int format,boolean blocking)
	{
		for(int i=0;i<size;i++) loudest=Math.max(loudest, Math.abs(data[offset+i]));
		return size;
	}
}
