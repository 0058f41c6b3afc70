/*
 * Georeferences an image from the command line and prints a JSON status. The arguments are the
 * image path, eight corner coordinates, and the output path. main checks them with verifyParams,
 * copies the coordinates into a keyed map, and runs imageCorrection. imageCorrection chains three
 * GDAL command-line runs through ProcCmd, each reading the previous run's output file, then copies
 * the last result to the output path. It then deletes the intermediate files.
 */
package com.ixrevia.gdal;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.gdal.gdal.Dataset;
import org.gdal.gdal.gdal;
import org.gdal.osr.SpatialReference;

// 影像校正
public class GDALUtil {

	/**
	 * Lazily created singleton; only main calls getInstance.
	 */
	private static GDALUtil instance = null;
	/**
	 * GDAL executables are looked up in a "gdal" folder under the process working directory, so
	 * the program must be started from the directory that contains it.
	 */
	private static String executePath = new File("").getAbsolutePath() + "/gdal"; 

	private GDALUtil() {

	}

	/**
	 * The check and create are not synchronized; main calls this once from a single thread.
	 */
	public static GDALUtil getInstance() {
		if (instance == null) {
			instance = new GDALUtil();
		}
		return instance;
	}

	/**
	 * Prints exactly one JSON line either way: {"status":1,"failures":[{"code":..,"message":..}]}
	 * on error, or {"status":0,"result":<output path>} on success. LinkedHashMap keeps "status"
	 * first.
	 */
	public static void main(String[] args) {
		// 最终需要的返回status和failures
		Map<String, Object> resultMap = new LinkedHashMap<>();
		List<Map<String, Object>> failures = new ArrayList<>();
		
		// 实例化
		GDALUtil gdalUtil = GDALUtil.getInstance();
		
		// 参数校验
		Map<String, Object> result = gdalUtil.verifyParams(args);
		// A non-null result means validation failed, so no GDAL work starts and the method returns
		// early.
		if(result != null) {
			resultMap.put("status", 1);
			failures.add(result);
			resultMap.put("failures", failures);
			String resultJson = JSONObject.toJSONString(resultMap);
			System.out.println(resultJson);
			return;
		}
		
		// 存储左上角经度、左上角纬度、左下角经度、左下角纬度
		// 存储右上角经度、右上角纬度、右下角经度、右下角纬度
		String imgPath = args[0];
		// Keys here must match the names createSRGdalFile looks for; a mismatched key leaves that
		// coordinate as an empty string.
		Map<String, String> meta = new HashMap<>();
		String exportRasterPath = args[9];
		gdalUtil.getSpatialInfo(args, meta);
		try {
			// 影像校正
			gdalUtil.imageCorrection(imgPath,meta,exportRasterPath);
		} catch (Exception e) {
			// Any exception from the pipeline becomes failure code 7, and its message is not
			// passed on.
			result = getResult(7,"execution exception !");
		}
		
		// result is still null only if validation passed and imageCorrection returned normally.
		if(result != null) {
			resultMap.put("status", 1);
			failures.add(result);
			resultMap.put("failures", failures);
		} else {
			resultMap.put("status", 0);
			resultMap.put("result", exportRasterPath);
		}
		
		String resultJson = JSONObject.toJSONString(resultMap);
		System.out.println(resultJson);
	}
	
	/**
	 * Maps argument positions 1 to 8 to named corner keys: top-left, bottom-left, top-right and
	 * bottom-right, each as longitude then latitude.
	 */
	private void getSpatialInfo(String[] args,Map<String, String> meta) {
		meta.put("F_TOPLEFTLONGITUDE", args[1]);
		meta.put("F_TOPLEFTLATITUDE", args[2]);
		meta.put("F_BOTTOMLEFTLONGITUDE", args[3]);
		meta.put("F_BOTTOMLEFTLATITUDE", args[4]);
		meta.put("F_TOPRIGHTLONGITUDE", args[5]);
		meta.put("F_TOPRIGHTLATITUDE", args[6]);
		meta.put("F_BOTTOMRIGHTLONGITUDE", args[7]);
		meta.put("F_BOTTOMRIGHTLATITUDE", args[8]);
	}
	
