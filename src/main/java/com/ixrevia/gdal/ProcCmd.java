/*
 * Runs an external command and reports whether it exited with status 0. The child's standard
 * output and error streams are each opened and closed on their own thread while the caller blocks
 * until the process ends. charsetName only sets the decoder for those readers.
 */
package com.ixrevia.gdal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ProcCmd {

	/**
	 * Defaults to UTF-8; change it through the setter before calling exec.
	 */
	private String charsetName = "UTF-8";

	public String getCharsetName() {
		return charsetName;
	}

	public void setCharsetName(String charsetName) {
		this.charsetName = charsetName;
	}

	/**
	 * Any exception while launching or waiting is printed and turned into false, so callers see
	 * only success or failure.
	 */
	public boolean exec(final String... command) {
		try {
			final Process pr = Runtime.getRuntime().exec(command);

			// 打开并关闭进程的输出流
			new Thread(new Runnable() {
				@Override
	            public void run() {
					BufferedReader br_in = null;
					try {
						br_in = new BufferedReader(new InputStreamReader(pr.getInputStream(), charsetName));
						br_in.close();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					} finally {
						try {
							br_in.close();
						} catch (Exception e) {
						}
					}
				}
			}).start();

			// 打开并关闭进程的错误流
			new Thread(new Runnable() {
				@Override
				public void run() {
					BufferedReader br_err = null;
					try {
						br_err = new BufferedReader(new InputStreamReader(pr.getErrorStream(), charsetName));
						br_err.close();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					} finally {
						try {
							br_err.close();
						} catch (Exception e) {
						}
					}
				}
			}).start();

			// Blocks until the child ends; exitValue is valid only after this returns.
			pr.waitFor();
			return pr.exitValue() == 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Left-pads with zeros to len characters, so ("7", 3) gives "007"; strings already len or
	 * longer are returned unchanged.
	 */
	static String fillZero(String str, int len) {
		int tmp = str.length();
		String str1 = str;
		if (tmp >= len) {
			return str1;
		}
		int t = len - tmp;
		for (int i = 0; i < t; i++) {
			str1 = "0" + str1;
		}
		return str1;
	}
}
