/*
 * A single-value enum naming streaming as the playback mode.
 */
package com.velrovan.preikanankiri;

/**
 * How the audio player gets its data; tracks are streamed.
 */
public enum PlayerType
{
	STREAM
}
