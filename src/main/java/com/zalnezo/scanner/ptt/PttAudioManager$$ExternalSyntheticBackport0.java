package com.zalnezo.scanner.ptt;

/**
 * Declares no members, so it holds no state or behaviour.
 */
public final class PttAudioManager$$ExternalSyntheticBackport0 {}
