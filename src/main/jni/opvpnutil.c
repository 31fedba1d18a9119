/*
 * libopvpnutil: the native half of sim.hidevpn.connection.openvpn.NativeUtils.
 */
#include <jni.h>
#include <unistd.h>

#if defined(__aarch64__)
#define NATIVE_API "arm64-v8a"
#elif defined(__x86_64__)
#define NATIVE_API "x86_64"
#elif defined(__arm__)
#define NATIVE_API "armeabi-v7a"
#elif defined(__i386__)
#define NATIVE_API "x86"
#else
#error "unknown target ABI"
#endif

/* Closes this process's copy of a descriptor received over the management socket. */
JNIEXPORT void JNICALL
Java_sim_hidevpn_connection_openvpn_NativeUtils_jniclose(JNIEnv *env, jclass cls, jint fd)
{
    close(fd);
}

/* The ABI this library was built for, which names the OpenVPN asset to run. */
JNIEXPORT jstring JNICALL
Java_sim_hidevpn_connection_openvpn_NativeUtils_getNativeAPI(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, NATIVE_API);
}
