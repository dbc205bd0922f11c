package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import javax.annotation.Nonnull;

/**
 * Hint to the client that the current session data is stale.
 */
@JsonData
public class ReloadData extends AbstractData
{
  @JsonData
  public enum RELOAD_TYPE {
    differences,
    overlays
  };

  private RELOAD_TYPE[] toReload;

  /**
   * Only used when no id is known; id and toReload both stay null.
   */
  @SuppressWarnings("unused")
  private ReloadData()
  {
    super( null );
  }

  /**
   * @param id the id of the comparison that should be loaded as result
   * @param toReload an array of reload type hints
   */
  public ReloadData( GUID id, @Nonnull RELOAD_TYPE[] toReload )
  {
    super( id );
    // The array is kept without copying, so later changes by the caller show up in this object.
    this.toReload = toReload;
  }

  /**
   * @return reload type hint
   */
  public RELOAD_TYPE[] getToReload() {
    return toReload;
  }
}
