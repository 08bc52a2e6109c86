package com.welvono.CGMServer.Utils;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**
 * Service log: appends timestamped lines to one file and rolls it over when it grows large; the
 * lines also reach the root logger's appenders.
 */
public class TRollingLogFile
{
	/**
	 * Timestamp to milliseconds, level padded to five characters, then the message.
	 */
	private static final String Layout = "%d{yyyy-MM-dd HH:mm:ss.SSS} %-5p %m%n";
	private static final String MaxFileSize = "10MB";
	/**
	 * The current file plus at most five backups, each rolled over at 10MB.
	 */
	private static final int MaxBackupIndex = 5;

	private final Logger Log;

	public TRollingLogFile(String FileName) throws IOException
	{
		// The file name is part of the logger name, so one file always maps to the same log4j
		// logger, which the appender check relies on.
		Log = Logger.getLogger(TRollingLogFile.class.getName() + "." + FileName);
		// One appender a file, however often the file is opened in this process.
		if (!Log.getAllAppenders().hasMoreElements())
		{
			// Appends to an existing file rather than truncating it.
			RollingFileAppender Appender = new RollingFileAppender(new PatternLayout(Layout), FileName, true);
			Appender.setMaxFileSize(MaxFileSize);
			Appender.setMaxBackupIndex(MaxBackupIndex);
			Log.addAppender(Appender);
		}
	}

	public void WriteInfo(String Source, String Message)
	{
		Log.info(Source + ": " + Message);
	}

	public void WriteError(String Source, String Message)
	{
		Log.error(Source + ": " + Message);
	}

	public void WriteError(String Source, String Message, StackTraceElement[] StackTrace)
	{
		StringBuilder Text = new StringBuilder(Source + ": " + Message);
		// Each frame goes on its own indented line under the message.
		for (StackTraceElement Element : StackTrace) Text.append("\n    at ").append(Element);
		Log.error(Text.toString());
	}
}
