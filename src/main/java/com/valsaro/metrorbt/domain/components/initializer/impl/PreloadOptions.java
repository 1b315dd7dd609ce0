/*
 * Plain public settings with one float threshold and one flag for each image group: people,
 * purchased tones, free statuses, new music, banners, avatars and top music. Each flag tells
 * whether its threshold is read as a percentage.
 */
package com.valsaro.metrorbt.domain.components.initializer.impl;

public class PreloadOptions {
	public float peopleImageCacheThreshold;
	
	public boolean peopleImageCacheThresholdIsPercentage;

	public float purchasedRbtImageCacheThreshold;
	public boolean purchasedRbtImageCacheThresholdIsPercentage;
	
	public float freeStatusImageCacheThreshold;
	public boolean freeStatusImageCacheThresholdIsPercentage;
	
	public float newMusicImageCacheThreshold;
	public boolean newMusicImageCacheThresholdIsPercentage;
	
	public float bannerImageCacheThreshold;
	public boolean bannerImageCacheThresholdIsPercentage;
	
	public float avatarImageCacheThreshold;
	public boolean avatarImageCacheThresholdIsPercentage;

	public float topMusicImageCacheThreshold;
	public boolean topMusicImageCacheThresholdIsPercentage;
}
