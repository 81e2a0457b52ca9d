/*
 * Stands in for the device's native tunnel library "jusprog" that VpnServiceJusprog loads: the
 * real one runs the packet engine on the VPN's tun descriptor, which these machines can't do.
 * Each JNI method does the least that lets the Java side run: nativeInit hands out a context,
 * nativeStart arms it, nativeRun blocks until nativeStop and then returns, nativeClear resets it,
 * and the IP cache calls keep only their flag. No packet is read.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>

struct context {
    pthread_mutex_t lock;
    pthread_cond_t stopped_cond;
    int stopped;
};

static int ip_caching = 1;

JNIEXPORT jlong JNICALL Java_ralvivex_android_vpn_VpnServiceJusprog_nativeInit(JNIEnv *env, jobject self, jint sdk) {
    struct context *c = calloc(1, sizeof(struct context));
    pthread_mutex_init(&c->lock, NULL);
    pthread_cond_init(&c->stopped_cond, NULL);
    return (jlong) (intptr_t) c;
}

JNIEXPORT void JNICALL Java_ralvivex_android_vpn_VpnServiceJusprog_nativeStart(JNIEnv *env, jobject self, jlong context) {
    struct context *c = (struct context *) (intptr_t) context;
    pthread_mutex_lock(&c->lock);
    c->stopped = 0;
    pthread_mutex_unlock(&c->lock);
}

JNIEXPORT void JNICALL Java_ralvivex_android_vpn_VpnServiceJusprog_nativeRun(JNIEnv *env, jobject self, jlong context, jint tun, jboolean fwd53) {
    struct context *c = (struct context *) (intptr_t) context;
    pthread_mutex_lock(&c->lock);
    while (!c->stopped)
        pthread_cond_wait(&c->stopped_cond, &c->lock);
    pthread_mutex_unlock(&c->lock);
}

JNIEXPORT void JNICALL Java_ralvivex_android_vpn_VpnServiceJusprog_nativeStop(JNIEnv *env, jobject self, jlong context) {
    struct context *c = (struct context *) (intptr_t) context;
    pthread_mutex_lock(&c->lock);
    c->stopped = 1;
    pthread_cond_broadcast(&c->stopped_cond);
    pthread_mutex_unlock(&c->lock);
}

JNIEXPORT void JNICALL Java_ralvivex_android_vpn_VpnServiceJusprog_nativeClear(JNIEnv *env, jobject self, jlong context) {
    struct context *c = (struct context *) (intptr_t) context;
    pthread_mutex_lock(&c->lock);
    c->stopped = 0;
    pthread_mutex_unlock(&c->lock);
}

JNIEXPORT void JNICALL Java_ralvivex_android_vpn_VpnServiceJusprog_nativeResetIpCache(JNIEnv *env, jclass cls) {
    /* the stand-in caches no addresses, so there is nothing to drop */
}

JNIEXPORT void JNICALL Java_ralvivex_android_vpn_VpnServiceJusprog_nativeSetIpCaching(JNIEnv *env, jclass cls, jboolean val) {
    ip_caching = val;
}
