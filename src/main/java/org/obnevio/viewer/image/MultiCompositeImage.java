/*
 * A CompositeImage that renders its channels itself. Each channel keeps its own LUT and display
 * range in chLUTs, computed from that channel's pixel statistics on first use. updateImage sums
 * the LUT-mapped pixels of every active channel into one packed RGB buffer and wraps it as a
 * BufferedImage. Changing z or frame, or activating a channel, clears the cached image so getImage
 * rebuilds it. Showing the image opens a MultiCompositeViewerWindow and moves the overlay onto its
 * canvas.
 */
package org.obnevio.viewer.image;

import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Overlay;
import ij.gui.PointRoi;
import ij.gui.RoiListener;
import ij.macro.Interpreter;
import ij.plugin.frame.Channels;
import ij.plugin.frame.ContrastAdjuster;
import ij.plugin.frame.RoiManager;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;
import ij.process.LUT;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

import org.obnevio.viewer.ExperimentWrapper;
import org.obnevio.viewer.gui.MultiCompositeViewerWindow;

public class MultiCompositeImage extends CompositeImage {

	public ExperimentWrapper getExperimentWrapper() {
		return wrapper;
	}

	@Override
	public boolean isComposite() {
		return super.isComposite();
	}


	/**
	 * Constructor without an experiment; the wrapper is passed as null.
	 */
	public MultiCompositeImage(String title, ImageStack stack, int channels, int z, int t, String[] chNames)
	{
		this(title,stack,channels,z,t,chNames,null);
	}

	/** Returns the processor of the given channel (1-based) at the current slice and frame,
	 * computing the channel's LUT on first use.
	 *
	 * @param channel
	 * @return
	 */
	ImageProcessor getChannelIP(int channel){


		// Reads the processor for the given 1-based channel at the current z slice and frame.
		ImageProcessor ip = this.getStack().getProcessor(getStackIndex(channel,this.getSlice(),this.getFrame()));
		// A channel's LUT is computed once, from whichever slice is current at the first request;
		// after that the stored LUT is applied to every slice.
		if(this.chLUTs[channel-1]==null) {
			ImageStatistics is = ImageStatistics.getStatistics(ip);
			// Each range bound weights the 3-sigma bound twice against the extreme. For min 0,
			// mean 100, sd 20: min = (0+2*40)/3 = 26. With max 1000: max = (1000+2*160)/3 = 440.
			int min = (int) (is.min + 2 * Math.max(is.min, is.mean - 3 * is.stdDev)) / 3;
			int max = (int) (is.max + 2 * Math.min(is.max, is.mean + 3 * is.stdDev)) / 3;

			ip.setMinAndMax(min,max);
			this.chLUTs[channel - 1] = (LUT) ip.getLut().clone();
			this.chLUTs[channel - 1].min = min;
			this.chLUTs[channel - 1].max = max;
		}
		else ip.setLut(chLUTs[channel-1]);

		return ip;
	}

	/**
	 * Takes a 1-based channel and computes its LUT first if it has none yet.
	 */
	LUT getLUT(int i){
		if(this.chLUTs[i-1]==null) getChannelIP(i);
		return chLUTs[i-1];
	}

	public String[] getChannelNames(){
		return  this.chNames;
	}

	public MultiCompositeImage(String title, ImageStack stack, int channels, int z, int t, String[] chNames, ExperimentWrapper wrapper) {
		super(new ImagePlus(title,stack));

		this.wrapper = wrapper;
		this.chNames = chNames;


		bitDepth = getBitDepth();
		int stackSize = stack.getSize();
		// With channels=1 and at most 256 images, every image becomes a channel.
		if (channels==1 && stackSize<=MAX_CHANNELS)
			channels = stackSize;
		// LUTs are sized from the channel count after that change, one for each channel shown.
		this.chLUTs = new LUT[channels];

		// For example, 60 images with 12 channels pass, while 13 channels throw.
		if (channels<1 || (stackSize%channels)!=0)
			throw new IllegalArgumentException("stacksize not multiple of channels");
		if (mode==MultiCompositeImage.COMPOSITE && channels>MAX_CHANNELS)
		{
			mode = MultiCompositeImage.COLOR;
		}
		compositeImage = true;
		// The given z and t are used only when channels*z*t equals the stack size. Otherwise the
		// remaining images become z slices, so 60 images with 12 channels and z=4 give 12x5x1.
		if (channels!=stackSize && channels*z*t==stackSize)
			setDimensions(channels, z, t);
		else
			setDimensions(channels, stackSize/channels, 1);
		setStack(title, stack);
		// Only the first channel is active on opening; setC activates others as they are selected.
		active[0] = true;
		if (channels!=stackSize)
			setOpenAsHyperStack(true);
	}

