package com.inet.pdfc.filter.headerfooter.profile;

import com.inet.annotations.JsonData;
import com.inet.lib.ui.UISliderProperty;

import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Header/footer size slider that triggers a page margin preview for one edge.
 */
@JsonData
public class UIPdfcHeaderFooterSliderProperty extends UISliderProperty {

  /**
   * The renderer type for this slider.
   */
  public static final String TYPE_PDFC_HEADER_FOOTER_SLIDER = "ui-pdfc-header-footer-slider";

  private static final String PREVIEW_EVENT_TYPE = "pdfcviewer:pageMarginPreview";

  /** Preview edge identifier for manual header pixel cuts. */
  public static final String PREVIEW_EDGE_HEADER = "header";
  /** Preview edge identifier for manual footer pixel cuts. */
  public static final String PREVIEW_EDGE_FOOTER = "footer";

  @Nonnull
  private String previewEventType;
  @Nonnull
  private Map<String, String> previewEventData;
  @Nonnull
  private String overlayModeKey;
  @Nonnull
  private String overlayModeValue;
  @Nonnull
  private String handleTooltip;

  public UIPdfcHeaderFooterSliderProperty(@Nonnull String key, @Nullable String label, @Nullable String description, double minValue, double maxValue,
                                          double step, @Nullable String suffix, @Nonnull String previewEdge, @Nonnull String overlayModeKey,
                                          @Nonnull String overlayModeValue, @Nonnull String handleTooltip) {
    // The renderer type is fixed to TYPE_PDFC_HEADER_FOOTER_SLIDER, so every instance uses this
    // slider renderer.
    super(TYPE_PDFC_HEADER_FOOTER_SLIDER, key, label, description, minValue, maxValue, step);
    setSuffix(suffix);
    // The event type is the same constant for every instance; only the edge in the event data
    // tells the header slider from the footer slider.
    this.previewEventType = PREVIEW_EVENT_TYPE;
    // Map.of yields an immutable map. The "filter" entry is always "HEADERFOOTER", the same name
    // the profile extension adds to the filter list. A null edge throws NullPointerException here.
    this.previewEventData = Map.of("edge", Objects.requireNonNull(previewEdge), "filter", "HEADERFOOTER");
    this.overlayModeKey = Objects.requireNonNull(overlayModeKey);
    this.overlayModeValue = Objects.requireNonNull(overlayModeValue);
    this.handleTooltip = Objects.requireNonNull(handleTooltip);
  }

  /**
   * @return the event type for the preview
   */
  public @Nonnull String getPreviewEventType() {
    return previewEventType;
  }

  /**
   * @return data for the preview
   */
  public @Nonnull Map<String, String> getPreviewEventData() {
    return previewEventData;
  }

  /**
   * @return key of the UI field holding the active header/footer mode
   */
  public @Nonnull String getOverlayModeKey() {
    return overlayModeKey;
  }

  /**
   * @return mode value where manual size is active
   */
  public @Nonnull String getOverlayModeValue() {
    return overlayModeValue;
  }

  /**
   * @return tooltip for the preview handle
   */
  public @Nonnull String getHandleTooltip() {
    return handleTooltip;
  }
}
