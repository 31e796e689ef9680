/*
 * Wraps one experiment root folder and resolves the folders and FCS files of its processed
 * segmentation and clustering runs, following the layout
 * processed/segm/<run>/FCS/<compensated|uncompensated>/[<clustering run>[/out]]. The constructor
 * loads Experiment.json, and setSelectedRegion must be called before the instance loadClusters,
 * which picks the clustered FCS of that region. On its first call, loadClusters also imports the
 * expression data of all regions into the cached dataset. It then asks the user for the cluster-ID
 * column, and the static loadClusters groups datapoints by cluster ID. Cluster names are read from
 * and written to clusterNames.txt in the clustering run folder. Non-null gates are not handled.
 */
package org.obnevio.viewer;

import clustering.AngularDistance;
import clustering.Cluster;
import clustering.ClusterSet;
import clustering.Datapoint;
import clustering.Dataset;

import dataIO.DatasetImporter;
import dataIO.DatasetStub;
import dataIO.ImportConfigObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import org.apache.commons.io.FilenameUtils;
import org.obnevio.viewer.clustering.ClusterEx;
import org.obnevio.viewer.gui.MultiCompositeViewerWindow;

import util.IO;
import util.logger;

public class ExperimentWrapper	{

	/**
	 * Sentinel for a column index not found yet; as the clusterCol argument of the static
	 * loadClusters it means "detect by name".
	 */
	private static final	int	UNSET_COLUMN	=	-1;
	/**
	 * Cached expression dataset, filled by the first loadClusters call and reused by later calls
	 * whatever run, compensation or gate they name.
	 */
	private	Dataset ds;
	
	public static final String FCS_POSTFIX = ".fcs";

	private static final String CLUSTER_ID_COLUMN_NAME_PART = "cluster";
	private static final String CELL_UID_DELIMITER = "_";
	private static final String COLUMN_NAMES_DELIMITER = ":";
	private static final String X_COLUMN_NAME = "x";
	private static final String Y_COLUMN_NAME = "y";
	private static final String Z_COLUMN_NAME = "z";
	
	private String selectedSegmRun=	null,	selectedClusteringRun =null;
	private	int	selectedRegion;
	private	MultiCompositeViewerWindow mcvw=null;
	/**
	 * Mapping between cell UID and index in the dataset
	 */
	private static Map<String, Integer> cellUidMap;

	public	int	getSelectedRegion()	{
		return	selectedRegion;
	}

	public	void	setSelectedRegion(int selectedRegion)	{
		this.selectedRegion	=	selectedRegion;
	}

	public	MultiCompositeViewerWindow	getMcvw()	{
		return	mcvw;
	}

	public	void	setMcvw(MultiCompositeViewerWindow	mcvw)	{
		this.mcvw	=	mcvw;
	}

	public	String	getSelectedClusteringRun()	{
		return	selectedClusteringRun;
	}

	public	void	setSelectedSegmRun(String name)	{
		selectedSegmRun	=	name;
	}

	public	void	setSelectedClusteringRun(String run)	{
		selectedClusteringRun	=	run;
	}

	public	String	getSelectedSegmRun()	{
		return	selectedSegmRun;
	}

	public	File	root;
	public	Experiment	exp;
	/**
	 * Fails with whatever Experiment.loadFromJSON throws when <root>/Experiment.json is missing or
	 * invalid.
	 */
	public	ExperimentWrapper(File	experimentRoot)	throws Exception	{
		root	=	experimentRoot;
		exp	=	Experiment.loadFromJSON(new File(concatPath(experimentRoot.getAbsolutePath(),	"Experiment.json")));
	}