	/**
	 * Selecting a channel activates it for good, and clears the cached image so the next getImage
	 * sums it in.
	 */
	@Override
	public void setC(int channel) {
		super.setC(channel);

		if(!active[channel - 1]){
			active[channel-1] = true;
			img = null;
			rgbPixels = null;
		}


	}

	@Override
	public void setT(int frame) {
		// Pixels differ per frame, so the cached RGB image is dropped.
		super.setT(frame);
		img = null;
		rgbPixels = null;
	}

	@Override
	public void setPosition(int channel, int slice, int frame) {
		super.setPosition(channel, slice, frame);
	}

	@Override
	public void setZ(int slice) {
		// Pixels differ per slice, so the cached RGB image is dropped.
		super.setZ(slice);
		img = null;
		rgbPixels = null;
	}




	public Image getImage() {
		if (img==null)
			updateImage();
		return img;
	}

	public void updateChannelAndDraw() {
		if (!customLuts)
			singleChannel = true;
		updateAndDraw();
	}


	public void updateAllChannelsAndDraw() {
		if (mode!=COMPOSITE)
			updateChannelAndDraw();
		else {
			syncChannels = true;
			singleChannel = false;
			updateAndDraw();
		}
	}

	public ImageProcessor getChannelProcessor() {
		if (getC() >-1) {
			ip = getChannelIP(getC());
			return ip;
		}
		return getProcessor();
	}

	/**
	 * Listeners get UPDATED only once a window exists.
	 */
	public void updateAndDraw() {
		updateImage();
		if(win !=null) notifyListeners(UPDATED);
		draw();
	}


	public void draw()
	{
		super.draw();
	}

	/**
	 * Only point ROIs or ROIs with nonzero size are deleted. The ROI is saved so it can be
	 * restored, and it is deselected in the ROI Manager unless Alt or Shift is held.
	 */
	public void deleteRoi() {
		if (roi!=null && (roi instanceof PointRoi || (roi.getFloatWidth()+roi.getFloatHeight())>0.001f)) {
			saveRoi(); //save in case we change our mind
			if (!IJ.altKeyDown() && !IJ.shiftKeyDown()) {
				RoiManager rm = RoiManager.getInstance();
				if (rm!=null) rm.deselect(roi);
			}
			roi.notifyListeners(RoiListener.DELETED);
			if (roi instanceof PointRoi) ((PointRoi)roi).resetCounters();
			roi = null;
			if (ip!=null) ip.resetRoi();
			draw();
		}
	}
	/**
	 * Packed 0xRRGGBB pixels that updateImage fills and rgbRaster wraps.
	 */
	int[] rgbPixels;
	MemoryImageSource imageSource;
	WritableRaster rgbRaster;
	SampleModel rgbSampleModel;
	BufferedImage rgbImage;
	ColorModel rgbCM;

	Color[] colors = null;
	int previousChannel;
	boolean singleChannel;
	/**
	 * Activity flags indexed by 0-based channel, fixed at 256 entries.
	 */
	boolean[] active = new boolean[MAX_CHANNELS];

	public static final int COMPOSITE=1, COLOR=2, GRAYSCALE=3, TRANSPARENT=4;
	int mode = COMPOSITE;
	int bitDepth;
	boolean customLuts;
	boolean syncChannels;
	public static final int MAX_CHANNELS = 256;

	private String[] chNames;
	private ExperimentWrapper wrapper;
	/**
	 * Indexed by channel-1; an entry stays null until that channel's LUT is first computed.
	 */
	private LUT[] chLUTs;

	/**
	 * A fresh zero-filled buffer is allocated on each call, so summing gives the right result even
	 * when channel 1 is inactive. Clearing the raster and image makes createBufferedImage wrap the
	 * new buffer.
	 */
	public synchronized void updateImage() {
		int imageSize = width*height;
		int nChannels = getNChannels();


		getChannel();
		getProcessor();


			rgbPixels = null;
			rgbSampleModel = null;
		bitDepth = getBitDepth();
			rgbPixels = new int[imageSize];
			imageSource = null;
			rgbRaster = null;
			rgbImage = null;

		for (int i=0; i<nChannels; i++) {
			if (active[i]) {
				// SET_FIRST_CHANNEL writes over the buffer with the first channel; SUM_PROJECTION
				// adds the later channels onto it. Channel 0 is passed as SET_FIRST_CHANNEL only
				// when it is active.
				if (i==0)
					getChannelIP(i+1).updateComposite(rgbPixels, ImageProcessor.SET_FIRST_CHANNEL);
				else
					getChannelIP(i+1).updateComposite(rgbPixels, ImageProcessor.SUM_PROJECTION);
			}
		}


		createBufferedImage();
	}


