/*
 * Stand-in for the maker's native decoder, file player and renderer in libssudp (the maker's library can't be had),
 * written from the Java callers: decoder.FFmpeg, decoder.FFmpegBitmap, player.SYWAviPlayer and ssudp.SSUDP3DGLES.
 * H.264 decoding is handed to libavcodec. A decoder keeps its last picture as tightly packed I420; the JNI decode
 * calls copy it into the caller's y_frame/u_frame/v_frame. Decoder handles (FFmpeg.pobj and the player's decoder)
 * share one handle table, because SSUDP3DGLES.DrawFrame takes either. The renderer keeps its state and draws nothing.
 * The link natives of the same library live in ssudp_link.c.
 */
#include <jni.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>
#include <libavcodec/avcodec.h>
#include <libavutil/log.h>

#define JNI(cls, name) JNIEXPORT jint JNICALL Java_www_glinkwin_com_glink_##cls##_##name
#define MAXH 256
#define MAXCHUNK (2048 * 512)	/* the largest chunk SYWAviFileVideoView.readStream accepts */
#define FRAME_MS 40		/* 25 frames a second */

/* ---- handle tables: a handle is an index 1..MAXH-1; objects are reference counted so a freed handle is safe ---- */
typedef struct Obj { pthread_mutex_t mu; int refs; void (*fin)(struct Obj *); } Obj;
typedef struct { pthread_mutex_t mu; Obj *v[MAXH]; int last; } Tab;
static Tab dtab = { PTHREAD_MUTEX_INITIALIZER }, ptab = { PTHREAD_MUTEX_INITIALIZER };

static int tab_add(Tab *t, Obj *o)
{
	int i, k = 0;
	pthread_mutex_init(&o->mu, NULL);
	o->refs = 1;
	pthread_mutex_lock(&t->mu);
	for (i = 1; i < MAXH && !k; i++) {	/* hand out handles round-robin so a stale one rarely names a new object */
		int c = (t->last + i) % MAXH;
		if (c && !t->v[c]) { t->v[c] = o; t->last = k = c; }
	}
	pthread_mutex_unlock(&t->mu);
	return k;
}
static Obj *tab_get(Tab *t, int h)	/* returns the object locked and referenced, or NULL */
{
	Obj *o = NULL;
	pthread_mutex_lock(&t->mu);
	if (h > 0 && h < MAXH && (o = t->v[h]))
		o->refs++;
	pthread_mutex_unlock(&t->mu);
	if (o)
		pthread_mutex_lock(&o->mu);
	return o;
}
static void obj_unref(Tab *t, Obj *o)
{
	int last;
	pthread_mutex_lock(&t->mu);
	last = --o->refs == 0;
	pthread_mutex_unlock(&t->mu);
	if (last) { pthread_mutex_destroy(&o->mu); o->fin(o); }
}
static void tab_put(Tab *t, Obj *o) { pthread_mutex_unlock(&o->mu); obj_unref(t, o); }
static Obj *tab_take(Tab *t, int h)	/* removes the handle; the caller then owns the table's reference */
{
	Obj *o = NULL;
	pthread_mutex_lock(&t->mu);
	if (h > 0 && h < MAXH && (o = t->v[h]))
		t->v[h] = NULL;
	pthread_mutex_unlock(&t->mu);
	return o;
}

/* ---- decoder ---- */
typedef struct {
	Obj o;
	AVCodecContext *cc;
	AVPacket *pkt;
	AVFrame *fr;
	uint8_t *in; int incap;		/* input copy with libavcodec's zeroed padding */
	int w, h;			/* size reported by ffmpegGetSize */
	int fw, fh;			/* size of the picture in pic */
	uint8_t *pic; int piccap;	/* last picture, I420 packed: fw*fh, then two (fw+1)/2*(fh+1)/2 planes */
	int frames;			/* pictures decoded so far */
	int pend, pstart, pend_end;	/* a picture decoded from [pstart,pend_end) that is not yet reported as status 1 */
} Dec;