	/**
	 * Returns null when every check passes, otherwise a code and message map for the first
	 * failure. Codes are 1 for the input image, 10 for the output path, and 1 to 8 for a
	 * coordinate by its position. It reads args[0] to args[9], so fewer than ten arguments throws
	 * before any check runs.
	 */
	public Map<String, Object> verifyParams(String[] args) {
		if(isEmpty(args[0])) {
			return getResult(1,args[0] + " is empty !");
		}
		
		File handleFile = new File(args[0]);
		if(!handleFile.exists()) {
			return getResult(1,args[0] + " does not exist !");
		}
		
		try {
			String[] imgPixel = getImgPixel(args[0]);
			if(imgPixel.length <= 0) {
				return getResult(1,args[0] + " unable to read pixel information !");
			}
		} catch (Exception e) {
			return getResult(1,args[0] + " unable to read pixel information !");
		}
		
		// Output-path checks start only after the image has opened and reported its size.
		if(isEmpty(args[9])) {
			return getResult(10,args[9] + " is empty !");
		}
		
		File fileOut = new File(args[9]);
		if(fileOut.exists()) {
			return getResult(10,args[9] + " already exists !");
		}
		
		// For an output path with no parent directory, getParentFile returns null and the
		// resulting exception is reported here as code 10.
		try {
			File fileOutParentFile = fileOut.getParentFile();
			if(!fileOutParentFile.exists() || !fileOutParentFile.isDirectory()) {
				fileOutParentFile.mkdirs();
			}
			
		} catch (Exception  e) {
			return getResult(10,args[9] + " parent folder cannot be created !");
		}
		// Creating and then deleting an empty file tests that the output path is writable without
		// leaving anything behind.
		try {
			fileOut.createNewFile();
			fileOut.delete();
		} catch (Exception e) {
			return getResult(10,args[9] + " cannot be created !");
		}
		
		List<String> meta = new ArrayList<>();
		meta.add(args[1]);
		meta.add(args[2]);
		meta.add(args[3]);
		meta.add(args[4]);
		meta.add(args[5]);
		meta.add(args[6]);
		meta.add(args[7]);
		meta.add(args[8]);
		
		String value;
		// code is the 1-based coordinate position, so a bad fifth value (top-right longitude)
		// returns code 5.
		for (int i = 0; i < meta.size(); i++) {
			int code = i + 1;
			value = meta.get(i);
			if(isEmpty(value)) {
				return getResult(code,value + " is empty !");
			}
			
			try {
				Double.parseDouble(value);
			} catch (Exception e) {
				return getResult(code,value + " cannot be converted to a number !");
			}
		}
		
		// null signals that all checks passed, as main expects.
		return null;
	}
	
	/**
	 * 校正
	 * 
	 * @param handleFilePath
	 * @param meta
	 * @param exportRasterPath
	 * @throws Exception
	 */
	public void imageCorrection(String handleFilePath,Map<String, String> meta,String exportRasterPath) throws Exception {
		// 获得文件对象
		File handleFile = new File(handleFilePath);
		// 获得处理文件的文件后缀
		String handleFileExtension = "." + getFileExtension(handleFile);
		// 创建空间参考文件
		String srGdalFilePath = createSRGdalFile(meta,handleFilePath, handleFileExtension);
		// 重投影文件
		String gdalWarpFilePath = createGdalWarpFile(srGdalFilePath);
		// 存储rbGdal文件
		String rbGdalFilePath = createRBGdalFile(gdalWarpFilePath);
		// 存储最终影像文件
		gdalTranslate(rbGdalFilePath,exportRasterPath);
		
		// 转换xml文件路径
		String exportRasterXMLPath = exportRasterPath + ".aux.xml";
		// 需要删除的中间文件
		String[] gdalFiles = new String[] { srGdalFilePath, gdalWarpFilePath,rbGdalFilePath, exportRasterXMLPath };
		// Cleanup runs only when all four GDAL steps succeed, because any failed step throws first
		// and leaves its earlier intermediates on disk. deleteQuietly ignores files that do not
		// exist, such as an .aux.xml that was never written.
		for (int i = 0; i < gdalFiles.length; i++) {
			// 删除缓存文件
			FileUtils.deleteQuietly(new File(gdalFiles[i]));
		}
	}

