/*
 * Wraps an integer control-file version. It is the key of CtlMsg's per-version registry and the
 * ordering that picks the latest version of each table. Equality, hashing and comparison all use v
 * alone, so two instances with the same number reach the same registry entry.
 */
package com.obnera.bdp.common.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Data File Control Message Version
 */
public class CtlVersion implements Comparable<CtlVersion> {
    public final int v;

    public CtlVersion(int v) {
        this.v = v;
    }

    /**
     * get ctl message by the ctl version and the table code
     *
     * @param tabCode table code
     */
    public CtlMsg getCtlMsg(String tabCode) {
        // A version with no registry throws, while a known version that lacks the table code
        // returns null.
        Map<String, CtlMsg> versionCtlMap = CtlMsg.getCtlContext(this);
        if (versionCtlMap == null) {
            throw new RuntimeException(tabCode + "表未知版本：" + this);
        }
        return versionCtlMap.get(tabCode);
    }

    public List<CtlMsg> getCtlMsgArr() {
        // Copies the messages registered under this version into a new list, in no defined order.
        return new ArrayList<>(CtlMsg.getCtlContext(this).values());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + v;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        CtlVersion other = (CtlVersion) obj;
        if (v != other.v) return false;
        return true;
    }

    @Override
    public String toString() {
        return String.valueOf(v);
    }

    @Override
    public int compareTo(CtlVersion o) {
        // Compares instead of subtracting, which avoids int overflow with extreme values; for
        // example, 3 against 1 gives 1 and 1 against 3 gives -1.
        return (this.v != o.v) ? ((this.v > o.v) ? 1 : -1) : 0;
    }
}
