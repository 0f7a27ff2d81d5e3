/*
 * Stand-in for the maker's libssudp link layer: the natives that ssudp.SSUDPClient declares, written from the Java
 * callers and the wire protocol in README.md (the maker's library can't be had). It talks to the dashcam stand-in over real
 * sockets: TCP host:8000 for the stream link (56-byte hello, 8-byte reply, then raw [type][len:3 LE][payload] frames
 * passed through untouched), the client's own UDP socket for channel datagrams and 0xEE event datagrams, and UDP
 * port 8000 for discovery. All integers on the wire are little-endian.
 * The decoder/player/renderer natives of the same library live in ssudp_media.c.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <arpa/inet.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define FN(name) Java_www_glinkwin_com_glink_ssudp_SSUDPClient_##name
#define MAXCLIENTS 64
#define MAXDISC 16
#define EVQ 32
#define LINK_PORT 8000
#define CONNECT_MS 3000
#define UDP_WAIT_MS 200

/* One TCP link; freed (and its fd closed) when the last user lets go, so a blocked recv never sees a reused fd. */
typedef struct {
	int fd;
	int refs;
} conn_t;

typedef struct {
	pthread_mutex_t mu;      /* guards every field below */
	pthread_mutex_t send_mu; /* one sender at a time on the stream */
	int refs;                /* table slot + natives running on it; guarded by tab_mu */
	int dead;                /* ssudpClose was called */
	int udp, udp_port;       /* channel socket */
	char host[256];
	unsigned char cid[16], pwd[32], uuid[16];
	int self_ip, route_ip, route_gw, route_mask;
	conn_t *conn;            /* the link, NULL when none */
	unsigned gen;            /* bumped by disconnect/reset/close: a connect in flight is then dropped */
	long up;                 /* monotonic second the link came up */
	int video;               /* the last event handed out was 0x0103 */
	unsigned char ev[EVQ][8];
	int evhead, evcount;
} client_t;

typedef struct {
	int used, fd, users, freed;
} disc_t;

static pthread_mutex_t tab_mu = PTHREAD_MUTEX_INITIALIZER;
static client_t *tab[MAXCLIENTS + 1];
static disc_t disc[MAXDISC + 1];

/* ---------- helpers ---------- */

static long now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000L + ts.tv_nsec / 1000000L;
}

static void put_le32(unsigned char *p, int v)
{
	p[0] = (unsigned char)v; p[1] = (unsigned char)(v >> 8);
	p[2] = (unsigned char)(v >> 16); p[3] = (unsigned char)(v >> 24);
}

static int get_le32(const unsigned char *p)
{
	return (int)((unsigned)p[0] | (unsigned)p[1] << 8 | (unsigned)p[2] << 16 | (unsigned)p[3] << 24);
}

/* DhcpInfo order (first octet in the low byte) -> in_addr */
static struct in_addr dhcp_addr(int v)
{
	struct in_addr a;
	unsigned u = (unsigned)v;
	a.s_addr = htonl((u & 0xff) << 24 | ((u >> 8) & 0xff) << 16 | ((u >> 16) & 0xff) << 8 | (u >> 24));
	return a;
}

static client_t *client_get(jint g)
{
	client_t *c = NULL;
	pthread_mutex_lock(&tab_mu);
	if (g >= 1 && g <= MAXCLIENTS && tab[g] != NULL) {
		c = tab[g];
		c->refs++;
	}
	pthread_mutex_unlock(&tab_mu);
	return c;
}

static void client_put(client_t *c)
{
	int last;
	pthread_mutex_lock(&tab_mu);
	last = (--c->refs == 0);
	pthread_mutex_unlock(&tab_mu);
	if (last) {
		close(c->udp);
		pthread_mutex_destroy(&c->mu);
		pthread_mutex_destroy(&c->send_mu);
		free(c);
	}
}