static void dec_close(Dec *d)
{
	avcodec_free_context(&d->cc);
	d->pend = 0;
}
static int dec_open(Dec *d)
{
	const AVCodec *c = avcodec_find_decoder(AV_CODEC_ID_H264);
	if (!c || !(d->cc = avcodec_alloc_context3(c)))
		return -1;
	d->cc->flags |= AV_CODEC_FLAG_LOW_DELAY;	/* one access unit in, its picture out */
	d->cc->thread_count = 1;
	if (avcodec_open2(d->cc, c, NULL) < 0) { avcodec_free_context(&d->cc); return -1; }
	return 0;
}
static void dec_fin(Obj *o)
{
	Dec *d = (Dec *)o;
	dec_close(d);
	av_packet_free(&d->pkt);
	av_frame_free(&d->fr);
	free(d->in);
	free(d->pic);
	free(d);
}
static void quiet_log(void) { av_log_set_level(AV_LOG_FATAL); }
static int dec_new(int w, int h)
{
	static pthread_once_t once = PTHREAD_ONCE_INIT;
	Dec *d = calloc(1, sizeof(Dec));
	int k;
	pthread_once(&once, quiet_log);
	if (!d)
		return 0;
	d->o.fin = dec_fin;
	d->w = w; d->h = h;
	d->pkt = av_packet_alloc();
	d->fr = av_frame_alloc();
	if (!d->pkt || !d->fr || dec_open(d) < 0 || !(k = tab_add(&dtab, &d->o))) { dec_fin(&d->o); return 0; }
	return k;
}
static uint8_t *dec_input(Dec *d, int n)	/* room for n input bytes */
{
	if (n + AV_INPUT_BUFFER_PADDING_SIZE > d->incap) {
		uint8_t *p = realloc(d->in, n + AV_INPUT_BUFFER_PADDING_SIZE);
		if (!p)
			return NULL;
		d->in = p; d->incap = n + AV_INPUT_BUFFER_PADDING_SIZE;
	}
	memset(d->in + n, 0, AV_INPUT_BUFFER_PADDING_SIZE);
	return d->in;
}
static int dec_is_pend(Dec *d, int start, int end) { return d->pend && d->pstart == start && d->pend_end == end; }
static int dec_store(Dec *d, AVFrame *f)
{
	int w = f->width, h = f->height, cw = (w + 1) / 2, ch = (h + 1) / 2, y, p;
	uint8_t *dst;
	if (f->format != AV_PIX_FMT_YUV420P && f->format != AV_PIX_FMT_YUVJ420P)
		return -1;
	if (w * h + 2 * cw * ch > d->piccap) {
		uint8_t *n = realloc(d->pic, w * h + 2 * cw * ch);
		if (!n)
			return -1;
		d->pic = n; d->piccap = w * h + 2 * cw * ch;
	}
	for (p = 0, dst = d->pic; p < 3; p++) {
		int pw = p ? cw : w, ph = p ? ch : h;
		for (y = 0; y < ph; y++, dst += pw)
			memcpy(dst, f->data[p] + (size_t)y * f->linesize[p], pw);
	}
	d->fw = w; d->fh = h;
	d->frames++;
	return 0;
}
/*
 * One decode step over the access unit(s) in d->in (a copy of buf[start..end)). Returns -1 on error, else
 * status<<24 | next: 0|end = consumed, no picture; 2|start = a picture of a new size is waiting (call again with the
 * same start); 1|end = the picture is in d->pic.
 */
