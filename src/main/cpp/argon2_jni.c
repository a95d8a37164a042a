/*
 * JNI part of com.zenberio.capacitor.autofill.Argon2: raw Argon2id (32-byte output) through
 * libargon2. Returns null when the library refuses the input or parameters.
 */
#include <jni.h>
#include <argon2.h>

#define KEY_LENGTH 32

JNIEXPORT jbyteArray JNICALL Java_com_zenberio_capacitor_autofill_Argon2_argon2id(
        JNIEnv *env, jclass type, jbyteArray password, jbyteArray salt,
        jint memoryKiB, jint iterations, jint parallelism) {
    if (password == NULL || salt == NULL || memoryKiB <= 0 || iterations <= 0 || parallelism <= 0) return NULL;
    jsize passwordLength = (*env)->GetArrayLength(env, password);
    jsize saltLength = (*env)->GetArrayLength(env, salt);
    jbyte *passwordBytes = (*env)->GetByteArrayElements(env, password, NULL);
    jbyte *saltBytes = (*env)->GetByteArrayElements(env, salt, NULL);
    unsigned char key[KEY_LENGTH];
    int result = argon2id_hash_raw((uint32_t) iterations, (uint32_t) memoryKiB, (uint32_t) parallelism,
            passwordBytes, (size_t) passwordLength, saltBytes, (size_t) saltLength, key, KEY_LENGTH);
    (*env)->ReleaseByteArrayElements(env, password, passwordBytes, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, salt, saltBytes, JNI_ABORT);
    if (result != ARGON2_OK) return NULL;
    jbyteArray output = (*env)->NewByteArray(env, KEY_LENGTH);
    if (output != NULL) (*env)->SetByteArrayRegion(env, output, 0, KEY_LENGTH, (const jbyte *) key);
    for (int i = 0; i < KEY_LENGTH; i++) ((volatile unsigned char *) key)[i] = 0;
    return output;
}