/* with c->mu held */
static void conn_unref(conn_t *k)
{
	if (--k->refs == 0) {
		close(k->fd);
		free(k);
	}
}

/* with c->mu held */
static void push_event(client_t *c, int status, int major)
{
	int i;
	if (c->evcount == EVQ) { /* full: drop the oldest */
		c->evhead = (c->evhead + 1) % EVQ;
		c->evcount--;
	}
	i = (c->evhead + c->evcount) % EVQ;
	put_le32(c->ev[i], status);
	put_le32(c->ev[i] + 4, major);
	c->evcount++;
}

/* with c->mu held: end the link; one lost without our doing is reported as (1,0) offline */
static void drop_link(client_t *c, int by_us)
{
	if (c->conn == NULL)
		return;
	shutdown(c->conn->fd, SHUT_RDWR); /* wakes a blocked recv/send */
	conn_unref(c->conn);
	c->conn = NULL;
	c->video = 0;
	if (!by_us)
		push_event(c, 1, 0);
}

/* takes a reference on the current link, or returns NULL */
static conn_t *link_get(client_t *c)
{
	conn_t *k;
	pthread_mutex_lock(&c->mu);
	k = c->conn;
	if (k != NULL)
		k->refs++;
	pthread_mutex_unlock(&c->mu);
	return k;
}

/* lets go of a link reference; failed = the socket broke under this call */
static void link_put(client_t *c, conn_t *k, int failed)
{
	pthread_mutex_lock(&c->mu);
	if (failed && c->conn == k)
		drop_link(c, 0);
	conn_unref(k);
	pthread_mutex_unlock(&c->mu);
}

/* TCP connect with a timeout; returns the fd or -1 */
static int tcp_open(const char *host, int port, int ms)
{
	struct addrinfo hints, *res = NULL;
	struct pollfd p;
	char sport[8];
	int fd, err = 0, one = 1;
	socklen_t len = sizeof(err);
	struct timeval tv = { 5, 0 };

	memset(&hints, 0, sizeof(hints));
	hints.ai_family = AF_INET;
	hints.ai_socktype = SOCK_STREAM;
	snprintf(sport, sizeof(sport), "%d", port);
	if (getaddrinfo(host, sport, &hints, &res) != 0 || res == NULL)
		return -1;
	fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0);
	if (fd < 0) {
		freeaddrinfo(res);
		return -1;
	}
	fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
	if (connect(fd, res->ai_addr, res->ai_addrlen) != 0) {
		if (errno != EINPROGRESS)
			err = errno;
		else {
			p.fd = fd;
			p.events = POLLOUT;
			if (poll(&p, 1, ms) != 1 || getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) != 0)
				err = err ? err : ETIMEDOUT;
		}
	}
	freeaddrinfo(res);
	if (err != 0) {
		close(fd);
		return -1;
	}
	fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) & ~O_NONBLOCK);
	setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof(one));
	setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof(tv)); /* a stuck peer fails the send instead of hanging */
	return fd;
}

static int send_all(int fd, const unsigned char *p, int len)
{
	while (len > 0) {
		ssize_t n = send(fd, p, (size_t)len, MSG_NOSIGNAL);
		if (n < 0 && errno == EINTR)
			continue;
		if (n <= 0)
			return -1;
		p += n;
		len -= (int)n;
	}
	return 0;
}

/* reads exactly len bytes before the deadline; 0 or -1 */
static int recv_exact(int fd, unsigned char *p, int len, long deadline)
{
	struct pollfd pf;
	while (len > 0) {
		long left = deadline - now_ms();
		ssize_t n;
		pf.fd = fd;
		pf.events = POLLIN;
		if (left <= 0 || poll(&pf, 1, (int)left) != 1)
			return -1;
		n = recv(fd, p, (size_t)len, 0);
		if (n < 0 && errno == EINTR)
			continue;
		if (n <= 0)
			return -1;
		p += n;
		len -= (int)n;
	}
	return 0;
}

