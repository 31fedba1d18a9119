/*
 * Stand-in for the OpenVPN binary the app runs (assets/pie_openvpn.<abi>, started as
 * "openvpn --config <file>"). It carries no traffic. It reads the config the app writes, listens
 * on the config's "management <path> unix" socket and speaks OpenVPN's management protocol there
 * (>HOLD, >STATE, >NEED-OK as OpenVPN for Android sends them; the TUN descriptor comes back with
 * "needok 'OPENTUN' ok" as SCM_RIGHTS). It reaches the config's "remote" over TCP ("proto udp"
 * too) and speaks the stand-in server's VPN protocol (stubs/server/.../VpnGateway.java): it sends
 * "HELLO cert|key <base64 of the pkcs12 or secret file>" and reads one line, "PUSH_REPLY,..." or
 * "AUTH_FAILED,<reason>". It logs OpenVPN-like lines on stdout.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <netdb.h>
#include <poll.h>
#include <signal.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <time.h>
#include <unistd.h>

#define MAX_LIST 16

static struct {
    char *file, *mgmt, *dev, *proto, *host, *port, *pkcs12, *secret, *topology;
    char *ifconfig[2];
    char *routes[MAX_LIST][2];
    char *dns[MAX_LIST];
    int nroutes, ndns, pull, persist_tun, retry_max;
} cfg;

static int listen_fd = -1, mgmt = -1, link_fd = -1, tun_fd = -1, recv_fd = -1;
static int held, state_on, link_closed;
static char mbuf[4096], lbuf[8192], need_key[32], answer[64];
static size_t mlen, llen;
static volatile sig_atomic_t got_term;
/* SIGTERM and SIGINT are blocked except while waiting in ppoll, so none is missed between waits */
static sigset_t wait_mask;

static void logmsg(const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    vprintf(fmt, ap);
    va_end(ap);
    putchar('\n');
    fflush(stdout);
}

static void mgmt_printf(const char *fmt, ...)
{
    char line[1024];
    va_list ap;
    if (mgmt < 0)
        return;
    va_start(ap, fmt);
    vsnprintf(line, sizeof(line) - 2, fmt, ap);
    va_end(ap);
    strcat(line, "\r\n");
    send(mgmt, line, strlen(line), MSG_NOSIGNAL);
}

static void state(const char *name, const char *desc, const char *local, const char *remote)
{
    if (state_on)
        mgmt_printf(">STATE:%ld,%s,%s,%s,%s", (long) time(NULL), name, desc, local, remote);
}

static void finish(int code)
{
    if (listen_fd >= 0)
        unlink(cfg.mgmt);
    exit(code);
}

/* A fatal error: logged, told to the management client as >FATAL, then exit. */
static void fatal(const char *msg)
{
    logmsg("%s", msg);
    mgmt_printf(">FATAL:%s", msg);
    logmsg("Exiting due to fatal error");
    finish(1);
}

static void on_signal(int sig)
{
    (void) sig;
    got_term = 1;
}

static void terminate(const char *sig)
{
    state("EXITING", sig, "", "");
    logmsg("%s[hard,] received, process exiting", sig);
    finish(0);
}

/* ------------------------------------------------------------------ config */

static const struct { const char *name; int min, max; } known[] = {
    {"management", 2, 3}, {"management-hold", 0, 0}, {"suppress-timestamps", 0, 0},
    {"script-security", 1, 2}, {"dev", 1, 1}, {"comp-lzo", 0, 1}, {"no-replay", 0, 0},
    {"cipher", 1, 1}, {"verb", 1, 1}, {"proto", 1, 1}, {"connect-retry-max", 1, 1},
    {"remote", 1, 3}, {"secret", 1, 2}, {"ifconfig", 2, 2}, {"route", 1, 4}, {"pkcs12", 1, 1},
    {"ns-cert-type", 1, 1}, {"tls-client", 0, 0}, {"tls-timeout", 1, 1}, {"topology", 1, 1},
    {"pull", 0, 0}, {"persist-tun", 0, 0}, {"persist-key", 0, 0}, {"persist-remote-ip", 0, 0},
    {"nobind", 0, 0}, {"dhcp-option", 1, 2},
};

