package burger.pgfs;

import java.io.FileWriter;

/**
 * Logs user traffic to a file.<br>
 * Log is done in common log format.
 */
public class TrafficLog {
	/**
	 * The Constructor.<br>
	 * @param setup The Configuration Properties.<br>
	 * @param debug The Debug object
	 */
	public TrafficLog(ConfigDomParser setup, Debug debug) {
		this.setup = setup;
		this.debug = debug;
	}

	/**
	 * Log everything into files.
	 * @param path The path of the requested resource
	 * @param siteName The site name
	 * @param remoteHost The remote host
	 * @param fileSize The filesize of the requested document
	 * @param referer The referer
	 */

	public void log(String path, String siteName, String remoteHost, int fileSize,
			String referer) {
		// TrafficLog and GlobalTrafficLog have no fallback, unlike RefererLog, which falls back to
		// referer.log when missing or empty.
		String logName = setup.getParm(siteName, "TrafficLog");		
		String refLogName = setup.getParm(siteName,"RefererLog");
		if (refLogName==null)
			refLogName="referer.log";
		if (refLogName.length()==0)
			refLogName="referer.log";
		
		String globalTrafficFileName = setup.getParm("GlobalTrafficLog");

		try {
			// Each file is opened in append mode and closed after its entry. An exception in one
			// file skips the files after it and is only printed.
			FileWriter globalTraffic = new FileWriter(globalTrafficFileName, true);
			// The response code is always 200 and the request line is always HTTP/1.0.
			int respCode = 200;
			
			String logEntry = siteName+":"+remoteHost + " - - [" + debug.getSysTime("")
			+ "] \"" + "Get" + " " + path + " " + "HTTP/1.0" + "\" "
			+ respCode + " " + Integer.toString(fileSize) + "\n";
			globalTraffic.write(logEntry);
			globalTraffic.flush();
			globalTraffic.close();

			FileWriter fw = new FileWriter(logName, true);
			String method="GET";
			// Left empty, so the per-site line has no site prefix and uses uppercase GET.
			String siteNameOutput="";
			respCode = 200;
			
		
			logEntry = remoteHost + " - - [" + debug.getSysTime("")
					+ "] \"" + method + " " + siteNameOutput + path + " " + "HTTP/1.0" + "\" "
					+ respCode + " " + Integer.toString(fileSize) + "\n";
			fw.write(logEntry);
			fw.flush();
			fw.close();

			debug.println("ALL","","","referer:"+referer);
			// Referers are appended one per line, only when non-empty.
			if (referer != null && referer.length() > 0) {
				fw = new FileWriter(refLogName, true);		
				debug.println("ALL","","","write:"+refLogName+" "+referer);		
				fw.write(referer + "\n");
				fw.flush();
				fw.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ConfigDomParser setup = null;

	public Debug debug = null;
	
	

}