/* copies a Java String field as UTF-8 into dst (zero padded); returns 0 when the field is absent or null */
static int read_str(JNIEnv *env, jobject cfg, const char *name, char *dst, size_t size)
{
	jclass cls = (*env)->GetObjectClass(env, cfg);
	jfieldID f = (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;");
	jstring s;
	const char *u;

	memset(dst, 0, size);
	if (f == NULL) {
		(*env)->ExceptionClear(env);
		return 0;
	}
	s = (jstring)(*env)->GetObjectField(env, cfg, f);
	if (s == NULL || (u = (*env)->GetStringUTFChars(env, s, NULL)) == NULL)
		return 0;
	strncpy(dst, u, size - 1);
	(*env)->ReleaseStringUTFChars(env, s, u);
	return 1;
}

/* copies up to size bytes of a Java byte[] into dst, zero padded */
static void read_bytes(JNIEnv *env, jbyteArray a, unsigned char *dst, int size)
{
	int n = 0;
	memset(dst, 0, (size_t)size);
	if (a != NULL) {
		n = (*env)->GetArrayLength(env, a);
		(*env)->GetByteArrayRegion(env, a, 0, n < size ? n : size, (jbyte *)dst);
	}
}

/* ---------- client ---------- */

JNIEXPORT jint JNICALL FN(ssudpHelp)(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jint JNICALL FN(ssudpNewClient)(JNIEnv *env, jobject self, jobject cfg)
{
	client_t *c;
	char tmp[64];
	struct sockaddr_in sa;
	socklen_t len = sizeof(sa);
	jfieldID f;
	int g;

	if (cfg == NULL || (c = calloc(1, sizeof(*c))) == NULL)
		return 0;
	read_str(env, cfg, "strcid", tmp, sizeof(tmp));
	memcpy(c->cid, tmp, sizeof(c->cid));
	read_str(env, cfg, "strpwd", tmp, sizeof(tmp));
	memcpy(c->pwd, tmp, sizeof(c->pwd));
	read_str(env, cfg, "struuid", tmp, sizeof(tmp));
	memcpy(c->uuid, tmp, sizeof(c->uuid));
	if (!read_str(env, cfg, "host", c->host, sizeof(c->host)) || c->host[0] == 0)
		strcpy(c->host, "192.168.8.1");
	f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, cfg), "self_addr_ip", "I");
	if (f != NULL)
		c->self_ip = (*env)->GetIntField(env, cfg, f);
	else
		(*env)->ExceptionClear(env);

	memset(&sa, 0, sizeof(sa));
	sa.sin_family = AF_INET;
	sa.sin_addr.s_addr = htonl(INADDR_ANY);
	c->udp = socket(AF_INET, SOCK_DGRAM | SOCK_CLOEXEC, 0);
	if (c->udp < 0 || bind(c->udp, (struct sockaddr *)&sa, sizeof(sa)) != 0
			|| getsockname(c->udp, (struct sockaddr *)&sa, &len) != 0) {
		if (c->udp >= 0)
			close(c->udp);
		free(c);
		return 0;
	}
	c->udp_port = ntohs(sa.sin_port);
	pthread_mutex_init(&c->mu, NULL);
	pthread_mutex_init(&c->send_mu, NULL);
	c->refs = 1;

	/* handles go round, so a thread still holding a freed handle does not reach a new client */
	static int last;
	int i;
	pthread_mutex_lock(&tab_mu);
	for (i = 1, g = MAXCLIENTS + 1; i <= MAXCLIENTS; i++) {
		int h = (last + i - 1) % MAXCLIENTS + 1;
		if (tab[h] == NULL) {
			tab[h] = c;
			g = last = h;
			break;
		}
	}
	pthread_mutex_unlock(&tab_mu);
	if (g > MAXCLIENTS) {
		client_put(c);
		return 0;
	}
	return g;
}

