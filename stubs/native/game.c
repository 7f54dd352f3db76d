/* Plain stand-in for the game's native library: the JNI side of Native's native methods. Each
 * one prints its name and arguments on standard output and does nothing else. */
#include <jni.h>
#include <stdio.h>

static void say(const char *line) {
    printf("native: %s\n", line);
    fflush(stdout);
}

static void text(JNIEnv *env, jstring s, char *out, size_t n) {
    const char *c;
    if (s == NULL) {
        snprintf(out, n, "null");
        return;
    }
    c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, n, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT void JNICALL Java_com_welrodex_walkingdead8848_Native_videoFinished(JNIEnv *env, jclass cls, jint code) {
    char line[64];
    snprintf(line, sizeof line, "videoFinished(%d)", (int) code);
    say(line);
}

JNIEXPORT void JNICALL Java_com_welrodex_walkingdead8848_Native_showGameExitDialog(JNIEnv *env, jclass cls) {
    say("showGameExitDialog()");
}

JNIEXPORT void JNICALL Java_com_welrodex_walkingdead8848_Native_handleLoginResult(JNIEnv *env, jclass cls,
        jint result, jboolean visitor, jstring uuid, jstring displayId) {
    char u[256], d[256], line[640];
    text(env, uuid, u, sizeof u);
    text(env, displayId, d, sizeof d);
    snprintf(line, sizeof line, "handleLoginResult(%d, %s, %s, %s)", (int) result, visitor ? "true" : "false", u, d);
    say(line);
}

JNIEXPORT void JNICALL Java_com_welrodex_walkingdead8848_Native_handlePaymentResult(JNIEnv *env, jclass cls,
        jint result, jint sdkResult) {
    char line[64];
    snprintf(line, sizeof line, "handlePaymentResult(%d, %d)", (int) result, (int) sdkResult);
    say(line);
}

JNIEXPORT void JNICALL Java_com_welrodex_walkingdead8848_Native_exitGame(JNIEnv *env, jclass cls) {
    say("exitGame()");
}

JNIEXPORT void JNICALL Java_com_welrodex_walkingdead8848_Native_passActivityInstanceToNative(JNIEnv *env, jclass cls,
        jobject activity) {
    say(activity != NULL ? "passActivityInstanceToNative(activity)" : "passActivityInstanceToNative(null)");
}
