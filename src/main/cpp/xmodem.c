/* libxmodem: the app's own JNI code, NioService's firmware sender (XMODEM-1K with CRC-16). */
#include <jni.h>
#include <pthread.h>
#include <string.h>

#define STX 0x02
#define EOT 0x04
#define ACK 0x06
#define NAK 0x15
#define CAN 0x18
#define CRC_MODE 'C'
#define TIMED_OUT 0x5555   /* from NioService's watchdog: no byte for about 110 s */
#define DATA_SIZE 1024
#define BLOCK_SIZE (3 + DATA_SIZE + 2)
#define MAX_RETRY 10       /* NAKs or stray replies for one block, or for EOT */
#define MAX_SYNC_ERR 32    /* stray bytes while waiting for the receiver's 'C' */
#define RING_SIZE 64

/* Bytes handed over by ReceiveCallBack until the sender takes them. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t arrived = PTHREAD_COND_INITIALIZER;
static int ring[RING_SIZE];
static unsigned int head, tail;
static int sending;

static jmethodID outByte, outBytes, infoUpdate;

static unsigned short crc16(const unsigned char *p, int n)
{
    unsigned short crc = 0;
    int i;

    while (n-- > 0) {
        crc ^= (unsigned short) (*p++ << 8);
        for (i = 0; i < 8; i++)
            crc = (crc & 0x8000) ? (unsigned short) ((crc << 1) ^ 0x1021) : (unsigned short) (crc << 1);
    }
    return crc;
}

/* Waits for the receiver's next byte, or for the watchdog's TIMED_OUT. */
static int next_reply(void)
{
    int c;

    pthread_mutex_lock(&lock);
    while (head == tail)
        pthread_cond_wait(&arrived, &lock);
    c = ring[head++ % RING_SIZE];
    pthread_mutex_unlock(&lock);
    return c;
}

/* Marks a transfer as running; at its end the bytes left over are dropped. */
static void set_sending(int on)
{
    pthread_mutex_lock(&lock);
    sending = on;
    if (!on)
        head = tail = 0;
    pthread_mutex_unlock(&lock);
}

/* A Java callback threw: report it and end the transfer (the exception is cleared). */
static int call_failed(JNIEnv *env)
{
    if (!(*env)->ExceptionCheck(env))
        return 0;
    (*env)->ExceptionDescribe(env);
    return 1;
}

/* Waits for 'C' (or NAK) that starts the transfer: 0, or the error code. */
static int wait_start(void)
{
    int c, errors = 0;

    for (;;) {
        c = next_reply();
        if (c == CRC_MODE || c == NAK)
            return 0;
        if (c == CAN)
            return -1;
        if (c == TIMED_OUT)
            return -3;
        if (++errors > MAX_SYNC_ERR)
            return -2;
    }
}

/* Sends a block (EOT when block is NULL) until the receiver ACKs it: 0, or the error code. */
static int send_acked(JNIEnv *env, jclass cls, jbyteArray block)
{
    int c, errors = 0;

    for (;;) {
        if (block != NULL)
            (*env)->CallStaticVoidMethod(env, cls, outBytes, block, (jint) BLOCK_SIZE);
        else
            (*env)->CallStaticVoidMethod(env, cls, outByte, (jint) EOT);
        if (call_failed(env))
            return -4;
        do {
            c = next_reply();
            if (c == ACK)
                return 0;
            if (c == CAN)
                return -1;
            if (c == TIMED_OUT)
                return -3;
            if (++errors > MAX_RETRY)
                return -4;
        } while (c != NAK);     /* a stray byte is counted, a NAK also resends */
    }
}

static int transfer(JNIEnv *env, jclass cls, jbyteArray content, int size)
{
    unsigned char block[BLOCK_SIZE];
    unsigned short crc;
    jbyteArray out;
    int ret, sent, n, num = 1;

    out = (*env)->NewByteArray(env, BLOCK_SIZE);
    if (out == NULL || call_failed(env))
        return -4;
    if ((ret = wait_start()) != 0)
        return ret;
    for (sent = 0; sent < size; sent += n, num++) {
        n = size - sent < DATA_SIZE ? size - sent : DATA_SIZE;
        block[0] = STX;
        block[1] = (unsigned char) num;
        block[2] = (unsigned char) (255 - block[1]);
        (*env)->GetByteArrayRegion(env, content, sent, n, (jbyte *) block + 3);
        memset(block + 3 + n, 0x1A, DATA_SIZE - n);
        crc = crc16(block + 3, DATA_SIZE);
        block[3 + DATA_SIZE] = (unsigned char) (crc >> 8);
        block[4 + DATA_SIZE] = (unsigned char) crc;
        (*env)->SetByteArrayRegion(env, out, 0, BLOCK_SIZE, (jbyte *) block);
        if ((ret = send_acked(env, cls, out)) != 0)
            return ret;
        /* bytes of the file sent so far */
        (*env)->CallStaticVoidMethod(env, cls, infoUpdate, (jint) (sent + n));
        if (call_failed(env))
            return -4;
    }
    ret = send_acked(env, cls, NULL);
    return ret != 0 ? ret : size;
}

/* Sends size bytes of content; returns the size when done, or -1 cancelled by the receiver,
 * -2 sync error, -3 receive timeout, -4 transmit error. */
JNIEXPORT jint JNICALL
Java_com_bratero_radar60g_service_NioService_XmodemSend(JNIEnv *env, jobject obj,
                                                        jbyteArray content, jint size)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    int ret;

    outByte = (*env)->GetStaticMethodID(env, cls, "outByteNative", "(I)V");
    outBytes = (*env)->GetStaticMethodID(env, cls, "outBytesNative", "([BI)V");
    infoUpdate = (*env)->GetStaticMethodID(env, cls, "infoUpdateNative", "(I)V");
    if (outByte == NULL || outBytes == NULL || infoUpdate == NULL) {
        call_failed(env);
        return -4;
    }
    if (size > (*env)->GetArrayLength(env, content))
        size = (*env)->GetArrayLength(env, content);
    set_sending(1);
    ret = transfer(env, cls, content, size < 0 ? 0 : size);
    set_sending(0);
    return ret;
}

/* One byte from the receiver (or TIMED_OUT from the watchdog) for the waiting sender. */
JNIEXPORT void JNICALL
Java_com_bratero_radar60g_service_NioService_ReceiveCallBack(JNIEnv *env, jobject obj, jint ret)
{
    jclass cls;
    jmethodID inByte;

    if (ret != TIMED_OUT) {
        cls = (*env)->GetObjectClass(env, obj);
        inByte = (*env)->GetStaticMethodID(env, cls, "inByteNative", "()V");
        if (inByte != NULL)
            (*env)->CallStaticVoidMethod(env, cls, inByte);
    }
    pthread_mutex_lock(&lock);
    /* A byte may come just before XmodemSend starts; a watchdog mark then is a stale one. */
    if (sending || ret != TIMED_OUT) {
        if (tail - head == RING_SIZE)
            head++;
        ring[tail++ % RING_SIZE] = ret;
        pthread_cond_signal(&arrived);
    }
    pthread_mutex_unlock(&lock);
}
