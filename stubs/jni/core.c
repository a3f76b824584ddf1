/* Stand-in for the Go core's native library behind mobile.Core: a core hands every message sent to
 * it back to its Listener, and after close it holds nothing. */
#include <jni.h>
#include <stdlib.h>

#define MAX_CORES 1024

static jobject listeners[MAX_CORES];

static jint refnum_of(JNIEnv *env, jobject core) {
    jclass cls = (*env)->GetObjectClass(env, core);
    jfieldID field = (*env)->GetFieldID(env, cls, "refnum", "I");
    return (*env)->GetIntField(env, core, field);
}

JNIEXPORT jint JNICALL Java_mobile_Core__1_1NewCore(JNIEnv *env, jclass cls, jobject listener) {
    for (jint i = 1; i < MAX_CORES; i++) {
        if (listeners[i] == NULL) {
            listeners[i] = (*env)->NewGlobalRef(env, listener);
            return i;
        }
    }
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "too many cores");
    return 0;
}

JNIEXPORT void JNICALL Java_mobile_Core_send(JNIEnv *env, jobject core, jstring msg) {
    jint refnum = refnum_of(env, core);
    jobject listener = refnum > 0 && refnum < MAX_CORES ? listeners[refnum] : NULL;
    if (listener == NULL) return;
    jclass cls = (*env)->GetObjectClass(env, listener);
    jmethodID onMessage = (*env)->GetMethodID(env, cls, "onMessage", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, listener, onMessage, msg);
}

JNIEXPORT void JNICALL Java_mobile_Core_close(JNIEnv *env, jobject core) {
    jint refnum = refnum_of(env, core);
    if (refnum <= 0 || refnum >= MAX_CORES || listeners[refnum] == NULL) return;
    (*env)->DeleteGlobalRef(env, listeners[refnum]);
    listeners[refnum] = NULL;
}
