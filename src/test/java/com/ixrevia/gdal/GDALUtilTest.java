/*
 * Runs GDALUtil.main in-process and parses what it prints as JSON. One test writes a 40×20 gray
 * PNG, corrects it to four corner coordinates, and reads the output back with gdalinfo to check
 * EPSG 4326, the corners, the band count and that intermediate files are gone. The other test
 * checks status 1 and the expected failure code for bad inputs.
 */
package com.ixrevia.gdal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Scanner;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

// 影像校正测试（以 stubs 为工作目录运行）
public class GDALUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// 运行 GDALUtil.main，返回其输出的 JSON
	private static JSONObject run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Sends main's output into a buffer; the finally block restores the real stream even if
		// main throws, so later output is not lost.
		System.setOut(new PrintStream(buffer));
		try {
			GDALUtil.main(args);
		} finally {
			System.setOut(out);
		}
		return JSONObject.parseObject(buffer.toString());
	}

	private File createImage() throws Exception {
		BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_3BYTE_BGR);
		Graphics g = image.getGraphics();
		g.setColor(Color.GRAY);
		g.fillRect(0, 0, 40, 20);
		// The folder name contains a space, so the run must cope with such a path.
		File img = new File(tmp.newFolder("my images"), "img.png");
		ImageIO.write(image, "png", img);
		return img;
	}

	@Test
	public void correctsImageToCorners() throws Exception {
		File img = createImage();
		String out = new File(tmp.getRoot(), "out/result.tif").getPath();
		// Input, then lon/lat corners in the order upper-left (100,40), lower-left (100,30),
		// upper-right (120,40), lower-right (120,30), then output.
		JSONObject json = run(img.getPath(), "100", "40", "100", "30", "120", "40", "120", "30", out);
		assertEquals(0, json.getIntValue("status"));
		assertEquals(out, json.getString("result"));

		Process pr = new ProcessBuilder("gdalinfo", "-json", out).start();
		JSONObject info = JSONObject.parseObject(new Scanner(pr.getInputStream(), "UTF-8").useDelimiter("\\A").next());
		assertEquals("4326", info.getJSONObject("stac").getString("proj:epsg"));
		JSONObject corners = info.getJSONObject("cornerCoordinates");
		assertCorner(corners.getJSONArray("upperLeft"), 100, 40);
		assertCorner(corners.getJSONArray("lowerLeft"), 100, 30);
		assertCorner(corners.getJSONArray("upperRight"), 120, 40);
		assertCorner(corners.getJSONArray("lowerRight"), 120, 30);
		// The three-band PNG comes back with four bands.
		assertEquals(4, info.getJSONArray("bands").size());
		// Intermediate files named after the input must not be left in its folder.
		for (String suffix : new String[] { "_srGdal.tif", "_gdalWarp.tif", "_rbGdal.tif" }) {
			assertFalse(new File(img.getParentFile(), "img" + suffix).exists());
		}
	}

	private static void assertCorner(JSONArray corner, double lon, double lat) {
		assertEquals(lon, corner.getDoubleValue(0), 1e-6);
		assertEquals(lat, corner.getDoubleValue(1), 1e-6);
	}

	@Test
	public void reportsBadParams() throws Exception {
		String img = createImage().getPath();
		String out = new File(tmp.getRoot(), "out.tif").getPath();
		// Expected codes: 1 for a missing file or an empty file named .png, 3 for a non-numeric
		// coordinate, 10 when the output path equals the input.
		assertFailure(1, run(new File(tmp.getRoot(), "none.png").getPath(), "1", "2", "3", "4", "5", "6", "7", "8", out));
		assertFailure(1, run(tmp.newFile("text.png").getPath(), "1", "2", "3", "4", "5", "6", "7", "8", out));
		assertFailure(3, run(img, "1", "2", "x", "4", "5", "6", "7", "8", out));
		assertFailure(10, run(img, "1", "2", "3", "4", "5", "6", "7", "8", img));
		// 四角重合，GDAL 程序失败
		assertFailure(7, run(img, "1", "2", "1", "2", "1", "2", "1", "2", out));
	}

	private static void assertFailure(int code, JSONObject json) {
		assertEquals(1, json.getIntValue("status"));
		// Only the first entry of failures is compared.
		assertEquals(code, json.getJSONArray("failures").getJSONObject(0).getIntValue("code"));
	}
}
