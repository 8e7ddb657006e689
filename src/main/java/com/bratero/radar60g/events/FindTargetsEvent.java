/*
 * Wraps a list of Target objects. The list is stored and returned as the same reference, not as a
 * copy.
 */
package com.bratero.radar60g.events;

import com.bratero.radar60g.data.Target;

import java.util.List;

public class FindTargetsEvent {

    private List<Target> mTargetList;

    public FindTargetsEvent(List<Target> mTargetList) {
        this.mTargetList = mTargetList;
    }

    public List<Target> getTargets() {
        return mTargetList;
    }
}