static void options_error(int line, const char *what)
{
    logmsg("Options error: syntax error in %s:%d: %s", cfg.file, line, what);
    logmsg("Use --help for more information.");
    finish(1);
}

static void add_route(char *net, char *mask)
{
    if (cfg.nroutes < MAX_LIST) {
        cfg.routes[cfg.nroutes][0] = strdup(net);
        cfg.routes[cfg.nroutes++][1] = strdup(mask ? mask : "255.255.255.255");
    }
}

static void add_dns(char *type, char *addr)
{
    if (addr && strcmp(type, "DNS") == 0 && cfg.ndns < MAX_LIST)
        cfg.dns[cfg.ndns++] = strdup(addr);
}

static void read_config(void)
{
    char text[512], *p[8];
    int n, i, line = 0, ok;
    FILE *f = fopen(cfg.file, "r");
    if (f == NULL) {
        logmsg("Options error: In [CMD-LINE]:1: Error opening configuration file: %s", cfg.file);
        finish(1);
    }
    cfg.dev = "tun";
    cfg.proto = "udp";
    cfg.port = "1194";
    cfg.topology = "net30";
    while (fgets(text, sizeof(text), f) != NULL) {
        line++;
        for (n = 0, p[0] = strtok(text, " \t\r\n"); p[n] != NULL && n < 7; p[++n] = strtok(NULL, " \t\r\n"))
            ;
        if (n == 0 || p[0][0] == '#' || p[0][0] == ';')
            continue;
        for (i = 0, ok = 0; i < (int) (sizeof(known) / sizeof(known[0])); i++)
            if (strcmp(p[0], known[i].name) == 0)
                ok = n - 1 >= known[i].min && n - 1 <= known[i].max;
        if (!ok)
            options_error(line, p[0]);
        if (strcmp(p[0], "management") == 0) {
            if (strcmp(p[2], "unix") != 0)
                options_error(line, "management (only unix sockets)");
            cfg.mgmt = strdup(p[1]);
        } else if (strcmp(p[0], "management-hold") == 0) {
            held = 1;
        } else if (strcmp(p[0], "dev") == 0) {
            cfg.dev = strdup(p[1]);
        } else if (strcmp(p[0], "proto") == 0) {
            cfg.proto = strdup(p[1]);
        } else if (strcmp(p[0], "connect-retry-max") == 0) {
            cfg.retry_max = atoi(p[1]);
        } else if (strcmp(p[0], "remote") == 0) {
            cfg.host = strdup(p[1]);
            if (n > 2)
                cfg.port = strdup(p[2]);
        } else if (strcmp(p[0], "secret") == 0) {
            cfg.secret = strdup(p[1]);
        } else if (strcmp(p[0], "pkcs12") == 0) {
            cfg.pkcs12 = strdup(p[1]);
        } else if (strcmp(p[0], "ifconfig") == 0) {
            cfg.ifconfig[0] = strdup(p[1]);
            cfg.ifconfig[1] = strdup(p[2]);
        } else if (strcmp(p[0], "route") == 0) {
            add_route(p[1], n > 2 ? p[2] : NULL);
        } else if (strcmp(p[0], "dhcp-option") == 0) {
            add_dns(p[1], p[2]);
        } else if (strcmp(p[0], "topology") == 0) {
            cfg.topology = strdup(p[1]);
        } else if (strcmp(p[0], "pull") == 0) {
            cfg.pull = 1;
        } else if (strcmp(p[0], "persist-tun") == 0) {
            cfg.persist_tun = 1;
        }
    }
    fclose(f);
    if (cfg.mgmt == NULL)
        options_error(line, "this stand-in needs --management <path> unix");
    if (cfg.host == NULL)
        options_error(line, "--remote is required");
    if ((cfg.pkcs12 == NULL) == (cfg.secret == NULL))
        options_error(line, "one of --pkcs12 or --secret is required");
}

