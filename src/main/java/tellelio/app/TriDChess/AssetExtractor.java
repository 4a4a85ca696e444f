/*
 * Copies the help pages and their images out of the APK assets into the app's private files
 * directory as soon as it is constructed, then keeps a file URL to the copied index page for later
 * reads. The constructor calls copyAssetDir once per asset folder, which lists the folder and
 * hands each entry to copyAsset, which streams it through one shared buffer.
 */
package tellelio.app.TriDChess;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * APK资源提取类
 * 
 * 
 */
public class AssetExtractor {
	/**
	 * One 1024-byte scratch buffer reused by every copyAsset call, so copies must run one after
	 * another.
	 */
	private byte[] buffer;
	private String indexUrl;

	AssetExtractor(Context context) {
		buffer = new byte[1024];

		//将帮助文本复制到应用files目录下的help目录
		copyAssetDir(context, "help", context.getFilesDir() + File.separator + "help");
		//将帮助文本中的图片资源复制到应用files目录下的help/resources目录
		copyAssetDir(context, "help_resources", context.getFilesDir() + File.separator + "help/resources");
		// Built whether or not the copies succeeded; it points at index.html inside the copied
		// help directory.
		indexUrl = "file://" + context.getFilesDir() + File.separator + "help" + File.separator + "index.html";
	}

	/**
	 * 将asset目录中的文件复制到指定目录中
	 * @param context
	 * @param dirPath asset中的目录路径
	 * @param targetPath target目录路径
	 */
	private void copyAssetDir(Context context, String dirPath, String targetPath) {
		File targetDir = new File(targetPath);
		// mkdir creates only the last path level, so the parent must already exist; this is why
		// help is copied before help/resources.
		if (!targetDir.exists())
			targetDir.mkdir();

		AssetManager assetManager = context.getAssets();
		try {
			// If listing fails, the failure is logged and nothing from this folder is copied.
			String fileList[] = assetManager.list(dirPath);
			for (String file : fileList) {
				copyAsset(assetManager, dirPath + File.separator + file, targetPath + File.separator + file);
			}
		}
		catch (IOException ex) {
			Log.d("TriDChess", "Failed to get asset file list." + ex.getMessage());
		}
	}

	/**
	 * 将asset目录中的文件复制到指定文件中
	 * @param assetManager
	 * @param assetFilename asset中的文件名
	 * @param targetFilename target中的文件名
	 */
	private void copyAsset(AssetManager assetManager, String assetFilename, String targetFilename) {
		File outputFile = new File(targetFilename);
		try (InputStream inputStream = assetManager.open(assetFilename);
				OutputStream outputStream = new FileOutputStream(outputFile)) {

			int read;
			// read returns -1 at end of stream, and only the bytes actually read are written, so a
			// 1324-byte file is written as 1024 then 300.
			while ((read = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, read);
			}

			outputStream.flush();
		}
		catch (IOException ex) {
			Log.d("TriDChess", "Failed to copy asset file: " + assetFilename + "    to: " + targetFilename + ex.getMessage());
		}
	}

	/**
	 * 得到静态网页index的url，即UI中说明游戏的网页
	 * @return [String] url
	 */
	public String getIndexUrl() {
		return indexUrl;
	}
}
