/*
 * Stand-in for libwahoo-runtime.so, the JNI library behind com.zalvifen.v2ray.vpn.MihomoNativeProcess: it starts
 * and stops the core process.
 *   start(exe, workDir, config, tunFd) / startStandalone(exe, workDir, config): fork + exec
 *     `exe -d workDir -f config` in workDir, stdin from /dev/null, stdout and stderr appended to
 *     workDir/process.log; start() hands the TUN fd on as fd 3 (the config's `tun.file-descriptor: 3`), no other
 *     descriptor of this process is inherited. Returns the child's pid, or -errno when fork fails.
 *   stop(pid): SIGTERM, up to 3 s for the exit, then SIGKILL. Returns 0, or -ESRCH when the process was gone.
 * A detached thread reaps each child, so one that exits leaves no zombie and kill(pid, 0) sees it gone.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <pthread.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/syscall.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

#define CHILD_TUN_FD 3

static void *reap(void *arg) {
    waitpid((pid_t)(long)arg, NULL, 0);
    return NULL;
}

/* Child side after fork: only async-signal-safe calls. */
static void exec_child(char *const argv[], const char *workDir, const char *logPath, int tunFd, int maxFd) {
    if (tunFd >= 0 && tunFd != CHILD_TUN_FD && dup2(tunFd, CHILD_TUN_FD) < 0) _exit(126);
    if (tunFd == CHILD_TUN_FD) fcntl(CHILD_TUN_FD, F_SETFD, 0);
    int in = open("/dev/null", O_RDONLY);
    int log = open(logPath, O_WRONLY | O_CREAT | O_APPEND, 0600);
    if (in < 0 || log < 0 || dup2(in, 0) < 0 || dup2(log, 1) < 0 || dup2(log, 2) < 0) _exit(126);
    int first = tunFd >= 0 ? CHILD_TUN_FD + 1 : CHILD_TUN_FD;
#ifdef SYS_close_range
    if (syscall(SYS_close_range, first, ~0U, 0) != 0)
#endif
        for (int fd = first; fd < maxFd; fd++) close(fd);
    sigset_t all;
    sigemptyset(&all);
    sigprocmask(SIG_SETMASK, &all, NULL);
    struct sigaction dfl = { .sa_handler = SIG_DFL };
    for (int sig = 1; sig < NSIG; sig++) sigaction(sig, &dfl, NULL);
    if (chdir(workDir) != 0) _exit(126);
    execv(argv[0], argv);
    _exit(127);
}

static jint launch(JNIEnv *env, jstring exe, jstring dir, jstring config, int tunFd) {
    const char *e = (*env)->GetStringUTFChars(env, exe, NULL);
    const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
    const char *c = (*env)->GetStringUTFChars(env, config, NULL);
    char logPath[4096];
    snprintf(logPath, sizeof logPath, "%s/process.log", d);
    char *argv[] = { (char *)e, "-d", (char *)d, "-f", (char *)c, NULL };
    int maxFd = (int)sysconf(_SC_OPEN_MAX);
    pid_t pid = fork();
    if (pid == 0) exec_child(argv, d, logPath, tunFd, maxFd);
    int err = errno;
    (*env)->ReleaseStringUTFChars(env, exe, e);
    (*env)->ReleaseStringUTFChars(env, dir, d);
    (*env)->ReleaseStringUTFChars(env, config, c);
    if (pid < 0) return -err;
    pthread_t reaper;
    pthread_attr_t attr;
    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    pthread_create(&reaper, &attr, reap, (void *)(long)pid);
    pthread_attr_destroy(&attr);
    return pid;
}

/* Waits up to `ms` for pid to be gone (reaped); 1 when gone. */
static int wait_gone(pid_t pid, int ms) {
    struct timespec step = { 0, 20 * 1000 * 1000 };
    for (int waited = 0; waited <= ms; waited += 20) {
        if (kill(pid, 0) != 0 && errno == ESRCH) return 1;
        nanosleep(&step, NULL);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zalvifen_v2ray_vpn_MihomoNativeProcess_start(
    JNIEnv *env, jobject self, jstring exe, jstring dir, jstring config, jint tunFd) {
    return launch(env, exe, dir, config, tunFd);
}

JNIEXPORT jint JNICALL Java_com_zalvifen_v2ray_vpn_MihomoNativeProcess_startStandalone(
    JNIEnv *env, jobject self, jstring exe, jstring dir, jstring config) {
    return launch(env, exe, dir, config, -1);
}

JNIEXPORT jint JNICALL Java_com_zalvifen_v2ray_vpn_MihomoNativeProcess_stop(JNIEnv *env, jobject self, jint pid) {
    if (pid <= 0 || kill(pid, SIGTERM) != 0) return -ESRCH;
    if (!wait_gone(pid, 3000)) {
        kill(pid, SIGKILL);
        wait_gone(pid, 1000);
    }
    return 0;
}
