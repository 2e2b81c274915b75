/*
 * Stand-in for libMediaPlayer.so, the native side of com.example.MediaPlayer.MediaPlayer (a
 * PlayReady DRM player that can't be had here). Only the natives that the Java code calls are
 * written. Open checks that the files are there, then asks the licence server for a licence through
 * the Java callback nativeLicReqCallback; content plays only with a licence that server grants, so
 * the licence check stays in force. No other callback is sent.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define PRDY_MEDIA_SUCCESS 0
#define PRDY_MEDIA_ERROR_INVALID_LICENSE -7
#define PRDY_MEDIA_ERROR_FILE_NOT_FOUND -11
#define LICENCE_BUFFER_SIZE 65536
/* The Java side sends the challenge less its last 24 characters. */
#define CHALLENGE_PADDING "                        "

static jfieldID customData;
static jmethodID callback;
static jmethodID licenceRequest;
static jmethodID indexRequest;

JNIEXPORT jboolean JNICALL Java_com_example_MediaPlayer_MediaPlayer_nativeClassInit(JNIEnv *env, jclass cls) {
    customData = (*env)->GetFieldID(env, cls, "native_custom_data", "J");
    callback = (*env)->GetMethodID(env, cls, "nativeCallback", "(ILjava/lang/String;I)V");
    licenceRequest = (*env)->GetMethodID(env, cls, "nativeLicReqCallback",
                                         "(Ljava/lang/String;Ljava/lang/String;Ljava/nio/ByteBuffer;)I");
    indexRequest = (*env)->GetMethodID(env, cls, "nativeIndexReqCallback", "(Ljava/lang/String;Ljava/lang/String;JJ)V");
    return customData && callback && licenceRequest && indexRequest ? JNI_TRUE : JNI_FALSE;
}

/* Nothing is open after Init or Close. */
JNIEXPORT void JNICALL Java_com_example_MediaPlayer_MediaPlayer_nativeInit(JNIEnv *env, jobject self) {
    (*env)->SetLongField(env, self, customData, 0);
}

JNIEXPORT jint JNICALL Java_com_example_MediaPlayer_MediaPlayer_nativeClose(JNIEnv *env, jobject self) {
    (*env)->SetLongField(env, self, customData, 0);
    return PRDY_MEDIA_SUCCESS;
}

/* Nothing ever plays without a licence, so duration and position stay 0. */
JNIEXPORT jlong JNICALL Java_com_example_MediaPlayer_MediaPlayer_nativeGetDuration(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_example_MediaPlayer_MediaPlayer_nativeGetPosition(JNIEnv *env, jobject self) {
    return 0;
}

static int exists(JNIEnv *env, jstring path) {
    struct stat info;
    const char *name;
    int found;
    if (path == NULL)
        return 0;
    name = (*env)->GetStringUTFChars(env, path, NULL);
    found = stat(name, &info) == 0 && S_ISREG(info.st_mode);
    (*env)->ReleaseStringUTFChars(env, path, name);
    return found;
}

JNIEXPORT jint JNICALL Java_com_example_MediaPlayer_MediaPlayer_nativeOpen(JNIEnv *env, jobject self, jint mode,
        jstring videoName, jstring videoUri, jstring videoKey, jlong videoSize,
        jstring audioName, jstring audioUri, jstring audioKey, jlong audioSize,
        jstring srtName, jstring srtUri, jstring srtKey, jlong srtSize,
        jstring ismcName, jstring licUri, jstring datastore, jstring hdsPath) {
    const char *video, *key;
    char *challenge, *licence;
    size_t length;
    jobject holder;
    jclass bufferClass;
    jint code, received;

    if (!exists(env, videoName) || !exists(env, audioName) || !exists(env, ismcName))
        return PRDY_MEDIA_ERROR_FILE_NOT_FOUND;

    /* The licence challenge names the content and carries the key (CustomData) it was given. */
    video = (*env)->GetStringUTFChars(env, videoName, NULL);
    key = videoKey == NULL ? "" : (*env)->GetStringUTFChars(env, videoKey, NULL);
    length = strlen(video) + strlen(key) + 256;
    challenge = malloc(length);
    snprintf(challenge, length,
             "<?xml version=\"1.0\" encoding=\"utf-8\"?><AcquireLicense><Content>%s</Content>"
             "<CustomData>%s</CustomData><Mode>%d</Mode></AcquireLicense>%s",
             video, key, (int) mode, CHALLENGE_PADDING);
    (*env)->ReleaseStringUTFChars(env, videoName, video);
    if (videoKey != NULL)
        (*env)->ReleaseStringUTFChars(env, videoKey, key);

    licence = calloc(1, LICENCE_BUFFER_SIZE + 1);
    holder = (*env)->NewDirectByteBuffer(env, licence, LICENCE_BUFFER_SIZE);
    code = (*env)->CallIntMethod(env, self, licenceRequest, licUri, (*env)->NewStringUTF(env, challenge), holder);
    free(challenge);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        code = PRDY_MEDIA_ERROR_INVALID_LICENSE;
    }
    if (code == PRDY_MEDIA_SUCCESS) {
        /* Only a licence from the licence server lets the content open. */
        bufferClass = (*env)->GetObjectClass(env, holder);
        received = (*env)->CallIntMethod(env, holder, (*env)->GetMethodID(env, bufferClass, "position", "()I"));
        licence[received < LICENCE_BUFFER_SIZE ? received : LICENCE_BUFFER_SIZE] = 0;
        code = strstr(licence, "<License>") != NULL ? PRDY_MEDIA_SUCCESS : PRDY_MEDIA_ERROR_INVALID_LICENSE;
        if (code == PRDY_MEDIA_SUCCESS)
            (*env)->SetLongField(env, self, customData, 1);
    }
    free(licence);
    return code;
}
