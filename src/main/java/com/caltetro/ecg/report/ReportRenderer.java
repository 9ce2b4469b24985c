package com.caltetro.ecg.report;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.caltetro.data.DiagnosisFormatter;
import com.caltetro.data.RecordFormatter;
import com.caltetro.filemanager.util.FileLocation;
import com.caltetro.myheart.R;
import com.caltetro.strings.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * ECG报告生成器
 * 负责将原始ECG数据、用户信息、诊断结果等渲染为可视化报告Bitmap
 * 包含波形绘制、头部信息展示、网格绘制等核心功能
 */
public class ReportRenderer {
    /** 每行显示10秒波形 */
    protected int secondsPerColumn = 10;
    /** 时间刻度间距 */
    protected int tickSpacing = 6;
    /** 每隔6行显示一次时间标签 */
    protected int labelEvery = 6;

    /**
     * Set by computeLayout: for a 60-second page chartWidth is 2048 - 138 - 10 = 1900, rowHeight
     * is 130 and chartHeight is 6 * 130 = 780.
     */
    protected int chartWidth, chartHeight, rowHeight;

    /**
     * gridAxis spans the whole chart area for the background grid, while waveAxis spans one row
     * and is moved down row by row through its cycle count, not its origin.
     */
    protected Grid gridAxis;
    protected Grid waveAxis;
    protected ReportParams params;
    protected Context context;
    ReportMargins margins = new ReportMargins();
    protected int bitmapWidth = 2048;		//图片宽度
    /**
     * Stays 0 until computeLayout runs; a 60-second page gets 150 + 30 + 780 = 960.
     */
    protected int bitmapHeight = 0;			//图片高度
    // 格线和波形线宽
    protected float gridLineWidth = 0.8f, waveLineWidth = 0.8f;
    /**
     * Text sizes are in pixels of the 2048-pixel-wide bitmap.
     */
    protected float footerTextSize = 12f, headerTextSize = 15f, remarkTextSize = 20f,
            timeLabelSize = 22f, valueLabelSize = 22f;

    /**
     * 构造方法：初始化ECG报告渲染器
     * @param context Android上下文，用于获取资源（字符串、图片等）
     * @param params 报告渲染所需的参数集合（包含数据、用户信息、显示配置等）
     */
    public ReportRenderer(Context context,ReportParams params) {
        // params is used as-is: computeRowCount writes durationSeconds back into it.
        this.params = params;
        this.context = context;
    }

    /**
     * 渲染ECG报告为Bitmap
     * 整个生成过程全在这个方法中，初始化数据，先画格线，然后渲染导联波形，然后渲染用户名等信息
     * @param filtreredData 经过滤波处理的ECG原始数据数组
     * @return 渲染完成的报告Bitmap，若数据为空则返回null
     */
    public Bitmap renderBitmap(final double [] filtreredData) {
        // A null array yields null and nothing is drawn.
        if(filtreredData == null) return null;
        // 每页固定60秒
        prepareLayout(60);
        // Needs bitmapHeight from prepareLayout; with the initial 0, Bitmap.createBitmap would
        // throw IllegalArgumentException.
        Bitmap bitmap = createBitmap();
        Canvas canvas = new Canvas(bitmap);

        // 绘制背景网格和坐标轴
        drawGridAndAxes(canvas);
        // 绘制ECG波形
        drawWaveform(filtreredData,canvas);
        // 绘制版权信息
        drawCopyright(canvas);
        // 绘制报告备注
        drawRemark(canvas);
        // 绘制Logo
        drawLogo(canvas);
        // 绘制波形配置信息和导联名称
        drawFooter(canvas);
        // 绘制报告头部信息（用户姓名、日期等）
        drawPatientHeader(canvas);
        // Later steps paint over earlier ones, so the header and footer text lies on top of the
        // grid and waveform.
        return bitmap;
    }

