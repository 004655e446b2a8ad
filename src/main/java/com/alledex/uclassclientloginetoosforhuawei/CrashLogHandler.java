/*
 * Once installed as the default handler, catches any uncaught exception, writes a timestamped
 * stack trace to Log.txt in a U-Class folder on external storage, and then ends the process. Only
 * the latest crash is kept, because the file is reset before each write.
 */
package com.alledex.uclassclientloginetoosforhuawei;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashLogHandler implements Thread.UncaughtExceptionHandler
{
	private final Activity				activity;
	private final String				lineSeparator;
	private File							logFile;
	/**
	 * Computed once, when the class loads, from the external storage root.
	 */
	private static final String LOG_DIR = Environment.getExternalStorageDirectory()+ File.separator + "U-Class";

	public CrashLogHandler(final Activity activity)
	{
		this.lineSeparator = "\n";
		this.activity = activity;
	}
	@Override
	public void uncaughtException(Thread t, Throwable e)
	{
		final StringWriter errors = new StringWriter();
		e.printStackTrace(new PrintWriter(errors));

		// 로그를 저장할디렉토리가 없다면 생성
		File dir = new File(LOG_DIR);
		if (!dir.exists())
			dir.mkdir();

		// 로그를 저장할 파일명 : Log.txt
		logFile = new File(LOG_DIR + "/Log.txt");

		// 파일에 로그를 기록할 메세지
		final String errorLoginSaveTxt = "********** "
				+ new SimpleDateFormat("[MM-dd HH:mm:ss]", Locale.getDefault())
						.format(new Date()) + " *********\n";

		// 일단 로그파일이 있다면 삭제
		try {
			// Opening the stream without append truncates the file, and the single space written
			// here becomes the first byte of the new log.
			FileOutputStream fos = new FileOutputStream(logFile);
			fos.write(" ".getBytes());
			fos.close();
		} catch (Exception e2) {
		}
		
		try
		{
			RandomAccessFile out = new RandomAccessFile(logFile, "rw");
			// Seeking to the current length places the header and trace after that leading space.
			out.seek(logFile.length());

			// 데이터 파일에 붙여넣기
			out.write(errorLoginSaveTxt.getBytes());
			out.write(errors.toString().getBytes());

			out.close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		logFile = null;
		// The process ends here with status 10; the previous default handler is never called.
		System.exit(10);
	}
}
