/* The natives of ru.gartavio.audio.speex.SpeexProcessor on Debian's libspeex: one narrowband encoder and decoder. */
#include <jni.h>
#include <speex/speex.h>

#define NATIVE(name) JNICALL Java_ru_gartavio_audio_speex_SpeexProcessor_##name

static void *encoder, *decoder;
static SpeexBits encoder_bits, decoder_bits;

JNIEXPORT jint NATIVE(initEncoder)(JNIEnv *env, jclass cls)
{
	int samples;
	encoder = speex_encoder_init(&speex_nb_mode);
	speex_bits_init(&encoder_bits);
	speex_encoder_ctl(encoder, SPEEX_GET_FRAME_SIZE, &samples);
	return samples * 2;
}

JNIEXPORT void NATIVE(setVBRQuality)(JNIEnv *env, jclass cls, jint quality)
{
	int on = 1;
	float vbr_quality = quality;
	speex_encoder_ctl(encoder, SPEEX_SET_VBR, &on);
	speex_encoder_ctl(encoder, SPEEX_SET_VBR_QUALITY, &vbr_quality);
}

/* At most 255 bytes, so that one length byte tells them. */
JNIEXPORT jint NATIVE(encode)(JNIEnv *env, jclass cls, jshortArray data, jbyteArray encoded)
{
	jint room = (*env)->GetArrayLength(env, encoded);
	jshort *samples = (*env)->GetShortArrayElements(env, data, NULL);
	jbyte *bytes = (*env)->GetByteArrayElements(env, encoded, NULL);
	speex_bits_reset(&encoder_bits);
	speex_encode_int(encoder, samples, &encoder_bits);
	int written = speex_bits_write(&encoder_bits, (char *) bytes, room < 255 ? room : 255);
	(*env)->ReleaseByteArrayElements(env, encoded, bytes, 0);
	(*env)->ReleaseShortArrayElements(env, data, samples, JNI_ABORT);
	return written;
}

JNIEXPORT void NATIVE(initDecoder)(JNIEnv *env, jclass cls)
{
	decoder = speex_decoder_init(&speex_nb_mode);
	speex_bits_init(&decoder_bits);
}

/* framesize is in bytes; an empty frame is decoded as a lost one. */
JNIEXPORT void NATIVE(decode)(JNIEnv *env, jclass cls, jbyteArray data, jshortArray decoded, jint framesize)
{
	spx_int16_t samples[framesize / 2];
	jint length = (*env)->GetArrayLength(env, data);
	jint room = (*env)->GetArrayLength(env, decoded);
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	speex_bits_read_from(&decoder_bits, (char *) bytes, length);
	speex_decode_int(decoder, length > 0 ? &decoder_bits : NULL, samples);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	(*env)->SetShortArrayRegion(env, decoded, 0, room < framesize / 2 ? room : framesize / 2, samples);
}
