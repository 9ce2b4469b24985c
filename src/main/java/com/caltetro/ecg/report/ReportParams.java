package com.caltetro.ecg.report;

import com.caltetro.data.local_record.type.EcgRecordInfoType;
import com.caltetro.data.local_user.type.LocalUserInfoType;
import com.caltetro.data.local_web.type.WebDiagnosisType;

/**
 * 配置说明：定义报告生成的所有数据和样式参数，包括心电记录、用户信息、采样参数、页面配置等。
 */
public class ReportParams {

    // ----------------- 1. 核心数据 -----------------
    /** 心电数据记录 */
    public EcgRecordInfoType record;

    /** 用户信息 */
    public LocalUserInfoType user;


    // ----------------- 2. 采样与渲染参数（有默认值） -----------------
    /** 采样率（单位：Hz，默认 512Hz） */
    public int sampleRate = 512;

    /** 导联增益（控制波形垂直幅度） */
    public Grid.Gain leadGain = Grid.Gain.ENUM_KY_10;

    /** 水平速度（控制波形水平走速） */
    public Grid.Speed speed = Grid.Speed.ENUM_VX_25;


    // ----------------- 3. 页面配置 -----------------
    /** 分页索引（-1 表示不分页，否则文件名后追加 pageIndex + 1） */
    public int pageIndex = -1;

    /** 报告持续时间（单位：秒） */
    public int durationSeconds;

    /** 报告起始时间偏移（单位：秒） */
    public int startOffset;

    /** 用户备注（报告底部显示的自定义内容，空字符串表示无备注） */
    public String remark = "";

    // ----------------- 4. 显示内容开关 -----------------
    /** 
     * 显示内容标志位（按位组合）：
     * 0x02 姓名，0x04 用户标识，0x08 身高体重，0x10 病人信息，0x20 用户描述，
     * 0x40 血压血糖，0x80 记录描述，0x200 会诊结果
     */
    public int displayFlags = 1;

    // ----------------- 5. Web诊断信息（可选） -----------------
    /** Web诊断结果 */
    public WebDiagnosisType webDiagnosis;


}