    /**
     * 按time_format_ymd格式化日期
     * @param timeInMillis 时间戳（毫秒）
     * @param offset 时间偏移（秒）
     * @return 格式化后的日期字符串
     */
    protected String formatDateYmd(long timeInMillis, int offset) {
        SimpleDateFormat formatter = new SimpleDateFormat(
                context.getString(R.string.time_format_ymd), Locale.US);
        // offset * 1000 is int arithmetic, so offsets above 2147483 seconds overflow before being
        // added to the long timestamp. Locale.US keeps the digits ASCII whatever the device
        // locale.
        return formatter.format(new Date(timeInMillis + offset * 1000));
    }

    /**
     * 按time_format_hms格式化时间
     * @param timeInMillis 时间戳（毫秒）
     * @param offset 时间偏移（秒）
     * @return 格式化后的时间字符串
     */
    protected String formatTimeHms(long timeInMillis, int offset) {
        SimpleDateFormat formatter = new SimpleDateFormat(
                context.getString(R.string.time_format_hms), Locale.US);
        return formatter.format(new Date(timeInMillis + offset * 1000));
    }

    /**
     * 初始化坐标轴
     * 创建并配置网格坐标轴（gridAxis）和波形坐标轴（waveAxis）
     * 设置坐标轴原点、尺寸及相关参数
     */
    protected void initAxes(){
        Pair<Float> size = new  Pair<Float>(Float.valueOf(chartWidth), Float.valueOf(chartHeight));
        // 设置格线坐标
        gridAxis = new Grid(size, size, params.speed, params.leadGain, secondsPerColumn);
        // 视图尺寸 应该和 报告尺寸保持一致
        gridAxis.setOrigin(new Pair<Float>((float)margins.leftMargin,(float)(-1*margins.headerHeight)));

        // 1. 创建 Size 对象 (绘图区域的宽和高)
        Pair<Float> waveSize = new Pair<Float>(
                (float) chartWidth,  // 宽度（Float 类型）
                (float) rowHeight // 高度（Float 类型）
        );
        waveAxis = new Grid(waveSize, waveSize, params.speed, params.leadGain, secondsPerColumn);
        // 设置波形区域相对整个格线的偏移量
        waveAxis.setOrigin(new Pair<Float>((float)margins.leftMargin,(float)margins.headerHeight));
    }

    /**
     * 准备报告布局
     * 计算每行波形的显示参数并确定页面布局
     * 初始化坐标轴
     */
    protected void prepareLayout(int durationInSeconds) {
        // computeLayout must run first, because initAxes reads chartWidth, chartHeight and
        // rowHeight.
        computeLayout(durationInSeconds);
        initAxes();
    }

    /**
     * 绘制背景网格和坐标轴
     * 包括浅色网格线和波形区域的基准轴线
     * @param canvas 绘图画布
     */
    protected void drawGridAndAxes(Canvas canvas){
        // 设置背景为白色
        canvas.drawColor(Color.WHITE);
        //绘制浅红色的背景格线
        Paint gridPaint = PaintFactory.createPaint(Color.rgb(255, 191, 191), gridLineWidth);
        gridPaint.setAntiAlias(true);
        //画格线
        WaveRenderer.drawGrid(canvas, gridAxis, gridPaint,null);
        /*
        1、这里画导联波形的时候，要先设置Y方向偏移，才能画出完整的波形；
        2、为了方便定位画波形的左下角的坐标，waveAxis的origin不能修改；

        Grid实际绘图区和Canvas绘图区在Y轴方向正好差一个负号
        */

        // 设置绘制波形线的时候的偏移（半个大格）
        int offset = (int)waveAxis.getMajorStep() >> 1;
        // Half a major step, rounded down by the int cast and shift: a major step of 50.0 gives
        // 25.
        waveAxis.setCycleCount(offset);

        Paint baseAxisPaint = PaintFactory.createPaint(Color.BLACK, gridLineWidth);
        // 0值基准线，波形的垂直基准线，画一次就够了
        WaveRenderer.drawCalibration(canvas, waveAxis, baseAxisPaint, 0);
    }

