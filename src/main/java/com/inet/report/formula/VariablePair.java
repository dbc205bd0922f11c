package com.inet.report.formula;

import java.io.Serializable;

/**
 * Groups a primary and a secondary chain of variable records.
 */
public class VariablePair implements Serializable {

    private static final long serialVersionUID = -7259734025677689819L;

    final VarRecord primaryRecords;

    final VarRecord secondaryRecords;

    /**
     * Creates the pair with two empty record chains.
     */
    public VariablePair() {
        // Each chain starts with one record, giving copyInto a head to write into. The two chains
        // are independent.
        this.primaryRecords = new VarRecord();
        this.secondaryRecords = new VarRecord();
    }
}
