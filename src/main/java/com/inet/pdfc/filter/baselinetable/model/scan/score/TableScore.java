package com.inet.pdfc.filter.baselinetable.model.scan.score;

import com.inet.pdfc.filter.baselinetable.model.scan.TableModel;

import javax.annotation.Nonnull;

/**
 * Implementations keep the result of their last evaluate call and return it from getScore.
 */
public interface TableScore {


    /**
     * returns the score
     *
     * @return returns a value between 0 and 1;
     */
    double getScore();

    /**
     * A deep copy of the score.
     *
     * @return copy of the score
     */
    @Nonnull
    TableScore copy();

    /**
     * evaluate the score evaluation
     *
     * @param tableModel table model
     */
    void evaluate(@Nonnull TableModel tableModel);


}
