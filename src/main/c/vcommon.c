/*
 * vcommon: the native settings of com.fenlefen.system.Config, kept in the process's C environment.
 */
#define _POSIX_C_SOURCE 200809L
#include <stdlib.h>

#include "com_fenlefen_system_Config.h"

JNIEXPORT void JNICALL Java_com_fenlefen_system_Config_setProp(JNIEnv *env, jclass cls, jstring key, jstring value) {
	const char *k = (*env)->GetStringUTFChars(env, key, NULL), *v = (*env)->GetStringUTFChars(env, value, NULL);
	setenv(k, v, 1);
	(*env)->ReleaseStringUTFChars(env, key, k);
	(*env)->ReleaseStringUTFChars(env, value, v);
}