	/**
	 * Builds only the pieces that are null, then shows rgbImage as the image.
	 */
	void createBufferedImage() {
		if (rgbSampleModel==null)
			rgbSampleModel = getRGBSampleModel();
		if (rgbRaster==null) {
			DataBuffer dataBuffer = new DataBufferInt(rgbPixels, width*height, 0);
			rgbRaster = Raster.createWritableRaster(rgbSampleModel, dataBuffer, null);
		}
		if (rgbImage==null)
			rgbImage = new BufferedImage(rgbCM, rgbRaster, false, null);
		img = rgbImage;
	}

	SampleModel getRGBSampleModel() {
		// 24-bit model with red, green and blue masks over a packed int, so 0xFF8000 reads as red
		// 255, green 128, blue 0.
		rgbCM = new DirectColorModel(24, 0xff0000, 0xff00, 0xff);
		WritableRaster wr = rgbCM.createCompatibleWritableRaster(1, 1);
		SampleModel sampleModel = wr.getSampleModel();
		// The 1x1 raster only supplies a layout, which is then resized to the image's width and
		// height.
		sampleModel = sampleModel.createCompatibleSampleModel(width, height);
		return sampleModel;
	}

	/**
	 * Unlike setC, the channel is 0-based here; redrawing is optional, but the Channels tool is
	 * always refreshed.
	 */
	public void setActiveChannel(int channel, boolean isActive,boolean update) {
		active[channel] = isActive;
		if(update) updateAndDraw();
		Channels.updateChannels();
	}

	/**
	 * Each character turns one channel on; '1' means active, so "101" activates channels 1 and 3
	 * and leaves every later channel off. The flags are written straight into the field array.
	 */
	public void setActiveChannels(String channels) {
		boolean[] active = getActiveChannels();
		for (int i=0; i<active.length; i++) {
			boolean b = false;
			if (channels.length()>i && channels.charAt(i)=='1')
				b = true;
			active[i] = b;
		}
		updateAndDraw();
		Channels.updateChannels();
	}

	public void show(String statusMessage) {
		// The overlay is kept here and handed to the new window's canvas below.
		Overlay ovl = this.getOverlay();
		if(win!=null){
			//FIXME add proper handling of this kind
			return;
		}
		boolean isMacro = IJ.macroRunning() && IJ.getInstance()==null;
		// In batch mode, or in a macro with no ImageJ window, the image is registered with the
		// interpreter and no window is opened.
		if (isMacro||Interpreter.isBatchMode()) {
			WindowManager.setTempCurrentImage(this);
			Interpreter.addBatchModeImage(this);
			return;
		}
		activated5d = false;
		// The integer division runs before ceil, so 5 slices give slice 2 and 6 give slice 3.
		setZ((int) (Math.ceil(getNSlices()/2)));
		win = new MultiCompositeViewerWindow(this);
		if (roi!=null) roi.setImage(this);
		draw();
		IJ.showStatus(statusMessage);
		// In a macro, waits in 5 ms steps up to 2 seconds for setActivated; the label lets the
		// loop stop as soon as activation happens.
		waitForActivation:
		if(IJ.macroRunning()) {
			long start = System.currentTimeMillis();
			do{
				if(activated5d) break waitForActivation;
				IJ.wait(5);
			}
			while (System.currentTimeMillis()-start<=2000);
			WindowManager.setTempCurrentImage(this);
		}
		IJ.showStatus(statusMessage);
		notifyListeners(OPENED);

		// Move overlay to new canvas
		this.getCanvas().setOverlay(ovl);

		setZ((int) (Math.ceil(getNSlices()/2)));
	}


