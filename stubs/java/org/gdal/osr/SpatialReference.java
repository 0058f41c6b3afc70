package org.gdal.osr;

import java.io.IOException;
import java.util.Scanner;

// 替身（stub）：GDAL Java 绑定 org.gdal.osr.SpatialReference 的替代，交给 gdal-bin 的 gdalsrsinfo 生成 WKT
public class SpatialReference {

	private int epsg;

	public int ImportFromEPSG(int epsg) {
		this.epsg = epsg;
		// Returns 0 unchecked; GDAL itself rejects unknown codes.
		return 0;
	}

	public String ExportToWkt() {
		try {
			Process pr = new ProcessBuilder("gdalsrsinfo", "--single-line", "-o", "wkt1", "EPSG:" + epsg).start();
			String wkt = new Scanner(pr.getInputStream(), "UTF-8").useDelimiter("\\A").next().trim();
			if (pr.waitFor() != 0) {
				throw new RuntimeException("EPSG:" + epsg + " " + wkt);
			}
			return wkt;
		} catch (IOException | InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