/* ------------------------------------------------------------------ management */

static void mgmt_open(void)
{
    struct sockaddr_un sa;
    memset(&sa, 0, sizeof(sa));
    sa.sun_family = AF_UNIX;
    if (strlen(cfg.mgmt) >= sizeof(sa.sun_path))
        fatal("MANAGEMENT: socket path is too long");
    strcpy(sa.sun_path, cfg.mgmt);
    unlink(cfg.mgmt);
    listen_fd = socket(AF_UNIX, SOCK_STREAM, 0);
    if (bind(listen_fd, (struct sockaddr *) &sa, sizeof(sa)) < 0 || listen(listen_fd, 1) < 0) {
        logmsg("MANAGEMENT: Socket bind failed on unix socket %s: %s", cfg.mgmt, strerror(errno));
        listen_fd = -1;
        fatal("Cannot open management socket");
    }
    logmsg("MANAGEMENT: unix domain socket listening on %s", cfg.mgmt);
}

static void mgmt_accept(void)
{
    mgmt = accept(listen_fd, NULL, NULL);
    if (mgmt < 0)
        return;
    logmsg("MANAGEMENT: Client connected from %s", cfg.mgmt);
    mgmt_printf(">INFO:OpenVPN Management Interface Version 1 -- type 'help' for more info");
    if (held)
        mgmt_printf(">HOLD:Waiting for hold release:0");
}

static void command(char *line)
{
    char key[32], ans[64];
    logmsg("MANAGEMENT: CMD '%s'", line);
    if (strcmp(line, "hold release") == 0) {
        held = 0;
        mgmt_printf("SUCCESS: hold release succeeded");
    } else if (strcmp(line, "state on") == 0 || strcmp(line, "state off") == 0) {
        state_on = line[7] == 'n';
        mgmt_printf("SUCCESS: real-time state notification set to %s", state_on ? "ON" : "OFF");
    } else if (strcmp(line, "signal SIGTERM") == 0) {
        mgmt_printf("SUCCESS: signal SIGTERM thrown");
        terminate("SIGTERM");
    } else if (sscanf(line, "needok '%31[^']' %63s", key, ans) == 2) {
        if (strcmp(key, need_key) != 0) {
            mgmt_printf("ERROR: The 'needok' command is not currently available");
            return;
        }
        strcpy(answer, ans);
        need_key[0] = 0;
        mgmt_printf("SUCCESS: needok command succeeded");
    } else {
        mgmt_printf("ERROR: unknown command, enter 'help' for more options");
    }
}

/* Reads from the management client; a descriptor sent along (SCM_RIGHTS) is kept in recv_fd. */
static void mgmt_read(void)
{
    char cbuf[CMSG_SPACE(sizeof(int))], *nl;
    struct iovec iov = { mbuf + mlen, sizeof(mbuf) - 1 - mlen };
    struct msghdr msg = { 0 };
    struct cmsghdr *c;
    ssize_t r;
    msg.msg_iov = &iov;
    msg.msg_iovlen = 1;
    msg.msg_control = cbuf;
    msg.msg_controllen = sizeof(cbuf);
    r = recvmsg(mgmt, &msg, 0);
    if (r <= 0) {
        logmsg("MANAGEMENT: Client disconnected");
        close(mgmt);
        mgmt = -1;
        state_on = 0;
        mlen = 0;
        return;
    }
    for (c = CMSG_FIRSTHDR(&msg); c != NULL; c = CMSG_NXTHDR(&msg, c)) {
        if (c->cmsg_level == SOL_SOCKET && c->cmsg_type == SCM_RIGHTS) {
            if (recv_fd >= 0)
                close(recv_fd);
            memcpy(&recv_fd, CMSG_DATA(c), sizeof(int));
        }
    }
    mlen += r;
    mbuf[mlen] = 0;
    while ((nl = strchr(mbuf, '\n')) != NULL) {
        *nl = 0;
        if (nl > mbuf && nl[-1] == '\r')
            nl[-1] = 0;
        if (mbuf[0])
            command(mbuf);
        mlen -= nl + 1 - mbuf;
        memmove(mbuf, nl + 1, mlen + 1);
        if (mgmt < 0)
            break;
    }
}

