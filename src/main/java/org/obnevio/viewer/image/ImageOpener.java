/*
 * Declares the three ways a region is opened: montage, virtual z-stack montage, or one tile.
 */
package org.obnevio.viewer.image;

public interface ImageOpener {
    public MultiCompositeImage openMontage(int region) throws Exception;
    public MultiCompositeImage openVirtualZStackMontage(int region) throws  Exception;
    public MultiCompositeImage openTile(int region, int x, int y) throws Exception;

}
