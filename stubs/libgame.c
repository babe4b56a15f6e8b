/*
 * Stand-in for the game's native library (libgame.so, the Cocos2d-x game itself): the JNI
 * functions that the Java side declares. Each prints one line with what it received.
 * getAdvertising gives a placeholder that is no billing key.
 */
#include <jni.h>
#include <stdio.h>

static jboolean location_settings = JNI_FALSE;

static void print_line(const char *line) {
    printf("libgame: %s\n", line);
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_jp_co_ixdera_millionsaga_CallLocal_onCreate(JNIEnv *env, jclass cls, jobject activity) {
    print_line("onCreate");
}

JNIEXPORT jstring JNICALL Java_jp_co_ixdera_millionsaga_CallLocal_getAdvertising(JNIEnv *env, jclass cls) {
    print_line("getAdvertising");
    return (*env)->NewStringUTF(env, "stand-in-no-key");
}

JNIEXPORT jstring JNICALL Java_jp_co_ixdera_millionsaga_CallLocal_getViewerId(JNIEnv *env, jclass cls) {
    print_line("getViewerId -> viewer-1");
    return (*env)->NewStringUTF(env, "viewer-1");
}

JNIEXPORT void JNICALL Java_jp_co_ixdera_millionsaga_CallLocal_MyStoreCallback(JNIEnv *env, jclass cls, jint state) {
    printf("libgame: MyStoreCallback %d\n", (int) state);
    fflush(stdout);
}

JNIEXPORT jboolean JNICALL Java_jp_co_ixdera_millionsaga_CallLocal_getLocationSettings(JNIEnv *env, jclass cls) {
    printf("libgame: getLocationSettings -> %s\n", location_settings ? "true" : "false");
    fflush(stdout);
    return location_settings;
}

JNIEXPORT void JNICALL Java_jp_co_ixdera_millionsaga_CallLocal_setLocationSettings(JNIEnv *env, jclass cls, jboolean enable) {
    location_settings = enable;
    printf("libgame: setLocationSettings %s\n", enable ? "true" : "false");
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_jp_co_ixdera_millionsaga_MyNativeListener_pressedSend(JNIEnv *env, jobject obj, jlong delegate, jstring text) {
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    printf("libgame: pressedSend %lld %s\n", (long long) delegate, chars);
    fflush(stdout);
    (*env)->ReleaseStringUTFChars(env, text, chars);
}

JNIEXPORT void JNICALL Java_jp_co_ixdera_millionsaga_MyNativeListener_pressedCancel(JNIEnv *env, jobject obj, jlong delegate) {
    printf("libgame: pressedCancel %lld\n", (long long) delegate);
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_jp_zenvanex_omotenashi_cocos2dx_OmotenashiCocos2dx_nativeAdApiCallback(JNIEnv *env, jclass cls, jobjectArray infos, jlong pointer) {
    jsize count = infos == NULL ? 0 : (*env)->GetArrayLength(env, infos);
    printf("libgame: nativeAdApiCallback %d ads, pointer %lld\n", (int) count, (long long) pointer);
    for (jsize i = 0; i < count; i++) {
        jobject info = (*env)->GetObjectArrayElement(env, infos, i);
        jclass infoClass = (*env)->GetObjectClass(env, info);
        jint id = (*env)->GetIntField(env, info, (*env)->GetFieldID(env, infoClass, "ID", "I"));
        jstring hash = (jstring) (*env)->GetObjectField(env, info, (*env)->GetFieldID(env, infoClass, "HASH", "Ljava/lang/String;"));
        const char *chars = (*env)->GetStringUTFChars(env, hash, NULL);
        printf("libgame:   ad %d %s\n", (int) id, chars);
        (*env)->ReleaseStringUTFChars(env, hash, chars);
    }
    fflush(stdout);
}