static void link_read(void)
{
    ssize_t r = read(link_fd, lbuf + llen, sizeof(lbuf) - 1 - llen);
    if (r <= 0) {
        link_closed = 1;
        return;
    }
    llen += r;
    lbuf[llen] = 0;
}

/* Waits up to ms (-1: no limit) for the management socket, the link or a signal, and serves it. */
static void pump(int ms)
{
    struct pollfd p[2] = { { mgmt >= 0 ? mgmt : listen_fd, POLLIN, 0 }, { link_fd, POLLIN, 0 } };
    int n = link_fd >= 0 && !link_closed ? 2 : 1;
    struct timespec ts = { ms / 1000, ms % 1000 * 1000000L };
    int r = ppoll(p, n, ms < 0 ? NULL : &ts, &wait_mask);
    if (got_term)
        terminate("SIGTERM");
    if (r <= 0)
        return;
    if (p[0].revents)
        mgmt >= 0 ? mgmt_read() : mgmt_accept();
    if (n == 2 && p[1].revents)
        link_read();
}

/* Asks the management client to confirm key with msg; returns its answer ("ok", "cancel", ...). */
static const char *needok(const char *key, const char *msg)
{
    answer[0] = 0;
    strcpy(need_key, key);
    mgmt_printf(">NEED-OK:Need '%s' confirmation MSG:%s", key, msg);
    while (answer[0] == 0)
        pump(-1);
    return answer;
}

/* ------------------------------------------------------------------ link */

