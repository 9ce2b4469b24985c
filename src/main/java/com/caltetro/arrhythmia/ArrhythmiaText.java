/*
 * Turns an arrhythmia status bit mask into either a display sentence or a spoken sentence, both
 * built from localized string resources. Both methods test the same cases in the same order. The
 * exact value 2 comes first, then bit 0x1, then one heart-rate bit by priority 0x20, 0x40, 0x80,
 * 0x200, 0x400, then one rhythm bit by priority 0x4, 0x8, 0x10. The methods keep no state and
 * share only this bit layout, so a change to what a flag means must be made in both.
 */
package com.caltetro.arrhythmia;

import android.content.Context;

import com.caltetro.myheart.R;

/*
 * 将各种心律失常类别转成文本信息。<br>
 * Transform all kinds of arrhythmia status to text  
 */
public class ArrhythmiaText {
    /**
     * 将各种心律失常类别转成用户可读的文本。<br>
     * Transform all kinds of arrhythmia status into user friendly text
     * 
     * @param context 当前上下文。Current context
     * @param rrStatus 心律状态位标志。Arrhythmia status bit flags
     */
    public static String describeStatus(Context context, int rrStatus) {
        String statusText = "";
        String rate = "";
        String rr = "";
        boolean rateNormal = true;
        boolean rrNormal = true;

        // Only the exact value 2 hits this, so a mask such as 0x402 that also has bit 0x2 set
        // falls through to the bit tests.
        if(rrStatus == 2) {
            return context.getString(R.string.hk_ar_unknown);
        }
        
        // Bit 0x1 wins over every rate and rhythm bit: any odd status returns the interference
        // text before the rest of the mask is read.
        if((rrStatus & 0x1) == 0x1) { 
            return context.getString(R.string.hk_ar_interference_too_much);
        }

        // 心率位：0x20 过快，0x40 过慢，0x80 稍快，0x200 稍慢，0x400 正常
        if((rrStatus & 0x20) == 0x20) {
            // When several rate bits are set, only the first in this chain counts; for example
            // 0x60 reads as too rapid and the 0x40 bit is ignored.
            rate = context.getString(R.string.hk_ar_heartbeat_much_rapid);
            rateNormal = false;
        }
        else if((rrStatus & 0x40) == 0x40) {
            rate = context.getString(R.string.hk_ar_heartbeat_much_slow);
            rateNormal = false;
        }
        else if((rrStatus & 0x80) == 0x80) { 
            rate = context.getString(R.string.hk_ar_heartbeat_little_rapid);
            rateNormal = false;
        }
        else if((rrStatus & 0x200) == 0x200) { 
            rate = context.getString(R.string.hk_ar_heartbeat_little_slow);
            rateNormal = false;
        }
        else if((rrStatus & 0x400) == 0x400) {
            // Bit 0x400 sets the normal text but leaves rateNormal true. With no rate bit at all,
            // rate stays empty and rateNormal is also true.
            rate = context.getString(R.string.hk_ar_heartbeat_normal);
        }

        // 节律位：0x4 阵发性心动过速，0x8 早搏，0x10 心律不齐
        if((rrStatus & 0x4) == 0x4) {
            rr = context.getString(R.string.hk_ar_paroxysmal_tachycardia);
            rrNormal = false;
        }
        else if((rrStatus & 0x8) == 0x8) {
            rr = context.getString(R.string.hk_ar_premature_pluse);
            rrNormal = false;
        }
        else if((rrStatus & 0x10) == 0x10) {
            rr = context.getString(R.string.hk_ar_irregular_heartbeat);
            rrNormal = false;
        }

        // There are four cases. Both abnormal uses the two-part format with rate then rhythm, only
        // rhythm abnormal uses the rhythm format, and both normal gives the plain normal text.
        // Only rate abnormal falls to the else. Example: 0x88 fills the two-part format with the
        // little-rapid text and the premature text.
        if(!rateNormal && !rrNormal) {
            statusText = String.format(context.getString(R.string.hk_ar_two_status_together_fommat), rate, rr);
        }
        else if(rateNormal && !rrNormal) {
            statusText = String.format(context.getString(R.string.hk_ar_one_rr_staus_fommat), rr);
        }
        else if(rateNormal) {
            statusText = context.getString(R.string.hk_ar_heartbeat_normal);
        }
        else {
            // Only the rate is abnormal here. The mild rates 0x80 and 0x200 go through a format
            // string filled with rate, while 0x20 and 0x40 use fixed sentences of their own.
            if(((rrStatus & 0x80) == 0x80) ||
               ((rrStatus & 0x200) == 0x200)) {
                statusText = String.format(context.getString(R.string.hk_ar_one_heartbeat_staus_fommat), rate); 
            }
            else if((rrStatus & 0x20) == 0x20) {
                statusText = context.getString(R.string.hk_ar_one_heartbeat_staus_too_rapid); 
            }
            else if((rrStatus & 0x40) == 0x40) {
                statusText = context.getString(R.string.hk_ar_one_heartbeat_staus_too_slow); 
            }
        }

        return statusText;
    }
    
