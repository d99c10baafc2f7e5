package com.beldedor.analysis.event;

/**
 * Values of the level column (the table default is 3). Higher levels are sent first and trimmed last.
 */
public class EventLevel {

    public static final int ALYEventLevel_High_Prority = 5;
}
