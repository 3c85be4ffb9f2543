/* Stand-in for the frpc native library behind FrpcBridge: reads serverAddr and serverPort from the
 * TOML config, connects to that frps and holds the connection until nativeStop. nativeStart returns
 * 0 after a stop, 1 when the server can't be reached, 2 when the server closes the connection. */
#include <jni.h>
#include <arpa/inet.h>
#include <netdb.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static volatile int generation;

static int value(const char *config, const char *key, char *out, size_t size) {
    const char *line = config;
    size_t length = strlen(key);
    while (line && *line) {
        while (*line == ' ' || *line == '\t') line++;
        if (strncmp(line, key, length) == 0 && (line[length] == ' ' || line[length] == '=')) {
            const char *start = strchr(line, '=');
            if (!start) return 0;
            start++;
            while (*start == ' ' || *start == '"') start++;
            size_t n = 0;
            while (start[n] && start[n] != '"' && start[n] != '\n' && start[n] != '\r' && n + 1 < size) n++;
            memcpy(out, start, n);
            out[n] = 0;
            return 1;
        }
        line = strchr(line, '\n');
        if (line) line++;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_jaldanix_vtunnel_FrpcBridge_nativeStart(JNIEnv *env, jobject self, jstring text) {
    int started = generation;
    const char *config = (*env)->GetStringUTFChars(env, text, NULL);
    char host[256], port[16];
    int found = value(config, "serverAddr", host, sizeof host) && value(config, "serverPort", port, sizeof port);
    (*env)->ReleaseStringUTFChars(env, text, config);
    if (!found) return 1;
    struct addrinfo hints = {0}, *address;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &address) != 0) return 1;
    int sock = socket(address->ai_family, SOCK_STREAM, 0);
    int connected = sock >= 0 && connect(sock, address->ai_addr, address->ai_addrlen) == 0;
    freeaddrinfo(address);
    if (!connected) {
        if (sock >= 0) close(sock);
        return 1;
    }
    int result = 0;
    char buffer[512];
    while (generation == started) {
        struct pollfd wait = {sock, POLLIN, 0};
        if (poll(&wait, 1, 200) > 0 && read(sock, buffer, sizeof buffer) <= 0) {
            result = 2;
            break;
        }
    }
    close(sock);
    return result;
}

JNIEXPORT void JNICALL Java_com_jaldanix_vtunnel_FrpcBridge_nativeStop(JNIEnv *env, jobject self) {
    __sync_fetch_and_add(&generation, 1);
}
