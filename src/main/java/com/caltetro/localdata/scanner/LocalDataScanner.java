package com.caltetro.localdata.scanner;

import com.caltetro.filemanager.base.LocalDataFileManager;
import com.caltetro.filemanager.util.FileUtils;
import com.caltetro.localdata.type.AbstructLocalDataType;
import com.caltetro.localdata.repository.LocalDataRepository;
import com.caltetro.xml.error.ParseException;
import com.caltetro.xml.error.SerializeException;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;

/**
 * 本地存储扫描器。<br>
 * Local data scanner
 *
 * @param <DataType> 派生自AbstructLocalDataType的类型，具体由子类提供<br> 
 *                   It should be subclass of AbstructLocalDataType and provid by sub class
 */
public abstract class LocalDataScanner<DataType extends AbstructLocalDataType> {
    protected LocalDataRepository<DataType> repository;

    /**
     * 构造函数。<br>
     * Constructor
     *
     * @param repository 参见LocalDataRepository<DataType>。Refers to LocalDataRepository<DataType>
     */
    public LocalDataScanner(LocalDataRepository<DataType> repository) {
        this.repository = repository;
    }
    
    /**
     * 扫描本地存储，并把未入库的文件添入存储。<br>
     * Scan local data and import them into store
     * 
     * @throws ParseException XML 解析错误。Exception throws while xml parse
     * @throws SerializeException  XML 序列化错误。Exception throws while xml serialize
     * @throws FileNotFoundException File not found
     */
    public void scan() throws ParseException, SerializeException, FileNotFoundException {
        // Each file that loads becomes a candidate, and the subclass decides whether to import it.
        LocalDataFileManager<DataType> fileStore = repository.getFileStore();
        FileFilter filter = new SuffixFileFilter();
        File files[] = FileUtils.listFiles(fileStore.getAffix().prefix, filter);
        
        // A null listing means nothing is imported and no callback fires.
        if(files == null) {
            return;
        }

        for(File file : files) {
            // Files that load as null are skipped without calling onFileLoaded.
            DataType dataImport = fileStore.load(file);
            if(dataImport != null) {
                // onFileLoaded runs for every loaded file, including ones that shouldImport
                // rejects.
                onFileLoaded(file, dataImport);
                if(shouldImport(dataImport)) {
                    // Any exception thrown by add stops the scan, so later files are not
                    // processed.
                    repository.add(dataImport);
                }
            }
        }
    }

    /**
     * Non-static, so it reads the affix from the enclosing scanner's repository on every call.
     */
    protected class SuffixFileFilter implements FileFilter {
        public boolean accept(File file) {
            // Matches with String.equals, so the comparison is case-sensitive and exact.
            if(FileUtils.getExtension(file).equals(repository.getFileStore().getAffix().suffix)) {
                return true;
            }
            else {
                return false;
            }
        }
    }
    
    protected abstract void onFileLoaded(File file, DataType dataLoaded);
    protected abstract boolean shouldImport(DataType dataLoaded);
}
