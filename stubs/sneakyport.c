/*
 * A stand-in for the game engine's native layer, libsneakyport, which is not rebuilt here. Each of
 * MainActivity's natives writes one line naming the call and its arguments to the report's
 * descriptor from setReport (to stderr while there is none). probe plays the game only so far as to
 * keep the screen on and ask for the keyboard, then returns as a game that ended would.
 */
#include <fcntl.h>
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <unistd.h>

static int report = -1;

static void line(const char *format, ...) {
	char buf[2048];
	va_list args;
	va_start(args, format);
	int n = vsnprintf(buf, sizeof buf - 1, format, args);
	va_end(args);
	if (n < 0) return;
	if (n > (int) sizeof buf - 2) n = sizeof buf - 2;
	buf[n++] = '\n';
	if (write(report >= 0 ? report : 2, buf, n) < 0) perror("sneakyport");
}

/* Writes "call(text)", a line feed in the text written as \n. */
static void lineWithText(JNIEnv *env, const char *call, jstring s) {
	if (!s) { line("%s(null)", call); return; }
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char shown[1024];
	size_t n = 0;
	for (const char *p = c; *p && n < sizeof shown - 2; p++) {
		if (*p == '\n') { shown[n++] = '\\'; shown[n++] = 'n'; }
		else shown[n++] = *p;
	}
	shown[n] = 0;
	line("%s(%s)", call, shown);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_ru_fenrilia_port_MainActivity_##name
#define YES(b) ((b) ? "true" : "false")

NATIVE(void, setReport)(JNIEnv *env, jobject self, jint fd) {
	report = fd;
	// The descriptor may lack append mode, so it is given it: each line lands at the report's end.
	if (fd >= 0) fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_APPEND);
	line("setReport(%d)", fd);
}

NATIVE(void, appPause)(JNIEnv *env, jobject self) { line("appPause()"); }
NATIVE(void, appResume)(JNIEnv *env, jobject self) { line("appResume()"); }
NATIVE(void, setSurface)(JNIEnv *env, jobject self, jobject s) { line("setSurface(%s)", s ? "surface" : "null"); }
NATIVE(void, touch)(JNIEnv *env, jobject self, jint id, jint phase, jfloat x, jfloat y) {
	line("touch(%d, %d, %.1f, %.1f)", id, phase, x, y);
}
NATIVE(void, soundPause)(JNIEnv *env, jobject self, jboolean on) { line("soundPause(%s)", YES(on)); }
NATIVE(jboolean, soundSolo)(JNIEnv *env, jobject self) { line("soundSolo()"); return JNI_TRUE; }
NATIVE(void, setSavesDir)(JNIEnv *env, jobject self, jstring dir) { lineWithText(env, "setSavesDir", dir); }
NATIVE(void, setScreenClass)(JNIEnv *env, jobject self, jint minDp, jfloat xdpi, jfloat ydpi, jint densityDpi) {
	line("setScreenClass(%d, %.1f, %.1f, %d)", minDp, xdpi, ydpi, densityDpi);
}
NATIVE(void, setLocale)(JNIEnv *env, jobject self, jstring tag) { lineWithText(env, "setLocale", tag); }
NATIVE(void, setAssets)(JNIEnv *env, jobject self, jobject assets, jstring bundle) {
	const char *bundleText = (*env)->GetStringUTFChars(env, bundle, NULL);
	line("setAssets(%s, %s)", assets ? "assets" : "null", bundleText);
	(*env)->ReleaseStringUTFChars(env, bundle, bundleText);
}

NATIVE(jstring, probe)(JNIEnv *env, jobject self, jbyteArray image, jstring home, jint w, jint h, jfloat density,
		jstring bundle) {
	const char *homeText = (*env)->GetStringUTFChars(env, home, NULL);
	const char *bundleText = (*env)->GetStringUTFChars(env, bundle, NULL);
	line("probe(image %d bytes, home %s, screen %dx%d, density %.2f, bundle %s)",
			(*env)->GetArrayLength(env, image), homeText, w, h, density, bundleText);
	(*env)->ReleaseStringUTFChars(env, home, homeText);
	(*env)->ReleaseStringUTFChars(env, bundle, bundleText);
	// What the game does as it starts: the screen stays on and the keyboard comes up.
	jclass activity = (*env)->GetObjectClass(env, self);
	(*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, activity, "keepScreenOn", "(Z)V"), JNI_TRUE);
	(*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, activity, "showKeyboard", "(ZLjava/lang/String;)V"),
			JNI_TRUE, (*env)->NewStringUTF(env, ""));
	return NULL;
}

NATIVE(void, imeBackspace)(JNIEnv *env, jobject self) { line("imeBackspace()"); }
NATIVE(void, imeText)(JNIEnv *env, jobject self, jstring text) { lineWithText(env, "imeText", text); }
NATIVE(void, imeDismissed)(JNIEnv *env, jobject self) { line("imeDismissed()"); }
NATIVE(void, imeInit)(JNIEnv *env, jobject self) { line("imeInit()"); }
NATIVE(void, imeFrame)(JNIEnv *env, jobject self, jboolean open, jint coveredPx) {
	line("imeFrame(%s, %d)", YES(open), coveredPx);
}
