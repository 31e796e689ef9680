/*
 * Builds MultiCompositeImage viewers for one experiment region in three forms: a stitched montage
 * read from a folder of TIFF files, a virtual montage assembled from tiles across z planes, and a
 * single tile. Each opener first reads channel names, one per line, from the wrapper's
 * channel-names file and passes them with the stack to MultiCompositeImage. The virtual montage
 * and tile openers also attach segmentation masks from the selected segmentation run. These masks
 * are read as sorted PNG files and added as ImageRoi overlays, one per z slice, with zero pixels
 * transparent. Folder locations and the region's tile, cycle and z counts all come from the shared
 * ExperimentWrapper.
 */
package org.obnevio.viewer.image;

import com.google.common.io.LineReader;

import ij.IJ;
import ij.Macro;
import ij.gui.ImageRoi;
import ij.gui.Overlay;
import ij.plugin.FolderOpener;
import ij.process.ImageProcessor;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.obnevio.viewer.ExperimentWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CODEXImageOpener implements ImageOpener{
    private  final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Source of every path and experiment count used by the three openers.
     */
    private ExperimentWrapper experimentWrapper;

    public CODEXImageOpener(ExperimentWrapper experimentWrapper) {
        this.experimentWrapper = experimentWrapper;
    }

    public ExperimentWrapper getExperimentWrapper() {
        return experimentWrapper;
    }

    /**
     * Opens a region's stitched montage as a cached virtual stack. Throws IllegalArgumentException
     * when the montage folder is missing or holds no file whose lower-cased name contains "tif".
     */
    @Override
    public MultiCompositeImage  openMontage(int region) throws Exception{
        FolderOpener fo = new FolderOpener();
        Macro.setOptions("sort use");
        fo.openAsVirtualStack(true);
        File fld = experimentWrapper.getMontageFolder(region);

        if(!fld.exists()) throw new IllegalArgumentException("Montage folder does not exist:"+fld.getAbsolutePath());

        // The check is a substring match, so both .tif and .tiff names count.
        if(fld.listFiles(f->f.getName().toLowerCase().contains("tif")).length ==0 )
            throw  new IllegalArgumentException("Montage folder does not contain any tiff files:"+fld.getAbsolutePath());

        log.info("Opening folder: "+fld.getAbsolutePath());
        CachedVirtualStack vs = new CachedVirtualStack(fld);

        List<String> chN = new ArrayList<>();
        try (FileReader fr = new FileReader(experimentWrapper.getChannelNamesFile())) {
            LineReader lr = new LineReader(fr);
            String s;
            while((s=lr.readLine())!=null){
                chN.add(s);
            }
        }


        // The stack size is passed as the channel count, so the constructor lays every image out
        // as its own channel, with one z plane and one frame.
        MultiCompositeImage mci =  new MultiCompositeImage(String.format("Stitched Image reg %03d",region),vs,vs.getSize(),1,1,chN.toArray(new String[chN.size()]),this.experimentWrapper);
        // An empty overlay is set so the viewer has an overlay to draw and add to.
        mci.setOverlay(new Overlay());


        return mci;
    }

    /**
     * Opens a region as a montage of its tiles, with channels equal to cycles times channel names.
     * For example, 3 cycles and 4 names give 12 channels; with 5 z planes the constructor expects
     * 60 images to use that layout.
     */
    @Override
    public MultiCompositeImage openVirtualZStackMontage(int region) throws  Exception{

        List<String> chN = new ArrayList<>();
        try (FileReader fr = new FileReader(experimentWrapper.getChannelNamesFile())) {
            LineReader lr = new LineReader(fr);
            String s;
            while((s=lr.readLine())!=null){
                chN.add(s);
            }
        }


        // The region prefix is zero-padded to three digits, so region 7 gives "reg007".
        VirtualMontageStack vs = new VirtualMontageStack(experimentWrapper.getTilesBaseFolder(),String.format("reg%03d",region), experimentWrapper.exp.getRegionWidthInTiles(),experimentWrapper.exp.getRegionHeightInTiles());


        MultiCompositeImage mci =  new MultiCompositeImage(String.format("Virtual Montage reg %03d",region),vs,experimentWrapper.exp.getNum_cycles()*experimentWrapper.exp.getChannel_names().length,experimentWrapper.exp.getNum_z_planes(),1,chN.toArray(new String[chN.size()]),this.experimentWrapper);

        Overlay ovl = new Overlay();

        // The pool has one thread per tile, so a 5x4 region starts 20 threads. It is shut down once
        // the tasks are queued, so its threads end when the last mask is read.
        ExecutorService es = Executors.newFixedThreadPool(experimentWrapper.exp.getRegionHeightInTiles()*experimentWrapper.exp.getRegionWidthInTiles());
        // With no selected segmentation run, no masks are read and the overlay stays empty.
        if(experimentWrapper.getSelectedSegmRun()!=null) {
            // The first sorted PNG of tile (1,1) fixes the tile size used to place every tile's
            // masks.
            File[] files =  Arrays.stream(experimentWrapper.getSegmOverlayFolder(experimentWrapper.getSelectedSegmRun(), region, 1, 1).listFiles(f -> f.getName().toLowerCase().endsWith(".png"))).sorted().toArray(File[]::new);
            if(files.length>0){
                ImageProcessor first =  IJ.openImage(files[0].getAbsolutePath()).getProcessor();
                int tileWidth = first.getWidth(),tileHeight = first.getHeight();

                for (int tileY = 1; tileY <= experimentWrapper.exp.getRegionHeightInTiles(); tileY++) {
                    for (int tileX = 1; tileX <= experimentWrapper.exp.getRegionWidthInTiles(); tileX++) {
                        // Tiles are numbered from 1, so with 1000x800 tiles, tile (3,2) is drawn
                        // at x=2000, y=800.
                        int finX = (tileX-1)*tileWidth;
                        int finY = (tileY-1)*tileHeight;
                        // Copies into effectively final locals so the task lambda can capture
                        // them.
                        int finTileX = tileX;
                        int finTileY = tileY;
                        es.execute(() -> {
                            // Each task lists its own tile's PNGs in sorted order and uses the
                            // i-th file as the mask for z slice i+1.
                            File[] tileFiles = Arrays.stream(experimentWrapper.getSegmOverlayFolder(experimentWrapper.getSelectedSegmRun(), region, finTileX, finTileY).
                                    listFiles(f -> f.getName().toLowerCase().endsWith(".png"))).sorted().toArray(File[]::new);
                            for (int i = 0; i < mci.getNSlices(); i++) {
                                ImageProcessor ip =  IJ.openImage(tileFiles[i].getAbsolutePath()).getProcessor();
                                ImageRoi roi = new ImageRoi(finX,finY,ip);
                                // Position (0, i+1, 0) shows the mask on z slice i+1 for every
                                // channel and frame.
                                roi.setPosition(0,i+1,0);
                                // Zero-valued mask pixels are drawn transparent, so only labelled
                                // areas cover the image.
                                roi.setZeroTransparent(true);
                                ovl.add(roi);

                            }

                        });
                    }
                }



            }
        }
        // shutdown does not wait for the queued tasks, so the image is returned while tile masks
        // may still be arriving in ovl.
        es.shutdown();
        mci.setOverlay(ovl);
        return mci;
    }

    /**
     * Opens one tile with the same channel and z layout as the virtual montage. Its masks are
     * placed at the origin, one per z slice.
     */
    @Override
   public MultiCompositeImage openTile(int region, int x, int y) throws Exception{


        List<String> chN = new ArrayList<>();
        try (FileReader fr = new FileReader(experimentWrapper.getChannelNamesFile())) {
            LineReader lr = new LineReader(fr);
            String s;
            while((s=lr.readLine())!=null){
                chN.add(s);
            }
        }

       CachedVirtualStack vs = new CachedVirtualStack(experimentWrapper.getTileFolder(region,x,y));

       MultiCompositeImage mci =  new MultiCompositeImage(String.format("Tile reg=%03d X=%02d Y=%02d",region,x,y),vs,experimentWrapper.exp.getNum_cycles()*experimentWrapper.exp.getChannel_names().length,experimentWrapper.exp.getNum_z_planes(),1,chN.toArray(new String[chN.size()]),this.experimentWrapper);


        if(experimentWrapper.getSelectedSegmRun()!=null){
            // All mask PNGs are loaded at once in sorted order; masks[i] becomes the overlay for z
            // slice i+1.
            ImageProcessor[] masks = Arrays.stream(experimentWrapper.getSegmOverlayFolder(experimentWrapper.getSelectedSegmRun(),region,x,y).listFiles(f->f.getName().toLowerCase().endsWith(".png")))
                    .sorted().map(f-> IJ.openImage(f.getAbsolutePath()).getProcessor()).toArray(ImageProcessor[]::new);
           for(int i=0;i< mci.getNSlices();i++){
               mci.setZ(i+1);
               // The overlay is created only on the first pass; later slices add to it.
               if(mci.getOverlay()==null) mci.setOverlay(new Overlay());


               ImageRoi roi = new ImageRoi(0,0,masks[i]);
               roi.setPosition(0,i+1,0);
               roi.setZeroTransparent(true);
               mci.getOverlay().add(roi);
           }
        }
        return mci;

    }
}
