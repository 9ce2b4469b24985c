/*
 * Maps ECG time and voltage onto pixel positions of a paper-style grid, and walks that grid as
 * line segments. The constructor stores the whole extent and the drawable area, and centres the
 * area to get origin. It then turns paper speed and gain into seconds and millivolts per small
 * box, and computeScale derives stepX, the pixel size of one box, which is used on both axes so
 * boxes are square. pixelX, pixelY, pointAt and fillPixelPoint read origin, stepX, spacingX,
 * spacingY and cycleCount live. traceGrid and traceCalibration hand their segments to a
 * SegmentConsumer, flipped against extent.y.
 */
package com.caltetro.ecg.report;

import com.caltetro.myheart.AppConfig;

/**
 * 心电网格模型
 *
 */
public class Grid {

    /**
     * 网格覆盖区
     **/
    public Pair<Float> extent;
    /**
     * 网格站位
     **/
    public Pair<Float> origin;

    /**
     * 幅值间隔, 用于给定Y轴一个毫米的毫伏
     */
    public float spacingY = 0.2f;
    /**
     * 时间间隔, 用于给定X轴一个小格的秒
     */
    public float spacingX = 0.04f;
    /**
     * 可视区域
     */
    protected Pair<Float> areaSize;

    /**
     * 电压增益方式
     **/
    protected int gainMode;

    /**
     * 走纸速度方式
     **/
    protected int speedMode;

    /**
     * 每个小格的像素跨度
     **/
    protected float stepX;

    /**
     * 时间间隔的五分之一
     **/
    protected Float minorStep;

    /**
     * Y轴的大格数
     **/
    protected Float majorStep;
    /**
     * X轴需用到的格数.
     */
    protected float divisions;

    /**
     * Y轴需用到的格数.
     */
    protected float rangeY;

    /**
     * 保存网格的饱和宽度
     */
    protected float maxWidth;
    /**
     * 波形条带的高度(以大格计), 用于条带之间的Y轴偏移
     */
    public int cycleCount = 3;

    public static Boolean debug = AppConfig.DEBUG;

    /**
     * Order matters: initOrigin reads extent and areaSize, and computeScale reads spacingX,
     * maxWidth and areaSize, so it must run after all the setters.
     */
    public Grid(Pair<Float> extent, Pair<Float> areaSize, Speed speed, Gain gain, float drawWidth) {
        setExtent(extent);
        setAreaSize(areaSize);
        initOrigin();
        setSpeedMode(speed);
        setGainMode(gain);
        setMaxWidth(drawWidth);
        computeScale();
    }

    /**
     * The int is cast before dividing so the result keeps its fraction: 250 samples at 500 per
     * second give 0.5, not 0.
     */
    public static float ratioOf(int value, int sampleRate) {
        return (float) value / sampleRate;
    }

    /**
     * The baseline sits cycleCount big boxes (5 steps each) up. For example, cycleCount 3, stepX
     * 10 and value 0.4 with spacingY 0.2 give 150 + 20 - origin.y.
     */
    public float pixelY(double value) {
        return cycleCount * 5 * stepX + (float) (value / spacingY) * stepX - origin.y;
    }

    /**
     * Times below 0 or past maxWidth seconds do not map onto the grid; they all collapse to
     * getEndPoint, a fresh pair at origin.x.
     */
    public Pair<Float> pointAt(float time, double y) {
        if (time < 0 || time > maxWidth) {
            return getEndPoint();
        }
        return new Pair<Float>(pixelX(time), pixelY(y));
    }

    /**
     * Centres the area inside the extent: extent 1200x800 with area 1000x600 gives origin (100,
     * 100), and equal sizes give (0, 0).
     */
    protected void initOrigin() {
        origin = new Pair<Float>();
        origin.x = (extent.x - areaSize.x) / 2;
        origin.y = (extent.y - areaSize.y) / 2;
    }

    /**
     * 按增益设置幅值间隔.
     *
     * @param gain 增益模式
     */
    public void setGainMode(Gain gain) {
        // A null gain throws here before any field changes.
        if (gain.equals(Gain.ENUM_KY_2_5)) {
            // For example ENUM_KY_10 sets spacingY 0.1, so in pixelY a 1 mV value lifts the trace
            // 10 small boxes above the baseline.
            gainMode = 2;
            this.spacingY = 0.4f;
        } else if (gain.equals(Gain.ENUM_KY_5)) {
            gainMode = 5;
            this.spacingY = 0.2f;
        } else if (gain.equals(Gain.ENUM_KY_10)) {
            gainMode = 10;
            this.spacingY = 0.1f;
        } else if (gain.equals(Gain.ENUM_KY_20)) {
            gainMode = 20;
            this.spacingY = 0.05f;
        } else {
            return;
        }
    }