	/**
	 * 创建空间参考文件
	 * @param gdalFilePath 转换文件路径
	 * @param handleFileExtension 处理文件的文件后缀
	 * @return 空间参考文件
	 * @throws Exception
	 */
	private String createSRGdalFile(Map<String, String> metaImg,String gdalFilePath, String handleFileExtension) throws Exception {
		// 设置空间参考对象
		SpatialReference sr = new SpatialReference();
		// 从指定的坐标系权限码和坐标代码获取
		sr.ImportFromEPSG(4326);
		// Raster width and height come back as strings so they can be used directly as pixel
		// coordinates in the -gcp arguments.
		String[] imgPixel = getImgPixel(gdalFilePath);
		// 创建命令参数列表
		List<String> param = new ArrayList<>();
		// 设置输出栅格的格式
		Collections.addAll(param, "-of", "GTiff");
		// 按wkt格式指定空间参考
		Collections.addAll(param, "-a_srs", sr.ExportToWkt());
		
		String topLeftLon = "";
		String topLeftLat = "";
		String bottomLeftLon = "";
		String bottomLeftLat = "";
		
		String topRightLon = "";
		String topRightLat = "";
		String bottomRightLon = "";
		String bottomRightLat = "";
		// Every coordinate starts as an empty string and is filled only when its exact key is
		// present.
		for (Map.Entry<String, String> entry : metaImg.entrySet()) {
			if(entry.getKey().equals("F_TOPLEFTLONGITUDE")) {
				topLeftLon = entry.getValue();
			} else if(entry.getKey().equals("F_TOPLEFTLATITUDE")) {
				topLeftLat = entry.getValue();
			} else if(entry.getKey().equals("F_BOTTOMLEFTLONGITUDE")) {
				bottomLeftLon = entry.getValue();
			} else if(entry.getKey().equals("F_BOTTOMLEFTLATITUDE")) {
				bottomLeftLat = entry.getValue();
			} else if(entry.getKey().equals("F_TOPRIGHTLONGITUDE")) {
				topRightLon = entry.getValue();
			} else if(entry.getKey().equals("F_TOPRIGHTLATITUDE")) {
				topRightLat = entry.getValue();
			} else if(entry.getKey().equals("F_BOTTOMRIGHTLONGITUDE")) {
				bottomRightLon = entry.getValue();
			} else if(entry.getKey().equals("F_BOTTOMRIGHTLATITUDE")) {
				bottomRightLat = entry.getValue();
			}
		}
		
		// 自定义地面控制点 右下（像素坐标到地理坐标）
		Collections.addAll(param, "-gcp", imgPixel[0], imgPixel[1], bottomRightLon, bottomRightLat);
		// 自定义地面控制点 左上
		Collections.addAll(param, "-gcp", "0", "0", topLeftLon, topLeftLat);
		// 自定义地面控制点 右上
		Collections.addAll(param, "-gcp", imgPixel[0], "0", topRightLon, topRightLat);
		// 自定义地面控制点 左下
		Collections.addAll(param, "-gcp", "0", imgPixel[1], bottomLeftLon, bottomLeftLat);
		
		
		// 待处理图像文件路径
		param.add(gdalFilePath);
		
		// 保存结果数据路径
		String srGdalFilePath = gdalFilePath.substring(0, gdalFilePath.lastIndexOf(handleFileExtension)) + "_srGdal.tif";
		// The four -gcp entries pin the pixel corners to the given lon/lat; for a 1000x800 image,
		// pixel (1000,800) maps to bottom-right and (0,0) to top-left. The output name replaces
		// the last occurrence of the extension, so "img/scene.jpg" becomes "img/scene_srGdal.tif".
		param.add(srGdalFilePath);

		// 执行命令
		param.add(0, executePath + "/gdal_translate.exe");
		// The executable is inserted at index 0 only after all options are added, so it becomes
		// the command's first element.
		boolean cmdResult = new ProcCmd().exec(param.toArray(new String[0]));
		if (!cmdResult) {
			throw new RuntimeException("影像校正-创建空间参考gdal文件失败");
		}

		return srGdalFilePath;
	}

	/**
	 * 重投影文件
	 * @param srGdalFilePath 空间参考文件路径
	 * @return 重投影文件图像路径
	 * @throws Exception
	 */
	private String createGdalWarpFile(String srGdalFilePath) throws Exception {
		// 设置空间参考对象
		SpatialReference sr = new SpatialReference();
		// 从指定的坐标系权限码和坐标代码获取
		sr.ImportFromEPSG(4326);

		// 创建命令参数列表
		List<String> param = new ArrayList<>();
		// 设置输出数据源的目标投影
		Collections.addAll(param, "-t_srs", sr.ExportToWkt());
		// 源
		param.add(srGdalFilePath);
		// 输出
		String gdalWarpFilePath = srGdalFilePath.substring(0, srGdalFilePath.lastIndexOf("_srGdal"))
				+ "_gdalWarp.tif";
		// Derived from the "_srGdal" marker, so "img/scene_srGdal.tif" becomes
		// "img/scene_gdalWarp.tif"; gdalwarp resamples the GCP-tagged image onto an EPSG:4326
		// grid.
		param.add(gdalWarpFilePath);

		// 执行命令
		param.add(0, executePath + "/gdalwarp.exe");
		// A non-zero exit status or a launch failure ends the pipeline with an exception.
		boolean cmdResult = new ProcCmd().exec(param.toArray(new String[0]));
		if (!cmdResult) {
			throw new RuntimeException("影像校正-创建gdalWarp文件失败");
		}
		return gdalWarpFilePath;
	}

