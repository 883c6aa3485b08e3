/*
 * libixvatra: the native side of com.ixvatra.image.KpImage. Picture effects, frames laid over a
 * picture, NV21 preview decoding and GIF writing (giflib). Bitmaps are read and made through
 * KpImage's static helpers and android.graphics.Bitmap's getPixels/setPixels (ARGB ints).
 */
#include <jni.h>
#include <gif_lib.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define CA(c)	(((c) >> 24) & 0xff)
#define CR(c)	(((c) >> 16) & 0xff)
#define CG(c)	(((c) >> 8) & 0xff)
#define CB(c)	((c) & 0xff)
#define ARGB(a, r, g, b)	((jint)(((uint32_t)(a) << 24) | ((r) << 16) | ((g) << 8) | (b)))
#define LUMA(c)	((77 * CR(c) + 150 * CG(c) + 29 * CB(c)) >> 8)

#define CFG_ARGB	4	/* KpImage config code: ARGB_8888 without alpha */
#define CFG_ARGB_ALPHA	5	/* ARGB_8888 with alpha */

#define MAX_FRAMES	16
#define KEY_TOLERANCE	60	/* per channel; JPEG shifts the key colour */

typedef struct {
	int used;
	int type;
	int w, h;
	jint *px;
	int has_key;
	jint key;
	int auto_rotate;
} Frame;

/* A frame handle is its slot index + 1, so 0 means no frame. */
static Frame g_frames[MAX_FRAMES];
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

static inline int clamp255(int v)
{
	return v < 0 ? 0 : (v > 255 ? 255 : v);
}

/* KpImage.loadBitmap(path, -1, -1, config): whole picture. A failed load (null or an exception)
 * gives NULL with no exception left pending. */
static jobject load_bitmap(JNIEnv *env, jclass kp, jstring path, int config)
{
	jmethodID m = (*env)->GetStaticMethodID(env, kp, "loadBitmap",
			"(Ljava/lang/String;III)Landroid/graphics/Bitmap;");
	if (m == NULL)
		return NULL;
	jobject bmp = (*env)->CallStaticObjectMethod(env, kp, m, path, -1, -1, config);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return NULL;
	}
	return bmp;
}

