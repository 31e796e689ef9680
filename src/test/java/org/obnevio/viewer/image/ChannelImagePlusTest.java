/*
 * Checks three behaviours of ChannelImagePlus on a ShortProcessor: the title stays fixed, the
 * value string is calibrated, and an area roi narrows the processor.
 */
package org.obnevio.viewer.image;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ij.gui.Roi;
import ij.measure.Calibration;
import ij.process.ShortProcessor;

import java.awt.Rectangle;

import org.junit.jupiter.api.Test;

class ChannelImagePlusTest {

    @Test
    void keepsTheTitleItIsMadeWith() {
        ChannelImagePlus cip = new ChannelImagePlus("CD3", new ShortProcessor(10, 8));
        assertEquals("CD3", cip.getTitle());
        // setTitle has no effect, so the title given to the constructor stays.
        cip.setTitle("other");
        assertEquals("CD3", cip.getTitle());
    }

    @Test
    void showsACalibratedValueWithTheRawValueInBrackets() {
        ShortProcessor sp = new ShortProcessor(10, 8);
        sp.set(2, 3, 100);
        ChannelImagePlus cip = new ChannelImagePlus("CD3", sp);
        // A straight-line calibration with coefficients {1, 2} maps a raw value v to 1 + 2v. Raw
        // 100 therefore gives 201, shown with two decimals and followed by the raw value in
        // brackets.
        cip.getCalibration().setFunction(Calibration.STRAIGHT_LINE, new double[]{1, 2}, "units");
        assertEquals("201.00 (100)", cip.getValueAsStringI5d(2, 3));
    }

    @Test
    void anAreaRoiRestrictsTheProcessorToItsBounds() {
        ChannelImagePlus cip = new ChannelImagePlus("CD3", new ShortProcessor(10, 8));
        // The roi at (2, 1), 4 wide and 3 high, lies inside the 10 by 8 image, so the processor's
        // roi equals these bounds.
        cip.putRoi(new Roi(2, 1, 4, 3));
        assertEquals(new Rectangle(2, 1, 4, 3), cip.getProcessor().getRoi());
    }
}
