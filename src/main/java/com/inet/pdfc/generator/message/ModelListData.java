package com.inet.pdfc.generator.message;

import com.inet.pdfc.generator.model.TypedDiffGroup;

import java.util.List;

/**
 * This Chunk holds a list of DiffGroups.
 *
 */
public class ModelListData implements Chunk {
    /**
     * The list reference is kept as passed.
     */
    private List<? extends TypedDiffGroup> models;
    private boolean completed;

    /**
     * Create a new ModelListData
     *
     * @param models the list with DiffGroup nodes
     * @param completed true if the conversion and comparison progress is fully finished
     */
    public ModelListData(List<? extends TypedDiffGroup> models, boolean completed) {
        this.models = models;
        this.completed = completed;
    }

    /**
     * Get the DiffGroup List
     *
     * @return the list
     */
    public List<? extends TypedDiffGroup> getList() {
        return models;
    }

    /**
     * Returns whether the converting and comparing of the pdf documents is finished.
     *
     * @return return true if conversion and comparison is finished
     */
    public boolean isCompleted() {
        return completed;
    }
}