static int dec_step(Dec *d, int start, int end)
{
	int r, got = 0;
	if (!dec_is_pend(d, start, end)) {
		d->pend = 0;
		if (!d->cc && dec_open(d) < 0)
			return -1;
		if (end == start)
			return end;
		d->pkt->data = d->in;
		d->pkt->size = end - start;
		r = avcodec_send_packet(d->cc, d->pkt);
		if (r < 0 && r != AVERROR(EAGAIN))
			return -1;
		while ((r = avcodec_receive_frame(d->cc, d->fr)) == 0) {
			r = dec_store(d, d->fr);
			av_frame_unref(d->fr);
			if (r < 0)
				return -1;
			got = 1;
		}
		if (r != AVERROR(EAGAIN) && r != AVERROR_EOF)
			return -1;
		if (!got)
			return end;
		d->pend = 1; d->pstart = start; d->pend_end = end;
	}
	if (d->fw != d->w || d->fh != d->h) {
		d->w = d->fw; d->h = d->fh;
		return 2 << 24 | start;
	}
	d->pend = 0;
	return 1 << 24 | end;
}
static void dec_reset(Dec *d, int w, int h)
{
	dec_close(d);
	dec_open(d);
	if (w > 0 && h > 0) { d->w = w; d->h = h; }
}
/* copies buf[start..end) in and runs one step; -1 for bad bounds */
static int dec_java_step(JNIEnv *env, Dec *d, jbyteArray buf, jint start, jint end)
{
	uint8_t *in;
	if (!buf || start < 0 || start > end || end > (*env)->GetArrayLength(env, buf) || end > 0xffffff)
		return -1;
	if (!dec_is_pend(d, start, end)) {
		if (!(in = dec_input(d, end - start)))
			return -1;
		(*env)->GetByteArrayRegion(env, buf, start, end - start, (jbyte *)in);
	}
	return dec_step(d, start, end);
}
/* copies the picture planes into three arrays (ys, us, vs); with obj != NULL arrays too short are replaced */
static void put_planes(JNIEnv *env, Dec *d, jobject obj, jbyteArray ys, jbyteArray us, jbyteArray vs)
{
	static const char *names[3] = { "y_frame", "u_frame", "v_frame" };
	jbyteArray a[3] = { ys, us, vs };
	int n[3], p, off = 0;
	jclass cls = obj ? (*env)->GetObjectClass(env, obj) : NULL;
	n[0] = d->fw * d->fh;
	n[1] = n[2] = ((d->fw + 1) / 2) * ((d->fh + 1) / 2);
	if (obj)
		(*env)->MonitorEnter(env, obj);	/* SYWAviFileVideoView reads the planes under synchronized(mDecoder) */
	for (p = 0; p < 3; off += n[p++]) {
		jfieldID f = cls ? (*env)->GetFieldID(env, cls, names[p], "[B") : NULL;
		int len;
		if (f)
			a[p] = (*env)->GetObjectField(env, obj, f);
		len = a[p] ? (*env)->GetArrayLength(env, a[p]) : 0;
		if (f && len < n[p]) {
			if (a[p])
				(*env)->DeleteLocalRef(env, a[p]);
			if (!(a[p] = (*env)->NewByteArray(env, n[p])))
				break;
			(*env)->SetObjectField(env, obj, f, a[p]);
			len = n[p];
		}
		if (a[p])
			(*env)->SetByteArrayRegion(env, a[p], 0, len < n[p] ? len : n[p], (jbyte *)d->pic + off);
		if (f)
			(*env)->DeleteLocalRef(env, a[p]);
	}
	if (obj)
		(*env)->MonitorExit(env, obj);
}
/* fills an ARGB_8888 android.graphics.Bitmap through setPixels; 0 done, 3 the bitmap is missing/recycled/wrong size */
static int put_bitmap(JNIEnv *env, Dec *d, jobject bmp)
{
	jclass c;
	jintArray px;
	jint *q;
	const uint8_t *Y = d->pic, *U = Y + d->fw * d->fh, *V = U + ((d->fw + 1) / 2) * ((d->fh + 1) / 2);
	int x, y, cw = (d->fw + 1) / 2;
	if (!bmp)
		return 3;
	c = (*env)->GetObjectClass(env, bmp);
	if ((*env)->CallBooleanMethod(env, bmp, (*env)->GetMethodID(env, c, "isRecycled", "()Z"))
	    || (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, c, "getWidth", "()I")) != d->fw
	    || (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, c, "getHeight", "()I")) != d->fh)
		return 3;
	if (!(px = (*env)->NewIntArray(env, d->fw * d->fh)) || !(q = (*env)->GetIntArrayElements(env, px, NULL)))
		return 3;
	for (y = 0; y < d->fh; y++)
		for (x = 0; x < d->fw; x++) {	/* BT.601, video range */
			int C = 298 * (Y[y * d->fw + x] - 16), D = U[y / 2 * cw + x / 2] - 128, E = V[y / 2 * cw + x / 2] - 128;
			int r = (C + 409 * E + 128) >> 8, g = (C - 100 * D - 208 * E + 128) >> 8, b = (C + 516 * D + 128) >> 8;
			r = r < 0 ? 0 : r > 255 ? 255 : r; g = g < 0 ? 0 : g > 255 ? 255 : g; b = b < 0 ? 0 : b > 255 ? 255 : b;
			q[y * d->fw + x] = (jint)(0xff000000u | r << 16 | g << 8 | b);
		}
	(*env)->ReleaseIntArrayElements(env, px, q, 0);
	(*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, c, "setPixels", "([IIIIIII)V"), px, 0, d->fw, 0, 0,
			       d->fw, d->fh);
	return (*env)->ExceptionCheck(env) ? 3 : 0;
}

