/* Stand-in for the game's native library (libcocos2dcpp.so): each result handed to the game is
 * printed as one line through Java's System.out; texts are their ids; the web server address is
 * the Java system property web.server. */
#include <jni.h>
#include <stdio.h>

#define JNI(cls, name) JNIEXPORT void JNICALL Java_com_lanrovio_common_##cls##_##name

static void say(JNIEnv *env, const char *name, jstring a, jstring b, const char *flag)
{
    const char *x = a ? (*env)->GetStringUTFChars(env, a, NULL) : "";
    const char *y = b ? (*env)->GetStringUTFChars(env, b, NULL) : NULL;
    char line[4096];
    snprintf(line, sizeof line, "%s(%s%s%s%s%s)", name, flag ? flag : "", flag ? ", " : "", x,
             y ? ", " : "", y ? y : "");
    if (a) (*env)->ReleaseStringUTFChars(env, a, x);
    if (b) (*env)->ReleaseStringUTFChars(env, b, y);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
        (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

JNI(PlatformAndroid, nativeInit)(JNIEnv *env, jobject self) {}
JNI(PlatformAndroid, nativeDestory)(JNIEnv *env, jobject self) {}
JNI(AgoraPlugin, nativeInit)(JNIEnv *env, jobject self) {}
JNI(FacebookManager, nativeInit)(JNIEnv *env, jobject self) {}
JNI(WeiChat, nativeInit)(JNIEnv *env, jobject self) {}
JNI(AdressbookManager, nativeInit)(JNIEnv *env, jobject self) {}
JNI(AdressbookManager, nativedestory)(JNIEnv *env, jobject self) {}

JNIEXPORT jstring JNICALL Java_com_lanrovio_common_PlatformAndroid_nativeGetTextById(JNIEnv *env, jobject self, jstring id)
{
    return id;
}

JNIEXPORT jstring JNICALL Java_com_lanrovio_common_PlatformAndroid_nativeGetWebServerAddress(JNIEnv *env, jobject self)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, "web.server"));
}

JNI(PlatformAndroid, nativeTakePhotoResult)(JNIEnv *env, jobject self, jstring path)
{
    say(env, "nativeTakePhotoResult", path, NULL, NULL);
}

JNI(PlatformAndroid, nativeSelectBroastImgResult)(JNIEnv *env, jobject self, jstring path)
{
    say(env, "nativeSelectBroastImgResult", path, NULL, NULL);
}

JNI(PlatformAndroid, nativePaymentEnd)(JNIEnv *env, jobject self, jstring product, jstring order)
{
    say(env, "nativePaymentEnd", product, order, NULL);
}

JNI(AgoraPlugin, nativeToCocos)(JNIEnv *env, jobject self, jstring event, jstring data)
{
    say(env, "nativeToCocos", event, data, NULL);
}

JNI(FacebookManager, loginResult)(JNIEnv *env, jobject self, jboolean ok, jstring token)
{
    say(env, "FacebookManager.loginResult", token, NULL, ok ? "true" : "false");
}

JNI(WeiChat, loginResult)(JNIEnv *env, jobject self, jboolean ok, jstring code)
{
    say(env, "WeiChat.loginResult", code, NULL, ok ? "true" : "false");
}