    /**
     * 绘制左侧的导联文字标签
     * 在波形左侧显示当前导联名称
     * @param canvas 绘图画布
     * @param labelText 标签文本（如Ⅰ、Ⅱ、Ⅲ等导联名称）
     */
    protected void drawValueLabel(final Canvas canvas, final String labelText){
        // The cycle count is reset to the top row's shift. drawWaveform leaves it at the last
        // row's value, so without this reset the lead name would follow the last row.
        TextPaint vlPaint = PaintFactory.createTextPaint(Color.BLACK, valueLabelSize, true);
        // 偏移量下移
        int offset = (int)(waveAxis.getMajorStep()/2);
        waveAxis.setCycleCount(offset);
        // 画导联名称
        canvas.drawText(labelText,
                margins.leftMargin + 5.0f, waveAxis.getAreaSize().y - waveAxis.pixelY(-0.6f),vlPaint);
    }
    
    /**
     * 绘制报告波形配置信息
     * 显示横向行数、时间常数(vx)和灵敏度(ky)信息
     * @param horizontalLineInfo 横向行数信息
     * @param timeConstant 时间常数(vx)
     * @param sensitivity 灵敏度(ky)
     * @param canvas 绘图画布
     */
    protected void drawFooterInfo(final String horizontalLineInfo, final String timeConstant, final String sensitivity, final Canvas canvas){

        TextPaint fiPaint = PaintFactory.createTextPaint(Color.BLACK, headerTextSize,true);
        String ecgInfo = String.format(context.getString(R.string.report_ecg_config),
                horizontalLineInfo, timeConstant, sensitivity);
        // The text is right-aligned to the right margin, with x = 2048 - 10 - text width, and sits
        // 5 pixels above the chart top at y = 145.
        canvas.drawText(ecgInfo,  bitmapWidth - margins.rightMargin - fiPaint.measureText(ecgInfo), margins.headerHeight - 5, fiPaint);
        
    }
    
    /**
     * 绘制ECG波形
     * 实现波形数据的分行渲染和时间刻度绘制
     * @param filtreredData 经过滤波处理的ECG原始数据
     * @param canvas 绘图画布
     */
    protected void drawWaveform(final double [] filtreredData, final Canvas canvas){
        // 画笔设置（波形线颜色和宽度）
        Paint thin = PaintFactory.createPaint(Color.BLACK, waveLineWidth);
        thin.setAntiAlias(true);

        // 计算一页60秒数据需要的总行数
        int totalRows = computeRowCount(60);
        // 计算每行显示的采样数据点数（10秒数据）
        int samplesInLine = secondsPerColumn*params.sampleRate;
        TextPaint tPaint = PaintFactory.createTextPaint(Color.BLACK, timeLabelSize, true);
        // 逐行完成绘制
        for(int i = 0; i < totalRows; i++){
            // 每行波形的垂直偏移量，逐行下移一个大格
            int offset = (int)(waveAxis.getMajorStep()/2);
            // Row i sits one major step lower than row i - 1; with a 50-pixel step the counts are
            // 25, -25, -75 and so on. The sample index that follows depends only on pageIndex, not
            // on params.startOffset: page 1, row 2 at 512 Hz starts at (20 + 60) * 512 = 40960.
            waveAxis.setCycleCount(offset + (int)(waveAxis.getMajorStep() * i * -1));
            // 计算每行数据在原始数据中的起始索引
            int start = (secondsPerColumn * i + params.pageIndex * 60) * params.sampleRate;
            /*
            SegmentConsumer是WaveRenderer中的一个接口，当前代码中的accept方法就是WaveRenderer需要调用的
            具体的画线实现，利用Canvas绘制线段的drawLine方法来实现画线。
             */
            WaveRenderer.traceWaveFromStart(new SegmentConsumer() {
                @Override
                public void accept(int group, Pair<Float> start, Pair<Float> end) {
                    // Each segment from WaveRenderer becomes one straight line in the thin black
                    // pen; the group argument is not used.
                    canvas.drawLine(start.x, start.y, end.x, end.y, thin);
                }
            }, filtreredData,
                    start, samplesInLine, waveAxis, params.sampleRate, waveAxis.getAreaSize().y.intValue());
            // With 6 rows and labelEvery 6, only rows 0 and 5 get time labels.
            if(i%labelEvery == 0 || i == totalRows - 1){
                // 画时间刻度标签
                String date = formatDateYmd(params.record.createTime,
                        params.startOffset + i * secondsPerColumn);
                // The label time is createTime plus startOffset plus 10 seconds per row.
                // ExportTask has already set startOffset to this page's first second.
                String hourMin = formatTimeHms(params.record.createTime,
                        params.startOffset + i * secondsPerColumn);
                // This is measured from the current row's shifted axis, so each label lines up
                // with its own row's zero line.
                float tOffset = waveAxis.getAreaSize().y.intValue() - waveAxis.pixelY(0);
                canvas.drawText(date, 5, tOffset , tPaint);
                // The time line sits 22 + 5 = 27 pixels below the date line.
                canvas.drawText(hourMin, 5, tOffset + 5 + timeLabelSize, tPaint);
            }
        }
    }