    /**
     * 按走纸速度设置时间间隔.
     *
     * @param speed 走纸速度模式
     */
    public void setSpeedMode(Speed speed) {
        // An unmatched speed leaves speedMode and spacingX as they were; a null speed throws.
        if (speed.equals(Speed.ENUM_VX_25)) {
            // At 25 each small box spans 0.04 s, so a 10-second maxWidth needs 250 boxes; 50
            // halves the box time and doubles that count.
            this.speedMode = 25;
            spacingX = 0.04f;
        } else if (speed.equals(Speed.ENUM_VX_50)) {
            this.spacingX = 0.02f;
            this.speedMode = 50;
        }
    }

    /**
     * Only stored here; divisions and stepX change only when computeScale runs, which the
     * constructor calls once.
     */
    public void setMaxWidth(float drawWidth) {
        this.maxWidth = drawWidth;
    }

    /**
     * Takes effect at once in pixelY and getEndPoint, which both place the baseline cycleCount * 5
     * boxes up.
     */
    public void setCycleCount(int cycleCount) {
        this.cycleCount = cycleCount;
    }

    /**
     * 绘制幅值为0到1的定标方波折线.
     */
    public void traceCalibration(int offsetY, SegmentConsumer callback) {
        // Both levels are shifted by offsetY before flipping; top is the 0 mV line and bottom the
        // 1 mV line in unflipped coordinates.
        float top = offsetY + pixelY(0);
        float bottom = offsetY + pixelY(1);
        Pair<Float> startPoint = new Pair<Float>();
        Pair<Float> endPoint = new Pair<Float>();
        // stepX is truncated before the multiply, e.g. 10.7 gives boxWidth 50 and halfBoxWidth 25.
        int boxWidth = ((int) stepX) * 5;
        int halfBoxWidth = boxWidth >> 1;
        startPoint.x = 0f + origin.x;
        startPoint.y = top;
        endPoint.x = 2f + origin.x;
        endPoint.y = top;
        // Emits five segments, each with group -2: a 2 px lead at 0 mV, a rise to 1 mV, a plateau
        // half a big box wide, a drop back and a 2 px tail. With stepX 4 the plateau is 10 px.
        callback.accept(-2, CoordinateUtils.flipY(startPoint, extent.y), CoordinateUtils.flipY(endPoint, extent.y));
        startPoint.x = 2f + origin.x;
        startPoint.y = top;
        endPoint.x = 2f + origin.x;
        endPoint.y = bottom;
        callback.accept(-2, CoordinateUtils.flipY(startPoint, extent.y), CoordinateUtils.flipY(endPoint, extent.y));
        startPoint.x = 2f + origin.x;
        startPoint.y = bottom;
        endPoint.x = 2f + halfBoxWidth + origin.x;
        endPoint.y = bottom;
        callback.accept(-2, CoordinateUtils.flipY(startPoint, extent.y), CoordinateUtils.flipY(endPoint, extent.y));
        startPoint.x = 2f + halfBoxWidth + origin.x;
        startPoint.y = bottom;
        endPoint.x = 2f + halfBoxWidth + origin.x;
        endPoint.y = top;
        callback.accept(-2, CoordinateUtils.flipY(startPoint, extent.y), CoordinateUtils.flipY(endPoint, extent.y));
        startPoint.x = halfBoxWidth + 0f + 2 + origin.x;
        startPoint.y = top;
        endPoint.x = halfBoxWidth + 2f + 2 + origin.x;
        endPoint.y = top;
        callback.accept(-2, CoordinateUtils.flipY(startPoint, extent.y), CoordinateUtils.flipY(endPoint, extent.y));
    }

