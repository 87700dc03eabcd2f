/*
 * Stand-in for the OCR-B engine (libOcrB), which can't be had here: natives of
 * com.gartenex.cpen.OcrBEngine that hand the reading on to Debian's Tesseract.
 * Init keeps the two template resources, plain text naming the characters read at 400 and at
 * 500 dpi; OcrRecognizeImage reads an 8-bit grey image holding one line of text, limited to the
 * characters of the template for its resolution.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <tesseract/capi.h>

static char *templates[2];

static char *keep(JNIEnv *env, jbyteArray data)
{
	jsize i, j = 0, len = data ? (*env)->GetArrayLength(env, data) : 0;
	char *s = malloc(len + 1);
	if (len > 0)
		(*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)s);
	for (i = 0; i < len; i++) /* the characters alone, without line ends */
		if (s[i] != '\n' && s[i] != '\r')
			s[j++] = s[i];
	s[j] = '\0';
	return s;
}

JNIEXPORT void JNICALL Java_com_gartenex_cpen_OcrBEngine_Init(JNIEnv *env, jobject thiz, jbyteArray t400, jbyteArray t500)
{
	free(templates[0]);
	free(templates[1]);
	templates[0] = keep(env, t400);
	templates[1] = keep(env, t500);
}

JNIEXPORT void JNICALL Java_com_gartenex_cpen_OcrBEngine_Uninit(JNIEnv *env, jobject thiz)
{
	free(templates[0]);
	free(templates[1]);
	templates[0] = templates[1] = NULL;
}

/* bytew: bytes per row; resolution: dpi */
JNIEXPORT jstring JNICALL Java_com_gartenex_cpen_OcrBEngine_OcrRecognizeImage(JNIEnv *env, jobject thiz,
		jbyteArray data, jlong width, jlong height, jlong bytew, jlong resolution)
{
	const char *whitelist = templates[resolution >= 450 ? 1 : 0];
	TessBaseAPI *api = TessBaseAPICreate();
	jbyte *pixels;
	char *text;
	size_t len;
	jstring result;

	if (TessBaseAPIInit3(api, NULL, "eng") != 0) {
		TessBaseAPIDelete(api);
		return (*env)->NewStringUTF(env, "");
	}
	if (whitelist != NULL)
		TessBaseAPISetVariable(api, "tessedit_char_whitelist", whitelist);
	TessBaseAPISetPageSegMode(api, PSM_SINGLE_LINE);
	pixels = (*env)->GetByteArrayElements(env, data, NULL);
	TessBaseAPISetImage(api, (const unsigned char *)pixels, (int)width, (int)height, 1, (int)bytew);
	TessBaseAPISetSourceResolution(api, (int)resolution);
	text = TessBaseAPIGetUTF8Text(api);
	(*env)->ReleaseByteArrayElements(env, data, pixels, JNI_ABORT);

	len = text ? strlen(text) : 0;
	while (len > 0 && (text[len - 1] == '\n' || text[len - 1] == '\r'))
		text[--len] = '\0';
	result = (*env)->NewStringUTF(env, text ? text : "");
	TessDeleteText(text);
	TessBaseAPIEnd(api);
	TessBaseAPIDelete(api);
	return result;
}
