package com.britero.ProverbiosArabes;

/** Whether remote tracks are streamed or downloaded to the cache first. */
public enum StreamingPreference {
    STREAM
}