#define DEC_BEGIN Dec *d = (Dec *)tab_get(&dtab, h); int r; if (!d) return -1;
#define DEC_END tab_put(&dtab, &d->o); return r;

/* FFmpeg and FFmpegBitmap declare the same natives; each body is written once and bound to both classes. */
static jint j_new(JNIEnv *env, jobject o, jint w, jint h) { return dec_new(w, h); }
static jint j_free(JNIEnv *env, jobject o, jint h)
{
	Obj *d = tab_take(&dtab, h);
	if (!d)
		return -1;
	obj_unref(&dtab, d);
	return 0;
}
/*
 * The fields are filled under the Java object's monitor but outside the handle lock (no lock-order clash with a
 * caller that holds the monitor); only the thread that decodes on a handle changes its picture.
 */
static jint j_frame_yuv(JNIEnv *env, jobject o, jint h, jbyteArray buf, jint start, jint end)
{
	DEC_BEGIN
	r = dec_java_step(env, d, buf, start, end);
	pthread_mutex_unlock(&d->o.mu);
	if (r >= 0 && r >> 24 == 1)
		put_planes(env, d, o, NULL, NULL, NULL);
	obj_unref(&dtab, &d->o);
	return r;
}
static jint j_decoder_yuv(JNIEnv *env, jobject o, jint h, jbyteArray buf, jint start, jint end, jbyteArray y,
			  jbyteArray u, jbyteArray v)
{
	DEC_BEGIN
	r = dec_java_step(env, d, buf, start, end);
	if (r >= 0 && r >> 24 == 1)
		put_planes(env, d, NULL, y, u, v);
	DEC_END
}
static jint j_decoder_bmp(JNIEnv *env, jobject o, jint h, jbyteArray buf, jint start, jint end, jobject bmp)
{
	DEC_BEGIN
	r = dec_java_step(env, d, buf, start, end);
	if (r >= 0 && r >> 24 == 1 && put_bitmap(env, d, bmp)) {
		d->pend = 1;	/* the picture stays pending until the caller brings a fitting bitmap */
		r = 3 << 24 | d->pstart;
	}
	DEC_END
}
static jint j_reset(JNIEnv *env, jobject o, jint h, jint w, jint hh)
{
	DEC_BEGIN
	dec_reset(d, w, hh);
	r = 0;
	DEC_END
}
static jint j_size(JNIEnv *env, jobject o, jint h)
{
	DEC_BEGIN
	r = d->w << 16 | (d->h & 0xffff);
	DEC_END
}

JNI(decoder_FFmpeg, ffmpegNew)(JNIEnv *e, jobject o, jint w, jint h) { return j_new(e, o, w, h); }
JNI(decoder_FFmpeg, ffmpegFree)(JNIEnv *e, jobject o, jint h) { return j_free(e, o, h); }
JNI(decoder_FFmpeg, ffmpegDecoder)(JNIEnv *e, jobject o, jint h, jbyteArray b, jint s, jint t, jobject bmp)
{ return j_decoder_bmp(e, o, h, b, s, t, bmp); }
JNI(decoder_FFmpeg, ffmpegDecoderYUV)(JNIEnv *e, jobject o, jint h, jbyteArray b, jint s, jint t, jbyteArray y,
				      jbyteArray u, jbyteArray v) { return j_decoder_yuv(e, o, h, b, s, t, y, u, v); }
