/*
 * Has a single mode, STREAM, which the podcast preferences store by name.
 */
package com.dj.soda.populer;

/** How podcast episodes are played: streamed from their address. */
public enum PlayerType {
	STREAM
}
