/*
 * Stand-in for the native flight engine (library "SeeYou"), which is not served.
 * Every native of com.brividex.seeyou.nproxy.SeeYou hands its work to the static Java method of the
 * same name and signature in com.brividex.seeyou.nproxy.Engine. FindClass, called from within the
 * native call, uses the class loader of SeeYou, so it also finds Engine under Robolectric.
 * A Java exception thrown by Engine stays pending and reaches the caller.
 */
#include <jni.h>

#define F(name) Java_com_brividex_seeyou_nproxy_SeeYou_##name

static jmethodID engine(JNIEnv *env, jclass *c, const char *name, const char *sig)
{
	*c = (*env)->FindClass(env, "com/brividex/seeyou/nproxy/Engine");
	return *c ? (*env)->GetStaticMethodID(env, *c, name, sig) : NULL;
}

/* Kind: Boolean, Int, Long or Object; fail: what to answer when Engine or the method is missing */
#define CALL(Kind, fail, name, sig, ...) \
	jclass c; jmethodID m = engine(env, &c, name, sig); \
	return m ? (*env)->CallStatic##Kind##Method(env, c, m, ##__VA_ARGS__) : fail;
#define CALLV(name, sig, ...) \
	jclass c; jmethodID m = engine(env, &c, name, sig); \
	if (m) (*env)->CallStaticVoidMethod(env, c, m, ##__VA_ARGS__);

JNIEXPORT void JNICALL F(Open)(JNIEnv *env, jclass k, jstring path)
{ CALLV("Open", "(Ljava/lang/String;)V", path) }

JNIEXPORT jboolean JNICALL F(GetMapsSetToSattelite)(JNIEnv *env, jclass k)
{ CALL(Boolean, JNI_FALSE, "GetMapsSetToSattelite", "()Z") }

JNIEXPORT void JNICALL F(DeleteContainers)(JNIEnv *env, jclass k)
{ CALLV("DeleteContainers", "()V") }

JNIEXPORT void JNICALL F(SetAppTerminating)(JNIEnv *env, jclass k, jboolean state)
{ CALLV("SetAppTerminating", "(Z)V", state) }

JNIEXPORT jstring JNICALL F(GetFlightOptimizationGroups)(JNIEnv *env, jclass k)
{ CALL(Object, NULL, "GetFlightOptimizationGroups", "()Ljava/lang/String;") }

JNIEXPORT jstring JNICALL F(GetFlightOptimizations)(JNIEnv *env, jclass k, jboolean selectedOnly)
{ CALL(Object, NULL, "GetFlightOptimizations", "(Z)Ljava/lang/String;", selectedOnly) }

JNIEXPORT jstring JNICALL F(GetFlightOptimization)(JNIEnv *env, jclass k, jstring name, jint othermode)
{ CALL(Object, NULL, "GetFlightOptimization", "(Ljava/lang/String;I)Ljava/lang/String;", name, othermode) }

JNIEXPORT jstring JNICALL F(GetFlightStatistics)(JNIEnv *env, jclass k)
{ CALL(Object, NULL, "GetFlightStatistics", "()Ljava/lang/String;") }

JNIEXPORT jboolean JNICALL F(SetFlightOptimizations)(JNIEnv *env, jclass k, jstring def)
{ CALL(Boolean, JNI_FALSE, "SetFlightOptimizations", "(Ljava/lang/String;)Z", def) }

JNIEXPORT jboolean JNICALL F(FlightOptimizationToTask)(JNIEnv *env, jclass k, jstring infoCPP)
{ CALL(Boolean, JNI_FALSE, "FlightOptimizationToTask", "(Ljava/lang/String;)Z", infoCPP) }

JNIEXPORT jboolean JNICALL F(FlightSetOptimizationIndex)(JNIEnv *env, jclass k, jdouble index)
{ CALL(Boolean, JNI_FALSE, "FlightSetOptimizationIndex", "(D)Z", index) }

JNIEXPORT jstring JNICALL F(GetSettings)(JNIEnv *env, jclass k, jstring type)
{ CALL(Object, NULL, "GetSettings", "(Ljava/lang/String;)Ljava/lang/String;", type) }

JNIEXPORT jlong JNICALL F(GetTileCount)(JNIEnv *env, jclass k)
{ CALL(Long, 0, "GetTileCount", "()J") }

JNIEXPORT jint JNICALL F(SetSettings)(JNIEnv *env, jclass k, jstring type, jstring full_definition)
{ CALL(Int, -1, "SetSettings", "(Ljava/lang/String;Ljava/lang/String;)I", type, full_definition) }

JNIEXPORT void JNICALL F(SaveSettings)(JNIEnv *env, jclass k)
{ CALLV("SaveSettings", "()V") }

JNIEXPORT jstring JNICALL F(ValidateSettings)(JNIEnv *env, jclass k, jstring type, jstring full_definition)
{ CALL(Object, NULL, "ValidateSettings", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", type, full_definition) }
