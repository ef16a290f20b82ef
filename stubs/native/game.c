/*
 * Stand-in for the native game library "game" (the game engine), which is not part of this
 * project. Each native method of GameActivity and GameWebView logs its call and arguments through
 * android.util.Log with tag "game", as the library would log to logcat, and returns.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void log_call(JNIEnv *env, const char *format, ...) {
    va_list args, again;
    va_start(args, format);
    va_copy(again, args);
    int length = vsnprintf(NULL, 0, format, args);
    va_end(args);
    char *message = malloc(length + 1);
    vsnprintf(message, length + 1, format, again);
    va_end(again);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "game");
    jstring text = (*env)->NewStringUTF(env, message);
    (*env)->CallStaticIntMethod(env, log, d, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
    free(message);
}

/* The chars of a Java string, or "null"; release with release_chars. */
static const char *chars(JNIEnv *env, jstring s) {
    return s == NULL ? "null" : (*env)->GetStringUTFChars(env, s, NULL);
}

static void release_chars(JNIEnv *env, jstring s, const char *c) {
    if (s != NULL) (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT void JNICALL Java_com_game_client_GameActivity_setDeviceConfiguration(JNIEnv *env, jclass cls,
        jstring platform, jstring device, jstring uuid, jint w, jint h, jfloat wInch, jfloat hInch,
        jstring ua, jlong ram) {
    const char *p = chars(env, platform), *d = chars(env, device), *u = chars(env, uuid), *a = chars(env, ua);
    log_call(env, "setDeviceConfiguration platform=%s device=%s uuid=%s w=%d h=%d wInch=%.2f hInch=%.2f ua=%s ram=%lld",
             p, d, u, (int) w, (int) h, (double) wInch, (double) hInch, a, (long long) ram);
    release_chars(env, platform, p);
    release_chars(env, device, d);
    release_chars(env, uuid, u);
    release_chars(env, ua, a);
}

static void log_login(JNIEnv *env, const char *name, jboolean status, jstring id, jstring email) {
    const char *i = chars(env, id), *e = chars(env, email);
    log_call(env, "%s status=%s id=%s email=%s", name, status ? "true" : "false", i, e);
    release_chars(env, id, i);
    release_chars(env, email, e);
}

JNIEXPORT void JNICALL Java_com_game_client_GameActivity_onFacebookLogin(JNIEnv *env, jclass cls,
        jboolean status, jstring id, jstring email) {
    log_login(env, "onFacebookLogin", status, id, email);
}

JNIEXPORT void JNICALL Java_com_game_client_GameActivity_onGoogleLogin(JNIEnv *env, jclass cls,
        jboolean status, jstring id, jstring email) {
    log_login(env, "onGoogleLogin", status, id, email);
}

JNIEXPORT void JNICALL Java_com_game_client_GameWebView_initModalFormFieldJNI(JNIEnv *env, jclass cls,
        jobject web_view) {
    jclass object = (*env)->FindClass(env, "java/lang/Object");
    jmethodID to_string = (*env)->GetMethodID(env, object, "toString", "()Ljava/lang/String;");
    jstring name = web_view == NULL ? NULL : (*env)->CallObjectMethod(env, web_view, to_string);
    const char *n = chars(env, name);
    log_call(env, "initModalFormFieldJNI web_view=%s", n);
    release_chars(env, name, n);
}

JNIEXPORT void JNICALL Java_com_game_client_GameWebView_WebFormCallback(JNIEnv *env, jclass cls,
        jstring action) {
    const char *a = chars(env, action);
    log_call(env, "WebFormCallback action=%s", a);
    release_chars(env, action, a);
}
