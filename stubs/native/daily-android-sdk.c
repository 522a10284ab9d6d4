/* Stand-in for the native call library libdaily-android-sdk: each JNI function forwards to
 * co.torvavel.NativeCallCore (NativeCallCore.kt beside this file); initialize and nativeCleanup
 * have nothing to do. */
#include <jni.h>

#define CORE (*env)->FindClass(env, "co/torvavel/NativeCallCore")
#define CALL(type, name, sig, ...) \
    (*env)->CallStatic##type##Method(env, CORE, (*env)->GetStaticMethodID(env, CORE, name, sig), __VA_ARGS__)
#define JNI(ret, cls, name, ...) JNIEXPORT ret JNICALL Java_co_torvavel_##cls##_##name(JNIEnv *env, jclass c, ##__VA_ARGS__)
#define FN(ret, name, ...) JNI(ret, CallClientKt, name, ##__VA_ARGS__)
#define S "Ljava/lang/String;"
#define CLIENT "Lco/torvavel/CallClient;"

FN(void, initialize) {}
FN(void, nativeCleanup) {}
FN(jlong, new, jobject client) { return CALL(Long, "create", "(" CLIENT ")J", client); }
FN(void, nativeAddListener, jlong h) { CALL(Void, "setListening", "(JZ)V", h, JNI_TRUE); }
FN(void, nativeRemoveListener, jlong h) { CALL(Void, "setListening", "(JZ)V", h, JNI_FALSE); }
FN(void, nativeDestroy, jlong h) { CALL(Void, "destroy", "(J)V", h); }
FN(jstring, joinRequest, jobject client, jstring url, jstring settings) {
    return CALL(Object, "join", "(" CLIENT S S ")" S, client, url, settings);
}
FN(void, nativeLeave, jlong h) { CALL(Void, "leave", "(J)V", h); }
FN(jint, nativeCallState, jlong h) { return CALL(Int, "callState", "(J)I", h); }
FN(jstring, nativeInputs, jlong h) { return CALL(Object, "inputs", "(J)" S, h); }
FN(jstring, nativePublishing, jlong h) { return CALL(Object, "publishing", "(J)" S, h); }
JNI(jstring, CallClientTasksKt, updateInputs, jobject client, jstring update) {
    return CALL(Object, "updateInputs", "(" CLIENT S ")" S, client, update);
}
FN(jstring, updatePublishing, jlong h, jstring publishing, jstring inputs) {
    return CALL(Object, "updatePublishing", "(J" S S ")" S, h, publishing, inputs);
}
FN(jobject, nativeParticipants, jlong h) { return CALL(Object, "participants", "(J)Lco/torvavel/CppParticipants;", h); }
FN(jstring, nativeAvailableDevices, jlong h) { return CALL(Object, "availableDevices", "(J)" S, h); }