	/**
	 * Splits an RGB image into red, green and blue byte slices; the processor must be a
	 * ColorProcessor.
	 */
	ImageStack getRGBStack(ImagePlus imp) {
		ImageProcessor ip = imp.getProcessor();
		int w = ip.getWidth();
		int h = ip.getHeight();
		int size = w*h;
		byte[] r = new byte[size];
		byte[] g = new byte[size];
		byte[] b = new byte[size];
		((ColorProcessor)ip).getRGB(r, g, b);
		ImageStack stack = new ImageStack(w, h);
		stack.addSlice("Red", r);
		stack.addSlice("Green", g);
		stack.addSlice("Blue", b);
		stack.setColorModel(ip.getDefaultColorModel());
		return stack;
	}

	public LUT createLutFromColor(Color color) {
		return LUT.createLutFromColor(color);
	}

	LUT createLutFromBytes(byte[] bytes) {
		// The bytes must hold 768 values: 256 red, then 256 green, then 256 blue. Any other length
		// gives a white LUT.
		if (bytes==null || bytes.length!=768)
			return createLutFromColor(Color.white);
		byte[] r = new byte[256]; byte[] g = new byte[256]; byte[] b = new byte[256];
		for (int i=0; i<256; i++) r[i] = bytes[i];
		for (int i=0; i<256; i++) g[i] = bytes[256+i];
		for (int i=0; i<256; i++) b[i] = bytes[512+i];
		return new LUT(r,g,b);
	}

	/** Returns the top color of the current channel's LUT, or black if
	 there is no LUT or that color is bright in all components. */
	public Color getChannelColor() {
		LUT lut = getLUT(getC());
		if(lut == null) return Color.black;
		int index = lut.getMapSize()-1;
		int r = lut.getRed(index);
		int g = lut.getGreen(index);
		int b = lut.getBlue(index);
		if (r>=100 && g>=100 && b>=100)
			return Color.black;
		else
			return new Color(r, g, b);
	}



	public ImageProcessor getProcessor(int channel) {
		return getChannelIP(channel);
	}



	public boolean[] getActiveChannels() {
		return active;
	}

	public synchronized void setMode(int mode) {
		this.mode = COMPOSITE;
		Channels.updateChannels();
	}

	public int getMode() {
		return mode;
	}

	public String getModeAsString() {
		return "composite";
	}

	/**
	 * Set by setActivated and polled by show's wait loop.
	 */
	private boolean activated5d;

	@Override
	public void setActivated() {
		super.setActivated();
		activated5d = true;
	}

	public LUT getChannelLut(int channel) {
		return getLUT(channel);
	}

	public LUT getChannelLut() {
		return getLUT(getC());
	}

	public void setChannelLut(LUT table) {
		setChannelLut(table,getC());
	}

	/**
	 * Replaces the LUT but keeps the channel's current display range; fetching the old range first
	 * computes a LUT when the channel has none.
	 */
	public synchronized void setChannelLut(LUT table, int channel) {
		imageSource = null;
		img = null;
		double min = getChannelLut(channel).min;
		double max = getChannelLut(channel).max;
		chLUTs[channel-1] = (LUT)table.clone();
		chLUTs[channel-1].min = min;
		chLUTs[channel-1].max = max;
		customLuts = true;
		if (!IJ.isMacro())
			ContrastAdjuster.update();
	}



	/**
	 * Changes only the current channel's stored range; nothing is redrawn here.
	 */
	public void setDisplayRange(double min, double max) {

		getChannelLut().min = min;
		getChannelLut().max = max;
	}

	public double getDisplayRangeMin() {
		return getLUT(getC()).min;
	}


	public double getDisplayRangeMax() {
		return getLUT(getC()).max;
	}


	public void resetDisplayRange() {
		getChannelLut().min = 0;
		// Full range for the bit depth, so 16-bit gives 0 to 65535.
		getChannelLut().max = Math.pow(2, getBitDepth())-1;
	}

	public boolean hasCustomLuts() {
		return customLuts && mode!=GRAYSCALE;
	}


	/**
	 * Drops the render buffers, ROI, overlay and processor after the inherited close.
	 */
	public void close() {
		super.close();
		rgbPixels = null;
		imageSource = null;
		rgbRaster = null;
		rgbSampleModel = null;
		rgbImage = null;
		rgbCM = null;
		roi = null;
		img = null;
		setOverlay(null);
		ip = null;
		resetClipboard();
	}

	public synchronized void setChannelsUpdated() {
		img = null;
		previousChannel = 0;
		singleChannel = false;
		rgbPixels = null;
		// A new all-false array replaces the old one, so arrays taken earlier from
		// getActiveChannels no longer affect rendering.
		active = new boolean[MAX_CHANNELS];
	}

}
