/*
 * Native helper of the Robolectric shadow ShadowLocalSocket (stand-in for Android's LocalSocket):
 * sends bytes with file descriptors attached (SCM_RIGHTS), which Java's SocketChannel cannot.
 * JNI reads the private descriptor fields of the channel and of each FileDescriptor.
 */
#include <errno.h>
#include <jni.h>
#include <string.h>
#include <sys/socket.h>

#define MAX_FDS 16

JNIEXPORT jint JNICALL
Java_stubs_shadows_ShadowLocalSocket_sendWithFds(JNIEnv *env, jclass cls, jobject channel,
        jbyteArray data, jint off, jint len, jobjectArray fds)
{
    jfieldID channelFd = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, channel), "fdVal", "I");
    jfieldID fdField = (*env)->GetFieldID(env, (*env)->FindClass(env, "java/io/FileDescriptor"), "fd", "I");
    int sock = (*env)->GetIntField(env, channel, channelFd);
    int n = (*env)->GetArrayLength(env, fds), i, ints[MAX_FDS];
    char buf[4096], control[CMSG_SPACE(sizeof(ints))];
    struct iovec iov = { buf, len < (jint) sizeof(buf) ? (size_t) len : sizeof(buf) };
    struct msghdr msg = { 0 };
    struct cmsghdr *c;
    ssize_t sent;

    if (n > MAX_FDS)
        n = MAX_FDS;
    for (i = 0; i < n; i++)
        ints[i] = (*env)->GetIntField(env, (*env)->GetObjectArrayElement(env, fds, i), fdField);
    (*env)->GetByteArrayRegion(env, data, off, iov.iov_len, (jbyte *) buf);
    msg.msg_iov = &iov;
    msg.msg_iovlen = 1;
    if (n > 0) {
        msg.msg_control = control;
        msg.msg_controllen = CMSG_SPACE(n * sizeof(int));
        c = CMSG_FIRSTHDR(&msg);
        c->cmsg_level = SOL_SOCKET;
        c->cmsg_type = SCM_RIGHTS;
        c->cmsg_len = CMSG_LEN(n * sizeof(int));
        memcpy(CMSG_DATA(c), ints, n * sizeof(int));
    }
    do {
        sent = sendmsg(sock, &msg, MSG_NOSIGNAL);
    } while (sent < 0 && errno == EINTR);
    if (sent < 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), strerror(errno));
        return 0;
    }
    return (jint) sent;
}
