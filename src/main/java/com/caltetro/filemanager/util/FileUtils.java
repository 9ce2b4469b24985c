package com.caltetro.filemanager.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils
{
	//获取文件扩展名
	public static String getExtension(File file)
	{
		String ext = file.getName();
		if (ext != null && ext.length() > 0)
		{
			int i = ext.lastIndexOf('.');
			if (i > -1 && i < ext.length() - 1)
			{
				ext = ext.substring(i);
			}
		}
		
		return ext;
	}
	
	//替换文件扩展名
	public static String replaceExtension(File file, String ext)
	{
		String filename = file.getAbsolutePath();
		
		String old_file_ext = getExtension(file);
		
		return filename.replace(old_file_ext, ext);
	}
	
	//拷贝流
	public static void copyStream(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			byte[] buffer = new byte[1024];
			
			int dataLength = 0;
			
			// read returns -1 at end of stream; the loop also stops on a zero-length read.
			while((dataLength = in.read(buffer)) > 0)
				out.write(buffer, 0, dataLength);
			
			in.close();
			out.close();
		}
		catch(IOException e)
		{
			throw e;
		}
	}
	
	//检查文件是否不空
	public static boolean isFileNotEmpty(String filename)
	{
		if (filename != null)
		{
			File f = new File(filename);
			
			if (!f.exists())
				return false;
			
			try
			{
				FileInputStream is = new FileInputStream(f);
				
				if (is.available() <= 0)
				{
					is.close();
					return false;
				}
				
				is.close();
				
				return true;
			}
			catch (IOException e)
			{
				return false;
			}
		}
		
		return false;
	}
	
	//获取特定目录下所有文件句柄
	public static File[] listFiles(String path, FileFilter filter)
	{
		// Null when the path does not exist. File.listFiles also returns null when the path is not
		// a directory.
		File f = new File(path);
		
		if (!f.exists())
		{
			return null;
		}
		
		return f.listFiles(filter);
	}
	
	//计算所有文件长度之和
	public static long getTotalSize(String path, FileFilter filter)
	{
		File[] files = listFiles(path, filter);
		if (files == null)
		{
			return -1;
		}
		
		long totalSize = 0;
		
		for (File file : files)
		{
			try
			{
				FileInputStream fis = new FileInputStream(file);

				totalSize += fis.available();
				
				fis.close();
			} 
			catch (IOException e)
			{
				return -1;
			}
		}

		return totalSize;
	}
	
	//创建某个路径下的文件句柄，如果文件存在，将被删除
	public static File createFile(String path)
	{
		File file = new File(path);
		try
		{
			if (file.exists())
			{
				file.delete();
			}
			
			file.createNewFile();
		} 
		catch (IOException e)
		{
			return null;
		}
		
		return file;
	}

	//删除单个文件
	public static void deleteFile(String path)
	{
		(new File(path)).delete();
	}
	
	//删除所有文件
	public static void deleteFiles(String path, FileFilter filter)
	{
		File[] files = listFiles(path, filter);
		if (files == null)
		{
			return;
		}
		
		for (File file : files)
		{
			if (file.exists())
			{
				file.delete();
			}
		}
	}
	
	/**
	 * 确保目录存在，如果目录不存在，进行创建
	 * */
	public static boolean ensureDirectory(String path)
	{
		File f = new File(path);
		
		if (!f.exists())
		{
			return f.mkdirs();
		}
		else
			return true;
	}
	

}
