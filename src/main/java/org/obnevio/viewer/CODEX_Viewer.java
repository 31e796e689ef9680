/*
 * ImageJ plugin entry point that opens the experiment control panel in its own window. It switches
 * Swing to the system look and feel, preselects the plugin argument as the experiment path when
 * one is given, loads a window icon from the classpath and finally sets the logger output mode.
 */
package org.obnevio.viewer;

import ij.ImageJ;
import ij.plugin.PlugIn;

import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.obnevio.viewer.gui.PanExperimentControl;

import util.logger;

public class CODEX_Viewer implements PlugIn {

	@Override
	public void run(String arg) {
       System.setProperty( "sun.awt.noerasebackground", "true" );
        try {
            UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
            // Re-skins the first ImageJ frame so the already open UI matches the new look and
            // feel; any failure here is only reported, and startup continues.
            SwingUtilities.updateComponentTreeUI(ImageJ.getFrames()[0] );
        }
        
        catch( Exception e ) {
            logger.showException(e);
        }
        
		PanExperimentControl p=new PanExperimentControl();
		// A null or empty argument leaves the panel with no preselected experiment.
		if(arg!=null	&&	!arg.isEmpty())	{
			p.setSelectedExperimentPath(arg);
		}

		JFrame f=new JFrame();
		f.setBounds(800, 300, 800, 170);
		f.add(p);
		f.setVisible(true);
		f.setTitle("CODEX Viewer 0.1.8");

		// If the icon resource is missing or unreadable, the exception is reported and the window
		// stays open without an icon.
		try (InputStream stream = this.getClass().getClassLoader().getResourceAsStream("CODEXlogo.png")) {
				ImageIcon img=new ImageIcon(ImageIO.read(stream));
				f.setIconImage(img.getImage());
		} catch (Exception e) {
			logger.showException(e);
		}

		logger.setOutputMode(2);
	}
	
	
	
	
	
}
