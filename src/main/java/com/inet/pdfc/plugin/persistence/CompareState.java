package com.inet.pdfc.plugin.persistence;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.generator.message.Chunk;
import com.inet.pdfc.generator.message.ErrorData;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.generator.message.State;

/**
 * The state of one comparison. This is a JsonDataObject to send data to the browser
 */
@JsonData
@InternalApi
public class CompareState
{
    private float progress;

    private State state = State.IDLE;

    private ExceptionData error;

    private long startTime;

    /**
     * Set the status and progress
     *
     * @param p the update
     */
    public void setFromProgressState( ProgressState p )
    {
        // For these states progress keeps its last value; only the remaining states recompute it.
        // A pause, cancel or error therefore leaves the reported progress where the run stopped.
        // The state itself is updated in every case below.
        switch( p.getId() )
        {
            case  CANCELED:
            case  CANCELING:
            case  ERROR:
            case  PAUSED:
            case  START:
            case  CLOUDCOMPARE:
                break;
            default :
                progress = p.calculateProgressValue();
        }
        if( p.getStartTime() != 0 )
        {
            startTime = p.getStartTime();
        }
        else if( p.getId() == State.START && p.getValue() == 0 )
        {
            startTime = System.currentTimeMillis();
        }
        setState( p.getId() );
    }

    /**
     * Set the status and error
     *
     * @param errorData the update
     */
    public void setFromErrorData( ErrorData errorData )
    {
        // After this call toChunk reports an ErrorData instead of progress. The stored error
        // remains until resetError, even if setState later moves away from ERROR.
        setState( State.ERROR );
        error = errorData.getError();
    }

    /**
     * Creates a chunk from this data
     *
     * @return always a {@link ProgressState} or of {@link #state} == {@link State#ERROR} an {@link ErrorData}
     */
    public Chunk toChunk()
    {
        // In the ERROR state the progress value is not sent; only the stored error goes out.
        if( state == State.ERROR )
        {
            return new ErrorData( error, 3, true );
        }
        return new ProgressState( state, progress, startTime );
    }

    public float getProgress()
    {
        return progress;
    }

    public State getState()
    {
        return state;
    }

    public ExceptionData getError()
    {
        return error;
    }

    public void setProgress( float value )
    {
        this.progress = value;
    }

    public void setState( State state )
    {
        this.state = state;
    }

    /**
     * @return the time the comparison started (milliseconds since 1970), 0 if it has not started
     */
    public long getStartTime()
    {
        return startTime;
    }

    /**
     * Records an error without changing the status
     *
     * @param error the error
     */
    public void setError( ExceptionData error )
    {
        this.error = error;
    }

    public void resetError()
    {
        this.error = null;
    }

}
