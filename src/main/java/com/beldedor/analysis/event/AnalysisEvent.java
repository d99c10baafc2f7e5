package com.beldedor.analysis.event;

/**
 * One row of EventTable2 before it is inserted.
 */
public class AnalysisEvent {

    public String key;
    public String value;
    public String msgKey;
    public int sendState;
    public int level;
    public long date;
}
