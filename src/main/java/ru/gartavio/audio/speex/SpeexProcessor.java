/*
 * Wraps a native speex codec behind a single shared instance that init() creates, which loads the
 * native library and sets up one encoder and one decoder. Callers encode one PCM frame at a time
 * into bytes and decode byte frames back into PCM, using the frame size that the native encoder
 * reported.
 */
package ru.gartavio.audio.speex;

public class SpeexProcessor
{
	public final static void init()
	{
		INSTANCE=new SpeexProcessor();
	}
	
	public static SpeexProcessor INSTANCE;
	
	/**
	 * Starts at 360 and is replaced by the value initEncoder() returns, so getFrameSize() only
	 * reflects the codec after init() has run.
	 */
	private static int FRAME_SIZE=360;
	
	public static final int getFrameSize(){return FRAME_SIZE;}
	
	public SpeexProcessor()
	{
		System.loadLibrary("speex");
		// The encoder must be initialised before any encodeFrame call, since its returned size
		// decides the accepted frame length.
		FRAME_SIZE=initEncoder();
		initDecoder();
	}
	
	private final Object encode_locker=new Object();
	private final Object decode_locker=new Object();
	
	public final synchronized void _setVBRQuality(int quality)
	{
		setVBRQuality(quality);
	}
	
	/**
	 * Both codec calls are synchronized on the same instance, so an encode and a decode never run
	 * in the native code at the same time.
	 */
	public final synchronized int encodeFrame(short[] data,byte[] encoded)
	{
		// The input must be exactly FRAME_SIZE/2 shorts, otherwise 0 is returned and nothing is
		// encoded; with FRAME_SIZE 360 that is 180 samples.
		if(data.length!=FRAME_SIZE/2) return 0;
		return encode(data,encoded);
	}
	
	private static final native int encode(short[] data,byte[] encoded);
	private static final native int initEncoder();
	private static final native void setVBRQuality(int quality);
	private static final native void destroyEncoder();
	
	public final synchronized void decodeFrame(byte[] data,short[] decoded)
	{
		decode(data,decoded,FRAME_SIZE);
	}
	private static final native void initDecoder();
	private static final native void decode(byte[] data,short[] decoded,int framesize);
	private static final native void destroyDecoder();
}