static char *base64_file(const char *path)
{
    static const char abc[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    unsigned char *in = NULL;
    char *out;
    size_t n = 0, cap = 0, i, o = 0;
    size_t r;
    FILE *f = fopen(path, "rb");
    if (f == NULL)
        return NULL;
    do {
        if (n == cap)
            in = realloc(in, cap = cap * 2 + 4096);
        r = fread(in + n, 1, cap - n, f);
        n += r;
    } while (r > 0);
    fclose(f);
    out = malloc(n / 3 * 4 + 5);
    for (i = 0; i < n; i += 3) {
        unsigned v = in[i] << 16 | (i + 1 < n ? in[i + 1] << 8 : 0) | (i + 2 < n ? in[i + 2] : 0);
        out[o++] = abc[v >> 18 & 63];
        out[o++] = abc[v >> 12 & 63];
        out[o++] = i + 1 < n ? abc[v >> 6 & 63] : '=';
        out[o++] = i + 2 < n ? abc[v & 63] : '=';
    }
    out[o] = 0;
    free(in);
    return out;
}

/* Connects to the remote; returns 0 on success, after logging the failure otherwise. */
static int link_connect(char *addr, size_t len)
{
    struct addrinfo hints = { 0 }, *ai;
    int e;
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_STREAM;
    if ((e = getaddrinfo(cfg.host, cfg.port, &hints, &ai)) != 0) {
        logmsg("RESOLVE: Cannot resolve host address: %s:%s (%s)", cfg.host, cfg.port, gai_strerror(e));
        return -1;
    }
    getnameinfo(ai->ai_addr, ai->ai_addrlen, addr, len, NULL, 0, NI_NUMERICHOST);
    logmsg("Attempting to establish TCP connection with [AF_INET]%s:%s", addr, cfg.port);
    state("TCP_CONNECT", "", "", "");
    link_fd = socket(AF_INET, SOCK_STREAM, 0);
    if (connect(link_fd, ai->ai_addr, ai->ai_addrlen) < 0) {
        logmsg("TCP: connect to [AF_INET]%s:%s failed: %s", addr, cfg.port, strerror(errno));
        freeaddrinfo(ai);
        return -1;
    }
    freeaddrinfo(ai);
    logmsg("TCP connection established with [AF_INET]%s:%s", addr, cfg.port);
    logmsg("%s link remote: [AF_INET]%s:%s", strcmp(cfg.proto, "udp") == 0 ? "UDP" : "TCP_CLIENT", addr, cfg.port);
    return 0;
}

/* Sends the credential and waits for the gateway's one-line answer; NULL if the link closed. */
static char *handshake(void)
{
    char *cred = base64_file(cfg.pkcs12 ? cfg.pkcs12 : cfg.secret), *line, *nl;
    if (cred == NULL) {
        logmsg("Cannot open file %s: %s", cfg.pkcs12 ? cfg.pkcs12 : cfg.secret, strerror(errno));
        fatal("Exiting: no credential");
    }
    line = malloc(strlen(cred) + 16);
    sprintf(line, "HELLO %s %s\n", cfg.pkcs12 ? "cert" : "key", cred);
    state("WAIT", "", "", "");
    send(link_fd, line, strlen(line), MSG_NOSIGNAL);
    free(line);
    free(cred);
    llen = 0;
    lbuf[0] = 0;
    while ((nl = strchr(lbuf, '\n')) == NULL && !link_closed)
        pump(-1);
    if (nl == NULL)
        return NULL;
    *nl = 0;
    if (nl > lbuf && nl[-1] == '\r')
        nl[-1] = 0;
    return lbuf;
}

/* Takes ifconfig, route and dhcp-option DNS from a PUSH_REPLY. */
static void apply_push(char *reply)
{
    char *opt, *a[4];
    int n;
    strtok(reply, ",");
    while ((opt = strtok(NULL, ",")) != NULL) {
        char *save;
        for (n = 0, a[0] = strtok_r(opt, " ", &save); a[n] != NULL && n < 3; a[++n] = strtok_r(NULL, " ", &save))
            ;
        if (n == 3 && strcmp(a[0], "ifconfig") == 0) {
            cfg.ifconfig[0] = strdup(a[1]);
            cfg.ifconfig[1] = strdup(a[2]);
        } else if (n >= 2 && strcmp(a[0], "route") == 0) {
            add_route(a[1], n > 2 ? a[2] : NULL);
        } else if (n == 3 && strcmp(a[0], "dhcp-option") == 0) {
            add_dns(a[1], a[2]);
        }
    }
}

/* Hands the settings to the app and opens the TUN device through it. */
static void open_tun(const char *remote)
{
    char msg[256];
    int i;
    if (cfg.ifconfig[0] == NULL)
        fatal("ERROR: no ifconfig given or pushed, cannot configure TUN");
    state("ASSIGN_IP", "", cfg.ifconfig[0], remote);
    snprintf(msg, sizeof(msg), "%s %s 1500 %s", cfg.ifconfig[0], cfg.ifconfig[1], cfg.topology);
    needok("IFCONFIG", msg);
    state("ADD_ROUTES", "", cfg.ifconfig[0], remote);
    for (i = 0; i < cfg.nroutes; i++) {
        snprintf(msg, sizeof(msg), "%s %s", cfg.routes[i][0], cfg.routes[i][1]);
        needok("ROUTE", msg);
    }
    for (i = 0; i < cfg.ndns; i++)
        needok("DNSSERVER", cfg.dns[i]);
    if (cfg.persist_tun)
        needok("PERSIST_TUN_ACTION", cfg.dev);
    if (recv_fd >= 0)
        close(recv_fd);
    recv_fd = -1;
    if (strcmp(needok("OPENTUN", cfg.dev), "ok") != 0 || recv_fd < 0)
        fatal("ERROR: Cannot open TUN");
    tun_fd = recv_fd;
    recv_fd = -1;
    logmsg("TUN/TAP device %s opened (fd %d)", cfg.dev, tun_fd);
}

int main(int argc, char **argv)
{
    struct sigaction sa;
    sigset_t block;
    char remote[64], msg[128], *reply;
    int attempts = 0;

    if (argc != 3 || strcmp(argv[1], "--config") != 0) {
        logmsg("Options error: usage: %s --config <file>", argv[0]);
        return 1;
    }
    cfg.file = argv[2];
    read_config();

    memset(&sa, 0, sizeof(sa));
    sa.sa_handler = on_signal;
    sigaction(SIGTERM, &sa, NULL);
    sigaction(SIGINT, &sa, NULL);
    sigemptyset(&block);
    sigaddset(&block, SIGTERM);
    sigaddset(&block, SIGINT);
    sigprocmask(SIG_BLOCK, &block, &wait_mask);
    sigdelset(&wait_mask, SIGTERM);
    sigdelset(&wait_mask, SIGINT);

    logmsg("OpenVPN stand-in (no tunnel): connects to %s:%s", cfg.host, cfg.port);
    mgmt_open();
    if (held)
        logmsg("Need hold release from management interface, waiting...");
    while (held)
        pump(-1);

    for (;;) {
        const char *why = "connection-reset";
        link_closed = 0;
        reply = link_connect(remote, sizeof(remote)) == 0 ? handshake() : NULL;
        if (reply != NULL && strncmp(reply, "PUSH_REPLY", 10) == 0)
            break;
        if (reply != NULL && strncmp(reply, "AUTH_FAILED,", 12) == 0) {
            const char *reason = reply + 12;
            why = "tls-error";
            state("AUTH", "", "", remote);
            if (strncmp(reason, "certificate ", 12) == 0) {
                logmsg("VERIFY ERROR: depth=0, error=%s", reason);
                logmsg("TLS Error: TLS handshake failed");
            } else if (strcmp(reason, "unknown credential") == 0 && cfg.secret) {
                logmsg("Authenticate/Decrypt packet error: packet HMAC authentication failed");
            } else if (strcmp(reason, "unknown credential") == 0) {
                logmsg("TLS Error: TLS key negotiation failed to occur within 60 seconds (check your network connectivity)");
                logmsg("TLS Error: TLS handshake failed");
            } else {
                logmsg("AUTH: Received control message: %s", reply);
                why = "auth-failure";
            }
        } else if (reply != NULL) {
            logmsg("TLS Error: unexpected answer from %s", remote);
        } else if (link_fd >= 0) {
            logmsg("Connection reset, restarting [0]");
        }
        if (link_fd >= 0)
            close(link_fd);
        link_fd = -1;
        logmsg("SIGUSR1[soft,%s] received, process restarting", why);
        state("RECONNECTING", why, "", "");
        if (cfg.retry_max > 0 && ++attempts >= cfg.retry_max) {
            snprintf(msg, sizeof(msg), "All connections have been connect-retry-max (%d) times unsuccessful, exiting", cfg.retry_max);
            fatal(msg);
        }
        logmsg("Restart pause, 5 second(s)");
        for (time_t end = time(NULL) + 5; time(NULL) < end;)
            pump(1000);
    }

    state("AUTH", "", "", remote);
    state("GET_CONFIG", "", "", remote);
    logmsg("PUSH: Received control message: '%s'", reply);
    if (cfg.pull)
        apply_push(reply);
    open_tun(remote);
    logmsg("Initialization Sequence Completed");
    state("CONNECTED", "SUCCESS", cfg.ifconfig[0], remote);

    while (!link_closed)
        pump(-1);
    fatal("Connection reset by the server, exiting");
    return 1;
}