JNIEXPORT jint JNICALL FN(ssudpClose)(JNIEnv *env, jobject self, jint g)
{
	client_t *c = NULL;
	pthread_mutex_lock(&tab_mu);
	if (g >= 1 && g <= MAXCLIENTS) {
		c = tab[g];
		tab[g] = NULL;
	}
	pthread_mutex_unlock(&tab_mu);
	if (c == NULL)
		return -1;
	pthread_mutex_lock(&c->mu);
	c->dead = 1;
	c->gen++;
	drop_link(c, 1);
	pthread_mutex_unlock(&c->mu);
	client_put(c); /* the UDP socket closes once a running ssudpUdpRecv (<= 200 ms) is done with it */
	return 0;
}

JNIEXPORT jint JNICALL FN(ssudpSetRoute)(JNIEnv *env, jobject self, jint g, jint ip, jint gw, jint mask)
{
	client_t *c = client_get(g);
	if (c == NULL)
		return -1;
	pthread_mutex_lock(&c->mu);
	c->route_ip = ip;
	c->route_gw = gw;
	c->route_mask = mask;
	pthread_mutex_unlock(&c->mu);
	client_put(c);
	return 0;
}

JNIEXPORT jint JNICALL FN(ssudpClientReConfig)(JNIEnv *env, jobject self, jint g, jbyteArray cid, jbyteArray pwd)
{
	client_t *c = client_get(g);
	if (c == NULL)
		return -1;
	pthread_mutex_lock(&c->mu);
	read_bytes(env, cid, c->cid, sizeof(c->cid));
	read_bytes(env, pwd, c->pwd, sizeof(c->pwd));
	pthread_mutex_unlock(&c->mu);
	client_put(c);
	return 0;
}

JNIEXPORT jint JNICALL FN(ssudpConnect)(JNIEnv *env, jobject self, jint g)
{
	client_t *c = client_get(g);
	unsigned char hello[56], reply[8];
	char host[256];
	unsigned gen;
	int fd, status = 1, major = 0, ret = 0;

	if (c == NULL)
		return 0;
	pthread_mutex_lock(&c->mu);
	drop_link(c, 1); /* one link per client */
	memcpy(hello, "SSUD", 4);
	memcpy(hello + 4, c->cid, 16);
	memcpy(hello + 20, c->pwd, 32);
	put_le32(hello + 52, c->udp_port);
	memcpy(host, c->host, sizeof(host));
	gen = c->gen;
	pthread_mutex_unlock(&c->mu);

	fd = tcp_open(host, LINK_PORT, CONNECT_MS);
	if (fd >= 0 && (send_all(fd, hello, sizeof(hello)) != 0
			|| recv_exact(fd, reply, sizeof(reply), now_ms() + CONNECT_MS) != 0)) {
		close(fd);
		fd = -1;
	}
	if (fd >= 0) {
		status = get_le32(reply);
		major = get_le32(reply + 4);
	}

	pthread_mutex_lock(&c->mu);
	if (c->dead || c->gen != gen) {
		/* reset, disconnected or closed meanwhile: drop this attempt quietly, the caller reconnects */
	} else {
		push_event(c, status, major); /* the dashcam's reply as-is, or (1,0) offline */
		drop_link(c, 1); /* a second connect on the same client replaces the first link */
		if (fd >= 0 && status == 1 && major == 1 && (c->conn = calloc(1, sizeof(conn_t))) != NULL) {
			c->conn->fd = fd;
			c->conn->refs = 1;
			c->up = now_ms() / 1000;
			c->video = 0;
			fd = -1;
			ret = g;
		}
	}
	pthread_mutex_unlock(&c->mu);
	if (fd >= 0)
		close(fd);
	client_put(c);
	return ret;
}

static jint reset(jint g)
{
	client_t *c = client_get(g);
	if (c == NULL)
		return -1;
	pthread_mutex_lock(&c->mu);
	c->gen++;
	drop_link(c, 1);
	pthread_mutex_unlock(&c->mu);
	client_put(c);
	return 0;
}