    /**
     * 遍历纵向和横向的网格线.
     */
    public void traceGrid(SegmentConsumer callback) {
        Pair<Float> startPoint = new Pair<Float>();
        Pair<Float> endPoint = new Pair<Float>();
        // Vertical lines are counted from the left edge; divisions 250 gives i from 0 to 250, so
        // 251 lines, and a fractional count such as 250.5 gives 0 to 251. Group is i, so consumers
        // can pick out every fifth line.
        for (int i = 0; i < this.divisions + 1; i++) {
            startPoint.x = endPoint.x = this.stepX * i + origin.x;
            startPoint.y = origin.y;
            endPoint.y = origin.y + areaSize.y;
            callback.accept(i, CoordinateUtils.flipY(startPoint, extent.y), CoordinateUtils.flipY(endPoint, extent.y));
        }
        // Horizontal lines start at the bottom of the area and step up by stepX, so group 0 is the
        // bottom edge and big-box groups are counted from there.
        for (int i = 0; i < this.rangeY + 1; i++) {
            startPoint.y = endPoint.y = areaSize.y - (this.stepX * i) + origin.y;
            startPoint.x = origin.x;
            endPoint.x = origin.x + areaSize.x;
            callback.accept(i, CoordinateUtils.flipY(startPoint, extent.y), CoordinateUtils.flipY(endPoint, extent.y));
        }
    }

    public void setExtent(Pair<Float> extent) {
        this.extent = extent;
    }

    /**
     * Same mapping as pointAt, but rounded into the caller's integer pair, e.g. 12.5 px becomes
     * 13.
     */
    public void fillPixelPoint(Pair<Integer> pixelPoint, float x, float y) {
        if (x < 0 || x > maxWidth) {
            Pair<Float> endPoint = getEndPoint();
            pixelPoint.x = Math.round(endPoint.x);
            pixelPoint.y = Math.round(endPoint.y);
            return;
        }
        pixelPoint.x = Math.round(pixelX(x));
        pixelPoint.y = Math.round(pixelY(y));
    }

    /**
     * @param x 时间坐标
     * @return 返回x时间对应的像素点
     **/
    public float pixelX(float x) {
        // Time is divided by spacingX, the same divisor computeScale uses. For example, maxWidth
        // 10 with spacingX 0.04 gives 250 divisions, so pixelX(10) = areaSize.x + origin.x.
        return (x / spacingX) * this.stepX + origin.x;
    }

    /**
     * Returns the live origin object, the same one getOriginPoint returns; changing its fields
     * moves every later pixel mapping.
     */
    public Pair<Float> getOrigin() {
        return origin;
    }

    public void setAreaSize(Pair<Float> areaSize) {
        this.areaSize = areaSize;
    }

    public void setOrigin(Pair<Float> origin) {
        this.origin = origin;
    }

    /**
     * 幅值轴(Y轴)的间隔, 单位: 毫伏
     */
    public float getSpacingY() {
        return spacingY;
    }

    /**
     * @return 返回可视区域.
     **/
    public Pair<Float> getAreaSize() {
        return areaSize;
    }

    /**
     * Y轴的大格数
     */
    public Float getMajorStepValue() {
        // Set by computeScale, which the constructor runs, so it is non-null once a Grid exists.
        return majorStep;
    }

    /**
     * @return 返回网格饱和宽度
     **/
    public float getMaxWidth() {
        return this.maxWidth;
    }

    /**
     * Worked example: maxWidth 10 s, spacingX 0.04 and area 1000x600 give divisions 250, minorStep
     * 0.008, stepX 4, rangeY 150 and majorStep 30. A maxWidth of 0 gives divisions 0 and an
     * infinite stepX, since float division does not throw.
     */
    protected void computeScale() {
        this.divisions = maxWidth / this.spacingX;
        this.minorStep = this.spacingX / 5.0f;
        this.stepX = this.areaSize.x / divisions;
        this.rangeY = this.areaSize.y / stepX;
        this.majorStep = this.rangeY / 5.0f;
    }

    /**
     * @return 返回绘制波形结束点
     **/
    public Pair<Float> getEndPoint() {
        // Builds a new pair on every call, so callers such as traceWave may move it freely; with
        // stepX 4, cycleCount 3 and origin.y 100 its y is 60 + 100 = 160.
        return new Pair<Float>(origin.x, cycleCount * 5 * stepX + origin.y);
    }

    public float getMajorStep() {
        return this.majorStep;
    }

    public Pair<Float> getOriginPoint() {
        return origin;
    }

    /**
     * 增益模式
     */
    public enum Gain {
        /**
         * setGainMode maps these, in order, to spacingY 0.4, 0.2, 0.1 and 0.05.
         */
        ENUM_KY_2_5, ENUM_KY_5, ENUM_KY_10, ENUM_KY_20,
    }

    /**
     * 走纸速度模式
     */
    public enum Speed {
        /**
         * setSpeedMode maps these to spacingX 0.04 and 0.02.
         */
        ENUM_VX_25, ENUM_VX_50
    }

}
