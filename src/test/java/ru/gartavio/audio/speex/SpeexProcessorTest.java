/*
 * Checks the Speex codec end to end: ten frames of a steady tone are encoded and decoded, and the
 * decoded audio must be loud. A frame of the wrong length must encode to zero bytes.
 */
package ru.gartavio.audio.speex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Under Robolectric like every test that loads libspeex: the library binds to the one sandbox's class loader. */
@RunWith(RobolectricTestRunner.class)
public class SpeexProcessorTest
{
	@Test
	public void voicedFrameSurvivesEncodeAndDecodeAndWrongLengthEncodesToNothing()
	{
		SpeexProcessor.init();
		SpeexProcessor.INSTANCE._setVBRQuality(8);
		// Half of getFrameSize() is asserted to be 160 samples, which makes getFrameSize() 320.
		short[] frame=new short[SpeexProcessor.getFrameSize()/2];
		assertEquals(160, frame.length);
		short[] decoded=new short[160];
		byte[] encoded=new byte[256];
		int loudest=0;
		for(int n=0;n<10;n++)
		{
			// A 440 Hz tone of amplitude 8000 at 8000 samples per second. The n*160 term keeps the
			// phase continuous across frames.
			for(int i=0;i<frame.length;i++) frame[i]=(short) (8000*Math.sin(2*Math.PI*440*(n*160+i)/8000));
			int length=SpeexProcessor.INSTANCE.encodeFrame(frame, encoded);
			assertTrue(length>0 && length<256);
			byte[] bytes=new byte[length];
			System.arraycopy(encoded, 0, bytes, 0, length);
			SpeexProcessor.INSTANCE.decodeFrame(bytes, decoded);
			// The peak is taken over all ten decoded frames, so a quiet first frame alone does not
			// fail the check.
			for(short s:decoded) loudest=Math.max(loudest, Math.abs(s));
		}
		assertTrue("decoded voice is silent: "+loudest, loudest>1000);
		// 100 samples is not the codec's frame size, so nothing is encoded.
		assertEquals(0, SpeexProcessor.INSTANCE.encodeFrame(new short[100], encoded));
	}
}
