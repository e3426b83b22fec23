/*
 * Stand-in for the engine's native trace service: implements the native methods of
 * com.lanbeto.platform.componentservice.Trace by writing the level and the message to standard
 * error. Given to the JVM with -agentpath, where the JVM looks up native methods.
 */
#include <jni.h>
#include <stdio.h>

static void trace(JNIEnv *env, const char *level, jstring message)
{
    const char *text = (*env)->GetStringUTFChars(env, message, NULL);
    if (text == NULL) {
        return;
    }
    fprintf(stderr, "%s %s\n", level, text);
    fflush(stderr);
    (*env)->ReleaseStringUTFChars(env, message, text);
}

JNIEXPORT void JNICALL
Java_com_lanbeto_platform_componentservice_Trace_traceDebug(JNIEnv *env, jclass cls, jstring message)
{
    trace(env, "DEBUG", message);
}

JNIEXPORT void JNICALL
Java_com_lanbeto_platform_componentservice_Trace_traceInfo(JNIEnv *env, jclass cls, jstring message)
{
    trace(env, "INFO", message);
}

JNIEXPORT void JNICALL
Java_com_lanbeto_platform_componentservice_Trace_traceWarning(JNIEnv *env, jclass cls, jstring message)
{
    trace(env, "WARNING", message);
}

JNIEXPORT void JNICALL
Java_com_lanbeto_platform_componentservice_Trace_traceFatal(JNIEnv *env, jclass cls, jstring message)
{
    trace(env, "FATAL", message);
}

/* Nothing to set up: the library is loaded as an agent only so that the JVM finds the methods. */
JNIEXPORT jint JNICALL
Agent_OnLoad(JavaVM *vm, char *options, void *reserved)
{
    return JNI_OK;
}
