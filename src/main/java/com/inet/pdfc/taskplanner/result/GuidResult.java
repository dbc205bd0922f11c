package com.inet.pdfc.taskplanner.result;

import com.inet.id.GUID;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * {@link Result} that carries the GUID of a compare report
 */
public class GuidResult implements Result
{
    private GUID guid;

    /**
     * The only flavor is GuidResultAction's GUID_FLAVOR.
     */
    public static final List<ResultFlavor> RESULT_FLAVORS = Arrays.asList( com.inet.pdfc.taskplanner.resultaction.GuidResultAction.GUID_FLAVOR );

    /**
     * @param guid of the compare report
     */
    public GuidResult( @Nonnull GUID guid )
    {
        this.guid = guid;
    }

    @Override
    public @Nonnull List<ResultFlavor> getFlavors()
    {
        return RESULT_FLAVORS;
    }

    /**
     * @return the guid
     */
    public @Nonnull GUID getGuid()
    {
        return guid;
    }

    /**
     * Only the guid is held; the compare report itself is not removed here.
     */
    @Override
    public void cleanup() throws Exception
    {
        // no action needed
    }

}