/* Copies a bitmap's pixels into a malloc'd buffer. */
static jint *get_pixels(JNIEnv *env, jobject bmp, int *w, int *h)
{
	jclass cls = (*env)->GetObjectClass(env, bmp);
	jmethodID mw = (*env)->GetMethodID(env, cls, "getWidth", "()I");
	jmethodID mh = (*env)->GetMethodID(env, cls, "getHeight", "()I");
	jmethodID mp = (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V");
	(*env)->DeleteLocalRef(env, cls);
	if (mw == NULL || mh == NULL || mp == NULL)
		return NULL;
	*w = (*env)->CallIntMethod(env, bmp, mw);
	if ((*env)->ExceptionCheck(env))
		return NULL;
	*h = (*env)->CallIntMethod(env, bmp, mh);
	if ((*env)->ExceptionCheck(env) || *w <= 0 || *h <= 0)
		return NULL;
	jsize n = *w * *h;
	jintArray arr = (*env)->NewIntArray(env, n);
	if (arr == NULL)
		return NULL;
	jint *px = NULL;
	(*env)->CallVoidMethod(env, bmp, mp, arr, 0, *w, 0, 0, *w, *h);
	if (!(*env)->ExceptionCheck(env) && (px = malloc(sizeof(jint) * n)) != NULL)
		(*env)->GetIntArrayRegion(env, arr, 0, n, px);
	(*env)->DeleteLocalRef(env, arr);
	return px;
}

static void recycle(JNIEnv *env, jobject bmp)
{
	jclass cls = (*env)->GetObjectClass(env, bmp);
	jmethodID m = (*env)->GetMethodID(env, cls, "recycle", "()V");
	(*env)->DeleteLocalRef(env, cls);
	if (m != NULL)
		(*env)->CallVoidMethod(env, bmp, m);
	(*env)->DeleteLocalRef(env, bmp);
}

/* Loads the picture at path and returns its pixels; the bitmap itself is recycled. */
static jint *load_pixels(JNIEnv *env, jclass kp, jstring path, int config, int *w, int *h)
{
	jobject bmp = load_bitmap(env, kp, path, config);
	if (bmp == NULL)
		return NULL;
	jint *px = get_pixels(env, bmp, w, h);
	if ((*env)->ExceptionCheck(env)) {
		free(px);
		return NULL;
	}
	recycle(env, bmp);
	if ((*env)->ExceptionCheck(env)) {
		free(px);
		return NULL;
	}
	return px;
}

/* A new ARGB_8888 bitmap (KpImage.createBitmap) holding px. */
static jobject new_bitmap(JNIEnv *env, jclass kp, const jint *px, int w, int h)
{
	jmethodID mc = (*env)->GetStaticMethodID(env, kp, "createBitmap", "(III)Landroid/graphics/Bitmap;");
	if (mc == NULL)
		return NULL;
	jobject bmp = (*env)->CallStaticObjectMethod(env, kp, mc, w, h, CFG_ARGB);
	if (bmp == NULL || (*env)->ExceptionCheck(env))
		return NULL;
	jsize n = w * h;
	jintArray arr = (*env)->NewIntArray(env, n);
	if (arr == NULL)
		return NULL;
	(*env)->SetIntArrayRegion(env, arr, 0, n, px);
	jclass cls = (*env)->GetObjectClass(env, bmp);
	jmethodID ms = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
	(*env)->DeleteLocalRef(env, cls);
	if (ms != NULL)
		(*env)->CallVoidMethod(env, bmp, ms, arr, 0, w, 0, 0, w, h);
	(*env)->DeleteLocalRef(env, arr);
	return (*env)->ExceptionCheck(env) ? NULL : bmp;
}

/* Box blur, separable, edges repeated. */
static void box_blur(const jint *s, jint *d, int w, int h, int r)
{
	jint *t = malloc(sizeof(jint) * w * h);
	int x, y, k, n = 2 * r + 1;
	if (t == NULL) {
		memcpy(d, s, sizeof(jint) * w * h);
		return;
	}
	for (y = 0; y < h; ++y) {
		const jint *row = s + y * w;
		int sr = 0, sg = 0, sb = 0;
		for (k = -r; k <= r; ++k) {
			jint c = row[k < 0 ? 0 : (k >= w ? w - 1 : k)];
			sr += CR(c); sg += CG(c); sb += CB(c);
		}
		for (x = 0; x < w; ++x) {
			t[y * w + x] = ARGB(CA(row[x]), sr / n, sg / n, sb / n);
			int xo = x - r, xi = x + r + 1;
			jint co = row[xo < 0 ? 0 : xo], ci = row[xi >= w ? w - 1 : xi];
			sr += CR(ci) - CR(co); sg += CG(ci) - CG(co); sb += CB(ci) - CB(co);
		}
	}
	for (x = 0; x < w; ++x) {
		int sr = 0, sg = 0, sb = 0;
		for (k = -r; k <= r; ++k) {
			jint c = t[(k < 0 ? 0 : (k >= h ? h - 1 : k)) * w + x];
			sr += CR(c); sg += CG(c); sb += CB(c);
		}
		for (y = 0; y < h; ++y) {
			d[y * w + x] = ARGB(CA(t[y * w + x]), sr / n, sg / n, sb / n);
			int yo = y - r, yi = y + r + 1;
			jint co = t[(yo < 0 ? 0 : yo) * w + x], ci = t[(yi >= h ? h - 1 : yi) * w + x];
			sr += CR(ci) - CR(co); sg += CG(ci) - CG(co); sb += CB(ci) - CB(co);
		}
	}
	free(t);
}

/* Luminance of the pixel at (x, y), coordinates clamped to the picture. */
static inline int luma_at(const jint *s, int w, int h, int x, int y)
{
	x = x < 0 ? 0 : (x >= w ? w - 1 : x);
	y = y < 0 ? 0 : (y >= h ? h - 1 : y);
	return LUMA(s[y * w + x]);
}

static inline jint px_at(const jint *s, int w, int h, int x, int y)
{
	x = x < 0 ? 0 : (x >= w ? w - 1 : x);
	y = y < 0 ? 0 : (y >= h ? h - 1 : y);
	return s[y * w + x];
}

/* Effects that look at neighbours: 9 sketch, 10 emboss, 11 blur, 12 sharpen, 13 mosaic. */
static void area_effect(int id, const jint *s, jint *d, int w, int h)
{
	int x, y;
	int side = w < h ? w : h;

	if (id == 11) {
		box_blur(s, d, w, h, side / 60 > 2 ? side / 60 : 2);
		return;
	}
	if (id == 13) {
		int bs = side / 24 > 4 ? side / 24 : 4, bx, by;
		for (by = 0; by < h; by += bs) {
			for (bx = 0; bx < w; bx += bs) {
				int ex = bx + bs < w ? bx + bs : w, ey = by + bs < h ? by + bs : h;
				long sr = 0, sg = 0, sb = 0, n = (long)(ex - bx) * (ey - by);
				for (y = by; y < ey; ++y)
					for (x = bx; x < ex; ++x) {
						jint c = s[y * w + x];
						sr += CR(c); sg += CG(c); sb += CB(c);
					}
				jint avg = ARGB(0, (int)(sr / n), (int)(sg / n), (int)(sb / n));
				for (y = by; y < ey; ++y)
					for (x = bx; x < ex; ++x)
						d[y * w + x] = (s[y * w + x] & (jint)0xff000000) | avg;
			}
		}
		return;
	}
	for (y = 0; y < h; ++y) {
		for (x = 0; x < w; ++x) {
			jint c = s[y * w + x];
			int a = CA(c), v;
			if (id == 9) {
				int gx = luma_at(s, w, h, x + 1, y - 1) + 2 * luma_at(s, w, h, x + 1, y) + luma_at(s, w, h, x + 1, y + 1)
					- luma_at(s, w, h, x - 1, y - 1) - 2 * luma_at(s, w, h, x - 1, y) - luma_at(s, w, h, x - 1, y + 1);
				int gy = luma_at(s, w, h, x - 1, y + 1) + 2 * luma_at(s, w, h, x, y + 1) + luma_at(s, w, h, x + 1, y + 1)
					- luma_at(s, w, h, x - 1, y - 1) - 2 * luma_at(s, w, h, x, y - 1) - luma_at(s, w, h, x + 1, y - 1);
				v = 255 - clamp255(abs(gx) + abs(gy));
				d[y * w + x] = ARGB(a, v, v, v);
			} else if (id == 10) {
				v = clamp255(128 + 2 * (luma_at(s, w, h, x + 1, y + 1) - luma_at(s, w, h, x - 1, y - 1)));
				d[y * w + x] = ARGB(a, v, v, v);
			} else {	/* 12: 5 * centre - 4 neighbours */
				jint l = px_at(s, w, h, x - 1, y), r = px_at(s, w, h, x + 1, y);
				jint t = px_at(s, w, h, x, y - 1), b = px_at(s, w, h, x, y + 1);
				d[y * w + x] = ARGB(a,
					clamp255(5 * CR(c) - CR(l) - CR(r) - CR(t) - CR(b)),
					clamp255(5 * CG(c) - CG(l) - CG(r) - CG(t) - CG(b)),
					clamp255(5 * CB(c) - CB(l) - CB(r) - CB(t) - CB(b)));
			}
		}
	}
}

/* Effects 1..15 from s into d; 0 for an unknown id. */
static int run_effect(int id, const jint *s, jint *d, int w, int h)
{
	int i, n = w * h;
	long cx = w / 2, cy = h / 2, dmax = cx * cx + cy * cy + 1;

	if (id >= 9 && id <= 13) {
		area_effect(id, s, d, w, h);
		return 1;
	}
	for (i = 0; i < n; ++i) {
		jint c = s[i];
		int a = CA(c), r = CR(c), g = CG(c), b = CB(c), l = LUMA(c);
		switch (id) {
		case 1:
			r = g = b = l;
			break;
		case 2:
			r = clamp255((393 * CR(c) + 769 * CG(c) + 189 * CB(c)) / 1000);
			g = clamp255((349 * CR(c) + 686 * CG(c) + 168 * CB(c)) / 1000);
			b = clamp255((272 * CR(c) + 534 * CG(c) + 131 * CB(c)) / 1000);
			break;
		case 3:
			r = 255 - r; g = 255 - g; b = 255 - b;
			break;
		case 4:
			r = clamp255(r + 50); g = clamp255(g + 50); b = clamp255(b + 50);
			break;
		case 5:
			r = clamp255((r - 128) * 3 / 2 + 128);
			g = clamp255((g - 128) * 3 / 2 + 128);
			b = clamp255((b - 128) * 3 / 2 + 128);
			break;
		case 6:
			r = clamp255(r + 40); g = clamp255(g + 15); b = clamp255(b - 30);
			break;
		case 7:
			r = clamp255(r - 30); g = clamp255(g + 5); b = clamp255(b + 40);
			break;
		case 8: {
			long dx = i % w - cx, dy = i / w - cy;
			long f = 256 - 200 * (dx * dx + dy * dy) / dmax;	/* 256 at the centre */
			r = clamp255((int)(((r - 128) * 6 / 5 + 128) * f / 256));
			g = clamp255((int)(((g - 128) * 6 / 5 + 128) * f / 256));
			b = clamp255((int)(((b - 128) * 6 / 5 + 128) * f / 256));
			break;
		}
		case 14:
			r = r / 64 * 85; g = g / 64 * 85; b = b / 64 * 85;
			break;
		case 15:
			r = g = b = l >= 128 ? 255 : 0;
			break;
		default:
			return 0;
		}
		d[i] = ARGB(a, r, g, b);
	}
	return 1;
}

JNIEXPORT jboolean JNICALL Java_com_ixvatra_image_KpImage_init(JNIEnv *env, jclass kp)
{
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_ixvatra_image_KpImage_uninit(JNIEnv *env, jclass kp)
{
	int i;
	pthread_mutex_lock(&g_lock);
	for (i = 0; i < MAX_FRAMES; ++i) {
		free(g_frames[i].px);
		memset(&g_frames[i], 0, sizeof(Frame));
	}
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jobject JNICALL Java_com_ixvatra_image_KpImage_effect2(JNIEnv *env, jclass kp,
		jstring path, jint effectid)
{
	int w, h;
	jint *s, *d;
	jobject out = NULL;

	if (effectid < 1 || effectid > 15 || path == NULL)
		return NULL;
	s = load_pixels(env, kp, path, CFG_ARGB_ALPHA, &w, &h);
	if (s == NULL)
		return NULL;
	d = malloc(sizeof(jint) * w * h);
	if (d != NULL && run_effect(effectid, s, d, w, h))
		out = new_bitmap(env, kp, d, w, h);
	free(s);
	free(d);
	return out;
}

/* NV21: a w*h Y plane, then V,U pairs for each 2x2 block. */
JNIEXPORT jobject JNICALL Java_com_ixvatra_image_KpImage_decodeYUV420SP(JNIEnv *env, jclass kp,
		jbyteArray yuv420sp, jint width, jint height)
{
	int x, y, n = width * height;
	jobject out = NULL;

	if (yuv420sp == NULL || width <= 0 || height <= 0
			|| (*env)->GetArrayLength(env, yuv420sp) < n + ((height + 1) / 2) * ((width + 1) & ~1))
		return NULL;
	jbyte *yuv = (*env)->GetByteArrayElements(env, yuv420sp, NULL);
	jint *px = malloc(sizeof(jint) * n);
	if (yuv != NULL && px != NULL) {
		const unsigned char *p = (const unsigned char *)yuv;
		for (y = 0; y < height; ++y) {
			const unsigned char *uv = p + n + (y >> 1) * ((width + 1) & ~1);
			for (x = 0; x < width; ++x) {
				int yy = p[y * width + x] - 16;
				int v = uv[x & ~1] - 128, u = uv[(x & ~1) + 1] - 128;
				if (yy < 0)
					yy = 0;
				int r = 1192 * yy + 1634 * v;
				int g = 1192 * yy - 833 * v - 400 * u;
				int b = 1192 * yy + 2066 * u;
				px[y * width + x] = ARGB(255, clamp255(r >> 10), clamp255(g >> 10), clamp255(b >> 10));
			}
		}
		out = new_bitmap(env, kp, px, width, height);
	}
	free(px);
	if (yuv != NULL)
		(*env)->ReleaseByteArrayElements(env, yuv420sp, yuv, JNI_ABORT);
	return out;
}

JNIEXPORT jint JNICALL Java_com_ixvatra_image_KpImage_loadFrame(JNIEnv *env, jclass kp,
		jstring path, jint frameType)
{
	int i, w, h, handle = 0;
	jint *px;

	if (path == NULL)
		return 0;
	px = load_pixels(env, kp, path, CFG_ARGB_ALPHA, &w, &h);
	if (px == NULL)
		return 0;
	pthread_mutex_lock(&g_lock);
	for (i = 0; i < MAX_FRAMES; ++i) {
		if (!g_frames[i].used) {
			memset(&g_frames[i], 0, sizeof(Frame));
			g_frames[i].used = 1;
			g_frames[i].type = frameType;
			g_frames[i].w = w;
			g_frames[i].h = h;
			g_frames[i].px = px;
			handle = i + 1;
			break;
		}
	}
	pthread_mutex_unlock(&g_lock);
	if (handle == 0)
		free(px);
	return handle;
}

static Frame *get_frame(jint handle)
{
	if (handle < 1 || handle > MAX_FRAMES || !g_frames[handle - 1].used)
		return NULL;
	return &g_frames[handle - 1];
}

JNIEXPORT void JNICALL Java_com_ixvatra_image_KpImage_unloadFrame(JNIEnv *env, jclass kp, jint nativeObj)
{
	pthread_mutex_lock(&g_lock);
	Frame *f = get_frame(nativeObj);
	if (f != NULL) {
		free(f->px);
		memset(f, 0, sizeof(Frame));
	}
	pthread_mutex_unlock(&g_lock);
}

/* "color": key colour RRGGBB (hex) of a mask frame; "auto_rotate": "1" turns the frame a quarter
 * when its orientation differs from the picture's. */
JNIEXPORT void JNICALL Java_com_ixvatra_image_KpImage_setFrameParam(JNIEnv *env, jclass kp,
		jint nativeObj, jstring key, jstring value)
{
	Frame *f = get_frame(nativeObj);
	if (f == NULL || key == NULL || value == NULL)
		return;
	const char *k = (*env)->GetStringUTFChars(env, key, NULL);
	const char *v = (*env)->GetStringUTFChars(env, value, NULL);
	if (k != NULL && v != NULL) {
		if (strcmp(k, "color") == 0) {
			char *end;
			long c = strtol(v, &end, 16);
			f->has_key = *v != '\0' && *end == '\0';
			f->key = (jint)c;
		} else if (strcmp(k, "auto_rotate") == 0) {
			f->auto_rotate = strcmp(v, "1") == 0;
		}
	}
	if (k != NULL)
		(*env)->ReleaseStringUTFChars(env, key, k);
	if (v != NULL)
		(*env)->ReleaseStringUTFChars(env, value, v);
}

/* The frame stretched over the picture: type 1 blended by the frame's alpha, type 2 showing the
 * picture where the frame has the key colour. */
JNIEXPORT jobject JNICALL Java_com_ixvatra_image_KpImage_applyFrame(JNIEnv *env, jclass kp,
		jint nativeObj, jstring sourcePath)
{
	Frame *f = get_frame(nativeObj);
	int w, h, x, y;
	jint *s, *d;
	jobject out = NULL;

	if (f == NULL || sourcePath == NULL)
		return NULL;
	s = load_pixels(env, kp, sourcePath, CFG_ARGB_ALPHA, &w, &h);
	if (s == NULL)
		return NULL;
	d = malloc(sizeof(jint) * w * h);
	if (d != NULL) {
		/* portrait against landscape: the frame is turned clockwise */
		int rot = f->auto_rotate && (long)(f->w - f->h) * (w - h) < 0;
		int ew = rot ? f->h : f->w, eh = rot ? f->w : f->h;
		for (y = 0; y < h; ++y) {
			int ey = (int)((long)y * eh / h);
			for (x = 0; x < w; ++x) {
				int ex = (int)((long)x * ew / w);
				jint fc = rot ? f->px[(f->h - 1 - ex) * f->w + ey] : f->px[ey * f->w + ex];
				jint pc = s[y * w + x];
				if (f->type == 2) {
					int keyed = f->has_key
						&& abs(CR(fc) - CR(f->key)) <= KEY_TOLERANCE
						&& abs(CG(fc) - CG(f->key)) <= KEY_TOLERANCE
						&& abs(CB(fc) - CB(f->key)) <= KEY_TOLERANCE;
					d[y * w + x] = keyed ? pc : (fc | (jint)0xff000000);
				} else {
					int a = CA(fc), ia = 255 - a;
					d[y * w + x] = ARGB(a + CA(pc) * ia / 255,
						(CR(fc) * a + CR(pc) * ia) / 255,
						(CG(fc) * a + CG(pc) * ia) / 255,
						(CB(fc) * a + CB(pc) * ia) / 255);
				}
			}
		}
		out = new_bitmap(env, kp, d, w, h);
	}
	free(s);
	free(d);
	return out;
}

/* The list's pictures in order, at the first one's size, each with its speed (ms) as its delay,
 * looping forever. */
JNIEXPORT jboolean JNICALL Java_com_ixvatra_image_KpImage_encodeGif(JNIEnv *env, jclass kp,
		jobject imageList, jstring gifPath)
{
	static const unsigned char loop[3] = { 1, 0, 0 };	/* sub-block 1, repeat 0 = forever */
	GifFileType *gif = NULL;
	GifByteType *rgb = NULL, *idx = NULL;
	int i, n, x, y, w = 0, h = 0, err, ok = 0;

	if (imageList == NULL || gifPath == NULL)
		return JNI_FALSE;
	jclass cls = (*env)->GetObjectClass(env, imageList);
	jmethodID mSize = (*env)->GetMethodID(env, cls, "size", "()I");
	jmethodID mPath = (*env)->GetMethodID(env, cls, "getPath", "(I)Ljava/lang/String;");
	jmethodID mSpeed = (*env)->GetMethodID(env, cls, "getSpeed", "(I)I");
	(*env)->DeleteLocalRef(env, cls);
	if (mSize == NULL || mPath == NULL || mSpeed == NULL)
		return JNI_FALSE;
	n = (*env)->CallIntMethod(env, imageList, mSize);
	if ((*env)->ExceptionCheck(env) || n <= 0)
		return JNI_FALSE;
	const char *path = (*env)->GetStringUTFChars(env, gifPath, NULL);
	if (path == NULL)
		return JNI_FALSE;

	for (i = 0; i < n; ++i) {
		int fw, fh, speed, cmapSize = 256, p2 = 2;
		GifColorType cmap[256];
		GifByteType ext[4];
		jstring jp = (jstring)(*env)->CallObjectMethod(env, imageList, mPath, i);
		if (jp == NULL || (*env)->ExceptionCheck(env))
			goto done;
		speed = (*env)->CallIntMethod(env, imageList, mSpeed, i);
		if ((*env)->ExceptionCheck(env))
			goto done;
		jint *px = load_pixels(env, kp, jp, CFG_ARGB, &fw, &fh);
		(*env)->DeleteLocalRef(env, jp);
		if (px == NULL)
			goto done;
		if (i == 0) {
			w = fw;
			h = fh;
			rgb = malloc((size_t)w * h * 3);
			idx = malloc((size_t)w * h);
			gif = EGifOpenFileName(path, false, &err);
			if (rgb == NULL || idx == NULL || gif == NULL) {
				free(px);
				goto done;
			}
			EGifSetGifVersion(gif, true);
			if (EGifPutScreenDesc(gif, w, h, 8, 0, NULL) != GIF_OK
					|| EGifPutExtensionLeader(gif, APPLICATION_EXT_FUNC_CODE) != GIF_OK
					|| EGifPutExtensionBlock(gif, 11, "NETSCAPE2.0") != GIF_OK
					|| EGifPutExtensionBlock(gif, 3, loop) != GIF_OK
					|| EGifPutExtensionTrailer(gif) != GIF_OK) {
				free(px);
				goto done;
			}
		}
		/* a picture of another size is stretched to the first one's */
		for (y = 0; y < h; ++y)
			for (x = 0; x < w; ++x) {
				jint c = px[(int)((long)y * fh / h) * fw + (int)((long)x * fw / w)];
				rgb[y * w + x] = CR(c);
				rgb[w * h + y * w + x] = CG(c);
				rgb[2 * w * h + y * w + x] = CB(c);
			}
		free(px);

		memset(cmap, 0, sizeof(cmap));
		if (GifQuantizeBuffer(w, h, &cmapSize, rgb, rgb + w * h, rgb + 2 * w * h, idx, cmap) != GIF_OK)
			goto done;
		while (p2 < cmapSize)
			p2 <<= 1;
		ColorMapObject *map = GifMakeMapObject(p2, cmap);
		if (map == NULL)
			goto done;
		GraphicsControlBlock gcb = { DISPOSAL_UNSPECIFIED, false, (speed + 5) / 10, NO_TRANSPARENT_COLOR };
		size_t extLen = EGifGCBToExtension(&gcb, ext);
		int r = EGifPutExtension(gif, GRAPHICS_EXT_FUNC_CODE, (int)extLen, ext);
		if (r == GIF_OK)
			r = EGifPutImageDesc(gif, 0, 0, w, h, false, map);
		for (y = 0; r == GIF_OK && y < h; ++y)
			r = EGifPutLine(gif, idx + y * w, w);
		GifFreeMapObject(map);
		if (r != GIF_OK)
			goto done;
	}
	ok = 1;

done:
	if (gif != NULL && EGifCloseFile(gif, &err) != GIF_OK)
		ok = 0;
	if (gif != NULL) {
		if (ok)
			chmod(path, 0644);	/* EGifOpenFileName creates it 0600 */
		else
			unlink(path);
	}
	free(rgb);
	free(idx);
	(*env)->ReleaseStringUTFChars(env, gifPath, path);
	return ok ? JNI_TRUE : JNI_FALSE;
}
