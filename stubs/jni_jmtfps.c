/*
 * Stand-in for the fingerprint reader's native library jni_jmtfps, for use where no reader exists.
 * The finger on the reader is a file: the environment setting JMTFPS_FINGER names a raw 128x128
 * image of 8-bit grey values. A real reader's libjni_jmtfps.so on java.library.path replaces this.
 * Vendor code, reader type, SDK version and the 3 enroll phases are this stand-in's own facts.
 * Results are Jmt101's E_ codes.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>

enum { E_OK, E_FALSE, E_CANCELLED, E_READER, E_NOMATCH, E_POINTER, E_LIBRARY, E_NODEVICE,
	E_OUTOFMEMORY, E_TIMEOUT, E_INVALIDARG, E_SIZE, E_POOR_IMG = 17 };
#define ADVICE_POORQUALITY	8
#define ADVICE_GOODIMAGE	23
#define WIDTH			128
#define FINGER_SIZE		(WIDTH * WIDTH)
#define TEMPLATE_SIZE		1034
#define BLOCKS			1024	/* 32x32 means of 4x4 pixel blocks, from byte 10 of a template */
#define CAPTURE_TIMEOUT_MS	5000

static int library_open, reader_open, security_level = 5, mod_callback, dvr;
static volatile int abort_flag;

#define NATIVE(type, name, ...) JNIEXPORT type JNICALL Java_com_galmevex_fps_Jmt101_fp_1##name(JNIEnv *env, jobject self, ##__VA_ARGS__)

/* E_POINTER for a null array, E_SIZE for one shorter than n. */
static int check_array(JNIEnv *env, jarray a, int n)
{
	if (a == NULL)
		return E_POINTER;
	return (*env)->GetArrayLength(env, a) < n ? E_SIZE : E_OK;
}

static int read_finger(unsigned char *image)
{
	const char *path = getenv("JMTFPS_FINGER");
	FILE *f = path ? fopen(path, "rb") : NULL;
	size_t n = 0;
	if (f) {
		n = fread(image, 1, FINGER_SIZE, f);
		fclose(f);
	}
	return n == FINGER_SIZE;
}

/* Waits for a finger and hands its image to the callbacks; tpl, when given, gets its template. */
static int capture(JNIEnv *env, jobject self, int timeout_ms, int events, unsigned char *tpl)
{
	unsigned char image[FINGER_SIZE];
	int waited, i, min = 255, max = 0, advice;
	jclass cls = (*env)->GetObjectClass(env, self);

	if (!library_open)
		return E_LIBRARY;
	if (!reader_open)
		return E_NODEVICE;
	for (waited = 0; ; waited += 10) {
		if (abort_flag) {
			abort_flag = 0;
			return E_CANCELLED;
		}
		if (read_finger(image))
			break;
		if (waited >= timeout_ms)
			return E_TIMEOUT;
		usleep(10000);
	}
	for (i = 0; i < FINGER_SIZE; i++) {
		if (image[i] < min)
			min = image[i];
		if (image[i] > max)
			max = image[i];
	}
	advice = max - min < 32 ? ADVICE_POORQUALITY : ADVICE_GOODIMAGE;
	if (mod_callback) {
		jbyteArray a = (*env)->NewByteArray(env, FINGER_SIZE);
		(*env)->SetByteArrayRegion(env, a, 0, FINGER_SIZE, (jbyte *) image);
		if (!(*env)->CallBooleanMethod(env, self, (*env)->GetMethodID(env, cls, "Mod_cb", "([BIII)Z"),
				a, WIDTH, WIDTH, advice))
			return E_CANCELLED;
	}
	if (events)
		(*env)->CallIntMethod(env, self, (*env)->GetMethodID(env, cls, "C_cb", "(I)I"), advice);
	if (advice == ADVICE_POORQUALITY)
		return E_POOR_IMG;
	if (tpl) {
		for (i = 0; i < 10; i++)
			tpl[i] = 0;
		tpl[0] = 1;
		for (i = 0; i < BLOCKS; i++) {
			int x, y, sum = 0;
			for (y = 0; y < 4; y++)
				for (x = 0; x < 4; x++)
					sum += image[(i / 32 * 4 + y) * WIDTH + i % 32 * 4 + x];
			tpl[10 + i] = sum / 16;
		}
	}
	return E_OK;
}

/*
 * Checks the caller's arrays, captures, merges the piece into prev when given, as a running mean
 * weighted by prev's piece count, and writes the template and its size into the arrays.
 */
static int capture_template(JNIEnv *env, jobject self, int timeout_ms, int events, const unsigned char *prev,
		jbyteArray out, jintArray out_size)
{
	unsigned char tpl[TEMPLATE_SIZE];
	jint size = TEMPLATE_SIZE;
	int i, ret = check_array(env, out, TEMPLATE_SIZE);
	if (ret == E_OK)
		ret = check_array(env, out_size, 1);
	if (ret == E_OK)
		ret = capture(env, self, timeout_ms, events, tpl);
	if (ret == E_OK) {
		if (prev) {
			for (i = 10; i < TEMPLATE_SIZE; i++)
				tpl[i] = (prev[i] * prev[0] + tpl[i]) / (prev[0] + 1);
			tpl[0] = prev[0] + 1;
		}
		(*env)->SetByteArrayRegion(env, out, 0, TEMPLATE_SIZE, (jbyte *) tpl);
		(*env)->SetIntArrayRegion(env, out_size, 0, 1, &size);
	}
	return ret;
}

