/*
 * Stand-in for the maker's native codec library ("codec"), which is not to be had. It hands the
 * work to Debian's ffmpeg and ffprobe: FFsummoner's run executes ffmpeg with its report written
 * to <dataDir>/log/hypkis.log, and CutFile's calls probe the media with ffprobe and keep a
 * clock-driven play position. No picture is drawn.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <signal.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

extern char **environ;

/* ---------------------------------------------------------------- FFsummoner */

static pthread_mutex_t ff_lock = PTHREAD_MUTEX_INITIALIZER;
static pid_t ff_pid = 0;

/* The running app's data folder, from ActivityThread.currentApplication().getApplicationInfo().dataDir. */
static char *data_dir(JNIEnv *env)
{
    jclass at = (*env)->FindClass(env, "android/app/ActivityThread");
    if (at == NULL)
        return NULL;
    jmethodID cur = (*env)->GetStaticMethodID(env, at, "currentApplication", "()Landroid/app/Application;");
    jobject app = (*env)->CallStaticObjectMethod(env, at, cur);
    if (app == NULL)
        return NULL;
    jmethodID gai = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, app), "getApplicationInfo",
                                        "()Landroid/content/pm/ApplicationInfo;");
    jobject info = (*env)->CallObjectMethod(env, app, gai);
    jfieldID fid = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, info), "dataDir", "Ljava/lang/String;");
    jstring dir = (jstring) (*env)->GetObjectField(env, info, fid);
    if (dir == NULL)
        return NULL;
    const char *c = (*env)->GetStringUTFChars(env, dir, NULL);
    char *res = strdup(c);
    (*env)->ReleaseStringUTFChars(env, dir, c);
    return res;
}

/*
 * FFREPORT=file=<path>: ffmpeg reads the value as an option token (backslash escapes, quotes,
 * ':' separates options) and then expands '%' templates, so those are escaped.
 */
static char *report_env(const char *path)
{
    char *s = malloc(strlen("FFREPORT=file=") + 2 * strlen(path) + 1);
    char *p = s + sprintf(s, "FFREPORT=file=");
    for (; *path; path++) {
        if (*path == '%')
            *p++ = '%';
        else if (strchr(":\\' \t\n\r", *path))
            *p++ = '\\';
        *p++ = *path;
    }
    *p = 0;
    return s;
}