JNI(decoder_FFmpeg, ffmpegDecoderFrameYUV)(JNIEnv *e, jobject o, jint h, jbyteArray b, jint s, jint t)
{ return j_frame_yuv(e, o, h, b, s, t); }
JNI(decoder_FFmpeg, ffmpegReset)(JNIEnv *e, jobject o, jint h, jint w, jint hh) { return j_reset(e, o, h, w, hh); }
JNI(decoder_FFmpeg, ffmpegGetSize)(JNIEnv *e, jobject o, jint h) { return j_size(e, o, h); }

/* ffmpegGetYUV: copies the last picture into the arrays (as far as they reach); 1 copied, 0 no picture yet */
JNI(decoder_FFmpeg, ffmpegGetYUV)(JNIEnv *env, jobject o, jint h, jbyteArray y, jbyteArray u, jbyteArray v)
{
	DEC_BEGIN
	r = d->frames > 0;
	if (r)
		put_planes(env, d, NULL, y, u, v);
	DEC_END
}
/* ffmpegDecoderSetFrameYUV: takes a w x h I420 picture (MediaCodec output) as the current one; 1 done */
JNI(decoder_FFmpeg, ffmpegDecoderSetFrameYUV)(JNIEnv *env, jobject o, jint h, jbyteArray buf, jint w, jint hh)
{
	int n = w * hh + 2 * ((w + 1) / 2) * ((hh + 1) / 2);
	uint8_t *q;
	DEC_BEGIN
	r = -1;
	if (buf && w > 0 && hh > 0 && (*env)->GetArrayLength(env, buf) >= n) {
		if (n > d->piccap && (q = realloc(d->pic, n))) { d->pic = q; d->piccap = n; }
		if (n <= d->piccap) {
			(*env)->GetByteArrayRegion(env, buf, 0, n, (jbyte *)d->pic);
			d->fw = d->w = w; d->fh = d->h = hh;
			d->frames++;
			d->pend = 0;
			r = 1;
		}
	}
	pthread_mutex_unlock(&d->o.mu);
	if (r == 1)
		put_planes(env, d, o, NULL, NULL, NULL);
	obj_unref(&dtab, &d->o);
	return r;
}

JNI(decoder_FFmpegBitmap, ffmpegNew)(JNIEnv *e, jobject o, jint w, jint h) { return j_new(e, o, w, h); }
JNI(decoder_FFmpegBitmap, ffmpegFree)(JNIEnv *e, jobject o, jint h) { return j_free(e, o, h); }
JNI(decoder_FFmpegBitmap, ffmpegDecoder)(JNIEnv *e, jobject o, jint h, jbyteArray b, jint s, jint t, jobject bmp)
{ return j_decoder_bmp(e, o, h, b, s, t, bmp); }
JNI(decoder_FFmpegBitmap, ffmpegDecoderYUV)(JNIEnv *e, jobject o, jint h, jbyteArray b, jint s, jint t, jbyteArray y,
					    jbyteArray u, jbyteArray v) { return j_decoder_yuv(e, o, h, b, s, t, y, u, v); }
JNI(decoder_FFmpegBitmap, ffmpegDecoderFrameYUV)(JNIEnv *e, jobject o, jint h, jbyteArray b, jint s, jint t)
{ return j_frame_yuv(e, o, h, b, s, t); }
JNI(decoder_FFmpegBitmap, ffmpegReset)(JNIEnv *e, jobject o, jint h, jint w, jint hh)
{ return j_reset(e, o, h, w, hh); }
JNI(decoder_FFmpegBitmap, ffmpegGetSize)(JNIEnv *e, jobject o, jint h) { return j_size(e, o, h); }