JNIEXPORT jint JNICALL FN(ssudpDisconnect)(JNIEnv *env, jobject self, jint link)
{
	return reset(link);
}

JNIEXPORT jint JNICALL FN(ssudpConnectReset)(JNIEnv *env, jobject self, jint g)
{
	return reset(g);
}

JNIEXPORT jint JNICALL FN(ssudpSend)(JNIEnv *env, jobject self, jint link, jbyteArray buf, jint len, jint flags)
{
	client_t *c;
	conn_t *k;
	unsigned char *p;
	int bad;

	if (buf == NULL || len < 0 || len > (*env)->GetArrayLength(env, buf) || (c = client_get(link)) == NULL)
		return -1;
	if ((k = link_get(c)) == NULL || (p = malloc(len ? (size_t)len : 1)) == NULL) {
		if (k != NULL)
			link_put(c, k, 0);
		client_put(c);
		return -1;
	}
	(*env)->GetByteArrayRegion(env, buf, 0, len, (jbyte *)p);
	pthread_mutex_lock(&c->send_mu);
	bad = send_all(k->fd, p, len);
	pthread_mutex_unlock(&c->send_mu);
	free(p);
	link_put(c, k, bad); /* a failed or partial send breaks the frame stream: the link is lost */
	client_put(c);
	return bad ? -1 : len;
}

JNIEXPORT jint JNICALL FN(ssudpRecv)(JNIEnv *env, jobject self, jint link, jbyteArray buf, jint off, jint len,
		jint flags)
{
	client_t *c;
	conn_t *k;
	unsigned char *p;
	ssize_t n;

	if (buf == NULL || off < 0 || len <= 0 || off > (*env)->GetArrayLength(env, buf) - len
			|| (c = client_get(link)) == NULL)
		return -1;
	if (len > 65536)
		len = 65536; /* one recv() returns at most what is there anyway */
	if ((k = link_get(c)) == NULL || (p = malloc((size_t)len)) == NULL) {
		if (k != NULL)
			link_put(c, k, 0);
		client_put(c);
		return -1;
	}
	do
		n = recv(k->fd, p, (size_t)len, 0);
	while (n < 0 && errno == EINTR);
	if (n > 0)
		(*env)->SetByteArrayRegion(env, buf, off, (jsize)n, (jbyte *)p);
	free(p);
	link_put(c, k, n <= 0); /* EOF/error: lost, unless we ended it ourselves (then c->conn != k) */
	client_put(c);
	return n > 0 ? (jint)n : -1;
}

JNIEXPORT jint JNICALL FN(ssudpUdpRecv)(JNIEnv *env, jobject self, jint g, jbyteArray buf, jint length, jint flags)
{
	client_t *c = client_get(g);
	unsigned char p[4096];
	long deadline = now_ms() + UDP_WAIT_MS, left;
	struct pollfd pf;
	ssize_t n;
	jint ret = 0;

	if (c == NULL)
		return 0;
	if (buf == NULL || length < 0)
		length = 0;
	else if (length > (*env)->GetArrayLength(env, buf))
		length = (*env)->GetArrayLength(env, buf);
	while ((left = deadline - now_ms()) > 0) {
		pf.fd = c->udp;
		pf.events = POLLIN;
		if (poll(&pf, 1, (int)left) != 1)
			continue; /* timeout (the loop ends) or EINTR */
		n = recv(c->udp, p, sizeof(p), MSG_DONTWAIT);
		if (n <= 0)
			continue;
		if (p[0] == 0xEE) { /* event datagram: 13-byte header, then status int32, major int32 */
			if (n >= 21) {
				pthread_mutex_lock(&c->mu);
				push_event(c, get_le32(p + 13), get_le32(p + 17));
				pthread_mutex_unlock(&c->mu);
			}
			continue;
		}
		ret = (jint)(n < length ? n : length);
		(*env)->SetByteArrayRegion(env, buf, 0, ret, (jbyte *)p);
		break;
	}
	client_put(c);
	return ret;
}

