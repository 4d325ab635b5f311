/*
 * A plain stand-in for the game's native libraries (libSyteNiaPlugin.so and libadventuresync.so),
 * which are not available here. The build compiles this one file under both names. It answers
 * every `external fun` of the Kotlin code: the client and the service bridge accept their calls,
 * recorded events and the event store's updates are logged, a settings download that the service
 * controller is asked for is recorded through Defaults.setDownloadTimeToCurrent (there is no settings
 * server here: nothing is downloaded),
 * the fitness upload reports back through fitnessUpdateCallback, and the breadcrumb session
 * controller keeps its sessions in a small table and answers through the service's callbacks.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

/* FitnessUpdateErrorCode values. */
#define TRANSMITTED_SAMPLES 0
#define NO_SAMPLES 3

#define MAX_SESSIONS 16
#define MAX_CONTEXT 256

/* Logs through android.util.Log under the library's tag, where a run or a test can read it. */
static void logInfo(JNIEnv *env, const char *message) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = log == NULL ? NULL : (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    if (info != NULL) {
        (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "SyteNiaPlugin"), (*env)->NewStringUTF(env, message));
    }
}

/* ---- com.sytenia.background.ClientKt ---- */

JNIEXPORT jint JNICALL
Java_com_sytenia_background_ClientKt_initializeClient(JNIEnv *env, jclass cls, jobject context) {
    return 0; /* ApiError.Success */
}

JNIEXPORT jint JNICALL
Java_com_sytenia_background_ClientKt_bgPermissionsRequestCallback(JNIEnv *env, jclass cls) {
    return 0;
}

/* ---- com.sytenia.background.ServiceBridgeKt ---- */

JNIEXPORT void JNICALL
Java_com_sytenia_background_ServiceBridgeKt_BGInitServiceBridge(JNIEnv *env, jclass cls, jobject context) {
}