/* ---- file player: 512-byte header ("SYWR", frame count at 4 when known), then "00dc"/"00db" + LE length chunks */
typedef struct {
	Obj o;
	pthread_cond_t cv;
	pthread_t th;
	int fd, dec;
	long long fsize;	/* the size a downloading file will reach; 0 = complete file */
	long long pos;		/* next chunk header not yet indexed */
	long long *off;		/* payload offset of each video chunk */
	int *len;
	uint8_t *key;
	int n, cap, hdr, hdrcount, complete;
	int cur;		/* frames decoded = index of the next frame to play */
	int playing, seek, quit, status;	/* status: 0 paused, 1 playing, 2 at the end, 3 waiting for data */
} Player;

static int le32(const uint8_t *b) { return b[0] | b[1] << 8 | b[2] << 16 | (int)((unsigned)b[3] << 24); }
static long long now_ms(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}
static void pl_wait(Player *p, int ms)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	t.tv_sec += ms / 1000;
	t.tv_nsec += (ms % 1000) * 1000000L;
	if (t.tv_nsec >= 1000000000L) { t.tv_sec++; t.tv_nsec -= 1000000000L; }
	pthread_cond_timedwait(&p->cv, &p->o.mu, &t);
}
/* indexes the chunks that are complete on disk */
static void pl_scan(Player *p)
{
	struct stat st;
	uint8_t b[8];
	if (p->complete == 2 || fstat(p->fd, &st))
		return;
	if (p->fsize <= 0 || st.st_size >= p->fsize)
		p->complete = 1;
	if (!p->hdr && st.st_size >= 512 && pread(p->fd, b, 8, 0) == 8) {
		p->hdr = 1;
		p->pos = 512;
		if (!memcmp(b, "SYWR", 4))
			p->hdrcount = le32(b + 4);
	}
	while (p->hdr && p->pos + 8 <= st.st_size && pread(p->fd, b, 8, p->pos) == 8) {
		int l = le32(b + 4);
		if (l < 0 || l > MAXCHUNK) { p->complete = 2; break; }	/* not a chunk: the file ends here */
		if (p->pos + 8 + l > st.st_size)
			break;
		if (!memcmp(b, "00d", 3) && (b[3] == 'c' || b[3] == 'b')) {
			if (p->n == p->cap) {
				int c = p->cap ? p->cap * 2 : 256;
				long long *o2 = realloc(p->off, c * sizeof(long long));
				int *l2 = o2 ? realloc(p->len, c * sizeof(int)) : NULL;
				uint8_t *k2 = l2 ? realloc(p->key, c) : NULL;
				if (o2) p->off = o2;
				if (l2) p->len = l2;
				if (!k2)
					break;
				p->key = k2; p->cap = c;
			}
			p->off[p->n] = p->pos + 8; p->len[p->n] = l; p->key[p->n] = b[3] == 'c';
			p->n++;
		}
		p->pos += 8 + l;
	}
}
static int pl_total(Player *p)
{
	long long est;
	if (p->complete)
		return p->n;
	if (p->hdrcount > p->n)
		return p->hdrcount;
	if (p->n == 0 || p->pos <= 512)
		return p->n;
	est = p->n * (p->fsize - 512) / (p->pos - 512);	/* a downloading file without a count: by its average frame size */
	return est > p->n ? (int)est : p->n;
}
/* decodes frame i into the player's decoder */
static void pl_decode(Player *p, int i)
{
	Dec *d = (Dec *)tab_get(&dtab, p->dec);
	uint8_t *in;
	int off = 0, r;
	if (!d)
		return;
	if ((in = dec_input(d, p->len[i])) && pread(p->fd, in, p->len[i], p->off[i]) == p->len[i]) {
		d->pend = 0;
		while (off != p->len[i]) {
			if ((r = dec_step(d, off, p->len[i])) < 0) { dec_reset(d, 0, 0); break; }
			off = r & 0xffffff;
		}
	}
	tab_put(&dtab, &d->o);
}
static void *pl_thread(void *a)
{
	Player *p = a;
	long long due = 0, t;
	pthread_mutex_lock(&p->o.mu);
	while (!p->quit) {
		if (p->seek >= 0) {	/* seek to n: decode frames k..n-1, k the key frame at or before n-1 */
			int last = (p->seek < p->n ? p->seek : p->n) - 1, k = last;
			Dec *d = (Dec *)tab_get(&dtab, p->dec);
			if (d) { if (d->cc) avcodec_flush_buffers(d->cc); d->pend = 0; tab_put(&dtab, &d->o); }
			while (k > 0 && !p->key[k])
				k--;
			for (; k >= 0 && k <= last; k++)
				pl_decode(p, k);
			p->seek = -1;
			due = now_ms() + FRAME_MS;
			continue;
		}
		if (!p->playing) {
			p->status = p->cur >= p->n && p->complete ? 2 : 0;
			pthread_cond_wait(&p->cv, &p->o.mu);
			due = now_ms();
			continue;
		}
		if (p->cur >= p->n)
			pl_scan(p);
		if (p->cur >= p->n) {
			if (p->complete) { p->playing = 0; continue; }
			p->status = 3;	/* still downloading: wait for more */
			pl_wait(p, FRAME_MS);
			due = now_ms();
			continue;
		}
		if ((t = now_ms()) < due) { pl_wait(p, (int)(due - t)); continue; }
		p->status = 1;
		pl_decode(p, p->cur++);
		due = due + FRAME_MS < t - 200 ? t + FRAME_MS : due + FRAME_MS;
	}
	pthread_mutex_unlock(&p->o.mu);
	return NULL;
}
static void pl_fin(Obj *o)
{
	Player *p = (Player *)o;
	Obj *d = tab_take(&dtab, p->dec);
	if (d)
		obj_unref(&dtab, d);
	if (p->fd >= 0)
		close(p->fd);
	pthread_cond_destroy(&p->cv);
	free(p->off); free(p->len); free(p->key);
	free(p);
}

