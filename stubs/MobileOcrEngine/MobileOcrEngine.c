/*
 * Stand-in for the licensed OCR engine (libMobileOcrEngine), which can't be had here.
 * Natives of com.mitavik.mobile.ocr4.Context, only those reached up to and at the engine's licence
 * check. The check stays in force: addCustomerKey refuses every key, which destroys the native
 * context, so initFineImage fails and every recognition ends in RecognitionCallback.failed.
 * Nothing behind the refusal is here.
 */
#include <jni.h>

static int nativeContext;

#define FN(name) JNICALL Java_com_mitavik_mobile_ocr4_Context_##name

JNIEXPORT jboolean FN(isNativeContextAvailable)(JNIEnv *env, jclass cls)
{
	nativeContext = 1;
	return JNI_TRUE;
}

JNIEXPORT jboolean FN(destroyNativeContextInstance)(JNIEnv *env, jclass cls)
{
	nativeContext = 0;
	return JNI_TRUE;
}

JNIEXPORT jboolean FN(addCustomerKey)(JNIEnv *env, jclass cls, jstring key)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean FN(initFineImage)(JNIEnv *env, jobject thiz, jint width, jint height, jint resolution)
{
	return nativeContext ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void FN(releaseData)(JNIEnv *env, jobject thiz)
{
}
