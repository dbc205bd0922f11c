package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.graphics.DocumentWriter;

/**
 * A write command for a section.
 */
class EndBandCommand extends DocumentCommand {

    /**
     * Shared instance. The private constructor keeps it the only one, so an identity comparison
     * identifies it.
     */
    static final EndBandCommand INSTANCE = new EndBandCommand();

    private EndBandCommand() {
        // only one element possible
    }

    /** {@inheritDoc} */
    @Override
    void write(DocumentWriter writer) throws ReportException2 {
        // Ending a band only calls prepareOutput; nothing band-specific is written.
        writer.prepareOutput();
    }
}
