/*
 * Stand-in for libralrovex, the app's own native map renderer and map engine, which can't be had
 * here. It implements the natives of com.ralrovex.jni.CApi that NativeBridge wraps, except as and
 * at (calculateTiles, calculateCoordinates), which nothing calls:
 * - Drawing, texture and state calls keep only what a later call reads back (layers shown or
 *   hidden, named texts, texture names) and otherwise do nothing.
 * - The address search (aa, ab) and the county names (w) answer from addresses.txt, read from the
 *   folder that holds this library (see that file for its format).
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux ralrovex.c
 *        -o libralrovex.so
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Search types, as NativeBridge.TYPE_STREET, TYPE_CADASTRAL and TYPE_ADDRESS. */
enum { TYPE_STREET = 0, TYPE_CADASTRAL = 1, TYPE_ADDRESS = 2 };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* ---- State read back by later calls ---- */

struct named { int id; char *text; };

static int *layerIds, *layerShown, layerCount;
static struct named *texts;
static int textCount;
static char **textures;
static int textureCount;

static int findLayer(int id)
{
	for (int i = 0; i < layerCount; i++)
		if (layerIds[i] == id)
			return i;
	layerIds = realloc(layerIds, (layerCount + 1) * sizeof *layerIds);
	layerShown = realloc(layerShown, (layerCount + 1) * sizeof *layerShown);
	layerIds[layerCount] = id;
	layerShown[layerCount] = 1;	/* a layer is shown until it is hidden */
	return layerCount++;
}

static void setLayer(int id, int shown)
{
	pthread_mutex_lock(&lock);
	int i = findLayer(id);
	layerShown[i] = shown;
	pthread_mutex_unlock(&lock);
}

/* ---- Address data ---- */

struct county { int number; char *name; int len; };
struct entry { int type; unsigned char *name; int len; int county, priority, fromLeft, toLeft, fromRight, toRight, x, y; };

static struct county *counties;
static int countyCount;
static struct entry *entries;
static int entryCount;
static int loaded;

/* UTF-8 to ISO-8859-1 in place (the engine's 8-bit names); returns the new length. */
static int toLatin1(char *s)
{
	unsigned char *in = (unsigned char *) s, *out = (unsigned char *) s;
	while (*in) {
		if ((in[0] & 0xE0) == 0xC0 && (in[1] & 0xC0) == 0x80) {
			*out++ = (unsigned char) (((in[0] & 0x1F) << 6) | (in[1] & 0x3F));
			in += 2;
		} else
			*out++ = *in++;
	}
	*out = 0;
	return (int) (out - (unsigned char *) s);
}

static void loadData(void)
{
	Dl_info info;
	char path[4096], line[1024];
	loaded = 1;
	if (!dladdr((void *) loadData, &info) || !info.dli_fname)
		return;
	snprintf(path, sizeof path, "%s", info.dli_fname);
	char *slash = strrchr(path, '/');
	snprintf(slash ? slash + 1 : path, sizeof path - (slash ? (size_t) (slash + 1 - path) : 0), "addresses.txt");
	FILE *f = fopen(path, "r");
	if (!f) {
		fprintf(stderr, "ralrovex stand-in: cannot read %s\n", path);
		return;
	}
	while (fgets(line, sizeof line, f)) {
		line[strcspn(line, "\r\n")] = 0;
		if (!line[0] || line[0] == '#')
			continue;
		char *field[11];
		int n = 0;
		for (char *p = line; n < 11; n++) {
			field[n] = p;
			p = strchr(p, ';');
			if (!p) {
				n++;
				break;
			}
			*p++ = 0;
		}
		if (!strcmp(field[0], "county") && n == 3) {
			counties = realloc(counties, (countyCount + 1) * sizeof *counties);
			counties[countyCount].number = atoi(field[1]);
			counties[countyCount].name = strdup(field[2]);
			counties[countyCount].len = toLatin1(counties[countyCount].name);
			countyCount++;
			continue;
		}
		int type = !strcmp(field[0], "street") ? TYPE_STREET : !strcmp(field[0], "cadastral") ? TYPE_CADASTRAL
				: !strcmp(field[0], "address") ? TYPE_ADDRESS : -1;
		if (type < 0 || n != 10) {
			fprintf(stderr, "ralrovex stand-in: skipped line in %s: %s\n", path, field[0]);
			continue;
		}
		entries = realloc(entries, (entryCount + 1) * sizeof *entries);
		struct entry *e = &entries[entryCount++];
		e->type = type;
		e->name = (unsigned char *) strdup(field[1]);
		e->len = toLatin1((char *) e->name);
		e->county = atoi(field[2]);
		e->priority = atoi(field[3]);
		e->fromLeft = atoi(field[4]);
		e->toLeft = atoi(field[5]);
		e->fromRight = atoi(field[6]);
		e->toRight = atoi(field[7]);
		e->x = atoi(field[8]);
		e->y = atoi(field[9]);
	}
	fclose(f);
}