JNI(player_SYWAviPlayer, playerNew)(JNIEnv *env, jobject o, jbyteArray path, jlong fileSize)
{
	Player *p;
	pthread_condattr_t ca;
	char *s;
	int n, h;
	if (!path || !(p = calloc(1, sizeof(Player))))
		return 0;
	n = (*env)->GetArrayLength(env, path);
	if ((s = malloc(n + 1))) {
		(*env)->GetByteArrayRegion(env, path, 0, n, (jbyte *)s);
		s[n] = 0;
	}
	p->o.fin = pl_fin;
	p->fd = s ? open(s, O_RDONLY) : -1;
	free(s);
	p->fsize = fileSize;
	p->seek = -1;
	pthread_condattr_init(&ca);
	pthread_condattr_setclock(&ca, CLOCK_MONOTONIC);
	pthread_cond_init(&p->cv, &ca);
	pthread_condattr_destroy(&ca);
	if (p->fd < 0 || !(p->dec = dec_new(1280, 720)) || !(h = tab_add(&ptab, &p->o))) {
		pl_fin(&p->o);
		return 0;
	}
	pthread_mutex_lock(&p->o.mu);
	pl_scan(p);
	pthread_mutex_unlock(&p->o.mu);
	if (pthread_create(&p->th, NULL, pl_thread, p)) {
		obj_unref(&ptab, tab_take(&ptab, h));
		return 0;
	}
	return h;
}
JNI(player_SYWAviPlayer, playerFree)(JNIEnv *env, jobject o, jint h)
{
	Player *p = (Player *)tab_take(&ptab, h);
	if (!p)
		return -1;
	pthread_mutex_lock(&p->o.mu);
	p->quit = 1;
	pthread_cond_broadcast(&p->cv);
	pthread_mutex_unlock(&p->o.mu);
	pthread_join(p->th, NULL);
	obj_unref(&ptab, &p->o);
	return 0;
}
JNI(player_SYWAviPlayer, playerGetDecoder)(JNIEnv *env, jobject o, jint h)
{
	Player *p = (Player *)tab_get(&ptab, h);
	int r;
	if (!p)
		return 0;
	r = p->dec;
	tab_put(&ptab, &p->o);
	return r;
}
/* commands: 0 play, 1 pause, 2 frames->ms, 3 cur ms, 4 total ms, 5 total frames, 6 cur frames, 7 seek, 8 seek+play,
 * 9 frames available, 10 status */
