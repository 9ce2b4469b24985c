/*
 * Base for storing one kind of local data object per file; a subclass supplies the name affix, a
 * unique key per object, and the stream parser and writer. write joins prefix, key and suffix into
 * a path, recreates that file and serializes the object into it. load parses a given file back
 * into an object. The constructor must obtain the affix before it can create the prefix directory.
 */
package com.caltetro.filemanager.base;

import com.caltetro.filemanager.util.FileUtils;
import com.caltetro.localdata.type.AbstructLocalDataType;
import com.caltetro.xml.error.ParseException;
import com.caltetro.xml.error.SerializeException;
import com.caltetro.xml.parse.StreamParser;
import com.caltetro.xml.write.StreamWriter;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class LocalDataFileManager<DataType extends AbstructLocalDataType>
{
	
	protected FileNameAffix affix = null;
	
	public LocalDataFileManager()
	{
		// This runs the subclass override before the subclass's own field initializers, so
		// createAffix must not depend on them. It must also return non-null, because initDirectory
		// reads affix.prefix next.
		this.affix = createAffix();
		initDirectory();
	}
	
	protected abstract FileNameAffix createAffix();
	
	protected void initDirectory()
	{		
		FileUtils.ensureDirectory(affix.prefix);
	}
	
	//根据数据文件名获取完整文件路径
	protected String decorateName(String fileName)
	{
		// Example: prefix "dir/", key "abc" and suffix ".dat" give "dir/abc.dat"; no separator is
		// added between the parts.
		return affix.prefix + fileName + affix.suffix;
	}
	
	//确定数据的唯一文件名
	protected abstract String getKey(DataType data);
	
	//加载本地文件
	public DataType load(File file) throws ParseException, FileNotFoundException
	{
		InputStream stream = new FileInputStream(file);
		
		try
		{
			return createReader().parse(stream);
		}
		finally
		{
			close(stream);
		}
	}
	
	//创建相应数据类型的文件读取对象
	protected abstract StreamParser<DataType> createReader();
	
	//写入一份新的数据文件
	protected void write(File file, DataType data) throws SerializeException, FileNotFoundException
	{
		OutputStream stream = new FileOutputStream(file);

		try
		{
			StreamWriter writer = createWriter(data);
			
			// On success the writer has already flushed and closed the stream.
			writer.write(stream);
		}
		finally
		{
			close(stream);
		}
	}
	
	//Closes the file stream. A failed close is ignored, as the read or write has already returned or thrown
	private static void close(Closeable stream)
	{
		try
		{
			stream.close();
		}
		catch (IOException e)
		{
		}
	}
	
	//根据数据确定完整的该数据的唯一文件路径，并写入数据
	public File write(DataType data) throws SerializeException, FileNotFoundException
	{
		// An existing file with the same key is deleted and replaced, so writing the same object
		// again overwrites it.
		String wholeName = decorateName(getKey(data));
		
		File file = FileUtils.createFile(wholeName);
		
		write(file, data);
		
		return file;
	}
	
	//更新本地文件数据
	public abstract void update(DataType data);
	
	//创建相应数据类型的文件写入对象
	protected abstract StreamWriter createWriter(DataType data);
	
	public FileNameAffix getAffix()
	{
		return affix;
	}

}
