/*
 * An ImagePlus subclass whose title stays as set at construction. It adds a pixel-value readout
 * and an ROI setter that assigns the ROI field directly.
 */
package org.obnevio.viewer.image;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.PlotWindow;
import ij.gui.Roi;
import ij.measure.Calibration;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

public class ChannelImagePlus extends ImagePlus {

    public ChannelImagePlus(String title, ImageProcessor ip) {
        super(title, ip);
        // The explicit super call is needed because this class's own setTitle does nothing.
        super.setTitle(title);
    }

    public void setTitle(String title){
        // the title stays as given at construction
    }




    /**
     * For 8- and 16-bit images, returns the calibrated value with the raw value in parentheses
     * when calibration changes it, so raw 100 calibrated to 2.5 gives "2.5 (100)". For 32-bit
     * images the int from getPixel holds float bits, so it is converted back. Plot windows and
     * other types give "".
     */
    public String getValueAsStringI5d(int x, int y) {
        if (win!=null && win instanceof PlotWindow) return "";
        Calibration cal = getCalibration();
        int v = getProcessor().getPixel(x, y);
        int type = getType();
        switch (type) {
            case ImagePlus.GRAY8: case ImagePlus.GRAY16:
                double cValue = cal.getCValue(v);
                if (cValue==v)
                    return ""+v;
                else
                    return ""+IJ.d2s(cValue) + " (" + v + ")";
            case ImagePlus.GRAY32:
                return ""+Float.intBitsToFloat(v);
            default:
                return "";
        }
    }

    /**
     * An ROI with zero width and height is dropped unless it is a point. Area ROIs set the
     * processor's rectangle to their bounds and other ROIs reset it, after the mask has been
     * cleared.
     */
    public void putRoi(Roi newRoi) {
        Rectangle bounds = new Rectangle();
        if (newRoi!=null) {
            bounds = newRoi.getBounds();
            if (bounds.width==0 && bounds.height==0 && newRoi.getType()!=Roi.POINT) {
                newRoi = null;
            }
        }
        roi = newRoi;
        if (roi!=null) {
            if (ip!=null) {
                ip.setMask(null);
                if (roi.isArea())
                    ip.setRoi(bounds);
                else
                    ip.resetRoi();
            }
            roi.setImage(this);
        }
        draw();
    }
}
