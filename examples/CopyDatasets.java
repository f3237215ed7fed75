import com.ibm.team.enterprise.automation.v2.CpDataset;
import com.ibm.team.enterprise.automation.v2.CpScriptExecutor;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Copies data sets into WORKDIR and archives them there as ARCHIVE.
 * Usage: CopyDatasets WORKDIR ARCHIVE CPOPTIONS DATASET... where DATASET is NAME for a sequential
 * data set or NAME(MEMBER,MEMBER,...) for a PDS.
 */
public class CopyDatasets {
	private static final Pattern PDS = Pattern.compile("([^()]+)\\((.*)\\)");

	public static void main(String[] args) throws Exception {
		List<CpDataset> datasets = new ArrayList<>();
		for (String arg : Arrays.asList(args).subList(3, args.length)) {
			Matcher pds = PDS.matcher(arg);
			if (pds.matches()) {
				CpDataset dataset = new CpDataset(pds.group(1), "PDS", args[2]);
				if (!pds.group(2).isEmpty()) {
					dataset.addMembers(Arrays.asList(pds.group(2).split(",")));
				}
				datasets.add(dataset);
			} else {
				datasets.add(new CpDataset(arg, "sequential", args[2]));
			}
		}
		CpScriptExecutor.execute(args[0], datasets, args[1]);
		System.out.println("Archive written to " + Paths.get(args[0]).resolve(args[1]).toAbsolutePath());
	}
}
