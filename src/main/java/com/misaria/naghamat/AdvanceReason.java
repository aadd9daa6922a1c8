package com.misaria.naghamat;

/**
 * Why a playlist moves on: the user asked for the next track, or the current
 * track came to its end.
 */
public enum AdvanceReason {
    MANUAL, COMPLETED
}
