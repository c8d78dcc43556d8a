/*
 * Stand-in for the native supervision library libdeepsupervise (not served) that
 * org.syvarel.deepsupervise.UserApi loads. It holds no certificate and no key, and encrypts
 * nothing: encryptLocalSysInfo answers the listener with the collected record (LocalSysInfo's
 * text) in Base64 once a certificate registration was requested, else with -1; every
 * certificate check, registration and preparation is refused.
 */
#include <jni.h>

static int registered = 0;

static void answer(JNIEnv *env, jobject listener, const char *method, jint code, jstring msg) {
    if (listener == NULL) return;
    jclass cls = (*env)->GetObjectClass(env, listener);
    jmethodID m = (*env)->GetMethodID(env, cls, method, "(ILjava/lang/String;)V");
    if (m != NULL) (*env)->CallVoidMethod(env, listener, m, code, msg);
}

JNIEXPORT void JNICALL Java_org_syvarel_deepsupervise_UserApi_registerUserCertificate(
        JNIEnv *env, jobject self, jboolean isProduct) {
    registered = isProduct ? 1 : 2;
}

JNIEXPORT void JNICALL Java_org_syvarel_deepsupervise_UserApi_encryptLocalSysInfo(
        JNIEnv *env, jobject self, jobject info, jboolean isProduct, jobject listener) {
    if (!registered || info == NULL) {
        answer(env, listener, "onCompleted", -1, (*env)->NewStringUTF(env, "no certificate registered"));
        return;
    }
    jclass objCls = (*env)->FindClass(env, "java/lang/Object");
    jstring text = (jstring) (*env)->CallObjectMethod(env, info,
            (*env)->GetMethodID(env, objCls, "toString", "()Ljava/lang/String;"));
    jclass strCls = (*env)->FindClass(env, "java/lang/String");
    jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, text,
            (*env)->GetMethodID(env, strCls, "getBytes", "()[B"));
    jclass b64 = (*env)->FindClass(env, "java/util/Base64");
    jobject encoder = (*env)->CallStaticObjectMethod(env, b64,
            (*env)->GetStaticMethodID(env, b64, "getEncoder", "()Ljava/util/Base64$Encoder;"));
    jclass encCls = (*env)->GetObjectClass(env, encoder);
    jstring result = (jstring) (*env)->CallObjectMethod(env, encoder,
            (*env)->GetMethodID(env, encCls, "encodeToString", "([B)Ljava/lang/String;"), bytes);
    answer(env, listener, "onCompleted", 0, result);
}

JNIEXPORT jstring JNICALL Java_org_syvarel_deepsupervise_UserApi_checkCertificate(
        JNIEnv *env, jobject self, jstring phone, jstring challenge, jbyte type, jstring data, jstring origin) {
    return NULL;
}

JNIEXPORT jint JNICALL Java_org_syvarel_deepsupervise_UserApi_cffexit_1registerCertificate(
        JNIEnv *env, jobject self, jstring phone) {
    return -1;
}

JNIEXPORT void JNICALL Java_org_syvarel_deepsupervise_UserApi_cffexit_1prepareCertificate(
        JNIEnv *env, jobject self, jstring cert, jstring password, jbyte type, jobject listener) {
    answer(env, listener, "onPrepared", -1, (*env)->NewStringUTF(env, "no certificate"));
}