    /**
     * 根据时长和设定的行时长，计算需要渲染的总行数
     * @param durationInSeconds 时长（秒）
     * @return 需要渲染的总行数
     */
    protected int computeRowCount(int durationInSeconds) {
        // This is a side effect: every layout pass overwrites params.durationSeconds.
        params.durationSeconds = durationInSeconds;
        // Rounds up to whole 10-second rows: 60 gives 6, and 65 gives 7.
        return durationInSeconds % secondsPerColumn == 0 ?
                durationInSeconds / secondsPerColumn :
                (durationInSeconds / secondsPerColumn) + 1;
    }

    /**
     * 绘制版权信息
     * @param canvas 绘图画布
     */
    protected void drawCopyright(Canvas canvas) {
        //获取版本信息
        String copyright = String.format(context.getString(R.string.report_copyright),
                context.getString(R.string.version_name));
        TextPaint copyrightPaint = PaintFactory.createTextPaint(Color.BLACK, headerTextSize, true);
        float x = bitmapWidth - margins.rightMargin - copyrightPaint.measureText(copyright);
        // 960 - 30 + 15 + 5 puts the baseline at 950, inside the footer strip, right-aligned like
        // the scale line.
        int y = bitmapHeight - margins.footerHeight + (int)headerTextSize + 5;
        canvas.drawText(copyright, x, y, copyrightPaint);
    }

    /**
     * 生成导出文件路径
     * @return 生成的导出文件路径
     */
    public String buildExportPath() {
        String exportDir = FileLocation.getDirectory(FileLocation.FileType.EXPORT_FILE);
        String fileSuffix = FileLocation.getSuffix(FileLocation.FileType.EXPORT_FILE);
        // The parts are joined with no separator added, so the directory string must already end
        // with one.
        return exportDir+buildFileName()+fileSuffix;
    }

    /**
     * 计算图片内容布局相关的宽度和高度
     * @param durationInSeconds 时长（秒）
     */
    protected void computeLayout(int durationInSeconds) {
        int rowCount = computeRowCount(durationInSeconds);
        chartWidth = bitmapWidth - margins.leftMargin - margins.rightMargin;
        //一行高度
        rowHeight = 10*13;
        //图表总高度
        chartHeight = rowHeight*rowCount;
        // Header strip, chart and footer strip are stacked with no gaps.
        bitmapHeight = margins.headerHeight + margins.footerHeight + chartHeight;
    }

    /**
     * 绘制底部备注
     * @param canvas 绘图画布
     */
    protected void drawRemark(Canvas canvas) {
        String remark = params.remark;
        TextPaint remarkPaint = PaintFactory.createTextPaint(Color.BLACK, remarkTextSize, true);
        remarkPaint.setStrokeWidth(0.2f);
        canvas.drawText(remark, margins.leftMargin,
                bitmapHeight - margins.footerHeight + (int)remarkTextSize + 5, remarkPaint);
    }

