/*
 * Stand-in for the game's native patch library, which can't be had here: VersionTool.patch
 * (old, new, patch) hands the work on to Debian's bspatch (package bsdiff) and waits for it.
 * bspatch can't write over the file it reads, and VersionTool patches in place (old == new),
 * so it writes beside the new file and the result is renamed over it.
 */
#include <jni.h>
#include <spawn.h>
#include <stdio.h>
#include <sys/wait.h>

extern char **environ;

JNIEXPORT void JNICALL Java_com_sh_utils_VersionTool_patch(JNIEnv *env, jobject self,
        jstring oldPath, jstring newPath, jstring patchPath) {
    const char *oldFile = (*env)->GetStringUTFChars(env, oldPath, NULL);
    const char *newFile = (*env)->GetStringUTFChars(env, newPath, NULL);
    const char *patchFile = (*env)->GetStringUTFChars(env, patchPath, NULL);
    char tmpFile[4096];
    snprintf(tmpFile, sizeof tmpFile, "%s.bspatch", newFile);
    char *argv[] = {"bspatch", (char *) oldFile, tmpFile, (char *) patchFile, NULL};
    pid_t pid;
    int status;
    if (posix_spawnp(&pid, "bspatch", NULL, NULL, argv, environ) == 0
            && waitpid(pid, &status, 0) == pid && WIFEXITED(status) && WEXITSTATUS(status) == 0) {
        rename(tmpFile, newFile);
    } else {
        remove(tmpFile);
    }
    (*env)->ReleaseStringUTFChars(env, oldPath, oldFile);
    (*env)->ReleaseStringUTFChars(env, newPath, newFile);
    (*env)->ReleaseStringUTFChars(env, patchPath, patchFile);
}
