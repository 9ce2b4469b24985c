/*
 * Stand-in for the ECG maker's native libraries (libhklib_protocal.so, libhklib_hk_filter.so),
 * which cannot be had. What both stand-ins agree on: the sample format, the data file and the
 * stand-in's own frame format (not the real device protocol).
 *
 * Frame:  A5 5A | type u8 | len u16 LE | payload[len] | sum u8 = (type + len_lo + len_hi + payload) & 0xFF
 *   type 0x01 status (payload ignored), 0x02 data: baseline u16 LE + 128 samples u16 LE (len 258),
 *   type 0x10 start (host to device, len 0).
 * Data file (.hkd): the raw samples, u16 LE, no header; 2 bytes per sample.
 */
#ifndef HK_COMMON_H
#define HK_COMMON_H

#include <stdint.h>

#define SAMPLE_RATE 512
#define SAMPLES_PER_PACKET 128
#define MV_PER_LSB 0.001          /* one ADC step is 1 uV */

#define FRAME_SYNC1 0xA5
#define FRAME_SYNC2 0x5A
#define FRAME_STATUS 0x01
#define FRAME_DATA 0x02
#define FRAME_START 0x10
#define FRAME_MAX_LEN 1024
#define DATA_PAYLOAD_LEN (2 + 2 * SAMPLES_PER_PACKET)

#define NO_HANDLE(h) ((h) == -1 || (h) == 0)

static inline int hk_u16(const uint8_t *p) { return p[0] | (p[1] << 8); }

#endif
