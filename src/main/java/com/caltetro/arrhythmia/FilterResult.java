/*
 * Holds a raw filter output: an offset and a length paired with an EcgDataHandle.
 */
package com.caltetro.arrhythmia;

import com.caltetro.jni.HKFilterUtils;

/**
 * 原始滤波结果。<br>
 * Raw filter result.
 */
public class FilterResult {
    public int offset;
    public int length;
    public HKFilterUtils.EcgDataHandle data;
}