JNIEXPORT jint JNICALL FN(ssudpGetEvent)(JNIEnv *env, jobject self, jint g, jbyteArray buf, jint length, jint flags)
{
	client_t *c;
	unsigned char ev[8];
	int got = 0;

	if (buf == NULL || length < 8 || (*env)->GetArrayLength(env, buf) < 8 || (c = client_get(g)) == NULL)
		return 0;
	pthread_mutex_lock(&c->mu);
	if (c->evcount > 0) {
		memcpy(ev, c->ev[c->evhead], 8);
		c->evhead = (c->evhead + 1) % EVQ;
		c->evcount--;
		c->video = get_le32(ev) == 0x0103;
		got = 1;
	}
	pthread_mutex_unlock(&c->mu);
	client_put(c);
	if (!got)
		return 0;
	(*env)->SetByteArrayRegion(env, buf, 0, 8, (jbyte *)ev);
	return 8;
}

JNIEXPORT jint JNICALL FN(ssudpGetLinkMode)(JNIEnv *env, jobject self, jint g)
{
	return 0;
}

/* what 0: link status (0 none, 2 linked, 9 video on); what 1: seconds since the link came up */
static jint link_info(jint g, int what)
{
	client_t *c = client_get(g);
	int v = 0;
	if (c == NULL)
		return 0;
	pthread_mutex_lock(&c->mu);
	if (c->conn != NULL)
		v = what == 0 ? (c->video ? 9 : 2) : (int)(now_ms() / 1000 - c->up);
	pthread_mutex_unlock(&c->mu);
	client_put(c);
	return v;
}

JNIEXPORT jint JNICALL FN(ssudpGetLinkSts)(JNIEnv *env, jobject self, jint g)
{
	return link_info(g, 0);
}

JNIEXPORT jint JNICALL FN(ssudpGetLoginDate)(JNIEnv *env, jobject self, jint g)
{
	return link_info(g, 1);
}

/* ---------- discovery ---------- */

static int disc_get(jint h)
{
	int fd = -1;
	pthread_mutex_lock(&tab_mu);
	if (h >= 1 && h <= MAXDISC && disc[h].used && !disc[h].freed) {
		disc[h].users++;
		fd = disc[h].fd;
	}
	pthread_mutex_unlock(&tab_mu);
	return fd;
}

/* with tab_mu held */
static void disc_release(jint h)
{
	if (disc[h].freed && disc[h].users == 0) {
		close(disc[h].fd);
		memset(&disc[h], 0, sizeof(disc[h]));
	}
}

static void disc_put(jint h)
{
	pthread_mutex_lock(&tab_mu);
	disc[h].users--;
	disc_release(h);
	pthread_mutex_unlock(&tab_mu);
}

JNIEXPORT jint JNICALL FN(ssudpDiscoverInit)(JNIEnv *env, jclass cls)
{
	int one = 1, h;
	int fd = socket(AF_INET, SOCK_DGRAM | SOCK_CLOEXEC, 0);
	if (fd < 0)
		return -1;
	setsockopt(fd, SOL_SOCKET, SO_BROADCAST, &one, sizeof(one));
	pthread_mutex_lock(&tab_mu);
	for (h = 1; h <= MAXDISC && disc[h].used; h++)
		;
	if (h <= MAXDISC) {
		disc[h].used = 1;
		disc[h].fd = fd;
	}
	pthread_mutex_unlock(&tab_mu);
	if (h > MAXDISC) {
		close(fd);
		return -1;
	}
	return h;
}