JNI(player_SYWAviPlayer, playerCommand)(JNIEnv *env, jobject o, jint h, jint cmd, jint v1, jint v2, jint v3)
{
	Player *p = (Player *)tab_get(&ptab, h);
	long long r = 0;
	if (!p)
		return 0;
	if (!p->complete)
		pl_scan(p);
	switch (cmd) {
	case 0:
		if (!p->playing && p->complete && p->cur >= p->n && p->seek < 0)
			p->cur = 0;	/* play again from the start after the end */
		p->playing = 1;
		break;
	case 1: p->playing = 0; break;
	case 2: r = (long long)v1 * FRAME_MS; break;
	case 3: r = (long long)p->cur * FRAME_MS; break;
	case 4: r = (long long)pl_total(p) * FRAME_MS; break;
	case 5: r = pl_total(p); break;
	case 6: r = p->cur; break;
	case 7:
	case 8:
		p->seek = p->cur = v1 < 0 ? 0 : v1 > p->n ? p->n : v1;
		if (cmd == 8)
			p->playing = 1;
		break;
	case 9: r = p->n; break;
	case 10: r = p->playing ? (p->status == 3 ? 3 : 1) : p->status; break;
	default: r = -1;
	}
	pthread_cond_broadcast(&p->cv);
	tab_put(&ptab, &p->o);
	return r > 0x7fffffff ? 0x7fffffff : (jint)r;
}

/* ---- renderer stand-in: one renderer at a time; keeps what it is given, draws nothing (no GL calls) ---- */
static struct {
	pthread_mutex_t mu;
	int created, w, h, mode;
	float dx, dy, rot, angle;
} gl = { PTHREAD_MUTEX_INITIALIZER };

#define GL_SET(stmt) pthread_mutex_lock(&gl.mu); stmt; pthread_mutex_unlock(&gl.mu); return 0;
JNIEXPORT jint JNICALL Java_www_glinkwin_com_glink_ssudp_SSUDP3DGLES_SurfaceCreated(JNIEnv *e, jclass c, jint a)
{ GL_SET(gl.created = 1) }
JNIEXPORT jint JNICALL Java_www_glinkwin_com_glink_ssudp_SSUDP3DGLES_SurfaceChanged(JNIEnv *e, jclass c, jint w, jint h)
{ GL_SET(gl.w = w; gl.h = h) }
JNIEXPORT jint JNICALL Java_www_glinkwin_com_glink_ssudp_SSUDP3DGLES_SurfaceDestroy(JNIEnv *e, jclass c)
{ GL_SET(gl.created = 0) }
JNIEXPORT jint JNICALL Java_www_glinkwin_com_glink_ssudp_SSUDP3DGLES_touchMoved(JNIEnv *e, jclass c, jfloat dx,
										 jfloat dy)
{ GL_SET(gl.dx += dx; gl.dy += dy) }
JNIEXPORT jint JNICALL Java_www_glinkwin_com_glink_ssudp_SSUDP3DGLES_SetRotate(JNIEnv *e, jclass c, jfloat dt)
{ GL_SET(gl.rot = dt) }
/* SetDrawMode: 0 flat, 1 3D; returns the mode held (a negative argument only reads it) */
JNIEXPORT jint JNICALL Java_www_glinkwin_com_glink_ssudp_SSUDP3DGLES_SetDrawMode(JNIEnv *e, jclass c, jint mode)
{
	int r;
	pthread_mutex_lock(&gl.mu);
	if (mode >= 0)
		gl.mode = mode;
	r = gl.mode;
	pthread_mutex_unlock(&gl.mu);
	return r;
}
/* DrawFrame: advances the rotation; returns how many pictures the decoder handle has decoded (0: none or no handle) */
JNIEXPORT jint JNICALL Java_www_glinkwin_com_glink_ssudp_SSUDP3DGLES_DrawFrame(JNIEnv *e, jclass c, jint h)
{
	Dec *d = (Dec *)tab_get(&dtab, h);
	int r = 0;
	if (d) {
		r = d->frames;
		tab_put(&dtab, &d->o);
	}
	pthread_mutex_lock(&gl.mu);
	gl.angle += gl.rot;
	pthread_mutex_unlock(&gl.mu);
	return r;
}