	/**
	 * Each line is split on tab or comma, the first field is parsed as the cluster ID and the
	 * second is cut at its first underscore, so "3\tTcells_CD4" maps 3 to "Tcells". Lines with
	 * fewer than two fields are skipped, and a missing file gives an empty map. A repeated ID
	 * makes toMap throw IllegalStateException, and a non-numeric ID throws NumberFormatException.
	 */
	public	Map<Integer, String> loadClusterNames(String	segmRunName, boolean compensated, String	gate,	String	clusteringRun)	throws	IOException	{
		if(gate==null)	{
			File	clusterIDNameKey	=	new	File(concatPath(getSegmBaseFolder().getAbsolutePath(),	segmRunName,	"FCS",	compensated	?	"compensated":"uncompensated",
clusteringRun,	"clusterNames.txt"));

			if(!clusterIDNameKey.exists())	{
				return	new	HashMap<>();
			}

			ArrayList<String>	al	=	IO.getListOfStringsFromStream(new	FileInputStream(clusterIDNameKey));
         
			//turn into cluster-name []
			return al.stream().filter(c->c.split("[\t,]").length>1).collect(Collectors.toMap(c->Integer.parseInt(c.split("[\t,]")[0]), c->c.split("[\t,]")[1].split("_")[0]));
		}	else	{
			throw	new	UnsupportedOperationException("not supported yet");
		}
	}

	/**
	 * Gives each ClusterSet built by this wrapper its own increasing ID, starting at 1.
	 */
	private final AtomicInteger clusterSetCounter = new AtomicInteger(0);
	public	ClusterSet	loadClusters(String	segmRunName, boolean compensated, String	gate,	String	clusteringRun)	throws	IOException	{
		// Kept as a one-element array because the static loadClusters accepts the clustered files
		// of several regions.
		File[]	fcs	= { getFcsFile(segmRunName, selectedRegion, compensated, gate, clusteringRun) };
		Map<Integer, String>	cNames	=	loadClusterNames(segmRunName, compensated, gate, clusteringRun);
		if(ds==null) {
			ds	=	loadExpressionDataset(segmRunName, compensated, gate);
		}

        DatasetStub	stub	=	DatasetStub.createFromFCS(fcs[0]);
        String[] colNames = stub.getShortColumnNames();
		// The dialog preselects the first column whose name contains "cluster". If the stub has no
		// columns, getSelectedIndex returns -1, which equals UNSET_COLUMN and falls back to
		// detection by name.
		JComboBox<String> colCmb=	new	JComboBox<String>();
		Arrays.stream(colNames).forEach(colCmb::addItem);
		Arrays.stream(colNames).filter(colName	->	colName.toLowerCase().contains(CLUSTER_ID_COLUMN_NAME_PART)).findFirst().ifPresent(colCmb::setSelectedItem);
		JOptionPane.showMessageDialog((mcvw==null)?null:mcvw.getDialogFrame(),	colCmb,	"Please select ClusterID column.",	JOptionPane.QUESTION_MESSAGE);
		int	clusterCol	=	colCmb.getSelectedIndex();

		Cluster[]	cl=	loadClusters(ds, fcs, cNames, colNames,	clusterCol);
		return	new	ClusterSet(clusterSetCounter.incrementAndGet(),	ds,	cl,	new	AngularDistance(),	"n/a",	"n/a",	0,	"");
	}

