/*
 * Stand-in for libbudo, the app's native engine, which is not rebuilt here. Each of the 15 native
 * methods of BudoActivity, BudoView and MidiHelper writes one line, its name and its arguments, to
 * the Android log under the tag "budo", and does nothing more.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define BUDO(cls, name) Java_com_pridadex_app_109_1typescript_1hello_##cls##_##name

static void say(JNIEnv *env, const char *format, ...) {
    char line[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) return;
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    if (info == NULL) return;
    jstring tag = (*env)->NewStringUTF(env, "budo");
    jstring msg = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticIntMethod(env, log, info, tag, msg);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* BudoActivity */

JNIEXPORT void JNICALL BUDO(BudoActivity, nativeInit)(JNIEnv *env, jobject self, jobject assets, jstring path) {
    const char *chars = path != NULL ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    say(env, "nativeInit %s %s", assets != NULL ? "assets" : "null", chars != NULL ? chars : "null");
    if (chars != NULL) (*env)->ReleaseStringUTFChars(env, path, chars);
}

JNIEXPORT void JNICALL BUDO(BudoActivity, nativeDestroy)(JNIEnv *env, jobject self) {
    say(env, "nativeDestroy");
}

JNIEXPORT void JNICALL BUDO(BudoActivity, nativePause)(JNIEnv *env, jobject self) {
    say(env, "nativePause");
}

JNIEXPORT void JNICALL BUDO(BudoActivity, nativeResume)(JNIEnv *env, jobject self) {
    say(env, "nativeResume");
}

JNIEXPORT void JNICALL BUDO(BudoActivity, nativeOnFilePermissionResult)(JNIEnv *env, jobject self, jboolean granted) {
    say(env, "nativeOnFilePermissionResult %s", granted ? "true" : "false");
}

/* BudoView */

JNIEXPORT void JNICALL BUDO(BudoView, nativeSurfaceCreated)(JNIEnv *env, jclass cls) {
    say(env, "nativeSurfaceCreated");
}

JNIEXPORT void JNICALL BUDO(BudoView, nativeSurfaceChanged)(JNIEnv *env, jclass cls, jint width, jint height) {
    say(env, "nativeSurfaceChanged %d %d", width, height);
}

JNIEXPORT void JNICALL BUDO(BudoView, nativeDrawFrame)(JNIEnv *env, jclass cls) {
    say(env, "nativeDrawFrame");
}

JNIEXPORT void JNICALL BUDO(BudoView, nativeTouchDown)(JNIEnv *env, jclass cls, jint id, jfloat x, jfloat y) {
    say(env, "nativeTouchDown %d %g %g", id, x, y);
}

JNIEXPORT void JNICALL BUDO(BudoView, nativeTouchUp)(JNIEnv *env, jclass cls, jint id, jfloat x, jfloat y) {
    say(env, "nativeTouchUp %d %g %g", id, x, y);
}

JNIEXPORT void JNICALL BUDO(BudoView, nativeTouchMove)(JNIEnv *env, jclass cls, jint id, jfloat x, jfloat y) {
    say(env, "nativeTouchMove %d %g %g", id, x, y);
}

JNIEXPORT void JNICALL BUDO(BudoView, nativeTouchCancel)(JNIEnv *env, jclass cls) {
    say(env, "nativeTouchCancel");
}

JNIEXPORT void JNICALL BUDO(BudoView, nativeSetDisplayDensity)(JNIEnv *env, jclass cls, jfloat density) {
    say(env, "nativeSetDisplayDensity %g", density);
}

/* MidiHelper */

JNIEXPORT void JNICALL BUDO(MidiHelper, nativeOnMidiMessage)(JNIEnv *env, jclass cls, jint handle, jint status, jint data1, jint data2) {
    say(env, "nativeOnMidiMessage %d %d %d %d", handle, status, data1, data2);
}

JNIEXPORT void JNICALL BUDO(MidiHelper, nativeOnMidiSysEx)(JNIEnv *env, jclass cls, jint handle, jbyteArray data) {
    char hex[3 * 256 + 1] = "";
    jsize length = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    for (jsize i = 0; i < length && i < 256; i++) {
        snprintf(hex + 3 * i, 4, " %02x", (unsigned char) bytes[i]);
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    say(env, "nativeOnMidiSysEx %d%s", handle, hex);
}