    /**
     * 创建用于绘制的Bitmap对象
     * @return 创建好的空Bitmap
     */
    protected Bitmap createBitmap() {
        // 2048 * 960 * 4 bytes is about 7.9 MB per page.
        return Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
    }

    /**
     * 构建导出文件名
     * @return 构建好的文件名称
     */
    protected String buildFileName() {
        // 导出文件名称以TID命名
        String tID = params.record.tid;
        String fileName = String.format(context.getString(R.string.export_file_name), tID);
        // ExportTask always sets pageIndex to 0 or more, so exported pages get a 1-based number:
        // pageIndex 2 appends "3". The value -1 leaves the name unnumbered.
        if(params.pageIndex > -1) {
            fileName = fileName + String.valueOf(params.pageIndex + 1); // 页索引 + 1
        }
        return fileName;
    }

    /**
     * 绘制报告Logo
     * @param canvas 绘图画布
     */
    protected void drawLogo(Canvas canvas) {
        // 创建一个矩阵对象，用于定义缩放
        Matrix matrix = new Matrix();
        matrix.postScale(0.24793388F, 0.24793388F);
        // 获取要缩放的图片
        BitmapDrawable drawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.logo);
        Bitmap bitmap = drawable.getBitmap();
        // 创建要绘制的图片，这里放在右上角
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The scaled logo is right-aligned to the right margin, 5 pixels from the top, inside the
        // header strip.
        float x = bitmapWidth - margins.rightMargin - bitmap.getWidth();
        // 画图片
        canvas.drawBitmap(bitmap, x, 5, paint);
    }

    /**
     * 绘制波形配置信息和导联名称
     * @param canvas 绘图画布
     */
    protected void drawFooter(Canvas canvas) {
        // With no record, neither the scale line nor the lead name is drawn.
        if(params.record == null) {
            return;
        }
        // The row-length label is filled with secondsPerColumn, which is 10.
        String horizontalLineInfo = String.format(context.getString(R.string.report_line_counts), secondsPerColumn);
        String vxScle = RecordFormatter.formatVxScale(context, params.speed);
        String kyScale = RecordFormatter.formatKyScale(context, params.leadGain);
        drawFooterInfo(horizontalLineInfo, vxScle, kyScale, canvas);
        // 画导联名称
        drawValueLabel(canvas, RecordFormatter.formatLeadName(context, params.record.leadType));
    }

    /**
     * 绘制报告的病人头信息
     * @param canvas 绘图画布
     */
    protected void drawPatientHeader(Canvas canvas) {
        // lineHeight is 15 + 9 = 24, so the header baselines fall at 20, 44 and 68.
        int lineMargin = 9;
        // 总的行间距，9是行间距
        int lineHeight = (int)(headerTextSize + lineMargin);

        // 第一行：TID，姓名，病人信息，用户标识符
        // 创建文本画笔对象
        TextPaint paint = PaintFactory.createTextPaint(Color.BLACK, headerTextSize, true);
        String tid = String.format(context.getString(R.string.report_tid), params.record.tid);
        // 病人信息
        String patientInfo = "";
        // Each field has its own bit. The default displayFlags of 1 sets none of these bits, so
        // only the TID, the time row and empty placeholders are shown.
        if((params.displayFlags & 0x10) == 0x10) {
            patientInfo = RecordFormatter.formatPatientInfo(context, params.user);
        }

        // 用户标识符
        String localUserId = "";
        if((params.displayFlags & 0x04) == 0x04) {
            localUserId = params.user.id;
        }

        // 用户姓名
        String localUserName = "";
        if((params.displayFlags & 0x02) == 0x02) {
            localUserName = params.user.name;
        }

        // 绘制第一行：包含TID，姓名，病人信息，用户标识符
        String header = String.format(context.getString(R.string.report_header_row_1), tid, localUserName, patientInfo, localUserId);
        canvas.drawText(header,  margins.leftMargin, 0*lineHeight + 20, paint);

        // 第二行：身高、体重、血压、血糖 -- 测量数据
        String whgMsg = "";		// 身高体重信息
        if((params.displayFlags & 0x08) == 0x08) {
            whgMsg
                    = String.format(context.getString(R.string.report_wh), RecordFormatter.formatOptionalInt(context, params.user.height), RecordFormatter.formatOptionalFloat(context, params.user.weight));
        }

        String bpbsMsg = "";	// 血压血糖信息
        if((params.displayFlags & 0x40) == 0x40) {
            bpbsMsg = String.format(context.getString(R.string.report_blood), RecordFormatter.formatBloodPressure(context, params.record.systolicPressure, params.record.diastolicPressure), RecordFormatter.formatBloodSugar(context, params.record.bloodSugar));
        }
        // 计算行数：有任意数据存在则为2行，无则为1行，相当于只有第一行
        int maxRows = 1;
        // The measurement row is drawn only if either string is non-empty; maxRows then becomes 2
        // and pushes the time row from y = 44 to y = 68.
        if(StringUtils.isNotEmpty(whgMsg) || StringUtils.isNotEmpty(bpbsMsg)){
            maxRows ++;
            String measureInfo = String.format(context.getString(R.string.report_header_row_2), whgMsg, bpbsMsg);
            canvas.drawText(measureInfo, margins.leftMargin , 1*lineHeight + 20, paint);
        }

        // 下一行：报告时间，心率等心电测量数据
        SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.time_format_24_hour), Locale.US);
        // 时间
        String recordTime = df.format(new Date(params.record.createTime));
        String timeHR = String.format(context.getString(R.string.report_time), recordTime, RecordFormatter.formatHeartRateStatus(context, params.record.status), RecordFormatter.formatOptionalInt(context, params.record.avgHr));
        canvas.drawText(timeHR, margins.leftMargin , (maxRows)*lineHeight + 20, paint);

        // 描述信息：用户描述和记录描述按标志位选取
        String userNote = (params.displayFlags & 0x20) == 0x20 ? params.user.comment : "";
        String recordDescription = (params.displayFlags & 0x80) == 0x80 ? params.record.memo : "";
        String description = RecordFormatter.formatReportDescription(context, recordDescription, userNote);
        // 会诊信息
        if(params.webDiagnosis != null) {
            // 编辑了会诊结果才能显示会诊信息
            if(StringUtils.isNotEmpty(params.webDiagnosis.diagnosisContent)) {
                // Diagnosis text is added only when webDiagnosis is present, its content is
                // non-empty and bit 0x200 is set; the line break goes in only when a description
                // already exists.
                if((params.displayFlags & 0x200) == 0x200) {
                    // 描述信息不为空，先换行
                    if(StringUtils.isNotEmpty(description)) {
                        description = description + context.getString(R.string.export_new_line);
                    }
                    // 拼接描述字符串和会诊描述字符串
                    description = description + DiagnosisFormatter.formatDiagnosis(context, params.webDiagnosis.diagnosisContent);
                }
            }
        }
        // 定义一个报告
        StaticLayout layout = new StaticLayout(description,paint, 640, Layout.Alignment.ALIGN_NORMAL, 1, 9, true);
        // StaticLayout不能完成自动绘制，需要手工来做
        // 先保存当前Canvas的状态，translate之后再恢复
        canvas.save();
        // 移动到计算出来的位置
        canvas.translate(margins.leftMargin, (maxRows)*lineHeight + 20 + 9);
        // 绘制出来
        layout.draw(canvas);
        // 返回Canvas状态
        canvas.restore();
    }

    /**
     * Pixel sizes. The 138-pixel left margin holds the lead name and the time labels drawn at x =
     * 5; the 150-pixel header holds the patient text, the logo and the scale line.
     */
    protected class ReportMargins {
        public int headerHeight = 150;
        public int footerHeight = 30;
        public int leftMargin = 138;
        public int rightMargin = 10;
    }

}
