/*
 * Stand-in for libMCFApp, the game's native engine, which is not part of this project.
 * Each Jni* native of MCFAppActivity only prints one line with its name and arguments;
 * JniWebViewPushEvent answers false, so web views load their own pages. It plays no game.
 */
#include <jni.h>
#include <stdio.h>

#define FN(name) Java_jp_co_norlelix_MCFAppFrame_MCFAppActivity_##name

static void say(const char *line) { printf("%s\n", line); fflush(stdout); }

static void sayString(JNIEnv *env, const char *name, const char *prefix, jstring s)
{
	const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
	printf("%s(%s%s)\n", name, prefix, c ? c : "null");
	fflush(stdout);
	if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT jboolean JNICALL FN(JniWebViewPushEvent)(JNIEnv *env, jclass cls, jint wvid, jstring url)
{
	char prefix[32];
	snprintf(prefix, sizeof prefix, "%d, ", wvid);
	sayString(env, "JniWebViewPushEvent", prefix, url);
	return JNI_FALSE;
}

JNIEXPORT void JNICALL FN(JniConstruct)(JNIEnv *env, jclass cls, jobject activity, jstring path, jobject assets)
{
	sayString(env, "JniConstruct", "activity, ", path);
}

JNIEXPORT void JNICALL FN(JniLocalSendParameter)(JNIEnv *env, jclass cls, jint type, jint param1, jstring param2)
{
	char prefix[32];
	snprintf(prefix, sizeof prefix, "%d, %d, ", type, param1);
	sayString(env, "JniLocalSendParameter", prefix, param2);
}

JNIEXPORT void JNICALL FN(JniOnPushSensor)(JNIEnv *env, jclass cls, jintArray info)
{
	jint n = (*env)->GetArrayLength(env, info);
	jint *v = (*env)->GetIntArrayElements(env, info, NULL);
	printf("JniOnPushSensor(%d values: keys %d, touches %d)\n", n, n > 0 ? v[0] : 0, n > 7 ? v[7] : 0);
	fflush(stdout);
	(*env)->ReleaseIntArrayElements(env, info, v, JNI_ABORT);
}

JNIEXPORT void JNICALL FN(JniOnGLSurfaceChanged)(JNIEnv *env, jclass cls, jint width, jint height)
{
	printf("JniOnGLSurfaceChanged(%d, %d)\n", width, height);
	fflush(stdout);
}

JNIEXPORT void JNICALL FN(JniDestruct)(JNIEnv *env, jclass cls) { say("JniDestruct()"); }
JNIEXPORT void JNICALL FN(JniOnStart)(JNIEnv *env, jclass cls) { say("JniOnStart()"); }
JNIEXPORT void JNICALL FN(JniOnResume)(JNIEnv *env, jclass cls) { say("JniOnResume()"); }
JNIEXPORT void JNICALL FN(JniOnFrameUpdate)(JNIEnv *env, jclass cls) { say("JniOnFrameUpdate()"); }
JNIEXPORT void JNICALL FN(JniOnFrameRender)(JNIEnv *env, jclass cls) { say("JniOnFrameRender()"); }
JNIEXPORT void JNICALL FN(JniOnRestart)(JNIEnv *env, jclass cls) { say("JniOnRestart()"); }
JNIEXPORT void JNICALL FN(JniOnSuspendWindow)(JNIEnv *env, jclass cls) { say("JniOnSuspendWindow()"); }
JNIEXPORT void JNICALL FN(JniOnCloseWindow)(JNIEnv *env, jclass cls) { say("JniOnCloseWindow()"); }
JNIEXPORT void JNICALL FN(JniOnPause)(JNIEnv *env, jclass cls) { say("JniOnPause()"); }
JNIEXPORT void JNICALL FN(JniOnStop)(JNIEnv *env, jclass cls) { say("JniOnStop()"); }