JNIEXPORT jboolean JNICALL
Java_com_sytenia_background_ServiceBridgeKt_BGInitServiceController(
        JNIEnv *env, jclass cls, jobject context, jboolean shutdownAfterSettingsDownload) {
    if (shutdownAfterSettingsDownload) {
        jclass defaultsClass = (*env)->FindClass(env, "com/sytenia/background/Defaults");
        jmethodID constructor = defaultsClass == NULL ? NULL : (*env)->GetMethodID(env, defaultsClass, "<init>", "(Landroid/content/Context;)V");
        jmethodID setDownloadTime = constructor == NULL ? NULL : (*env)->GetMethodID(env, defaultsClass, "setDownloadTimeToCurrent", "()V");
        if (setDownloadTime == NULL) {
            return JNI_FALSE;
        }
        jobject defaults = (*env)->NewObject(env, defaultsClass, constructor, context);
        (*env)->CallVoidMethod(env, defaults, setDownloadTime);
    }
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_sytenia_background_ServiceBridgeKt_BGProcessFitnessSamples(JNIEnv *env, jclass cls, jobjectArray samples) {
    jint status = (samples != NULL && (*env)->GetArrayLength(env, samples) > 0) ? TRANSMITTED_SAMPLES : NO_SAMPLES;
    jmethodID callback = (*env)->GetStaticMethodID(env, cls, "fitnessUpdateCallback", "(I)V");
    if (callback != NULL) {
        (*env)->CallStaticVoidMethod(env, cls, callback, status);
    }
}

JNIEXPORT void JNICALL
Java_com_sytenia_background_ServiceBridgeKt_BGStopServiceController(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL
Java_com_sytenia_background_ServiceBridgeKt_BGRecordEvent(
        JNIEnv *env, jclass cls, jstring context, jstring type, jint service) {
    const char *contextChars = (*env)->GetStringUTFChars(env, context, NULL);
    const char *typeChars = (*env)->GetStringUTFChars(env, type, NULL);
    char message[512];
    snprintf(message, sizeof(message), "recordEvent %s %s %d", contextChars, typeChars, (int) service);
    (*env)->ReleaseStringUTFChars(env, context, contextChars);
    (*env)->ReleaseStringUTFChars(env, type, typeChars);
    logInfo(env, message);
}

/* ---- com.sytenia.background.debug.EventRecorder ---- */

JNIEXPORT void JNICALL
Java_com_sytenia_background_debug_EventRecorder_storeUpdated(JNIEnv *env, jobject thiz, jlong handle) {
    char message[48];
    snprintf(message, sizeof(message), "storeUpdated %lld", (long long) handle);
    logInfo(env, message);
}

/* ---- com.sytenia.background.breadcrumb.SessionManagerService ---- */

struct session {
    int used;
    int active;
    char context[MAX_CONTEXT];
    jlong durationS;
    jlong startS;
};

static jobject sessionService = NULL;
static struct session sessions[MAX_SESSIONS];

static jlong nowS(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (jlong) ts.tv_sec;
}

/* The session with this context, or NULL. */
static struct session *findSession(JNIEnv *env, jstring jcontext) {
    struct session *found = NULL;
    const char *context = (*env)->GetStringUTFChars(env, jcontext, NULL);
    if (context == NULL) {
        return NULL;
    }
    for (int i = 0; i < MAX_SESSIONS; i++) {
        if (sessions[i].used && strcmp(sessions[i].context, context) == 0) {
            found = &sessions[i];
            break;
        }
    }
    (*env)->ReleaseStringUTFChars(env, jcontext, context);
    return found;
}

/* Calls a void method of the kept service with no argument or one boolean. */
static void callService(JNIEnv *env, const char *name, const char *signature, const jvalue *args) {
    if (sessionService == NULL) {
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, sessionService);
    jmethodID method = (*env)->GetMethodID(env, cls, name, signature);
    if (method != NULL) {
        (*env)->CallVoidMethodA(env, sessionService, method, args);
    }
    (*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT void JNICALL
Java_com_sytenia_background_breadcrumb_SessionManagerService_initializeSessionService(
        JNIEnv *env, jobject thiz, jobject context) {
    if (sessionService != NULL) {
        (*env)->DeleteGlobalRef(env, sessionService);
    }
    sessionService = (*env)->NewGlobalRef(env, context);
}

JNIEXPORT void JNICALL
Java_com_sytenia_background_breadcrumb_SessionManagerService_deleteNativeSessionService(JNIEnv *env, jobject thiz) {
    if (sessionService != NULL) {
        (*env)->DeleteGlobalRef(env, sessionService);
        sessionService = NULL;
    }
    memset(sessions, 0, sizeof(sessions));
}

/* Remembers the session; refuses a duration of zero or less, an over-long context or a full table. */
JNIEXPORT jboolean JNICALL
Java_com_sytenia_background_breadcrumb_SessionManagerService_createSessionController(
        JNIEnv *env, jobject thiz, jobject sessionInfo) {
    jclass cls = (*env)->GetObjectClass(env, sessionInfo);
    jmethodID getContext = (*env)->GetMethodID(env, cls, "getContext", "()Ljava/lang/String;");
    jmethodID getDuration = (*env)->GetMethodID(env, cls, "getDurationS", "()J");
    (*env)->DeleteLocalRef(env, cls);
    if (getContext == NULL || getDuration == NULL) {
        return JNI_FALSE;
    }
    jlong durationS = (*env)->CallLongMethod(env, sessionInfo, getDuration);
    jstring jcontext = (jstring) (*env)->CallObjectMethod(env, sessionInfo, getContext);
    if (durationS <= 0 || jcontext == NULL) {
        return JNI_FALSE;
    }

    struct session *session = findSession(env, jcontext);
    for (int i = 0; session == NULL && i < MAX_SESSIONS; i++) {
        if (!sessions[i].used) {
            session = &sessions[i];
        }
    }
    jsize length = (*env)->GetStringUTFLength(env, jcontext);
    if (session == NULL || length >= MAX_CONTEXT) {
        return JNI_FALSE;
    }
    (*env)->GetStringUTFRegion(env, jcontext, 0, (*env)->GetStringLength(env, jcontext), session->context);
    session->context[length] = '\0';
    session->used = 1;
    session->active = 0;
    session->durationS = durationS;
    session->startS = nowS();
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_sytenia_background_breadcrumb_SessionManagerService_startSessionController(
        JNIEnv *env, jobject thiz, jstring context) {
    struct session *session = findSession(env, context);
    if (session != NULL) {
        session->active = 1;
        session->startS = nowS();
    }
    jvalue status = {.z = session != NULL ? JNI_TRUE : JNI_FALSE};
    callService(env, "startCallback", "(Z)V", &status);
}

JNIEXPORT void JNICALL
Java_com_sytenia_background_breadcrumb_SessionManagerService_stopSessionController(
        JNIEnv *env, jobject thiz, jstring context) {
    struct session *session = findSession(env, context);
    jvalue status = {.z = session != NULL && session->active ? JNI_TRUE : JNI_FALSE};
    if (!status.z) {
        callService(env, "stopCallback", "(Z)V", &status);
        return;
    }
    session->active = 0;
    callService(env, "stopCallback", "(Z)V", &status);

    for (int i = 0; i < MAX_SESSIONS; i++) {
        if (sessions[i].used && sessions[i].active) {
            return;
        }
    }
    callService(env, "activeSessionsEnded", "()V", NULL);
}

/* Remaining seconds of an active session (0 once its time is up), and whether it is still active. */
JNIEXPORT jobject JNICALL
Java_com_sytenia_background_breadcrumb_SessionManagerService_querySessionController(
        JNIEnv *env, jobject thiz, jstring context) {
    struct session *session = findSession(env, context);
    jlong remaining = 0;
    if (session != NULL && session->active) {
        remaining = session->durationS - (nowS() - session->startS);
        if (remaining < 0) {
            remaining = 0;
        }
    }
    jclass stateClass = (*env)->FindClass(env, "com/sytenia/background/breadcrumb/SessionState");
    if (stateClass == NULL) {
        return NULL;
    }
    jmethodID constructor = (*env)->GetMethodID(env, stateClass, "<init>", "(JZ)V");
    if (constructor == NULL) {
        return NULL;
    }
    return (*env)->NewObject(env, stateClass, constructor, remaining, remaining > 0 ? JNI_TRUE : JNI_FALSE);
}
