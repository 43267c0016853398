/*
 * Stand-in for the Node.js runtime library that the app bundles for Android (libnode.so).
 * On a device, AnaKasaNode.start runs Node inside the app's process. Here it runs this machine's
 * `node` with the same argv as a child process, waits for it and returns its exit code.
 * The child ends with the thread that started it and writes nothing into the caller's stdout.
 */
#include <fcntl.h>
#include <jni.h>
#include <signal.h>
#include <stdlib.h>
#include <string.h>
#include <sys/prctl.h>
#include <sys/wait.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Java_com_braralin_pos_AnaKasaNode_start(JNIEnv *env, jobject self, jobjectArray args) {
    jsize argc = (*env)->GetArrayLength(env, args);
    char **argv = calloc(argc + 1, sizeof(char *));
    for (jsize i = 0; i < argc; i++) {
        jstring arg = (*env)->GetObjectArrayElement(env, args, i);
        const char *chars = (*env)->GetStringUTFChars(env, arg, NULL);
        argv[i] = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, arg, chars);
    }

    pid_t pid = fork();
    if (pid == 0) {
        prctl(PR_SET_PDEATHSIG, SIGKILL);
        int quiet = open("/dev/null", O_RDWR);
        dup2(quiet, STDIN_FILENO);
        dup2(quiet, STDOUT_FILENO);
        dup2(quiet, STDERR_FILENO);
        execvp("node", argv);
        _exit(127);
    }

    int status = -1;
    if (pid > 0) waitpid(pid, &status, 0);
    for (jsize i = 0; i < argc; i++) free(argv[i]);
    free(argv);
    if (pid < 0) return -1;
    return WIFEXITED(status) ? WEXITSTATUS(status) : 128 + WTERMSIG(status);
}