	/**
	 * Two ways of matching rows are used. When the clustered files hold exactly as many rows as
	 * the dataset, datapoints are matched by region and row index; otherwise they are matched by
	 * truncated x/y/z position.
	 */
	public	static	Cluster[]	loadClusters(Dataset ds, File[]	clusteredFcs, Map<Integer, String>	clusterNames,	String[]	colNames,	int	clusterCol)	{
		int	xCol	=	UNSET_COLUMN, yCol	=	UNSET_COLUMN, zCol	=	UNSET_COLUMN;
		HashMap<String,	DatasetStub>	hsStubs	=	new	HashMap<>();
		int	clusteredFcsRowsCount	=	0;
		// The x, y and z columns must be named exactly "x", "y" and "z", ignoring case. The
		// cluster column is detected here only when the caller passed UNSET_COLUMN.
		for(int	i	=	0;	i	<	colNames.length;	i++)	{
			String	colName	=	colNames[i].toLowerCase();
			if(clusterCol == UNSET_COLUMN && colName.contains(CLUSTER_ID_COLUMN_NAME_PART))	{
				//find cluster column
				clusterCol	=	i;
				continue;
			}
			if(colName.equals(X_COLUMN_NAME))	{
				//find positions
				xCol	=	i;
				continue;
			}
			if(colName.equals(Y_COLUMN_NAME))	{
				//find positions
				yCol	=	i;
				continue;
			}
			if(colName.equals(Z_COLUMN_NAME))	{
				//find positions
				zCol	=	i;
				continue;
			}
		}
		// Logs the column names before rethrowing, so the user can see why a column was not
		// recognised.
		try	{
			if(clusterCol	==	UNSET_COLUMN)	{
				throw	new	IllegalStateException("ClusterID column could not be identified");
			}
			if(xCol	==	UNSET_COLUMN)	{
				throw	new	IllegalStateException("X column could not be identified");
			}
			if(yCol	==	UNSET_COLUMN)	{
				throw	new	IllegalStateException("Y column could not be identified");
			}
			if(zCol	==	UNSET_COLUMN)	{
				throw	new	IllegalStateException("Z column could not be identified");
			}
		}	catch(IllegalStateException	e)	{
			logger.print(Arrays.toString(colNames));
			throw e;
		}

        // Stubs are keyed by the first six characters of the file name, such as "reg001" from
        // "reg001_...fcs". Rows are counted for every file, even when a later file with the same
        // prefix replaces an earlier one in the map.
        for(int j = 0; j < clusteredFcs.length; j++) {
            DatasetStub	stub	=	DatasetStub.createFromFCS(clusteredFcs[j]);
            String regName	=	stub.getFileName().substring(0, 6);
            hsStubs.put(regName, stub);
            clusteredFcsRowsCount += stub.getRowCount();
        }

		Map<Integer, List<Datapoint>>	clusterMemberMap	=	new	HashMap<>();
		Datapoint[]	dp	=	ds.getDatapoints();
		// Row-index matching: a datapoint from a reg002 file at index 17 takes its cluster ID from
		// row 17 of the reg002 clustered stub, with the double value truncated to int.
		if(clusteredFcsRowsCount == ds.size())	// assume that each cell is present in both datasets
        {
			for(Datapoint	d	:	dp)	{
				String	regName	=	d.getFilename().substring(0,	6);
				int	idx	=	d.getIndexInFile();
				DatasetStub	clDS	=	hsStubs.get(regName);
				int	cid	=	(int)	clDS.getRow(idx)[clusterCol];
				// Clusters without a stored name get an empty name; this adds entries to the
				// caller's map.
				clusterNames.putIfAbsent(cid,	"");
				clusterMemberMap.computeIfAbsent(cid,	k	->	new	ArrayList<>());
				clusterMemberMap.get(cid).add(d);
			}
		}
		else
        {
			// match cells between the datasets by their x/y/z position
			cellUidMap = new HashMap<>();
			// Dataset feature names are cut at the first ":" before comparing, so "X:pos" counts
			// as the x column. A column that is not found leaves -1, and indexing the vector with
			// it throws.
			int xOriginalCol = UNSET_COLUMN;
			int yOriginalCol = UNSET_COLUMN;
			int zOriginalCol = UNSET_COLUMN;
			for(int i = 0; i < ds.getFeatureNamesCombined().length; i++) {
				String colName	=	ds.getFeatureNamesCombined()[i].split(COLUMN_NAMES_DELIMITER)[0].toLowerCase();
				switch (colName)
				{
					case X_COLUMN_NAME:
						xOriginalCol = i;
						break;
					case Y_COLUMN_NAME:
						yOriginalCol = i;
						break;
					case Z_COLUMN_NAME:
						zOriginalCol = i;
				}
			}
			// Coordinates are truncated before building the key, so (12.7, 40.2, 1.0) becomes
			// "12_40_1". When two cells share a key, the later index wins.
			for(int i = 0; i < ds.getDatapoints().length; i++) {
				double[] dpVector = ds.getDatapoints()[i].getVector();
				cellUidMap.put(getCellUid((int)dpVector[xOriginalCol], (int)dpVector[yOriginalCol], (int)dpVector[zOriginalCol]), i);
			}

			for(DatasetStub clDS : hsStubs.values())
			{
				for(int i=0; i < clDS.getRowCount(); i++) {
					int clusterId = (int)clDS.getRow(i)[clusterCol];
					// A clustered row whose position matches no cell makes the map lookup return
					// null, and unboxing it throws. The row is then logged as "Can't find cell"
					// and skipped.
					try {
						int datapointIndex = cellUidMap.get(getCellUid((int)clDS.getRow(i)[xCol], (int)clDS.getRow(i)[yCol], (int)clDS.getRow(i)[zCol]));
						Datapoint d = dp[datapointIndex];
						clusterNames.putIfAbsent(clusterId, "");
						clusterMemberMap.computeIfAbsent(clusterId, k->new ArrayList<>());
						clusterMemberMap.get(clusterId).add(d);
					}
					catch(Exception e) {
						logger.print("Can't find cell");
					}

				}
			}
		}
		// Each map entry has at least one member, so dparr[0] exists; its vector and side vector
		// seed the ClusterEx. Cluster order follows HashMap iteration.
		Cluster[]	cl	=	clusterMemberMap.entrySet().stream().map(e	->	{
			int	cid	= e.getKey();
			Datapoint[]	dparr	=	e.getValue().stream().toArray(Datapoint[]::new);
			Cluster	c	=	new	ClusterEx(dparr,dparr[0].getVector(), dparr[0].getSideVector(), clusterNames.get(cid));
			c.setID(cid);
			return c;
		}).toArray(Cluster[]::new);

		logger.print("Loaded clusters: #"+cl.length);
		return	cl;
	}

