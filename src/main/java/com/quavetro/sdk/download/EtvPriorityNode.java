package com.quavetro.sdk.download;

import com.quavetro.sdk.ETVVideoInfo;

/**
 * 下载优先级
 */
public class EtvPriorityNode implements Comparable<EtvPriorityNode> {

    private int mPriority;
    private ETVVideoInfo mVideoInfo;

    /**
     * 构造函数
     * @param pVideoInfo 视频详情
     * @param pPriority  优先级
     */
    public EtvPriorityNode(ETVVideoInfo pVideoInfo, int pPriority) {
        mPriority = pPriority;
        mVideoInfo = pVideoInfo;
    }

    /**
     * 对比优先级,如果是null 或者优先级低,返回-1,优先级高返回1,相等返回0
     * @param pThat 第二个 EtvPriorityNode
     * @return 比较值
     */
    @Override
    public int compareTo(EtvPriorityNode pThat) {
        // Null counts as lower than any node, and a smaller mPriority compares as smaller. Nodes
        // with equal priority compare as 0, so this class gives them no fixed order.
        if(pThat == null || mPriority < pThat.mPriority) {
            return -1;
        }
        else if(mPriority > pThat.mPriority) {
            return 1;
        }
        else {
            return 0;
        }
    }

    /**
     * 获取视频详情
     * @return ETVVideoInfo
     */
    public ETVVideoInfo getVideoInfo() {
        return mVideoInfo;
    }
}
