package com.velrovan.preikanankiri;

/**
 * Receives the result of a tag lookup (AssetInfoTask, FileInfoTask) on the UI thread.
 */
public interface InfoCallback
{
	/** @param info the track's tags, or null when the track could not be read */
	void onTrackInfo(TrackInfo info);
}
