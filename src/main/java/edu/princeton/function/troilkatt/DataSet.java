/*
 * Builds a dataset's processing pipeline from an XML description: one crawler, then the listed
 * stages in file order, each chained to the one before it. Every stage gets its own data, log and
 * tmp directory under the dataset's directories and a dataset table made by the table factory.
 * update and recover walk the shared pipeline list in that order and finish by sinking output from
 * the last stage that has a dataset table. The download and print methods read per-stage output
 * from the shared pipeline table. The static openers derive the dataset name from the XML file
 * name before building the pipeline.
 */
package edu.princeton.function.troilkatt;

import edu.princeton.function.troilkatt.crawlers.Crawler;
import edu.princeton.function.troilkatt.crawlers.CrawlerFactory;
import edu.princeton.function.troilkatt.pipeline.Stage;
import edu.princeton.function.troilkatt.pipeline.StageFactory;
import edu.princeton.function.troilkatt.tables.PipelineTable;
import edu.princeton.function.troilkatt.tables.SinkTable;
import edu.princeton.function.troilkatt.tables.TableFactory;
import edu.princeton.function.troilkatt.tables.TroilkattFile;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DataSet {
    String name;
    Logger logger;
    TroilkattProperties troilkattProperties;
    PipelineTable pipelineTable;
    SinkTable sinkTable;/** Sink table */
    Configuration hdfsConf;
    HBaseConfiguration hbConf;
    String datasetDir;  /** Directory where this dataset is stored */
    String datasetLogdir;  /** Directory where this dataset's logfiles are stored */
    String datasetTmpdir;   /** Directory where this dataset's tmp files are stored */
    Crawler crawler=null;
    /**
     * Holds the crawler at index 0 and then every configured stage in file order; all run, recover
     * and download methods iterate it in this order.
     */
    Vector<Stage> pipeline=new Vector<Stage>();
    String sinkDir=null; /** Directory the sink output files are copied to */
    String sinkName=null; /** Name of the sink */

    public DataSet(String name, 
		   String configFile,
		   TroilkattProperties troilkattProperties,
		   PipelineTable pipelineTable,
		   SinkTable sinkTable,
		   Configuration hdfsConf,
		   HBaseConfiguration hbConf) {
	this.name=name;
	logger = Logger.getLogger("troilkatt.dataset-"+name);
	logger.finest("Initialize dataset: "+name);
	this.troilkattProperties=troilkattProperties;
	this.hdfsConf=hdfsConf;
	this.hbConf=hbConf;
	this.pipelineTable=pipelineTable;
	this.sinkTable=sinkTable;
	// The three dataset-level directories must exist before createPipeline runs, because every
	// source and stage directory is created inside them.
	datasetDir=createDirectory(name, troilkattProperties.get("troilkatt.dir"), "dataset");
	datasetLogdir=createDirectory(name, troilkattProperties.get("troilkatt.logdir"), "dataset logdir");
	datasetTmpdir=createDirectory(name, troilkattProperties.get("troilkatt.tmpdir"), "dataset tmpdir");
	createPipeline(configFile); // populate pipeline from config file
	// print out dataset arguments
	logger.info("Data set initialized with the following arguments:");
	// crawler is set only by createPipeline, so this logging has to stay after that call.
	logger.info("\tsource: "+crawler.getName());
	logger.info("\tstages");
	for(Stage s : pipeline) { logger.info("\t\t: "+s.getName()); }
	logger.info("\tsink: "+sinkName);
    }

    /** Read all stages from specified configuration file (XML) and add them to the pipeline. 
	Order of the stages is preserved as they are read out of the file.
    */
    private void createPipeline(String configFile) {
	logger.info("Parse dataset configuration file:"+configFile);
	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	DocumentBuilder builder;
	Document xmldoc = null;
	try {
	    // do not resolve external entities
	    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    builder = dbf.newDocumentBuilder();
	} catch (ParserConfigurationException e) {
	    logger.severe("Failed to create XML document builder");
	    logger.severe(e.toString());
	    throw new RuntimeException("XML initialization failed");
	}
	try {
	    xmldoc = builder.parse(configFile);
	} catch (SAXException e) {
	    logger.severe("Configuration file parsing failed for file: "+configFile);
	    logger.severe(e.toString());
	    throw new RuntimeException("Configuration file parsing failed");
	} catch (IOException e) {
	    logger.severe("Configuration file parsing failed for file: "+configFile);
	    logger.severe(e.toString());
	    throw new RuntimeException("Configuration file parsing failed");
	}

	// SOURCE
	NodeList sourceList = xmldoc.getElementsByTagName("source");
	if(sourceList.getLength()>1) {
	    logger.severe("More than one source specified: \n"+xmldoc.toString());
	    throw new RuntimeException("Error parsing: "+configFile);
	}
	Element sourceElement = (Element)sourceList.item(0);
	// The crawler's directory prefix uses number 000, so it sorts before the stages, which are
	// numbered from 001.
	String sourceName = name+"-000-"+parseElementText(sourceElement,"name");
	String crawlerType = parseElementText(sourceElement,"type");
	String sourceArgs = parseElementText(sourceElement,"arguments");
	String tableType=parseElementText(sourceElement, "table-type");
	// table-name is optional and becomes an empty string when absent; every other source tag is
	// required and must occur exactly once.
	String tableName=parseElementText(sourceElement, "table-name", false);
	String outputDir=createDirectory(sourceName, datasetDir, "data");
	String logDir=createDirectory(sourceName, datasetLogdir, "log");
	String tmpDir=createDirectory(sourceName, datasetTmpdir, "tmp");
	crawler = CrawlerFactory.newCrawler(crawlerType,
					    sourceName,
					    sourceArgs,
					    outputDir,
					    logDir,
					    tmpDir,
					    TableFactory.newTable(tableType, 
								  tableName, 
								  hdfsConf, 
								  hbConf, 
								  troilkattProperties, 
								  logger),
					    pipelineTable,
					    troilkattProperties,
					    logger);
	// The crawler is also a Stage, so it is stored in the pipeline and becomes the predecessor of
	// the first configured stage.
	pipeline.add(crawler);

	// STAGES
	NodeList stageList = xmldoc.getElementsByTagName("stage");
	int stageNum=1;  // stage number, used to create unique directory names
	Stage prevStage=crawler;
	// Stages are created in document order and each receives prevStage, so reordering stage
	// elements in the XML changes the chaining.
	for(int i=0; i<stageList.getLength(); i++) {
	    Element s = (Element)stageList.item(i);
	    String nameText = parseElementText(s, "name");
	    String typeText = parseElementText(s, "type");
	    String argsText = parseElementText(s, "arguments");
	    String filelist = parseElementText(s, "filelist");
	    String tableType2=parseElementText(s, "table-type");
	    String tableName2=parseElementText(s, "table-name", false);

	    // Parse file processing option
	    boolean processAll=false;
	    boolean processNew=false;
	    boolean processUpdated=false;
	    boolean processDeleted=false;
	    // The filelist text is matched by substring, so one value can set several flags: for
	    // example "new,updated" sets processNew and processUpdated, and any text containing "all"
	    // sets processAll.
	    if(filelist.indexOf("all")!=-1) processAll=true;
	    if(filelist.indexOf("new")!=-1) processNew=true;
	    if(filelist.indexOf("updated")!=-1) processUpdated=true;
	    if(filelist.indexOf("deleted")!=-1) processDeleted=true;
	    logger.finest("Adding stage: "+nameText);
	    logger.finest(String.format("\tprocess (all, new, updated, deleted): (%s, %s, %s, %s)", 
					processAll,processNew,processUpdated,processDeleted));
	    // create stage
	    String myname=String.format("%s-%03d-%s",name,stageNum,nameText); 
	    outputDir=createDirectory(myname, datasetDir, "data");
	    logDir=createDirectory(myname, datasetLogdir, "log");
	    tmpDir=createDirectory(myname, datasetTmpdir, "tmp");
	    Stage newStage = StageFactory.newStage(typeText,
						   myname,
						   argsText,
						   outputDir,
						   logDir,
						   tmpDir,
						   prevStage,
						   TableFactory.newTable(tableType2, 
									 tableName2, 
									 hdfsConf, 
									 hbConf, 
									 troilkattProperties, 
									 logger),
						   pipelineTable,
						   processAll,
						   processNew,
						   processUpdated,
						   processDeleted,
						   troilkattProperties,
						   logger);
	    pipeline.add(newStage);
	    // stageNum advances only once a stage has been added, so numbering follows the XML order
	    // with no gaps.
	    stageNum++;
	    prevStage=newStage;
	}

	// SINK
	NodeList sinkList = xmldoc.getElementsByTagName("sink");
	// As with the source, more than one sink element anywhere in the document is rejected.
	if(sinkList.getLength()>1) {
	    logger.severe("More than one sink specified: "
			      +xmldoc.toString());
	    throw new RuntimeException("Error parsing "+configFile);
	}
	Element sinkElement = (Element)sinkList.item(0);
	sinkName = parseElementText(sinkElement,"name");
	sinkDir = parseElementText(sinkElement,"outputdir");
	if(sinkDir==null) {
	    logger.info("Dataset does not have a sink directory: "+name);
	}
	// An empty outputdir means no sink directory; sinkDir is set to null so update and recover
	// skip copying files.
	if(sinkDir.equals("")) {
	    logger.info("Dataset does not have a sink directory: "+name);
		sinkDir=null;
	}
	if(sinkDir!=null) {
	    // substitute TROILKATT.DIR in sink directory (if present)
	    if(sinkDir.indexOf("TROILKATT.DIR")!=-1) 
		sinkDir=sinkDir.replace("TROILKATT.DIR", 
					troilkattProperties.get("troilkatt.dir")); 
	    if(!OsPath.isdir(sinkDir)) {
		logger.warning("Creating new directory for sink: "+sinkDir);
		OsPath.mkdir(sinkDir);
	    }
	}
    }	    

    /** Create subdirectory for new dataset */
    private String createDirectory(String name, String dir, String type) {
	String newDir=OsPath.join(dir, name);
	if(!OsPath.isdir(newDir)) {
	    logger.info("Creating new "+type+" directory for source: "+name);
	    if(!OsPath.mkdir(newDir)) {
		logger.severe("Could not create "+type+" directory: "+newDir);
		throw new RuntimeException("mkdir failed");
	    }
	}
	return newDir;
    }

    /** Update dataset (i.e., call stage processing functions) at specified time.
    @param timestamp   time at which dataset is updated
    */
    public void update(long timestamp) {
	logger.severe("\nUpdate dataset "+name+" at "+timestamp);
	// The crawler runs first so later stages see its output for this timestamp.
	crawler.crawl2(timestamp);
	Stage last=null;    // last stage to update dataset (for sink)
	// last tracks the final stage in pipeline order with a dataset table; only that stage's output
	// is sunk.
	if(crawler.datasetTable!=null) last=crawler;
	for(Stage s : pipeline) {
	    // The crawler was already run by crawl2 above, so it is skipped here to avoid processing
	    // it twice.
	    if(s.isCrawler()) continue;
	    s.process2(timestamp);
	    if(s.datasetTable!=null) last=s;
	}
	
	// If no stage has a dataset table, neither the sink table nor the sink directory is updated.
	if(last!=null) last.sink(sinkTable, sinkName, timestamp);
	// Files are copied only when the configuration named a non-empty sink outputdir.
	if(last!=null&&sinkDir!=null) last.copySinkFiles(sinkDir); // copy output files to sink directory
    }

    /** Recover dataset to state at given timestamp.
     * Every stage in the pipeline is recovered, and the sink is then updated from the last stage.
    @param timestamp   time at which dataset is updated
    */
    public void recover(long timestamp) {
	logger.severe("\nRecover dataset "+name+" at "+timestamp);
	// Unlike update, every stage including the crawler is recovered. As in update, the sink is
	// filled from the last stage with a datasetTable.
	Stage last=null;    // last stage to update dataset (for sink)
 	for(Stage s : pipeline) {
	    // Stages are recovered in pipeline order, crawler first.
	    s.recover(timestamp);
	    if(s.datasetTable!=null) last=s;
	}
	
	if(last!=null) last.sink(sinkTable, sinkName, timestamp);
	if(last!=null&&sinkDir!=null) last.copySinkFiles(sinkDir); // copy output files to sink directory
    }

    /** Download stage HBase logfiles for all stages in pipeline and save them to a directory. 
    */
    public void downloadLogfiles(String outputDir, long timestamp) {
	logger.info(String.format("Download HBase logfiles for pipeline %s saved at %s", name, timestamp));
	for(Stage s : pipeline) {
	    String stageDir = OsPath.join(outputDir, s.getName());
	    String stageTsDir;
	    // A timestamp of -1 selects the "last" subdirectory instead of a numbered one, for example
	    // outputDir/gds-001-filter/last.
	    if(timestamp!=-1) stageTsDir = OsPath.join(stageDir, String.valueOf(timestamp));
	    else stageTsDir=OsPath.join(stageDir, "last");
	    if(!OsPath.isdir(stageTsDir)) {
		if(!OsPath.mkdir(stageTsDir)) {
		    logger.severe("Could not create stage output directory: "+stageTsDir);
		    throw new RuntimeException("mkdir failed");
		}
	    } else logger.warning("Output directory already exist: "+stageTsDir);
	    // Each stage's output is fetched from the pipeline table by the stage name, which includes
	    // the dataset name and stage number.
	    pipelineTable.downloadStageOutput(s.getName(), stageTsDir, timestamp);
	}
    }

    /** Print stage HBase logfiles for all stages in pipeline.    
     * @param filter Only show files with this filter
     */
    public void printLogfiles(long timestamp, String filter) {
	// A null filter prints every logfile; otherwise the filter is passed on to the pipeline table
	// for each stage.
	if(filter==null) logger.info(String.format("Print HBase logfiles for pipeline %s saved at %s", name, timestamp));
	else logger.info(String.format("Print HBase logfiles matching fitler %s for pipeline %s saved at %s", filter, name, timestamp));
	for(Stage s : pipeline) {
	    // Each stage's block is headed by its name in upper case on standard output, followed by
	    // the table's listing.
	    System.out.printf("\n\nSTAGE: %s\n\n", s.getName().toUpperCase());
	    pipelineTable.printLogfiles(s.getName(), timestamp, filter);
	}
    }


   /** Print stage HBase logfiles for all stages in pipeline.    
     */
   public void printLogfiles(long timestamp) {
	// Passing null as the filter prints all logfiles for every stage.
	printLogfiles(timestamp, null);
    }

    /** Download specified stage output files from filesystem.
    */
    public void downloadStageFiles(String stageName, String outputDir, long timestamp, String fileset) {
	logger.info("Download stage output files saved at "+timestamp);
	for(Stage s : pipeline) {
	    // Only non-crawler stages whose name equals stageName are downloaded; if none matches,
	    // nothing is created or fetched.
	    if(s.isCrawler()) continue;
	    if(!s.getName().equals(stageName)) continue;
	    String tsDir;
	    // Unlike downloadFiles, the timestamp directory is placed directly under outputDir with no
	    // per-stage subdirectory.
	    if(timestamp!=-1) tsDir = OsPath.join(outputDir, String.valueOf(timestamp));
	    else tsDir=OsPath.join(outputDir, "last");
	    if(!OsPath.isdir(tsDir)) {
		if(!OsPath.mkdir(tsDir)) {
		    logger.severe("Could not create stage output directory: "+tsDir);
		    throw new RuntimeException("mkdir failed");
		}
	    } else logger.warning("Output directory already exist: "+tsDir);
	    // The file list comes from the pipeline table, but each file is fetched through the
	    // matching stage's own dataset table.
	    ArrayList<TroilkattFile> files = pipelineTable.getHbaseFilelist(stageName, fileset, timestamp);
	    for(TroilkattFile hbf : files) {
		s.datasetTable.downloadFile(hbf, tsDir);
	    }
	}
    }

    /** Download specified stage files from filesystem.
     * @param fileset    'all', 'new', 'updated', 'deleted'
    */
    public void downloadFiles(String outputDir, long timestamp, String fileset) {
	logger.info("Download stage output files saved at: "+timestamp);
	// cnt starts at 1 and counts the crawler too, so the crawler's directory is 001-<name> and the
	// first configured stage is 002-<name>.
	int cnt=1;
	for(Stage s : pipeline) {
	    String stageDir=OsPath.join(outputDir, String.format("%03d-%s", cnt, s.getName()));
	    cnt++;
	    String stageTsDir;
	    if(timestamp!=-1) stageTsDir = OsPath.join(stageDir, String.valueOf(timestamp));
	    else stageTsDir=OsPath.join(stageDir, "last");
	    if(!OsPath.isdir(stageTsDir)) {
		if(!OsPath.mkdir(stageTsDir)) {
		    logger.severe("Could not create stage output directory: "+stageTsDir);
		    throw new RuntimeException("mkdir failed");
		}
	    } else logger.warning("Output directory already exist: "+stageTsDir);
	    
	    // fileset selects which files of the stage are listed, such as all, new, updated or
	    // deleted, as passed through to the pipeline table.
	    ArrayList<TroilkattFile> files = pipelineTable.getHbaseFilelist(s.getName(), fileset, timestamp);
	    for(TroilkattFile hbf : files) {
		s.datasetTable.downloadFile(hbf, stageTsDir);
	    }
	}	
    }


    /**
     * Get element text as a string.
     */
    String parseElementText(Element node, String tagName, boolean required) {
	// getElementsByTagName searches all descendants of node, not only direct children.
	NodeList list = node.getElementsByTagName(tagName);
	// A required tag must occur exactly once under node; zero or several matches abort parsing
	// with a RuntimeException.
	if(required) { 
	    if(list.getLength()<1) {
		logger.severe("Tag not found: "+tagName); 
		logger.severe(node.toString());
		throw new RuntimeException("Configuration file parse error");
	    }
	    if(list.getLength()>1) {
		logger.severe("Multiple nodes for tag: %s: "+tagName);
		logger.severe(node.toString());
		throw new RuntimeException("Configuration file parse error");
	    }	    
	} else {
	    // An optional tag that is absent yields an empty string; if it occurs several times, the
	    // first match is used.
	    if(list.getLength()==0) return ""; // empty string for a node that is not required
	}
	// An element with no children, such as <arguments/>, yields an empty string.
	if(list.item(0).getFirstChild()==null) return ""; // no text for node
	// Only the first child node's text is returned, so text split by a comment or a nested element
	// is cut at that point.
	return list.item(0).getFirstChild().getTextContent();
    }

    /**
     * Call parseElementText with 'required' set to true (method is often called with required=true)
     */
    String parseElementText(Element node, String tagName) {
	// Makes the tag mandatory, so a missing or repeated tag aborts parsing.
	return parseElementText(node, tagName, true);
    }

    /**
     * Builds one dataset from a single XML configuration path, which is also the file the pipeline
     * is parsed from.
     */
    public static DataSet openDataset(String datasetName, 
			       TroilkattProperties troilkattProperties,
			       PipelineTable pipelineTable,
			       SinkTable sinkTable,
			       Configuration hdfsConf,
			       HBaseConfiguration hbConf,
			       Logger logger)
    {
	// The path only has to contain ".xml" somewhere, not necessarily end with it.
	if(datasetName.indexOf(".xml")==-1) {
	    logger.severe("All dataset should be named using their .xml file: "+datasetName);
	    throw new RuntimeException("Dataset file parse error");
	}
	// The dataset name is the part of the basename before its first dot, so a basename of
	// gds.v2.xml gives the name gds.
	String name=OsPath.basename(datasetName).split("\\.")[0]; 
	logger.info("Open dataset: "+name);

	return new DataSet(name, datasetName, troilkattProperties, pipelineTable, sinkTable, 
			   hdfsConf, hbConf);
    }

    /**
     * Reads a list of configuration paths, one per line, and builds a dataset for each in file
     * order.
     */
    public static ArrayList<DataSet> openDatasets(String datasetFile, 
			       TroilkattProperties troilkattProperties,
			       PipelineTable pipelineTable,
			       SinkTable sinkTable,
			       Configuration hdfsConf,
			       HBaseConfiguration hbConf,
			       Logger logger)
    {
	ArrayList<DataSet> datasets=new ArrayList<DataSet>();
	// The reader is closed by try-with-resources whether the loop ends normally or by an
	// exception.
	try (BufferedReader inputStream = new BufferedReader(new FileReader(datasetFile))) {
	    String n;
	    while((n = inputStream.readLine()) != null) {
		// The '#' check is made before trimming, so only lines with '#' in the first column are
		// skipped.
		if(n.indexOf("#")==0) continue; // pipelines that start with '#' are not added
		n=n.trim();
		// Every other line, including a blank one, must contain ".xml", or the whole load fails
		// with a RuntimeException and no datasets are returned.
		if(n.indexOf(".xml")==-1) {
		    logger.severe("All dataset should be named using their .xml file: "+n);
		    throw new RuntimeException("Dataset file parse error");
		}
		String name;
		try {
		    name=OsPath.basename(n).split("\\.")[0]; 
		} catch(ArrayIndexOutOfBoundsException e) {
		    logger.severe("Could not parse dataset name: "+n);
		    throw new RuntimeException("Dataset file parse error");
		}
		logger.info("Create dataset: "+name);
		
		// Each DataSet builds its pipeline and directories as it is constructed, so one bad
		// configuration aborts the whole list.
		datasets.add(new DataSet(name, n, troilkattProperties, pipelineTable, sinkTable, hdfsConf, hbConf));
	    }
	} catch(IOException e) {
	    logger.severe("Could not parse dataset file: "+datasetFile);
	    logger.severe(e.toString());
	    throw new RuntimeException("Could not parse dataset file");
	}
	return datasets;
    }


}
