/*
 * Line-record key that remembers the name of the directory containing the split's file; parentName
 * stays null until set() runs.
 */
package com.obnera.bdp.backend.phone.job;

import com.obnera.bdp.common.inputformat.text.LineRecordKey;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

/**
 * 手机号码Key
 *
 */
public class AggLineKey extends LineRecordKey {

    private String parentName;

    public String getParentName() {
        return parentName;
    }

    @Override
    public void set(FileSplit fileSplit , TaskAttemptContext context) {

	    Path p = fileSplit.getPath();
	    parentName = p.getParent().getName();
    }
}
