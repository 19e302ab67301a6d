package com.dj.soda.populer;

/**
 * The audio cache as the screens hold it. The screens call AudioCacheService itself, so this type
 * declares nothing of its own.
 */
public interface AudioCacheApi {
}
