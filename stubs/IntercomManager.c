/*
 * Stand-in for the vendor's prebuilt native library libIntercomManager, which is not available.
 * Written from its caller, com.xm.config.Config: PCM2G711A encodes 16-bit little-endian PCM to
 * G.711 (A-law or mu-law, as ITU-T G.711 defines them) in place and returns the encoded length.
 * The build compiles it with gcc into target/native/libIntercomManager.so.
 */
#include <jni.h>

/* 16-bit sample to A-law: 13-bit magnitude, 3-bit segment, 4-bit mantissa, even bits inverted. */
static unsigned char linear_to_alaw(int sample)
{
    int mask = 0xD5;
    int value = sample >> 3;
    int segment = 0;

    if (value < 0) {
        mask = 0x55;
        value = -value - 1;
    }
    while (segment < 8 && value >= (0x20 << segment)) {
        segment++;
    }
    if (segment >= 8) {
        return (unsigned char) (0x7F ^ mask);
    }
    value = (segment < 2) ? (value >> 1) : (value >> segment);
    return (unsigned char) (((segment << 4) | (value & 0x0F)) ^ mask);
}

/* 16-bit sample to mu-law: 14-bit magnitude plus bias 33, 3-bit segment, 4-bit mantissa, inverted. */
static unsigned char linear_to_ulaw(int sample)
{
    int mask = 0xFF;
    int value = sample >> 2;
    int segment = 0;

    if (value < 0) {
        mask = 0x7F;
        value = -value;
    }
    if (value > 8159) {
        value = 8159;
    }
    value += 33;
    while (segment < 8 && value >= (0x40 << segment)) {
        segment++;
    }
    if (segment >= 8) {
        return (unsigned char) (0x7F ^ mask);
    }
    return (unsigned char) (((segment << 4) | ((value >> (segment + 1)) & 0x0F)) ^ mask);
}

JNIEXPORT jlong JNICALL Java_com_xm_config_Config_PCM2G711A(JNIEnv *env, jobject self,
        jbyteArray pBuffer, jlong lBufferLen, jboolean bIsA)
{
    jbyte *data = (*env)->GetByteArrayElements(env, pBuffer, NULL);
    jlong samples = lBufferLen / 2;
    jlong i;

    (void) self;
    for (i = 0; i < samples; i++) {
        int sample = (short) (((unsigned char) data[2 * i]) | (((unsigned char) data[2 * i + 1]) << 8));
        data[i] = (jbyte) (bIsA ? linear_to_alaw(sample) : linear_to_ulaw(sample));
    }
    (*env)->ReleaseByteArrayElements(env, pBuffer, data, 0);
    return samples;
}
