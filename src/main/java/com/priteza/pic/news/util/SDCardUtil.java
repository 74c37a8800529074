/*
 * Deletes a directory tree depth first: every child is removed, recursing into subfolders, before
 * the folder itself may be removed.
 */
package com.priteza.pic.news.util;

import java.io.File;

// 存储卡文件工具
public class SDCardUtil {

	/**
	 * 删除文件夹里的文件
	 * @param path 文件夹路径
	 * @param deleteThisPath 是否连文件夹本身一起删除
	 */
	public static void deleteFolderFile(String path, boolean deleteThisPath) {
		File file = new File(path);
		File[] children = file.listFiles();
		// listFiles gives null for a plain file or a missing path, so the loop is skipped and only
		// the deleteThisPath step runs.
		if (children != null) {
			for (File child : children) {
				// Children are always removed themselves, so deleteThisPath decides only the fate
				// of the top folder.
				deleteFolderFile(child.getPath(), true);
			}
		}
		if (deleteThisPath) {
			file.delete();
		}
	}
}
