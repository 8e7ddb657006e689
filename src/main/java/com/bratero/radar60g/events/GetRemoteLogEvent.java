/*
 * Wraps a list of LogModel entries, keeping and returning the caller's own list reference.
 */
package com.bratero.radar60g.events;

import com.bratero.radar60g.data.LogModel;

import java.util.List;

public class GetRemoteLogEvent {

    private List<LogModel> logs;

    public GetRemoteLogEvent(List<LogModel> logs) {
        this.logs = logs;
    }

    public List<LogModel> getLogs() {
        return logs;
    }

}