static void ensureLoaded(void)
{
	pthread_mutex_lock(&lock);
	if (!loaded)
		loadData();
	pthread_mutex_unlock(&lock);
}

/* House number n lies on a side when it is inside its range with the range's parity. */
static int hasNumber(const struct entry *e, int n)
{
	return n > 0 && ((e->fromLeft > 0 && n >= e->fromLeft && n <= e->toLeft && (n - e->fromLeft) % 2 == 0)
			|| (e->fromRight > 0 && n >= e->fromRight && n <= e->toRight && (n - e->fromRight) % 2 == 0));
}

static int lowestNonZero(int a, int b)
{
	return a == 0 ? b : b == 0 ? a : a < b ? a : b;
}

/*
 * Matches the names of the given type against the query bytes: as a prefix, or whole when exact.
 * number > 0 keeps only stretches whose ranges hold that house number, number < 0 matches nothing;
 * county -1 means any county.
 * Each name gives one TVAddressItem; its extraInfo has one entry per stretch (perStretch) or one
 * per county joining that county's stretches (highest priority, widest ranges, first point).
 */
static jobject search(JNIEnv *env, int type, jbyteArray query, int exact, int number, int county, int perStretch)
{
	int qlen = query ? (*env)->GetArrayLength(env, query) : 0;
	unsigned char *q = malloc(qlen + 1);
	if (qlen)
		(*env)->GetByteArrayRegion(env, query, 0, qlen, (jbyte *) q);
	ensureLoaded();

	/* item[i]: first entry of the i-th name; info[j]: joined entry, owned by item infoItem[j] */
	int *item = malloc((entryCount + 1) * sizeof *item), itemCount = 0;
	struct entry *info = malloc((entryCount + 1) * sizeof *info);
	int *infoItem = malloc((entryCount + 1) * sizeof *infoItem), infoCount = 0;
	for (int i = 0; i < entryCount; i++) {
		const struct entry *e = &entries[i];
		if (e->type != type || e->len < qlen || (exact && e->len != qlen) || memcmp(e->name, q, qlen)
				|| (county != -1 && e->county != county) || (number != 0 && !hasNumber(e, number)))
			continue;
		int it = 0;
		while (it < itemCount && !(entries[item[it]].len == e->len && !memcmp(entries[item[it]].name, e->name, e->len)))
			it++;
		if (it == itemCount)
			item[itemCount++] = i;
		int j = 0;
		if (!perStretch)
			while (j < infoCount && !(infoItem[j] == it && info[j].county == e->county))
				j++;
		if (perStretch || j == infoCount) {
			info[infoCount] = *e;
			infoItem[infoCount++] = it;
		} else {
			struct entry *a = &info[j];
			if (e->priority > a->priority)
				a->priority = e->priority;
			a->fromLeft = lowestNonZero(a->fromLeft, e->fromLeft);
			a->fromRight = lowestNonZero(a->fromRight, e->fromRight);
			if (e->toLeft > a->toLeft)
				a->toLeft = e->toLeft;
			if (e->toRight > a->toRight)
				a->toRight = e->toRight;
		}
	}

	jclass listClass = (*env)->FindClass(env, "java/util/ArrayList");
	jmethodID listNew = (*env)->GetMethodID(env, listClass, "<init>", "()V");
	jmethodID listAdd = (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z");
	jclass itemClass = (*env)->FindClass(env, "com/ralrovex/jni/TVAddressItem");
	jmethodID itemNew = (*env)->GetMethodID(env, itemClass, "<init>", "()V");
	jclass infoClass = (*env)->FindClass(env, "com/ralrovex/jni/TVAddressExtraInfoItem");
	jmethodID infoNew = (*env)->GetMethodID(env, infoClass, "<init>", "()V");
	jfieldID fType = (*env)->GetFieldID(env, itemClass, "type", "I");
	jfieldID fName = (*env)->GetFieldID(env, itemClass, "streetName", "[B");
	jfieldID fFull = (*env)->GetFieldID(env, itemClass, "fullMatch", "Z");
	jfieldID fSearched = (*env)->GetFieldID(env, itemClass, "searchedStreetNumber", "I");
	jfieldID fExtra = (*env)->GetFieldID(env, itemClass, "extraInfo", "Ljava/util/ArrayList;");
	const char *intFields[] = { "countyNumber", "priority", "fromLeft", "toLeft", "fromRight", "toRight", "x", "y" };
	jfieldID fInt[8];
	for (int k = 0; k < 8; k++)
		fInt[k] = (*env)->GetFieldID(env, infoClass, intFields[k], "I");

	jobject result = (*env)->NewObject(env, listClass, listNew);
	for (int it = 0; !(*env)->ExceptionCheck(env) && it < itemCount; it++) {
		const struct entry *e = &entries[item[it]];
		jobject obj = (*env)->NewObject(env, itemClass, itemNew);
		jbyteArray name = (*env)->NewByteArray(env, e->len);
		(*env)->SetByteArrayRegion(env, name, 0, e->len, (const jbyte *) e->name);
		jobject extra = (*env)->NewObject(env, listClass, listNew);
		(*env)->SetIntField(env, obj, fType, type);
		(*env)->SetObjectField(env, obj, fName, name);
		(*env)->SetBooleanField(env, obj, fFull, e->len == qlen);
		(*env)->SetIntField(env, obj, fSearched, number > 0 ? number : 0);
		(*env)->SetObjectField(env, obj, fExtra, extra);
		for (int j = 0; !(*env)->ExceptionCheck(env) && j < infoCount; j++) {
			if (infoItem[j] != it)
				continue;
			const struct entry *a = &info[j];
			int values[8] = { a->county, a->priority, a->fromLeft, a->toLeft, a->fromRight, a->toRight, a->x, a->y };
			jobject in = (*env)->NewObject(env, infoClass, infoNew);
			for (int k = 0; k < 8; k++)
				(*env)->SetIntField(env, in, fInt[k], values[k]);
			(*env)->CallBooleanMethod(env, extra, listAdd, in);
			(*env)->DeleteLocalRef(env, in);
		}
		(*env)->CallBooleanMethod(env, result, listAdd, obj);
		(*env)->DeleteLocalRef(env, extra);
		(*env)->DeleteLocalRef(env, name);
		(*env)->DeleteLocalRef(env, obj);
	}
	free(q);
	free(item);
	free(info);
	free(infoItem);
	return result;
}

/* Name prefix search; the house number is the extra key (a number, "12A" gives 12) or, without
 * one, the number argument (0: none). An extra key that is not a house number matches nothing. */
JNIEXPORT jobject JNICALL Java_com_ralrovex_jni_CApi_aa(JNIEnv *env, jclass cls, jint type, jbyteArray name, jint number, jbyteArray extraKey)
{
	int klen = extraKey ? (*env)->GetArrayLength(env, extraKey) : 0;
	if (klen > 0) {
		char *key = calloc(klen + 1, 1);
		(*env)->GetByteArrayRegion(env, extraKey, 0, klen, (jbyte *) key);
		number = key[0] >= '0' && key[0] <= '9' && atoi(key) > 0 ? atoi(key) : -1;
		free(key);
	}
	return search(env, type, name, 0, number, -1, 0);
}

/* One whole name's stretches in one county (-1: any county), only those holding the house number
 * when number > 0 (-1: no house number). */
JNIEXPORT jobject JNICALL Java_com_ralrovex_jni_CApi_ab(JNIEnv *env, jclass cls, jint type, jbyteArray name, jint number, jint county)
{
	return search(env, type, name, 1, number > 0 ? number : 0, county, 1);
}

/* The county's name bytes, or null for a county not in the data. */
JNIEXPORT jbyteArray JNICALL Java_com_ralrovex_jni_CApi_w(JNIEnv *env, jclass cls, jint type, jint county)
{
	ensureLoaded();
	for (int i = 0; i < countyCount; i++)
		if (counties[i].number == county) {
			jbyteArray name = (*env)->NewByteArray(env, counties[i].len);
			(*env)->SetByteArrayRegion(env, name, 0, counties[i].len, (const jbyte *) counties[i].name);
			return name;
		}
	return NULL;
}

/* ---- Layers: ai hides one, ah shows it, ax tells whether it is shown ---- */

JNIEXPORT void JNICALL Java_com_ralrovex_jni_CApi_ai(JNIEnv *env, jclass cls, jint layer) { setLayer(layer, 0); }

JNIEXPORT void JNICALL Java_com_ralrovex_jni_CApi_ah(JNIEnv *env, jclass cls, jint layer) { setLayer(layer, 1); }

JNIEXPORT jboolean JNICALL Java_com_ralrovex_jni_CApi_ax(JNIEnv *env, jclass cls, jint layer)
{
	pthread_mutex_lock(&lock);
	int i = findLayer(layer);
	jboolean shown = layerShown[i] ? JNI_TRUE : JNI_FALSE;
	pthread_mutex_unlock(&lock);
	return shown;
}

/* ---- Named texts: v sets one, ar tells whether it holds the given text ---- */

JNIEXPORT void JNICALL Java_com_ralrovex_jni_CApi_v(JNIEnv *env, jclass cls, jint id, jstring text)
{
	const char *s = text ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
	pthread_mutex_lock(&lock);
	int i = 0;
	while (i < textCount && texts[i].id != id)
		i++;
	if (i == textCount) {
		texts = realloc(texts, (textCount + 1) * sizeof *texts);
		texts[textCount++].id = id;
	} else
		free(texts[i].text);
	texts[i].text = s ? strdup(s) : NULL;
	pthread_mutex_unlock(&lock);
	if (s)
		(*env)->ReleaseStringUTFChars(env, text, s);
}

JNIEXPORT jboolean JNICALL Java_com_ralrovex_jni_CApi_ar(JNIEnv *env, jclass cls, jint id, jstring text)
{
	const char *s = text ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
	jboolean same = JNI_FALSE;
	pthread_mutex_lock(&lock);
	for (int i = 0; i < textCount; i++)
		if (texts[i].id == id)
			same = (!s && !texts[i].text) || (s && texts[i].text && !strcmp(s, texts[i].text));
	pthread_mutex_unlock(&lock);
	if (s)
		(*env)->ReleaseStringUTFChars(env, text, s);
	return same;
}

/* ---- Texture names: ap clears them, g adds one (true when it was new), e tells if one is known ---- */

static int findTexture(const char *name)
{
	for (int i = 0; i < textureCount; i++)
		if (!strcmp(textures[i], name))
			return i;
	return -1;
}

JNIEXPORT void JNICALL Java_com_ralrovex_jni_CApi_ap(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	for (int i = 0; i < textureCount; i++)
		free(textures[i]);
	textureCount = 0;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_ralrovex_jni_CApi_g(JNIEnv *env, jclass cls, jstring name)
{
	const char *s = (*env)->GetStringUTFChars(env, name, NULL);
	pthread_mutex_lock(&lock);
	int added = findTexture(s) < 0;
	if (added) {
		textures = realloc(textures, (textureCount + 1) * sizeof *textures);
		textures[textureCount++] = strdup(s);
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, name, s);
	return added ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ralrovex_jni_CApi_e(JNIEnv *env, jclass cls, jstring name)
{
	const char *s = (*env)->GetStringUTFChars(env, name, NULL);
	pthread_mutex_lock(&lock);
	int known = findTexture(s) >= 0;
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, name, s);
	return known ? JNI_TRUE : JNI_FALSE;
}

/* ---- Drawing and view calls: nothing reads them back, so they do nothing ---- */

JNIEXPORT void JNICALL Java_com_ralrovex_jni_CApi_aaa(JNIEnv *env, jclass cls, jfloatArray a, jfloatArray b, jfloatArray c, jintArray d, jintArray e,
		jbyteArray f, jfloat g, jfloat h, jbyteArray i, jbyteArray j) {}
JNIEXPORT void JNICALL Java_com_ralrovex_jni_CApi_aab(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_ralrovex_jni_CApi_aac(JNIEnv *env, jclass cls, jfloat a) {}
JNIEXPORT void JNICALL Java_com_ralrovex_jni_CApi_aad(JNIEnv *env, jclass cls, jint a, jint b) {}
JNIEXPORT void JNICALL Java_com_ralrovex_jni_CApi_aae(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_ralrovex_jni_CApi_aaf(JNIEnv *env, jclass cls, jdouble a, jdouble b, jfloat c, jfloatArray d) {}
JNIEXPORT void JNICALL Java_com_ralrovex_jni_CApi_aag(JNIEnv *env, jclass cls, jfloat a) {}
JNIEXPORT void JNICALL Java_com_ralrovex_jni_CApi_aah(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_ralrovex_jni_CApi_ac(JNIEnv *env, jclass cls, jfloat a) {}
JNIEXPORT void JNICALL Java_com_ralrovex_jni_CApi_ad(JNIEnv *env, jclass cls, jboolean a) {}
JNIEXPORT void JNICALL Java_com_ralrovex_jni_CApi_af(JNIEnv *env, jclass cls, jlong a, jint b, jfloatArray c, jintArray d, jbyteArray e) {}
JNIEXPORT void JNICALL Java_com_ralrovex_jni_CApi_aj(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_ralrovex_jni_CApi_ak(JNIEnv *env, jclass cls, jdouble a, jdouble b, jdouble c, jfloat d) {}
JNIEXPORT void JNICALL Java_com_ralrovex_jni_CApi_al(JNIEnv *env, jclass cls, jdouble a, jdouble b, jfloat c, jfloat d, jboolean e) {}
JNIEXPORT void JNICALL Java_com_ralrovex_jni_CApi_am(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_ralrovex_jni_CApi_an(JNIEnv *env, jclass cls, jint a) {}
JNIEXPORT void JNICALL Java_com_ralrovex_jni_CApi_ao(JNIEnv *env, jclass cls, jbyteArray a, jint b, jint c) {}
JNIEXPORT void JNICALL Java_com_ralrovex_jni_CApi_av(JNIEnv *env, jclass cls, jintArray a, jintArray b, jfloatArray c, jboolean d) {}
JNIEXPORT void JNICALL Java_com_ralrovex_jni_CApi_az(JNIEnv *env, jclass cls, jint a, jint b, jfloatArray c, jboolean d) {}
JNIEXPORT void JNICALL Java_com_ralrovex_jni_CApi_c(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_ralrovex_jni_CApi_d(JNIEnv *env, jclass cls, jint a) {}
JNIEXPORT void JNICALL Java_com_ralrovex_jni_CApi_h(JNIEnv *env, jclass cls, jint a, jint b) {}
JNIEXPORT void JNICALL Java_com_ralrovex_jni_CApi_k(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_ralrovex_jni_CApi_l(JNIEnv *env, jclass cls, jdouble a, jdouble b, jfloat c, jfloat d, jfloat e, jboolean f) {}
JNIEXPORT void JNICALL Java_com_ralrovex_jni_CApi_n(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_ralrovex_jni_CApi_o(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_ralrovex_jni_CApi_p(JNIEnv *env, jclass cls, jlong a, jfloat b, jfloat c, jbyteArray d, jint e) {}
JNIEXPORT void JNICALL Java_com_ralrovex_jni_CApi_q(JNIEnv *env, jclass cls, jlong a) {}
JNIEXPORT void JNICALL Java_com_ralrovex_jni_CApi_r(JNIEnv *env, jclass cls, jbyteArray a, jint b, jint c, jint d) {}
JNIEXPORT void JNICALL Java_com_ralrovex_jni_CApi_s(JNIEnv *env, jclass cls, jfloatArray a) {}
