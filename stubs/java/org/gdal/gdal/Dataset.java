/*
 * Sizes only, unlike GDAL's Dataset.
 */
package org.gdal.gdal;

// 替身（stub）：GDAL Java 绑定 org.gdal.gdal.Dataset 的替代，只含影像的长宽像素
public class Dataset {

	private int rasterXSize;
	private int rasterYSize;

	Dataset(int rasterXSize, int rasterYSize) {
		this.rasterXSize = rasterXSize;
		this.rasterYSize = rasterYSize;
	}

	public int getRasterXSize() {
		return rasterXSize;
	}

	public int getRasterYSize() {
		return rasterYSize;
	}
}