	/**
	 * Generates a unique identifier for the cell
	 * @param x - cell x position
	 * @param y - cell y position
	 * @param z - cell z position
	 * @return the identifier built from the coordinates
	 */
	private static String getCellUid(int x, int y, int z) {
		return Integer.toString(x) + CELL_UID_DELIMITER + Integer.toString(y) + CELL_UID_DELIMITER + Integer.toString(z);
	}

	/**
	 * Overwrites clusterNames.txt with one "ID<TAB>comment" line per cluster. Reading it back with
	 * loadClusterNames keeps each name only up to its first underscore. The target folder must
	 * already exist, or FileWriter throws.
	 */
	public	void	saveClusterNames(String	segmRunName, boolean compensated, String	clusteringRun, Cluster[] clusters)	throws	IOException	{
		File	clusterIDNameKey	=	new	File(concatPath(getSegmBaseFolder().getAbsolutePath(),	segmRunName,	"FCS",compensated?"compensated":"uncompensated", clusteringRun,"clusterNames.txt"));
		BufferedWriter	bufferedWriter	=	new	BufferedWriter(new	FileWriter(clusterIDNameKey));
		for(Cluster	c	:	clusters)	{
			bufferedWriter.write(c.getID()+"\t"+c.getComment()+"\n");
		}
		bufferedWriter.close();
	}