NATIVE(jint, OpenLibrary, jstring code)
{
	if (code == NULL)
		return E_POINTER;
	library_open = 1;
	return E_OK;
}

NATIVE(jint, CloseLibrary)
{
	library_open = 0;
	return E_OK;
}

NATIVE(jint, OpenReader)
{
	if (getenv("JMTFPS_FINGER") == NULL)
		return E_NODEVICE;
	reader_open = 1;
	return E_OK;
}

NATIVE(jint, CloseReader)
{
	reader_open = 0;
	return E_OK;
}

NATIVE(jboolean, IsDeviceConnected)
{
	return reader_open;
}

NATIVE(jint, GetVendorCode)
{
	return 0;
}

NATIVE(jint, GetReaderType)
{
	return 0;
}

NATIVE(jstring, GetSDKVersion)
{
	return (*env)->NewStringUTF(env, "jni_jmtfps stand-in 1.0");
}

NATIVE(jint, GetEnrollPhaseCount)
{
	return 3;
}

NATIVE(jint, SetCalibration, jboolean onoff)
{
	return reader_open ? E_OK : E_NODEVICE;
}

NATIVE(jint, SetConfig)
{
	return reader_open ? E_OK : E_NODEVICE;
}

NATIVE(jint, GetFinger, jbyteArray out, jintArray out_size)
{
	return capture_template(env, self, CAPTURE_TIMEOUT_MS, 0, NULL, out, out_size);
}

NATIVE(jint, EnrollPiece, jint timeout_ms, jbyteArray out, jintArray out_size)
{
	return capture_template(env, self, timeout_ms, 0, NULL, out, out_size);
}

NATIVE(jint, EnrollPiece2, jint timeout_ms, jbyteArray out, jintArray out_size)
{
	return capture_template(env, self, timeout_ms, 1, NULL, out, out_size);
}

NATIVE(jint, EnrollFinger, jbyteArray prev, jint prev_size, jbyteArray out, jintArray out_size)
{
	unsigned char old[TEMPLATE_SIZE];
	int ret;

	if (prev_size == 0)
		return capture_template(env, self, CAPTURE_TIMEOUT_MS, 0, NULL, out, out_size);
	if (prev_size != TEMPLATE_SIZE)
		return E_SIZE;
	if ((ret = check_array(env, prev, TEMPLATE_SIZE)) != E_OK)
		return ret;
	(*env)->GetByteArrayRegion(env, prev, 0, TEMPLATE_SIZE, (jbyte *) old);
	return capture_template(env, self, CAPTURE_TIMEOUT_MS, 0, old, out, out_size);
}

/* Matches when the mean absolute difference of the block means is at most 4 * (10 - security level). */
NATIVE(jint, MatchFinger, jbyteArray user, jint user_size, jbyteArray record, jint record_size)
{
	unsigned char a[TEMPLATE_SIZE], b[TEMPLATE_SIZE];
	int i, ret, sum = 0;

	if (!library_open)
		return E_LIBRARY;
	if (user_size != TEMPLATE_SIZE || record_size != TEMPLATE_SIZE)
		return E_SIZE;
	if ((ret = check_array(env, user, TEMPLATE_SIZE)) != E_OK || (ret = check_array(env, record, TEMPLATE_SIZE)) != E_OK)
		return ret;
	(*env)->GetByteArrayRegion(env, user, 0, TEMPLATE_SIZE, (jbyte *) a);
	(*env)->GetByteArrayRegion(env, record, 0, TEMPLATE_SIZE, (jbyte *) b);
	for (i = 10; i < TEMPLATE_SIZE; i++)
		sum += abs(a[i] - b[i]);
	return sum <= 4 * (10 - security_level) * BLOCKS ? E_OK : E_NOMATCH;
}

NATIVE(jint, GetSecLevelRange, jintArray range)
{
	jint r[2] = { 1, 9 };
	int ret = check_array(env, range, 2);
	if (ret == E_OK)
		(*env)->SetIntArrayRegion(env, range, 0, 2, r);
	return ret;
}

NATIVE(jint, GetSecurityLevel)
{
	return security_level;
}

NATIVE(jint, SetSecurityLevel, jint level)
{
	if (level < 1 || level > 9)
		return E_INVALIDARG;
	security_level = level;
	return E_OK;
}

NATIVE(jint, SetModCallback, jboolean enable)
{
	mod_callback = enable;
	return E_OK;
}

NATIVE(jint, SetDVREnable)
{
	dvr = 1;
	return E_OK;
}

/* With DVR on, one capture whose image reaches the caller through Mod_cb. */
NATIVE(jint, Getimage)
{
	return dvr ? capture(env, self, CAPTURE_TIMEOUT_MS, 0, NULL) : E_FALSE;
}

NATIVE(jint, SetAbort)
{
	abort_flag = 1;
	return E_OK;
}
