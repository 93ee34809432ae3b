/*
 * Stand-in for the native game library cynexmobil, a game engine that is not rebuilt here.
 * It holds the four native methods of com.torbefen.mobil.TorbefenActivity, prints what it
 * receives on standard error so that a run shows it, and keeps those reports for
 * NativeGame.received().
 * gameAbi() names the ABI this file was compiled for.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static int configured;
static char reports[4096];

static void report(const char *what, const char *value) {
    fprintf(stderr, "cynexmobil: %s %s\n", what, value);
    size_t used = strlen(reports);
    snprintf(reports + used, sizeof reports - used, "%s %s\n", what, value);
}

JNIEXPORT void JNICALL Java_com_torbefen_mobil_TorbefenActivity_configureNetwork(
        JNIEnv *env, jclass type, jboolean localhost) {
    configured = 1;
    report("configureNetwork", localhost ? "true" : "false");
}

JNIEXPORT jboolean JNICALL Java_com_torbefen_mobil_TorbefenActivity_verifyNetwork(
        JNIEnv *env, jclass type) {
    return configured ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_torbefen_mobil_TorbefenActivity_nativeOnText(
        JNIEnv *env, jclass type, jstring text) {
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    report("nativeOnText", chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
}

JNIEXPORT jstring JNICALL Java_com_torbefen_mobil_TorbefenActivity_gameAbi(
        JNIEnv *env, jclass type) {
#if defined(__aarch64__)
    return (*env)->NewStringUTF(env, "arm64-v8a");
#elif defined(__x86_64__)
    return (*env)->NewStringUTF(env, "x86_64");
#else
#error "cynexmobil stand-in: unsupported ABI"
#endif
}

/* Returns the reports made since the last call, then forgets them. */
JNIEXPORT jstring JNICALL Java_com_torbefen_stubs_NativeGame_received(JNIEnv *env, jclass type) {
    jstring result = (*env)->NewStringUTF(env, reports);
    reports[0] = '\0';
    return result;
}
