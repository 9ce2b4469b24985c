/*
 * Creates one static SoundPool on first use and loads the beep sample into it, then plays that
 * sample through the pool. A separate path plays the system default notification sound through
 * RingtoneManager.
 */
package com.caltetro.navigation;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;

import com.caltetro.myheart.R;

public class SoundUtil {

    static protected SoundPool soundPool;
    static protected int beepSoundId;

    public static SoundPool getSoundPool(Context context) {
        // The pool and the beep id are created together on the first call and reused afterwards.
        if (SoundUtil.soundPool == null) {
            SoundUtil.soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM,
                    5); // 创建最多缓存多个声音的SoundPool对象
            // SoundPool loads asynchronously, so a play issued straight after the first creation
            // can come before the sample is ready.
            SoundUtil.beepSoundId = SoundUtil.soundPool.load(context, R.raw.ecg_beep,
                    0);
        }
        return soundPool;
    }

    public static void playBeep(Context context) {
        // Left and right volume 0.8, priority 0, no loop so it plays once, and normal rate 1.
        SoundUtil.getSoundPool(context).play(SoundUtil.beepSoundId, 0.8f, 0.8f,
                0, 0, 1);
    }

    /**
     * 播放默认的声音。
     * @param context
     */
    public static void playRingtone(Context context) {
        Uri notification = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(context, notification);
        r.play();
    }
}
