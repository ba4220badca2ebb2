package unnamed;

/**
 * 平移、缩放与旋转参数
 */
public final class AxisAngle {
	/**
	 * x轴上的偏移量
	 */
	public float translateX = 0.0f;
	/**
	 * y轴上的偏移量
	 */
	public float translateY = 0.0f;
	/**
	 * 缩放率
	 */
	public float scale = 1;
	/**
	 * 旋转角度
	 */
	public float rotation = 0.0f;
}