	/**
	 * With a clustering run, the run's "out" subfolder is searched only when both "out" and
	 * clusteringConfig.json exist; otherwise the run folder itself is searched.
	 */
	public	File	getFcsFile(String	segmRunName, int region, boolean compensated, String	gate,	String	clusteringRun)	{
		File	f	=	null;
		if(clusteringRun==null)	{
			f	=	new	File(getFCSBaseFolder(segmRunName,	compensated, gate).getAbsolutePath());
		}	else	{
			f	=	new	File(concatPath(getFCSBaseFolder(segmRunName,	compensated, gate).getAbsolutePath(),	clusteringRun));
			File	outFolder	=	new	File(concatPath(f.getAbsolutePath(),	"out"));
			File	configFile	=	new	File(concatPath(f.getAbsolutePath(),	"clusteringConfig.json"));
			if(	outFolder.exists()	&&	configFile.exists())	{
				f	=	outFolder;
			}
		}
		logger.print("listing FCS files in the folder:\t"+f.getAbsolutePath()+"\nlooking for file starting with "+String.format("reg%03d_",region));
		// For region 3 and compensated data, a name must start with "reg003_", contain
		// "_compensated" and end with ".fcs", ignoring case. "_uncompensated" does not match
		// "_compensated" because its underscore comes before "un". A missing folder makes
		// listFiles return null, which leads to the exception below.
		File[]	lst	=	f.listFiles((File	s)	->	s.getName().toLowerCase().startsWith(String.format("reg%03d_",region)) && s.getName().toLowerCase().contains(compensated?"_compensated":"_uncompensated") && s.getName().toLowerCase().endsWith(FCS_POSTFIX) && s.isFile() );
		logger.print(Arrays.toString(lst).replace(",", "\n"));
		if(lst==null	||	lst.length==0)	{
			throw	new	IllegalArgumentException("FCS file for the segm run does not exist:"+f.getAbsolutePath());
		}
		// When several files match, the first one in listFiles order is taken.
		return	lst[0];
	}

	/**
	 * A subfolder counts as a clustering run if it holds .fcs files (matched case-sensitively),
	 * either in its "out" folder when "out" and clusteringConfig.json both exist, or directly
	 * otherwise.
	 */
	public	String[]	getClusteringRunNames(String	segmRunName, boolean compensated, String	gate)	{
		File	sbf	=	getFCSBaseFolder(segmRunName,	compensated, gate);
		logger.print("listing cluster names for segm base folder:"+sbf);
		File[]	clusterRunNames	=	sbf.listFiles(f	->	{
            if(f.isDirectory())	{	// check if folder contains folder "out" and file "clusteringConfig.json"
	        	File	outFolder	=	new	File(concatPath(f.getAbsolutePath(),	"out"));
	        	File	configFile	=	new	File(concatPath(f.getAbsolutePath(),	"clusteringConfig.json"));
	        	if(	outFolder.exists()	&&	configFile.exists())	{
	        		File[]	files	=	outFolder.listFiles(new	FileFilter(){
	        			public	boolean	accept(File	pathname)	{
	        				return	pathname.isFile()	&&	pathname.getName().endsWith(	FCS_POSTFIX	);
	        			}

	        		});
	        		return	(files!=null && files.length>0);
	        	}	else	{
	        		File[]	files	=	f.listFiles(new	FileFilter(){
	        			public	boolean	accept(File	pathname)	{
	        				return	pathname.isFile()	&&	pathname.getName().endsWith(	FCS_POSTFIX	);
	        			}

	        		});
	        		return	(files!=null && files.length	>	0);
	        	}
	        }
			return	false;
		});
		logger.print(Arrays.toString(clusterRunNames).replace(",",	"\n"));
		// A missing or unreadable base folder makes listFiles return null, which yields an empty
		// array.
		if(clusterRunNames	==	null)	{
			return	new	String[0];
		}

		return	Arrays.stream(clusterRunNames).map(f->f.getName()).toArray(String[]::new);
	}

	public	File	getFCSBaseFolder(String	segmRunName, boolean compensated, String	gate)	{
		if(gate==null)	{
			return	new	File(
										FilenameUtils.concat(
												FilenameUtils.concat(
														FilenameUtils.concat(	getSegmBaseFolder().getAbsolutePath(),	segmRunName),
														"FCS"),
												compensated?"compensated":"uncompensated"));
		}	else	{
			return	new	File("not implemented");
		}
	}

