/*
 * libBase93: com.drateto.util.Base93 的 JNI 實作
 * 十進位數字 <-> 93 進位 (0-9, a-z, A-Z, '!' 到 '~' 的符號, 不含反斜線)
 * 失敗 (空字串, 非法字元, 超出 long) 回傳空字串 / 空陣列
 */
#include <limits.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include "com_drateto_util_Base93.h"

#define BASE 93
#define SLOT_LEN 24

static const char DIGITS[] = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
	"!\"#$%&'()*+,-./:;<=>?@[]^_`{|}~";

typedef struct {
	int keyLen;
	char key[SLOT_LEN];
	char value[SLOT_LEN];
} Slot;

/* Buffer 表: 編碼與解碼各 cacheSize 格 */
static Slot *encodeTable = NULL;
static Slot *decodeTable = NULL;
static int cacheSize = 0;
static pthread_mutex_t cacheLock = PTHREAD_MUTEX_INITIALIZER;

static int digitValue(char c) {
	const char *p;
	if (c >= '0' && c <= '9')
		return c - '0';
	if (c >= 'a' && c <= 'z')
		return c - 'a' + 10;
	if (c >= 'A' && c <= 'Z')
		return c - 'A' + 36;
	p = c == 0 ? NULL : memchr(DIGITS + 62, c, BASE - 62);
	return p == NULL ? -1 : (int) (p - DIGITS);
}

/* 把 value 以 base 進位寫入 out, 回傳長度 */
static int writeNumber(unsigned long long value, int base, char *out) {
	char tmp[SLOT_LEN];
	int n = 0, i;
	do {
		tmp[n++] = DIGITS[value % base];
		value /= base;
	} while (value > 0);
	for (i = 0; i < n; i++)
		out[i] = tmp[n - 1 - i];
	out[n] = 0;
	return n;
}

/* 讀 inBase 進位的數字 (10: 編碼, 93: 解碼) 寫成另一進位, 超出 long 或非法字元回傳 0 */
static int convert(const char *in, int len, int inBase, char *out) {
	unsigned long long value = 0;
	int i, d;
	out[0] = 0;
	if (len <= 0)
		return 0;
	for (i = 0; i < len; i++) {
		d = inBase == 10 ? (in[i] >= '0' && in[i] <= '9' ? in[i] - '0' : -1) : digitValue(in[i]);
		if (d < 0 || value > (unsigned long long) (LLONG_MAX - d) / inBase)
			return 0;
		value = value * inBase + d;
	}
	return writeNumber(value, inBase == 10 ? BASE : 10, out);
}

/* cached: 先比對 Buffer 表, 沒有才計算並存入 */
static int convertByCache(const char *in, int len, int inBase, int cached, char *out) {
	unsigned int hash = 0;
	int i, n;
	Slot *slot;
	if (!cached)
		return convert(in, len, inBase, out);
	pthread_mutex_lock(&cacheLock);
	if (cacheSize <= 0 || len >= SLOT_LEN) {
		pthread_mutex_unlock(&cacheLock);
		return convert(in, len, inBase, out);
	}
	for (i = 0; i < len; i++)
		hash = hash * 31 + (unsigned char) in[i];
	slot = (inBase == 10 ? encodeTable : decodeTable) + hash % cacheSize;
	if (slot->keyLen == len && memcmp(slot->key, in, len) == 0) {
		strcpy(out, slot->value);
		n = strlen(out);
	} else {
		n = convert(in, len, inBase, out);
		slot->keyLen = len;
		memcpy(slot->key, in, len);
		strcpy(slot->value, out);
	}
	pthread_mutex_unlock(&cacheLock);
	return n;
}

static jstring convertString(JNIEnv *env, jstring str, int inBase, int cached) {
	char out[SLOT_LEN];
	const char *in = (*env)->GetStringUTFChars(env, str, NULL);
	if (in == NULL)
		return NULL;
	convertByCache(in, strlen(in), inBase, cached, out);
	(*env)->ReleaseStringUTFChars(env, str, in);
	return (*env)->NewStringUTF(env, out);
}

static jbyteArray convertBytes(JNIEnv *env, jbyteArray str, int inBase, int cached) {
	char out[SLOT_LEN];
	int n, len = (*env)->GetArrayLength(env, str);
	jbyteArray result;
	jbyte *in = (*env)->GetByteArrayElements(env, str, NULL);
	if (in == NULL)
		return NULL;
	n = convertByCache((const char *) in, len, inBase, cached, out);
	(*env)->ReleaseByteArrayElements(env, str, in, JNI_ABORT);
	result = (*env)->NewByteArray(env, n);
	if (result != NULL)
		(*env)->SetByteArrayRegion(env, result, 0, n, (const jbyte *) out);
	return result;
}

JNIEXPORT jstring JNICALL Java_com_drateto_util_Base93_getEncodeNumber(JNIEnv *env, jclass cls, jstring str) {
	return convertString(env, str, 10, 0);
}

JNIEXPORT jbyteArray JNICALL Java_com_drateto_util_Base93_getEncodeNumberByteArray(JNIEnv *env, jclass cls, jbyteArray str) {
	return convertBytes(env, str, 10, 0);
}

JNIEXPORT jstring JNICALL Java_com_drateto_util_Base93_getDecodeNumber(JNIEnv *env, jclass cls, jstring str) {
	return convertString(env, str, BASE, 0);
}

JNIEXPORT jbyteArray JNICALL Java_com_drateto_util_Base93_getDecodeNumberByteArray(JNIEnv *env, jclass cls, jbyteArray str) {
	return convertBytes(env, str, BASE, 0);
}

JNIEXPORT void JNICALL Java_com_drateto_util_Base93_setCacheSize(JNIEnv *env, jclass cls, jint cache) {
	pthread_mutex_lock(&cacheLock);
	free(encodeTable);
	free(decodeTable);
	encodeTable = decodeTable = NULL;
	cacheSize = 0;
	if (cache > 0) {
		encodeTable = calloc(cache, sizeof(Slot));
		decodeTable = calloc(cache, sizeof(Slot));
		if (encodeTable != NULL && decodeTable != NULL)
			cacheSize = cache;
	}
	pthread_mutex_unlock(&cacheLock);
}

JNIEXPORT jstring JNICALL Java_com_drateto_util_Base93_getEncodeNumberByCache(JNIEnv *env, jclass cls, jstring str) {
	return convertString(env, str, 10, 1);
}

JNIEXPORT jbyteArray JNICALL Java_com_drateto_util_Base93_getEncodeNumberByCacheByteArray(JNIEnv *env, jclass cls, jbyteArray str) {
	return convertBytes(env, str, 10, 1);
}

JNIEXPORT jstring JNICALL Java_com_drateto_util_Base93_getDecodeNumberByCache(JNIEnv *env, jclass cls, jstring str) {
	return convertString(env, str, BASE, 1);
}

JNIEXPORT jbyteArray JNICALL Java_com_drateto_util_Base93_getDecodeNumberByCacheByteArray(JNIEnv *env, jclass cls, jbyteArray str) {
	return convertBytes(env, str, BASE, 1);
}