JNIEXPORT jint JNICALL Java_com_garsalor_tc_FFsummoner_summonerRun(JNIEnv *env, jclass cls, jobjectArray argv)
{
    char *dir = data_dir(env);
    if (dir == NULL) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    char *log = malloc(strlen(dir) + sizeof("/log/hypkis.log"));
    sprintf(log, "%s/log", dir);
    mkdir(log, 0777);
    strcat(log, "/hypkis.log");
    char *report = report_env(log);
    free(log);
    free(dir);

    /* The tokens, each without its "||||" suffix. */
    int n = (*env)->GetArrayLength(env, argv);
    char **args = calloc(n + 1, sizeof(char *));
    for (int i = 0; i < n; i++) {
        jstring t = (jstring) (*env)->GetObjectArrayElement(env, argv, i);
        const char *c = (*env)->GetStringUTFChars(env, t, NULL);
        args[i] = strdup(c);
        (*env)->ReleaseStringUTFChars(env, t, c);
        size_t len = strlen(args[i]);
        if (len >= 4 && strcmp(args[i] + len - 4, "||||") == 0)
            args[i][len - 4] = 0;
    }

    /* The environment with FFREPORT set to the report. */
    int e = 0;
    while (environ[e])
        e++;
    char **envp = calloc(e + 2, sizeof(char *));
    int k = 0;
    for (int i = 0; i < e; i++)
        if (strncmp(environ[i], "FFREPORT=", 9) != 0)
            envp[k++] = environ[i];
    envp[k] = report;

    /* No standard input; its console output goes nowhere, as on a phone. */
    posix_spawn_file_actions_t fa;
    posix_spawn_file_actions_init(&fa);
    posix_spawn_file_actions_addopen(&fa, 0, "/dev/null", O_RDONLY, 0);
    posix_spawn_file_actions_addopen(&fa, 1, "/dev/null", O_WRONLY, 0);
    posix_spawn_file_actions_addopen(&fa, 2, "/dev/null", O_WRONLY, 0);

    int rc = -1;
    pid_t pid;
    pthread_mutex_lock(&ff_lock);
    int err = posix_spawnp(&pid, "ffmpeg", &fa, NULL, args, envp);
    if (err == 0)
        ff_pid = pid;
    pthread_mutex_unlock(&ff_lock);

    if (err == 0) {
        /* Wait without reaping, so stop() never signals a pid that was already reused. */
        siginfo_t si;
        while (waitid(P_PID, pid, &si, WEXITED | WNOWAIT) == -1 && errno == EINTR)
            ;
        pthread_mutex_lock(&ff_lock);
        ff_pid = 0;
        pthread_mutex_unlock(&ff_lock);
        int status;
        while (waitpid(pid, &status, 0) == -1 && errno == EINTR)
            ;
        rc = WIFEXITED(status) ? WEXITSTATUS(status) : 128 + WTERMSIG(status);
    }

    posix_spawn_file_actions_destroy(&fa);
    for (int i = 0; i < n; i++)
        free(args[i]);
    free(args);
    free(envp);
    free(report);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_garsalor_tc_FFsummoner_stop(JNIEnv *env, jobject obj)
{
    int res = -1;
    pthread_mutex_lock(&ff_lock);
    /* ffmpeg ends cleanly on SIGTERM, closing the output it has written so far. */
    if (ff_pid > 0)
        res = kill(ff_pid, SIGTERM);
    pthread_mutex_unlock(&ff_lock);
    return res;
}

/* ------------------------------------------------------------------- CutFile */

static double duration;
static int frame_rate, width, height, has_video;
/* Position: base seconds, plus the time since started while playing. Stopped reports -2. */
static double base, started;
static int playing, stopped = 1;

static double now(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static double position(void)
{
    double p = playing ? base + now() - started : base;
    return p > duration ? duration : p;
}

static void run_from(double p)
{
    base = p;
    started = now();
    playing = 1;
    stopped = 0;
}

JNIEXPORT jint JNICALL Java_com_garsalor_tc_CutFile_initialize(JNIEnv *env, jobject obj, jstring path, jint audioMode)
{
    const char *c = (*env)->GetStringUTFChars(env, path, NULL);
    char *file = strdup(c);
    (*env)->ReleaseStringUTFChars(env, path, c);

    duration = 0;
    frame_rate = width = height = has_video = 0;
    base = 0;
    playing = 0;
    stopped = 1;

    /* ffprobe run without a shell, so the path needs no quoting. */
    char *args[] = {"ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                    "format=duration:stream=width,height,avg_frame_rate", "-of", "default=nw=1", "--", file, NULL};
    int fd[2];
    if (pipe(fd) != 0) {
        free(file);
        return -1;
    }
    posix_spawn_file_actions_t fa;
    posix_spawn_file_actions_init(&fa);
    posix_spawn_file_actions_addopen(&fa, 0, "/dev/null", O_RDONLY, 0);
    posix_spawn_file_actions_adddup2(&fa, fd[1], 1);
    posix_spawn_file_actions_addopen(&fa, 2, "/dev/null", O_WRONLY, 0);
    posix_spawn_file_actions_addclose(&fa, fd[0]);
    pid_t pid;
    int err = posix_spawnp(&pid, "ffprobe", &fa, NULL, args, environ);
    posix_spawn_file_actions_destroy(&fa);
    close(fd[1]);
    free(file);
    if (err != 0) {
        close(fd[0]);
        return -1;
    }

    FILE *out = fdopen(fd[0], "r");
    char line[256];
    while (fgets(line, sizeof line, out)) {
        int num, den;
        if (sscanf(line, "width=%d", &width) == 1)
            has_video = 1;
        sscanf(line, "height=%d", &height);
        if (sscanf(line, "avg_frame_rate=%d/%d", &num, &den) == 2 && den > 0)
            frame_rate = (int) ((double) num / den + 0.5);
        sscanf(line, "duration=%lf", &duration);
    }
    fclose(out);
    int status;
    while (waitpid(pid, &status, 0) == -1 && errno == EINTR)
        ;
    return (WIFEXITED(status) && WEXITSTATUS(status) == 0) ? 0 : -1;
}

JNIEXPORT jdouble JNICALL Java_com_garsalor_tc_CutFile_getMediaDuration2(JNIEnv *env, jobject obj)
{
    return duration;
}

JNIEXPORT jlong JNICALL Java_com_garsalor_tc_CutFile_getMediaDuration(JNIEnv *env, jobject obj)
{
    return (jlong) (duration * 1e6);
}

JNIEXPORT jint JNICALL Java_com_garsalor_tc_CutFile_getMediaFrameRate(JNIEnv *env, jobject obj)
{
    return frame_rate;
}

JNIEXPORT jintArray JNICALL Java_com_garsalor_tc_CutFile_getVideoRes(JNIEnv *env, jobject obj)
{
    if (!has_video)
        return NULL;
    jint res[2] = {width, height};
    jintArray arr = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, arr, 0, 2, res);
    return arr;
}

JNIEXPORT jint JNICALL Java_com_garsalor_tc_CutFile_setup(JNIEnv *env, jobject obj, jint w, jint h, jint scale)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_garsalor_tc_CutFile_setSurface(JNIEnv *env, jobject obj, jobject surface)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_garsalor_tc_CutFile_countAndRender(JNIEnv *env, jobject obj)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_garsalor_tc_CutFile_play(JNIEnv *env, jobject obj)
{
    run_from(0);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_garsalor_tc_CutFile_restart(JNIEnv *env, jobject obj)
{
    run_from(0);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_garsalor_tc_CutFile_pause(JNIEnv *env, jobject obj)
{
    base = position();
    playing = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_garsalor_tc_CutFile_play2(JNIEnv *env, jobject obj)
{
    run_from(position());
    return 0;
}

JNIEXPORT jint JNICALL Java_com_garsalor_tc_CutFile_seek(JNIEnv *env, jobject obj, jint seconds)
{
    base = seconds < 0 ? 0 : seconds;
    started = now();
    return 0;
}

JNIEXPORT jint JNICALL Java_com_garsalor_tc_CutFile_stop(JNIEnv *env, jobject obj)
{
    playing = 0;
    stopped = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_garsalor_tc_CutFile_stop2(JNIEnv *env, jobject obj)
{
    playing = 0;
    stopped = 1;
    return 0;
}

JNIEXPORT jdouble JNICALL Java_com_garsalor_tc_CutFile_getMediaProgress(JNIEnv *env, jobject obj)
{
    return stopped ? -2 : position();
}

JNIEXPORT jint JNICALL Java_com_garsalor_tc_CutFile_getCurrentFrame(JNIEnv *env, jobject obj)
{
    return stopped ? -2 : (int) (position() * frame_rate);
}

JNIEXPORT jint JNICALL Java_com_garsalor_tc_CutFile_isFinished(JNIEnv *env, jobject obj)
{
    return !stopped && position() >= duration ? 1 : 0;
}