    /**
     * Regions are sorted in ascending order and read from the unclustered FCS folder. Column names
     * come from the first region's stub, so an empty region list throws. With a null gate the
     * import name looks like "run1_compensated_gatenull".
     */
    public	Dataset	loadExpressionDataset(String	segmRunName, boolean compensated, String	gate)	{
        DatasetStub[] dss = Arrays.stream(exp.getRegIdx())
                .sorted()
                .mapToObj(reg	->	DatasetStub.createFromFCS(getFcsFile(segmRunName, reg, compensated, gate, null)))
                .toArray(DatasetStub[]::new);

		ImportConfigObject	ico	=	new	ImportConfigObject(
																segmRunName+"_"+(compensated?"compensated":"uncompensated")+"_gate"+gate,
											dss[0].getShortColumnNames(),
											new String[]{},
																ImportConfigObject.RescaleType.NONE,
																ImportConfigObject.TransformationType.NONE,
																1f,
																1f,
																false,
																-1,
																-1f,
																-1f);

		Dataset	ds	=	DatasetImporter.importDataset(dss, ico);
		logger.print("dataset import complete:"+ds.toString());
		return	ds;
	}

	public	File	getRoot()	{
		return	root;
	}

	public	File	getBaseFolder()	{
		return	new	File(concatPath(root.getAbsolutePath(),	"processed"));
	}

	public	File	getTilesBaseFolder()	{
		return	new	File(concatPath(root.getAbsolutePath(),	"processed",	"tiles"));
	}

	public	File	getSegmBaseFolder()	{
		return	new	File(concatPath(root.getAbsolutePath(),	"processed",	"segm"));
	}

	public	String[]	getSegmRunNames()	{
		// Returns null when the segm folder does not exist.
		return	getSegmBaseFolder().list((dir,name)	->	new	File(dir,	name).isDirectory());
	}

	public	File	getChannelNamesFile()	{
		return	new	File(concatPath(root.getAbsolutePath(),	"channelNames.txt"));
	}

	public	File	getStitchedBaseFolder()	{
		return	new	File(concatPath(root.getAbsolutePath(),	"stitched"));
	}

	public	File	getTileFolder(int	reg,	int	x,	int	y)	{
		// For example, reg 2, x 3, y 10 gives the folder "reg002_X03_Y10".
		return	new	File(concatPath(getTilesBaseFolder().getAbsolutePath(),	String.format("reg%03d_X%02d_Y%02d",	reg,	x,	y)));
	}

	public	File	getSegmOverlayFolder(String	segRunName,	int	reg,	int	x,	int	y)	{
		File	f	=	new	File(concatPath(getSegmBaseFolder().getAbsolutePath(),	segRunName,	"masks",	String.format("reg%03d_X%02d_Y%02d",	reg,	x,	y)));
		if(!f.exists())	{
			throw	new	IllegalArgumentException("segm overlay folder for segm run does not exist:"+f.getAbsolutePath());
		}
		return	f;
	}

	public	File	getMontageFolder(int	reg)	{
		return	new	File(FilenameUtils.concat(getStitchedBaseFolder().getAbsolutePath(),	String.format("reg%03d",	reg)));
	}

	/**
	 * Joins the parts from left to right with FilenameUtils.concat, so at least two parts are
	 * required.
	 */
	public	String	concatPath(String...	pathArgs)	{
		if(pathArgs.length	<	2)	{
			throw	new	IllegalArgumentException("Less than 2 arguments were provided to the concatPath function");
		}
		String	path	=	pathArgs[0];
		for(int	i	=	1;	i	<	pathArgs.length;	i++)	{
			path	=	FilenameUtils.concat(path, pathArgs[i]);
		}
		return	path;
		}
}
