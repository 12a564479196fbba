/*
 * Pairs a video's info with an integer priority so nodes can be sorted by priority.
 */
package com.quavetro.sdk.youtube;

import com.quavetro.sdk.ETVVideoInfo;

public class EtvYouTubeDataNode implements Comparable<EtvYouTubeDataNode> {

	private final ETVVideoInfo videoInfo;
	private int priority;

	public EtvYouTubeDataNode(final ETVVideoInfo videoInfo, final int priority) {
		this.videoInfo = videoInfo;
		this.priority = priority;
	}

	public ETVVideoInfo getVideoInfo() {
		return videoInfo;
	}

	@Override
	public int compareTo(final EtvYouTubeDataNode that) {
		// Ascending by priority: a node with priority 1 compares below one with priority 3
		// (returns -1), and equal priorities return 0 whatever their video info.
		if (that == null || priority < that.priority) {
			return -1;
		}
		if (priority > that.priority) {
			return 1;
		}
		return 0;
	}
}
