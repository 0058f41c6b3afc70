package org.gdal.gdal;

import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// 替身（stub）：GDAL Java 绑定 org.gdal.gdal.gdal 的替代，只含程序调用的成员，交给 gdal-bin 的 gdalinfo 读取影像
public class gdal {

	/**
	 * Empty body; real GDAL registers all drivers here.
	 */
	public static void AllRegister() {
	}

	/**
	 * 打开影像，无法打开时返回 null
	 * @param path 影像路径
	 * @return 数据集
	 */
	public static Dataset Open(String path) {
		try {
			Process pr = new ProcessBuilder("gdalinfo", path).redirectErrorStream(true).start();
			String out = new Scanner(pr.getInputStream(), "UTF-8").useDelimiter("\\A").next();
			Matcher m = Pattern.compile("Size is (\\d+), (\\d+)").matcher(out);
			if (pr.waitFor() != 0 || !m.find()) {
				return null;
			}
			return new Dataset(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
		} catch (Exception e) {
			return null;
		}
	}
}
