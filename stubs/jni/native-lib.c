/*
 * Stand-in for the Node.js mobile runtime that the app embeds (libnative-lib): here
 * startNodeWithArguments runs the machine's own node as a child process with the given arguments,
 * blocks until it exits and returns its exit code. The child is killed when the thread that
 * started it ends, so no node outlives the JVM. The child keeps no descriptor of the JVM beyond
 * 0-2, so a socket that the app closes (the Keystore bridge) is really closed.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <signal.h>
#include <stdlib.h>
#include <string.h>
#include <sys/prctl.h>
#include <sys/wait.h>
#include <unistd.h>

JNIEXPORT jobject JNICALL
Java_it_melrizo_pem_MainActivity_startNodeWithArguments(JNIEnv *env, jobject attivita,
                                                        jobjectArray argomenti) {
    jsize n = (*env)->GetArrayLength(env, argomenti);
    char **argv = calloc(n + 1, sizeof(char *));
    for (jsize i = 0; i < n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, argomenti, i);
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        argv[i] = strdup(c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }

    pid_t genitore = getpid();
    pid_t figlio = fork();
    if (figlio == 0) {
        prctl(PR_SET_PDEATHSIG, SIGKILL);
        if (getppid() != genitore) _exit(127);
        close_range(3, ~0U, 0);
        execvp(argv[0], argv);
        _exit(127);
    }
    int stato = 0, codice = -1;
    if (figlio > 0) {
        while (waitpid(figlio, &stato, 0) < 0 && errno == EINTR) {}
        codice = WIFEXITED(stato) ? WEXITSTATUS(stato) : 128 + WTERMSIG(stato);
    }
    for (jsize i = 0; i < n; i++) free(argv[i]);
    free(argv);

    jclass integer = (*env)->FindClass(env, "java/lang/Integer");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, integer, "valueOf", "(I)Ljava/lang/Integer;");
    return (*env)->CallStaticObjectMethod(env, integer, valueOf, codice);
}

/* Os.setenv under Robolectric (stubs/java/it/melrizo/pem/ShadowOs.java) */
JNIEXPORT void JNICALL
Java_it_melrizo_pem_ShadowOs_setenv(JNIEnv *env, jclass classe, jstring nome, jstring valore,
                                    jboolean sovrascrivi) {
    const char *n = (*env)->GetStringUTFChars(env, nome, NULL);
    const char *v = (*env)->GetStringUTFChars(env, valore, NULL);
    setenv(n, v, sovrascrivi);
    (*env)->ReleaseStringUTFChars(env, valore, v);
    (*env)->ReleaseStringUTFChars(env, nome, n);
}