	/**
	 * 去除黑边
	 * @param gdalWarpFilePath 重投影文件图像路径
	 * @return 去黑边文件路径
	 * @throws Exception
	 */
	private String createRBGdalFile(String gdalWarpFilePath) throws Exception {
		// 创建命令参数列表
		List<String> param = new ArrayList<>();
		// 设置源图像上将被忽略的像素值 （取消源图像黑色边界）
		Collections.addAll(param, "-srcnodata", "0", "-dstalpha");
		// 源
		param.add(gdalWarpFilePath);
		// 输出
		String rbGdalFilePath = gdalWarpFilePath.substring(0, gdalWarpFilePath.lastIndexOf("_gdalWarp")) + "_rbGdal.tif";
		// "img/scene_gdalWarp.tif" becomes "img/scene_rbGdal.tif". -srcnodata 0 treats zero-valued
		// source pixels as no data, and -dstalpha adds an alpha band so they come out transparent.
		param.add(rbGdalFilePath);

		// 执行命令
		param.add(0, executePath + "/gdalwarp.exe");
		boolean cmdResult = new ProcCmd().exec(param.toArray(new String[0]));
		if (!cmdResult) {
			throw new RuntimeException("影像校正-创建去黑边gdal文件失败");
		}
		return rbGdalFilePath;
	}

	/**
	 * 将影像文件存储成最终的文件
	 * @param gdalFilePath 去黑边文件路径
	 * @param translateFilePath 存储最终结果的路径
	 * @throws Exception
	 */
	private void gdalTranslate(String gdalFilePath, String translateFilePath) throws Exception {
		// A null output path throws here before any file is touched.
		if(translateFilePath == null) {
			throw new RuntimeException("影像校正-转换文件不存在");
		}
		
		// 如果已经有这个文件，删除 防止影响转换
		File translateFile = new File(translateFilePath);
		// An existing file at the output path is removed first so gdal_translate writes a new one.
		if (translateFile.exists()) {
			translateFile.delete();
		}

		// 将影像文件转换为tif文件
		boolean cmdResult = new ProcCmd()
				.exec(executePath + "/gdal_translate.exe", gdalFilePath, translateFilePath);
		if (!cmdResult) {
			throw new RuntimeException("影像校正-创建去黑边gdal文件失败");
		}
	}

	/** 
     * 获得tif图像的长宽像素
     * @param imgPath 待获取数据的tif图像
     * @return 长宽像素值
     * @throws Exception
     **/  
	private String[] getImgPixel(String imgPath) throws Exception {
		// Registers all GDAL drivers before Open; calling it again on later calls is harmless.
		gdal.AllRegister();
		Dataset srcDS = gdal.Open(imgPath);
		String[] imgPixels = new String[2];
		imgPixels[0] = String.valueOf(srcDS.getRasterXSize());
		imgPixels[1] = String.valueOf(srcDS.getRasterYSize());
		return imgPixels;
	}

	/**
	 * 拼接路径与文件名为一完整路径
	 * @param path 路径
	 * @param fileName 文件名
	 * @return 完整的路径
     **/  
	public String makeFileName(String path, String fileName) {
		// Adds the platform separator only when missing, so "out" and "a.tif" give "out" +
		// separator + "a.tif".
		if (!path.endsWith(File.separator)) {
			path += File.separator;
		}
		return path + fileName;
	}

	/**
	 * 获取文件的扩展名
	 * @param file 文件
	 * @return 文件的扩展名
	 */
	public static String getFileExtension(File file) {
		String fileName = file.getName();
		// A dot at index 0 is not treated as an extension, so ".hidden" gives "" and "a.b.tif"
		// gives "tif".
		if (fileName.lastIndexOf(".") != -1 && fileName.lastIndexOf(".") != 0) {
			return fileName.substring(fileName.lastIndexOf(".") + 1);
		} else {
			return "";
		}
	}

	/**
	 * 字符串是否为空
	 * @param str 字符串
	 * @return 字符串状态
	 */
	public static boolean isEmpty(String str) {
		if (str == null) {
			return true;
		}

		// Whitespace-only strings count as empty.
		str = str.trim();
		return "".equals(str);
	}
	
	public static Map<String, Object> getResult(int code,String message) {
		// A plain HashMap, so "code" and "message" may appear in either order in the printed JSON.
		Map<String, Object> result = new HashMap<>();
		result.put("code", code);
		result.put("message", message);
		return result;
	}
}
