package com.velnozo.tetriswallpaper.event;

/**
 * 设置发生改变
 */
public final class SettingsChangedEvent {
}