    /**
     * Returns the spoken sentence for a status, taken from a 5 by 4 table of resources indexed by
     * a rate row and a rhythm column.
     */
    public static String getSpeechText(Context context, int rrStatus) {
        // Rows are 0 normal, 1 little rapid, 2 little slow, 3 too rapid and 4 too slow. Columns
        // are 0 no rhythm bit, 1 paroxysmal tachycardia, 2 premature beat and 3 irregular. All
        // twenty strings are loaded before the early returns below.
        String speechTexts[][] = new String[5][4];
        speechTexts[0][0] = context.getString(R.string.hk_ar_tts_heartbeat_normal);
        speechTexts[0][1] = context.getString(R.string.hk_ar_tts_paroxysmal_tachycardia);
        speechTexts[0][2] = context.getString(R.string.hk_ar_tts_premature_pluse);
        speechTexts[0][3] = context.getString(R.string.hk_ar_tts_irregular_heartbeat);
        speechTexts[1][0] = context.getString(R.string.hk_ar_tts_heartbeat_little_rapid);
        speechTexts[1][1] = context.getString(R.string.hk_ar_tts_heartbeat_little_rapid_paroxysmal);
        speechTexts[1][2] = context.getString(R.string.hk_ar_tts_heartbeat_little_rapid_premature);
        speechTexts[1][3] = context.getString(R.string.hk_ar_tts_heartbeat_little_rapid_irregular);
        speechTexts[2][0] = context.getString(R.string.hk_ar_tts_heartbeat_little_slow);
        speechTexts[2][1] = context.getString(R.string.hk_ar_tts_heartbeat_little_slow_paroxysmal);
        speechTexts[2][2] = context.getString(R.string.hk_ar_tts_heartbeat_little_slow_premature);
        speechTexts[2][3] = context.getString(R.string.hk_ar_tts_heartbeat_little_slow_irregular);
        speechTexts[3][0] = context.getString(R.string.hk_ar_tts_heartbeat_too_rapid);
        speechTexts[3][1] = context.getString(R.string.hk_ar_tts_heartbeat_too_rapid_paroxysmal);      
        speechTexts[3][2] = context.getString(R.string.hk_ar_tts_heartbeat_too_rapid_premature); 
        speechTexts[3][3] = context.getString(R.string.hk_ar_tts_heartbeat_too_rapid_irregular);
        speechTexts[4][0] = context.getString(R.string.hk_ar_tts_heartbeat_too_slow);
        speechTexts[4][1] = context.getString(R.string.hk_ar_tts_heartbeat_too_slow_paroxysmal);       
        speechTexts[4][2] = context.getString(R.string.hk_ar_tts_heartbeat_too_slow_premature); 
        speechTexts[4][3] = context.getString(R.string.hk_ar_tts_heartbeat_too_slow_irregular);     
        
        if(rrStatus == 2) {
            return context.getString(R.string.hk_ar_tts_unknown);
        }
        
        if((rrStatus & 0x1) == 0x1) { 
            return context.getString(R.string.hk_ar_tts_interference_too_much);
        }
            
        int i , j;
        if((rrStatus & 0x20) == 0x20) {
            i = 3;
        }
        else if((rrStatus & 0x40) == 0x40) {
            i = 4;
        }
        else if((rrStatus & 0x80) == 0x80) {
            i = 1;
        }
        else if((rrStatus & 0x200) == 0x200) {
            i = 2;
        }
        else if((rrStatus & 0x400) == 0x400) {
            i = 0;
        }
        else {
            // With no rate bit set, the row falls back to 0, the same row that bit 0x400 selects.
            i = 0;
        }

        if((rrStatus & 0x4) == 0x4) {
            j = 1;
        }
        else if((rrStatus & 0x8) == 0x8) {
            j = 2;
        }
        else if((rrStatus & 0x10) == 0x10) {
            j = 3;
        }
        else {
            j = 0;
        }
        
        // Example: 0x210 has neither 0x20, 0x40 nor 0x80, so row 2 comes from bit 0x200. It has
        // neither 0x4 nor 0x8, so column 3 comes from bit 0x10, giving the little-slow irregular
        // sentence.
        return speechTexts[i][j];
    }
}
