package com.inet.pdfc.generator.message;

import com.inet.annotations.PublicApi;

/**
 * The states of a comparison, reported with {@link ProgressState}.
 */
@PublicApi
public enum State {
    /** nothing started yet */
    IDLE,
    /** waiting for a free comparison slot */
    QUEUED,
    /** a document of the comparison is being replaced */
    UPDATE_DOCUMENT,
    /** the documents are read and analyzed */
    START,
    /** the pages are compared */
    COMPARING,
    /** the comparison runs on another machine */
    CLOUDCOMPARE,
    /** the comparison is paused */
    PAUSED,
    /** the comparison is being stopped */
    CANCELING,
    /** the comparison was stopped */
    CANCELED,
    /** the comparison has finished */
    FINISHED,
    /** the comparison has failed */
    ERROR
}
