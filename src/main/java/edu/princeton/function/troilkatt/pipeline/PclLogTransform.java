/*
 * Writes a log2-transformed copy of each input PCL file to outputDir under the same base name. The
 * first line and any line starting with EWEIGHT are copied as they are. In every other line the
 * first three columns are kept and each later column is replaced. Each output line ends with a
 * newline, and a read or write failure stops the stage with a RuntimeException.
 */
package edu.princeton.function.troilkatt.pipeline;

import edu.princeton.function.troilkatt.OsPath;
import edu.princeton.function.troilkatt.TroilkattProperties;
import edu.princeton.function.troilkatt.tables.DataTable;
import edu.princeton.function.troilkatt.tables.PipelineTable;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** Log2 transform the values of PCL files: tab-separated, a header line, an optional EWEIGHT
 * line, and data lines <tt>ID NAME GWEIGHT values...</tt> */
public class PclLogTransform extends ExecutePerFile {

	public PclLogTransform(String name, String args, String outputDir, String logDir, String tmpDir,
			Stage prevStage, DataTable datasetTable, PipelineTable pipelineTable,
			TroilkattProperties troilkattProperties,
			boolean processAll, boolean processNew, boolean processUpdated, boolean processDeleted)
	{
		super(name, args, outputDir, logDir, tmpDir, prevStage, datasetTable, pipelineTable, troilkattProperties,
				processAll, processNew, processUpdated, processDeleted);
	}

	@Override
	public void process(String[] files, String fileset) {
		for(String file : files) {
			try {
				List<String> lines = Files.readAllLines(Paths.get(file));
				StringBuilder transformed = new StringBuilder();
				for(int i = 0; i < lines.size(); i++) {
					String line = lines.get(i);
					// i > 0 keeps the header line unchanged.
					if(i > 0 && !line.startsWith("EWEIGHT")) {
						line = logTransform(line);
					}
					transformed.append(line).append("\n");
				}
				Files.write(Paths.get(outputDir, OsPath.basename(file)), transformed.toString().getBytes());
			} catch(IOException e) {
				logger.severe("Could not transform PCL file: " + file);
				throw new RuntimeException(e);
			}
		}
	}

	/** Each value becomes its log2; an empty, non-numeric or non-positive value becomes missing */
	private static String logTransform(String line) {
		// A limit of -1 keeps trailing empty columns, so a row that ends in tabs keeps its column
		// count.
		String[] columns = line.split("\t", -1);
		for(int i = 3; i < columns.length; i++) {
			double value;
			try {
				value = Double.parseDouble(columns[i]);
			} catch(NumberFormatException e) {
				// 0 falls into the missing case below, along with every value not above 0.
				value = 0;
			}
			// Example: 4 gives 2 and 0.5 gives -1; stripTrailingZeros and toPlainString print "2"
			// rather than "2.0" and avoid exponent notation; -2, 0, "NA" and "" all become "".
			columns[i] = value > 0 ? BigDecimal.valueOf(Math.log(value) / Math.log(2)).stripTrailingZeros().toPlainString() : "";
		}
		return String.join("\t", columns);
	}
}
