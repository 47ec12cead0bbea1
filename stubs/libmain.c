/*
 * Stand-in for the map engine's native library "main". It implements only the external function
 * the Kotlin code declares (GpsService.onNativeGPS): it prints each fix and records the last one
 * with a count, which tests read through stubs.EngineProbe. It renders nothing.
 */
#include <jni.h>
#include <stdio.h>

static double last[5];

JNIEXPORT void JNICALL Java_org_tornevio_map_GpsService_00024Companion_onNativeGPS(
    JNIEnv *env, jobject self, jdouble lat, jdouble lon, jdouble acc, jdouble timeMs) {
    printf("engine: gps %.6f %.6f acc=%.1f t=%.0f\n", lat, lon, acc, timeMs);
    fflush(stdout);
    last[0] = lat; last[1] = lon; last[2] = acc; last[3] = timeMs; last[4] += 1;
}

/* Returns {lat, lon, acc, timeMs, count} of the fixes received so far. */
JNIEXPORT jdoubleArray JNICALL Java_stubs_EngineProbe_lastFix(JNIEnv *env, jclass cls) {
    jdoubleArray out = (*env)->NewDoubleArray(env, 5);
    (*env)->SetDoubleArrayRegion(env, out, 0, 5, last);
    return out;
}
