package com.inet.pdfc.generator.model;

import com.inet.annotations.InternalApi;

/**
 * A {@link DiffGroup} that can be changed while the comparison and its filters run.
 */
@InternalApi
public abstract class MutableDiffGroup extends DiffGroup
{
}
