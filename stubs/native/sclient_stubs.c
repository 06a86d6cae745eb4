/*
 * Stand-in for the native libraries the app loads (libbox.so / libgojni.so with the cyvavo
 * bindings, and libsclientovpn3.so), which no registry serves. Each JNI function only forwards to
 * the Java stand-in in stubs/java/standin (CyvavoCore, Ovpn3Core), which does the work.
 */
#include <jni.h>

static jmethodID find(JNIEnv *env, jclass *cls, const char *name, const char *name2, const char *sig) {
    *cls = (*env)->FindClass(env, name);
    return *cls ? (*env)->GetStaticMethodID(env, *cls, name2, sig) : NULL;
}

#define CY "standin/CyvavoCore"
#define OV "standin/Ovpn3Core"

JNIEXPORT void JNICALL Java_cyvavo_Cyvavo__1init(JNIEnv *env, jclass c) {
    jclass k; jmethodID m = find(env, &k, CY, "init", "()V");
    if (m) (*env)->CallStaticVoidMethod(env, k, m);
}

JNIEXPORT jstring JNICALL Java_cyvavo_Cyvavo_start(JNIEnv *env, jclass c, jstring config, jobject protector) {
    jclass k; jmethodID m = find(env, &k, CY, "start", "(Ljava/lang/String;Lcyvavo/Protector;)Ljava/lang/String;");
    return m ? (*env)->CallStaticObjectMethod(env, k, m, config, protector) : NULL;
}

JNIEXPORT void JNICALL Java_cyvavo_Cyvavo_stop(JNIEnv *env, jclass c) {
    jclass k; jmethodID m = find(env, &k, CY, "stop", "()V");
    if (m) (*env)->CallStaticVoidMethod(env, k, m);
}

JNIEXPORT jstring JNICALL Java_cyvavo_Cyvavo_status(JNIEnv *env, jclass c) {
    jclass k; jmethodID m = find(env, &k, CY, "status", "()Ljava/lang/String;");
    return m ? (*env)->CallStaticObjectMethod(env, k, m) : NULL;
}

JNIEXPORT jstring JNICALL Java_cyvavo_Cyvavo_logTail(JNIEnv *env, jclass c, jlong n) {
    jclass k; jmethodID m = find(env, &k, CY, "logTail", "(J)Ljava/lang/String;");
    return m ? (*env)->CallStaticObjectMethod(env, k, m, n) : NULL;
}

#define OVN(name) Java_com_renletec_s_1client_wide_Ovpn3Native_##name

JNIEXPORT jstring JNICALL OVN(version)(JNIEnv *env, jobject o) {
    jclass k; jmethodID m = find(env, &k, OV, "version", "()Ljava/lang/String;");
    return m ? (*env)->CallStaticObjectMethod(env, k, m) : NULL;
}

JNIEXPORT jlong JNICALL OVN(create)(JNIEnv *env, jobject o, jstring profile, jstring user, jstring pass,
                                    jobject bridge, jboolean exclude) {
    jclass k; jmethodID m = find(env, &k, OV, "create",
        "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lcom/renletec/s_client/wide/Ovpn3TunBridge;Z)J");
    return m ? (*env)->CallStaticLongMethod(env, k, m, profile, user, pass, bridge, exclude) : 0;
}

JNIEXPORT void JNICALL OVN(destroy)(JNIEnv *env, jobject o, jlong handle) {
    jclass k; jmethodID m = find(env, &k, OV, "destroy", "(J)V");
    if (m) (*env)->CallStaticVoidMethod(env, k, m, handle);
}

JNIEXPORT jstring JNICALL OVN(lastCreateError)(JNIEnv *env, jobject o) {
    jclass k; jmethodID m = find(env, &k, OV, "lastCreateError", "()Ljava/lang/String;");
    return m ? (*env)->CallStaticObjectMethod(env, k, m) : NULL;
}

JNIEXPORT jstring JNICALL OVN(profileCheck)(JNIEnv *env, jobject o, jstring profile) {
    jclass k; jmethodID m = find(env, &k, OV, "profileCheck", "(Ljava/lang/String;)Ljava/lang/String;");
    return m ? (*env)->CallStaticObjectMethod(env, k, m, profile) : NULL;
}

JNIEXPORT jstring JNICALL OVN(provideCreds)(JNIEnv *env, jobject o, jlong handle, jstring user, jstring pass) {
    jclass k; jmethodID m = find(env, &k, OV, "provideCreds", "(JLjava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return m ? (*env)->CallStaticObjectMethod(env, k, m, handle, user, pass) : NULL;
}

JNIEXPORT jobjectArray JNICALL OVN(connect)(JNIEnv *env, jobject o, jlong handle) {
    jclass k; jmethodID m = find(env, &k, OV, "connect", "(J)[Ljava/lang/String;");
    return m ? (*env)->CallStaticObjectMethod(env, k, m, handle) : NULL;
}

JNIEXPORT void JNICALL OVN(stop)(JNIEnv *env, jobject o, jlong handle) {
    jclass k; jmethodID m = find(env, &k, OV, "stop", "(J)V");
    if (m) (*env)->CallStaticVoidMethod(env, k, m, handle);
}

JNIEXPORT jlongArray JNICALL OVN(stats)(JNIEnv *env, jobject o, jlong handle) {
    jclass k; jmethodID m = find(env, &k, OV, "stats", "(J)[J");
    return m ? (*env)->CallStaticObjectMethod(env, k, m, handle) : NULL;
}
