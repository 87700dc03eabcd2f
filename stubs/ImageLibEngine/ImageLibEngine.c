/*
 * Stand-in for the pen maker's image engine (libImageLibEngine), which can't be had here.
 * It is not that engine: it builds a plain image from pen data in this simple format, so that the
 * service's pen jobs run. Natives of com.gartenex.cpen.ImageLib; callbacks go to ImageLib's static
 * methods on the calling thread.
 *
 * Pen data: one payload as BTStreamer hands it on (or one USB bulk transfer). Bytes 0-3 reserved,
 * bytes 4-5 the message id, little-endian, then by id:
 *   0x0001 scan start    ScanStartCallback(); its return value is the scan id
 *   0x0002 scan column   the rest is one column of 8-bit grey pixels (0 black, 255 white), top to
 *                        bottom; every column of a scan is as long as its first
 *   0x0003 scan stop     ScanStopCallback(id), then ImageCallback(handle, id, 0) with the image of
 *                        the columns, or ImageCallback(0, id, 1) for a scan without columns
 *   0x0004 button        byte 6 the button code, byte 7 the state (1 down, 0 up): ButtonCallback
 *   other ids are ignored.
 * The image: width = columns, height = column length, byte width = width rounded up to 4; raw is
 * height rows of byte width bytes, top row first; the bitmap is an 8-bit grey-palette BMP file;
 * resolution 400 dpi.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define BMP_HEADER_SIZE (14 + 40 + 256 * 4)

typedef struct {
	int horizontalOnly, lineExtractionOn, adjustDeskewForAsianCharacters, enforcedScanDirection;
} ScanSettings;

typedef struct {
	long width, height, byteWidth;
	unsigned char *raw, *bmp;
	long rawSize, bmpSize;
} ScanImage;

static ScanSettings current;
static jlong scanId;
static unsigned char *columns; /* column after column */
static long columnCount, columnLength, capacity;

static void call_static(JNIEnv *env, jobject thiz, const char *name, const char *sig, ...);

static void put_le(unsigned char *p, uint32_t v, int n)
{
	int i;
	for (i = 0; i < n; i++)
		p[i] = (unsigned char)(v >> (8 * i));
}

static ScanImage *make_image(void)
{
	ScanImage *img = calloc(1, sizeof(ScanImage));
	long x, y, i;
	img->width = columnCount;
	img->height = columnLength;
	img->byteWidth = (columnCount + 3) / 4 * 4;
	img->rawSize = img->byteWidth * img->height;
	img->raw = malloc(img->rawSize);
	memset(img->raw, 255, img->rawSize);
	for (y = 0; y < img->height; y++)
		for (x = 0; x < img->width; x++)
			img->raw[y * img->byteWidth + x] = columns[x * columnLength + y];

	img->bmpSize = BMP_HEADER_SIZE + img->rawSize;
	img->bmp = calloc(1, img->bmpSize);
	img->bmp[0] = 'B';
	img->bmp[1] = 'M';
	put_le(img->bmp + 2, (uint32_t)img->bmpSize, 4);
	put_le(img->bmp + 10, BMP_HEADER_SIZE, 4);
	put_le(img->bmp + 14, 40, 4);
	put_le(img->bmp + 18, (uint32_t)img->width, 4);
	put_le(img->bmp + 22, (uint32_t)img->height, 4);
	put_le(img->bmp + 26, 1, 2);
	put_le(img->bmp + 28, 8, 2);
	put_le(img->bmp + 34, (uint32_t)img->rawSize, 4);
	put_le(img->bmp + 38, 15748, 4); /* 400 dpi in pixels per metre */
	put_le(img->bmp + 42, 15748, 4);
	put_le(img->bmp + 46, 256, 4);
	for (i = 0; i < 256; i++)
		memset(img->bmp + 54 + 4 * i, (int)i, 3);
	for (y = 0; y < img->height; y++) /* BMP rows go bottom up */
		memcpy(img->bmp + BMP_HEADER_SIZE + y * img->byteWidth,
		       img->raw + (img->height - 1 - y) * img->byteWidth, img->byteWidth);
	return img;
}

static jint handle_payload(JNIEnv *env, jobject thiz, const unsigned char *p, long len)
{
	int id;
	if (len < 6)
		return 0;
	id = p[4] | (p[5] << 8);
	switch (id) {
	case 0x0001: {
		jclass cls = (*env)->GetObjectClass(env, thiz);
		jmethodID m = (*env)->GetStaticMethodID(env, cls, "ScanStartCallback", "()J");
		columnCount = 0;
		scanId = (*env)->CallStaticLongMethod(env, cls, m);
		break;
	}
	case 0x0002: {
		long n = len - 6;
		if (columnCount == 0)
			columnLength = n;
		if (n > columnLength)
			n = columnLength;
		if ((columnCount + 1) * columnLength > capacity) {
			capacity = (columnCount + 1) * columnLength * 2;
			columns = realloc(columns, capacity);
		}
		memset(columns + columnCount * columnLength, 255, columnLength);
		memcpy(columns + columnCount * columnLength, p + 6, n);
		columnCount++;
		break;
	}
	case 0x0003: {
		ScanImage *img = (columnCount > 0 && columnLength > 0) ? make_image() : NULL;
		columnCount = 0;
		call_static(env, thiz, "ScanStopCallback", "(J)V", scanId);
		call_static(env, thiz, "ImageCallback", "(JJI)V", (jlong)(intptr_t)img, scanId, img ? 0 : 1);
		break;
	}
	case 0x0004:
		if (len >= 8)
			call_static(env, thiz, "ButtonCallback", "(II)V", (jint)p[6], (jint)p[7]);
		break;
	default:
		break;
	}
	return 1;
}

