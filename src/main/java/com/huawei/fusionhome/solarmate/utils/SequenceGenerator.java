/*
 * A process-wide counter that hands out sequence numbers through a holder singleton created on
 * first use.
 */
package com.huawei.fusionhome.solarmate.utils;

public class SequenceGenerator {
    private int counter;

    /**
     * 私有构造函数
     */
    private SequenceGenerator() {
        this.counter = 1;
    }

    /**
     * 获取实例
     *
     * @return 返回实例
     */
    public static SequenceGenerator getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * 获取下一个流水号
     *
     * @return 返回流水号
     */
    public int nextSequence() {
        // The counter runs 1 to 1000. Values 1 to 999 are returned as they are, 1000 returns 0,
        // and the next call sees 1001 and restarts at 1, giving 1, 2, …, 999, 0, 1, …
        if (this.counter > 1000) // 保留3位有效数字
        {
            this.counter = 1;
        }

        int res = (this.counter % 1000);
        this.counter++;

        return res;
    }

    private static final class SingletonHolder {
        /**
         * Created on the first getInstance call through class initialization, with no explicit
         * locking.
         */
        private static final SequenceGenerator instance = new SequenceGenerator();
    }

}
