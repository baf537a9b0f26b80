package com.cylelia.jimi;

/**
 *  One component of a JPEG frame.
 */
public class ComponentInfo
{
  /** Component identifier written in the frame and scan headers. */
  int componentId;

  /** Sampling factors. */
  int horizontalSampling;
  int verticalSampling;

  /** Tables this component uses. */
  int quantTableIndex;
  int dcTableIndex;
  int acTableIndex;

  /** DC coefficient of the component's previous block, for DC prediction. */
  int lastDc;

  ComponentInfo( int componentId, int horizontalSampling, int verticalSampling, int tableIndex )
    {
      this.componentId = componentId;
      this.horizontalSampling = horizontalSampling;
      this.verticalSampling = verticalSampling;
      quantTableIndex = tableIndex;
      dcTableIndex = tableIndex;
      acTableIndex = tableIndex;
    }
}