static void call_static(JNIEnv *env, jobject thiz, const char *name, const char *sig, ...)
{
	va_list args;
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID m = (*env)->GetStaticMethodID(env, cls, name, sig);
	va_start(args, sig);
	(*env)->CallStaticVoidMethodV(env, cls, m, args);
	va_end(args);
}

static jint send(JNIEnv *env, jobject thiz, jbyteArray data, long length)
{
	jint res;
	jbyte *p = (*env)->GetByteArrayElements(env, data, NULL);
	long len = (*env)->GetArrayLength(env, data);
	if (length >= 0 && length < len)
		len = length;
	res = handle_payload(env, thiz, (const unsigned char *)p, len);
	(*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
	return res;
}

#define IMG(h) ((ScanImage *)(intptr_t)(h))
#define SET(h) ((ScanSettings *)(intptr_t)(h))
#define FN(name) JNICALL Java_com_gartenex_cpen_ImageLib_##name

JNIEXPORT jint FN(InitializeWrapper)(JNIEnv *env, jobject thiz)
{
	memset(&current, 0, sizeof(current));
	columnCount = 0;
	return 1;
}

JNIEXPORT jint FN(UnInitializeWrapper)(JNIEnv *env, jobject thiz)
{
	free(columns);
	columns = NULL;
	capacity = columnCount = 0;
	return 1;
}

JNIEXPORT jint FN(SendPenData)(JNIEnv *env, jobject thiz, jbyteArray data)
{
	return send(env, thiz, data, -1);
}

JNIEXPORT jint FN(SendPenDataUSB)(JNIEnv *env, jobject thiz, jbyteArray data, jlong length)
{
	return send(env, thiz, data, (long)length);
}

JNIEXPORT jlong FN(GetResolution)(JNIEnv *env, jobject thiz, jlong h) { return h ? 400 : 0; }
JNIEXPORT jlong FN(GetWidth)(JNIEnv *env, jobject thiz, jlong h) { return h ? IMG(h)->width : 0; }
JNIEXPORT jlong FN(GetHeight)(JNIEnv *env, jobject thiz, jlong h) { return h ? IMG(h)->height : 0; }
JNIEXPORT jlong FN(GetByteWidth)(JNIEnv *env, jobject thiz, jlong h) { return h ? IMG(h)->byteWidth : 0; }
JNIEXPORT jlong FN(GetRawSize)(JNIEnv *env, jobject thiz, jlong h) { return h ? IMG(h)->rawSize : 0; }
JNIEXPORT jlong FN(GetBitmapSize)(JNIEnv *env, jobject thiz, jlong h) { return h ? IMG(h)->bmpSize : 0; }

static void copy_out(JNIEnv *env, jbyteArray buf, const unsigned char *src, long srcLen, jlong len)
{
	long n = (*env)->GetArrayLength(env, buf);
	if (len < n)
		n = (long)len;
	if (srcLen < n)
		n = srcLen;
	if (n > 0)
		(*env)->SetByteArrayRegion(env, buf, 0, n, (const jbyte *)src);
}

JNIEXPORT jchar FN(WriteRaw)(JNIEnv *env, jobject thiz, jlong h, jbyteArray buf, jlong len)
{
	if (!h)
		return 0;
	copy_out(env, buf, IMG(h)->raw, IMG(h)->rawSize, len);
	return 1;
}

JNIEXPORT void FN(WriteBitmap)(JNIEnv *env, jobject thiz, jlong h, jbyteArray buf, jlong len)
{
	if (h)
		copy_out(env, buf, IMG(h)->bmp, IMG(h)->bmpSize, len);
}

JNIEXPORT void FN(DestroyScanImage)(JNIEnv *env, jobject thiz, jlong h)
{
	if (h) {
		free(IMG(h)->raw);
		free(IMG(h)->bmp);
		free(IMG(h));
	}
}

JNIEXPORT jlong FN(CreateScanSettings)(JNIEnv *env, jobject thiz)
{
	ScanSettings *s = malloc(sizeof(ScanSettings));
	*s = current;
	return (jlong)(intptr_t)s;
}

JNIEXPORT void FN(DestroyScanSettings)(JNIEnv *env, jobject thiz, jlong h) { free(SET(h)); }

JNIEXPORT jint FN(SetScanSettings)(JNIEnv *env, jobject thiz, jlong h)
{
	current = *SET(h);
	return 1;
}

JNIEXPORT void FN(SetHorizontalOnly)(JNIEnv *env, jobject thiz, jlong h, jint v) { SET(h)->horizontalOnly = v; }
JNIEXPORT void FN(SetLineExtractionOn)(JNIEnv *env, jobject thiz, jlong h, jint v) { SET(h)->lineExtractionOn = v; }
JNIEXPORT void FN(SetAdjustDeskewForAsianCharacters)(JNIEnv *env, jobject thiz, jlong h, jint v) { SET(h)->adjustDeskewForAsianCharacters = v; }
JNIEXPORT jint FN(GetLineExtractionOn)(JNIEnv *env, jobject thiz, jlong h) { return SET(h)->lineExtractionOn; }
JNIEXPORT jint FN(GetHorizontalOnly)(JNIEnv *env, jobject thiz, jlong h) { return SET(h)->horizontalOnly; }
JNIEXPORT jint FN(GetAdjustDeskewForAsianCharacters)(JNIEnv *env, jobject thiz, jlong h) { return SET(h)->adjustDeskewForAsianCharacters; }
JNIEXPORT jint FN(GetEnforcedScanDirection)(JNIEnv *env, jobject thiz, jlong h) { return SET(h)->enforcedScanDirection; }
