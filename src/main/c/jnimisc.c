/*
 * jnimisc: the natives of com.fenlefen.system.Util and com.fenlefen.system.NativeOutputStream.
 */
#define _POSIX_C_SOURCE 200809L
#include <ctype.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/utsname.h>
#include <time.h>

#include "com_fenlefen_system_NativeOutputStream.h"
#include "com_fenlefen_system_Util.h"

JNIEXPORT jlong JNICALL Java_com_fenlefen_system_Util_ticks(JNIEnv *env, jclass cls) {
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return (jlong) t.tv_sec * 1000000000 + t.tv_nsec;
}

JNIEXPORT jlong JNICALL Java_com_fenlefen_system_Util_tickrate(JNIEnv *env, jclass cls) {
	return 1000000000;
}

/* $NAME, ${NAME}, $(NAME) and $[NAME] from the C environment, an unset name giving nothing; \x gives x. */
JNIEXPORT jstring JNICALL Java_com_fenlefen_system_Util_envExpand(JNIEnv *env, jclass cls, jstring str) {
	const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
	char *expanded;
	size_t size;
	FILE *out = open_memstream(&expanded, &size);
	for (const char *s = chars; *s; ) {
		if (*s == '\\' && s[1]) {
			fputc(s[1], out);
			s += 2;
		} else if (*s == '$') {
			char close = s[1] == '{' ? '}' : s[1] == '(' ? ')' : s[1] == '[' ? ']' : 0;
			const char *name = s + (close ? 2 : 1), *end = name;
			while (isalnum((unsigned char) *end) || *end == '_')
				end++;
			int len = end - name;
			char key[len + 1];
			memcpy(key, name, len);
			key[len] = 0;
			const char *value = getenv(key);
			if (value) fputs(value, out);
			s = end + (close && *end == close);
		} else {
			fputc(*s++, out);
		}
	}
	fclose(out);
	(*env)->ReleaseStringUTFChars(env, str, chars);
	jstring result = (*env)->NewStringUTF(env, expanded);
	free(expanded);
	return result;
}

static jstring unameField(JNIEnv *env, int release) {
	struct utsname u;
	uname(&u);
	return (*env)->NewStringUTF(env, release ? u.release : u.version);
}

JNIEXPORT jstring JNICALL Java_com_fenlefen_system_Util_platformBuildID(JNIEnv *env, jclass cls) {
	return unameField(env, 0);
}

JNIEXPORT jstring JNICALL Java_com_fenlefen_system_Util_platformVersion(JNIEnv *env, jclass cls) {
	return unameField(env, 1);
}

JNIEXPORT void JNICALL Java_com_fenlefen_system_Util_putenv(JNIEnv *env, jclass cls, jstring name, jstring value) {
	const char *n = (*env)->GetStringUTFChars(env, name, NULL), *v = (*env)->GetStringUTFChars(env, value, NULL);
	setenv(n, v, 1);
	(*env)->ReleaseStringUTFChars(env, name, n);
	(*env)->ReleaseStringUTFChars(env, value, v);
}

static jfieldID cookieField(JNIEnv *env, jobject self) {
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "cookie", "J");
}

/* cookie 0 is the process's standard output, another value a FILE *. */
static FILE *stream(JNIEnv *env, jobject self) {
	jlong cookie = (*env)->GetLongField(env, self, cookieField(env, self));
	return cookie ? (FILE *) (intptr_t) cookie : stdout;
}

/* the stream is unbuffered for its callers, so each write is flushed. */
static void put(JNIEnv *env, jobject self, const char *format, ...) {
	FILE *f = stream(env, self);
	va_list args;
	va_start(args, format);
	vfprintf(f, format, args);
	va_end(args);
	fflush(f);
}

static void putBytes(JNIEnv *env, jobject self, jbyteArray b, jint off, jint len) {
	jbyte *buf = malloc(len > 0 ? len : 1);
	(*env)->GetByteArrayRegion(env, b, off, len, buf);
	if (!(*env)->ExceptionCheck(env)) {
		FILE *f = stream(env, self);
		fwrite(buf, 1, len, f);
		fflush(f);
	}
	free(buf);
}

static void putString(JNIEnv *env, jobject self, jstring s, const char *end) {
	if (s != NULL) {
		jmethodID getBytes = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, s), "getBytes", "(Ljava/lang/String;)[B");
		jbyteArray b = (*env)->CallObjectMethod(env, s, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
		putBytes(env, self, b, 0, (*env)->GetArrayLength(env, b));
	}
	put(env, self, "%s%s", s == NULL ? "null" : "", end);
}

JNIEXPORT void JNICALL Java_com_fenlefen_system_NativeOutputStream_write___3BII(JNIEnv *env, jobject self, jbyteArray b, jint off, jint len) {
	putBytes(env, self, b, off, len);
}

JNIEXPORT void JNICALL Java_com_fenlefen_system_NativeOutputStream_write__I(JNIEnv *env, jobject self, jint b) {
	put(env, self, "%c", (unsigned char) b);
}

#define PRINT(sig, type, format, arg) \
	JNIEXPORT void JNICALL Java_com_fenlefen_system_NativeOutputStream_print__##sig(JNIEnv *env, jobject self, type v) { \
		put(env, self, format, arg); \
	} \
	JNIEXPORT void JNICALL Java_com_fenlefen_system_NativeOutputStream_println__##sig(JNIEnv *env, jobject self, type v) { \
		put(env, self, format "\n", arg); \
	}

PRINT(Z, jboolean, "%s", v ? "true" : "false")
PRINT(I, jint, "%d", (int) v)
PRINT(J, jlong, "%lld", (long long) v)
PRINT(F, jfloat, "%g", (double) v)
PRINT(D, jdouble, "%g", v)

JNIEXPORT void JNICALL Java_com_fenlefen_system_NativeOutputStream_print__C(JNIEnv *env, jobject self, jchar c) {
	putString(env, self, (*env)->NewString(env, &c, 1), "");
}

JNIEXPORT void JNICALL Java_com_fenlefen_system_NativeOutputStream_println__C(JNIEnv *env, jobject self, jchar c) {
	putString(env, self, (*env)->NewString(env, &c, 1), "\n");
}

JNIEXPORT void JNICALL Java_com_fenlefen_system_NativeOutputStream_print__Ljava_lang_String_2(JNIEnv *env, jobject self, jstring s) {
	putString(env, self, s, "");
}

JNIEXPORT void JNICALL Java_com_fenlefen_system_NativeOutputStream_println__Ljava_lang_String_2(JNIEnv *env, jobject self, jstring s) {
	putString(env, self, s, "\n");
}

JNIEXPORT void JNICALL Java_com_fenlefen_system_NativeOutputStream_println__(JNIEnv *env, jobject self) {
	put(env, self, "\n");
}

/* stdout is flushed and stays open; a FILE is closed once and cookie set to 0, so a second call does no harm. */
JNIEXPORT void JNICALL Java_com_fenlefen_system_NativeOutputStream_close(JNIEnv *env, jobject self) {
	jfieldID field = cookieField(env, self);
	jlong cookie = (*env)->GetLongField(env, self, field);
	if (cookie == 0) {
		fflush(stdout);
	} else {
		fclose((FILE *) (intptr_t) cookie);
		(*env)->SetLongField(env, self, field, 0);
	}
}