JNIEXPORT jint JNICALL FN(ssudpDiscoverFree)(JNIEnv *env, jclass cls, jint h)
{
	int ret = -1;
	pthread_mutex_lock(&tab_mu);
	if (h >= 1 && h <= MAXDISC && disc[h].used && !disc[h].freed) {
		disc[h].freed = 1;
		disc_release(h); /* closes now, or when a running Result returns */
		ret = 0;
	}
	pthread_mutex_unlock(&tab_mu);
	return ret;
}

JNIEXPORT jint JNICALL FN(ssudpDiscoverTimeout)(JNIEnv *env, jclass cls, jint h, jint ms)
{
	struct timeval tv;
	int fd = disc_get(h), ret;
	if (fd < 0)
		return -1;
	tv.tv_sec = ms / 1000;
	tv.tv_usec = (ms % 1000) * 1000;
	ret = setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
	disc_put(h);
	return ret == 0 ? 0 : -1;
}

/* sends the probe "SSUDP?" to the subnet broadcast (ip | ~mask):port */
JNIEXPORT jint JNICALL FN(ssudpDiscoverScan)(JNIEnv *env, jclass cls, jint h, jint port, jint mask, jint ip)
{
	struct sockaddr_in sa;
	int fd = disc_get(h);
	ssize_t n;
	if (fd < 0)
		return -1;
	memset(&sa, 0, sizeof(sa));
	sa.sin_family = AF_INET;
	sa.sin_port = htons((unsigned short)port);
	sa.sin_addr = ip != 0 ? dhcp_addr(ip | ~mask) : dhcp_addr(-1); /* no address yet: 255.255.255.255 */
	n = sendto(fd, "SSUDP?", 6, 0, (struct sockaddr *)&sa, sizeof(sa));
	disc_put(h);
	return n == 6 ? 0 : -1;
}

/* waits (up to the timeout) for one reply: 16 CID bytes into cid, the sender's dotted address into ip */
JNIEXPORT jint JNICALL FN(ssudpDiscoverResult)(JNIEnv *env, jclass cls, jint h, jbyteArray cid, jbyteArray ip,
		jbyteArray opt)
{
	unsigned char p[512];
	char addr[INET_ADDRSTRLEN];
	struct sockaddr_in sa;
	socklen_t len = sizeof(sa);
	int fd = disc_get(h), m;
	ssize_t n;

	if (fd < 0)
		return -1;
	do
		n = recvfrom(fd, p, sizeof(p), 0, (struct sockaddr *)&sa, &len);
	while (n < 0 && errno == EINTR);
	disc_put(h);
	if (n < 16 || cid == NULL)
		return -1;
	m = (*env)->GetArrayLength(env, cid);
	(*env)->SetByteArrayRegion(env, cid, 0, m < 16 ? m : 16, (jbyte *)p);
	if (ip != NULL && inet_ntop(AF_INET, &sa.sin_addr, addr, sizeof(addr)) != NULL) {
		m = (*env)->GetArrayLength(env, ip);
		n = (ssize_t)strlen(addr);
		(*env)->SetByteArrayRegion(env, ip, 0, (jsize)(n < m ? n : m), (jbyte *)addr);
	}
	return 0;
}

/* tm[12] = tv_sec, tz_minuteswest, tz_dsttime as int32 LE */
JNIEXPORT jint JNICALL FN(ssudpGettimeofday)(JNIEnv *env, jclass cls, jbyteArray tm)
{
	unsigned char b[12];
	struct timeval tv;
	struct tm lt;

	if (tm == NULL || (*env)->GetArrayLength(env, tm) < 12)
		return -1;
	gettimeofday(&tv, NULL);
	localtime_r(&tv.tv_sec, &lt);
	put_le32(b, (int)tv.tv_sec);
	put_le32(b + 4, (int)(-lt.tm_gmtoff / 60));
	put_le32(b + 8, lt.tm_isdst > 0);
	(*env)->SetByteArrayRegion(env, tm, 0, 12, (jbyte *)b);
	return 0;
}
