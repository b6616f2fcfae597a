package kd.ai.nova.util;

/**
 * <p/>
 * 排序接口，实现 Ordered 的对象可以指定优先级或顺序
 */
public interface Ordered {

    /**
     * Integer 最小值，表示最高优先级， 值越小优先级越高
     */
    int HIGHEST_PRECEDENCE = Integer.MIN_VALUE;

    /**
     * Integer 最大值，表示最低优先级， 值越大优先级越低
     */
    int LOWEST_PRECEDENCE = Integer.MAX_VALUE;

    /**
     * 优先级
     *
     * @return 优先级值
     */
    int getOrder();
}
