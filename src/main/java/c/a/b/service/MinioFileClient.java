/*
 * Wraps a MinIO client bound to one bucket: it uploads local files or streams, downloads objects
 * to the JVM temp directory or as a stream, and lists objects under a prefix. The constructor sets
 * the public client and bucket fields that the upload, download and list methods read. Object keys
 * are formed by joining an optional path prefix and a file name. Before writing to disk, each
 * download checks with checkInsideDir that the resolved target lies inside the temp directory.
 */
package c.a.b.service;

import com.ohaotian.plugin.base.exception.ZTBusinessException;

import io.minio.MinioClient;
import io.minio.PutObjectOptions;
import io.minio.Result;
import io.minio.messages.Item;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinioFileClient {

    private static final Logger log = LoggerFactory.getLogger(MinioFileClient.class);

    //minio客户端
    public MinioClient minioClient;

    //minio文件的bucket名
    public String minioBucket;

    /**
     * Any exception while building the client is logged and rethrown as ZTBusinessException, so no
     * instance is returned without a client.
     */
    public MinioFileClient(String minioAccessKey,
                           String minioSecretKey,
                           String minioEndpoint,
                           String minioBucket){
        try {
            this.minioBucket = minioBucket;
            minioClient = new MinioClient(minioEndpoint, minioAccessKey, minioSecretKey);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("失败：" + e);
            throw  new ZTBusinessException("失败");
        }
    }

    /**
     * Returns the object key actually written. Exceptions from putObject propagate unchanged,
     * unlike the stream upload, which wraps them.
     */
    public String upLoadFile(File file,
                             boolean needNewFileName,
                             String path) throws Exception {

        String fileName = file.getName();

        String newFileName = fileName;
        if(needNewFileName){
            // Keeps the original extension, e.g. "a.jpg" becomes "<uuid>.jpg"; a name without "."
            // becomes just "<uuid>".
            newFileName = UUID.randomUUID().toString() + (fileName.contains(".") ? fileName.substring(fileName.lastIndexOf("."),fileName.length()) : "");
        }

        // The prefix is joined with no separator, so it must end with one: path "img/" and name
        // "a.jpg" give "img/a.jpg", while "img" would give "imga.jpg".
        if(StringUtils.isNotEmpty(path)){
            newFileName = path + newFileName;
        }

        // Reads the upload straight from the file's absolute path; with null options the client
        // works out the size itself.
        minioClient.putObject(minioBucket, newFileName, file.getAbsolutePath(), null);
        System.out.println("上传成功..." + newFileName);

        return newFileName;
    }

    /**
     * The name is used as given, with no UUID renaming, so uploading under an existing key
     * replaces that object.
     */
    public String upLoadFileWithNewFileName(String path,
                                            String newFileName,
                                            InputStream inputStream) {
        try {

            if(StringUtils.isNotEmpty(path)){
                newFileName = path + newFileName;
            }

            // The size is left unknown (available() counts only the bytes readable without
            // blocking), so the stream is read to its end in parts of the minimum part size.
            minioClient.putObject(minioBucket, newFileName, inputStream, new PutObjectOptions(-1L,PutObjectOptions.MIN_MULTIPART_SIZE));
            System.out.println("上传成功..." + newFileName);

            return newFileName;
        }catch (Exception e){
            e.printStackTrace();
            log.error("上传失败：" + e);
            throw  new ZTBusinessException("上传失败");
        }
    }

    /**
     * Saves the object under the last segment of its key in the temp directory and returns that
     * file; any failure is thrown as ZTBusinessException.
     */
    public File downloadFile(String filePath) {

        InputStream inputStream = null;
        OutputStream outStream = null;
        File outFile = null;
        try{
            inputStream = minioClient.getObject(minioBucket, filePath);

            String dir = System.getProperty("java.io.tmpdir");

            String fileName;
            if (-1 != filePath.indexOf("/")){
                // The substring keeps the leading "/": "docs/a.pdf" gives "/a.pdf", and
                // java.io.File collapses the doubled separator when the path is joined below.
                fileName = filePath.substring(filePath.lastIndexOf("/") , filePath.length());
            }else{
                fileName = filePath;
            }

            fileName = dir + File.separator + fileName;

            outFile = new File(fileName);
            // Checked before the output stream is opened, so a key whose name resolves outside the
            // temp directory fails before any file is created or overwritten.
            checkInsideDir(dir, outFile);
            outStream = new FileOutputStream(outFile);

            final byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, bytesRead);
            }
        }catch (Exception e){
            e.printStackTrace();
            log.error("下载异常：" + e);
            throw  new ZTBusinessException("下载异常");
        }finally {
            //关闭资源
            try {
                // Both streams are closed here even after a failed copy. A file left by an earlier
                // download with the same name has already been overwritten by the new
                // FileOutputStream.
                if(null != inputStream){
                    inputStream.close();
                }
                if(null != outStream){
                    outStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                log.error("下载异常：" + e);
                throw  new ZTBusinessException("下载异常");
            }
        }
        System.out.println("下载路径：" + outFile.getAbsolutePath());
        return outFile;
    }

    public InputStream downloadFileInputStream(String filePath) {
        try{
            return minioClient.getObject(minioBucket, filePath);
        }catch (Exception e){
            e.printStackTrace();
            log.error("下载异常：" + e);
            throw  new ZTBusinessException("下载异常");
        }
    }

    /**
     * Same copy as downloadFile, but the caller chooses the local name, and exceptions are
     * rethrown unchanged instead of wrapped.
     */
    public File downloadFileWithNewFileName(String filePath,String outFileName) throws Exception {

        InputStream inputStream = null;
        OutputStream outStream = null;
        File outFile = null;
        try{
            inputStream = minioClient.getObject(minioBucket, filePath);
            String dir = System.getProperty("java.io.tmpdir");

            String fileName = dir + File.separator + outFileName;
            outFile = new File(fileName);
            checkInsideDir(dir, outFile);
            outStream = new FileOutputStream(outFile);

            final byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, bytesRead);
            }
        }catch (Exception e){
            e.printStackTrace();
            log.error("下载异常：" + e);
            throw  e;
        }finally {
            //关闭资源
            try {
                if (null != inputStream) {
                    inputStream.close();
                }
                if (null != outStream) {
                    outStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                log.error("下载异常：" + e);
                throw e;
            }
        }
        System.out.println("下载路径：" + outFile.getAbsolutePath());
        return outFile;

    }

    /**
     * list下面的file列表
     */
    public List<String> listFiles(String path) throws Exception{

        List<String> rsp = new ArrayList<>();

        // Only a prefix with no "/" is accepted. An empty prefix checks each whole key, so only
        // keys with no "/" at all are returned.
        if(StringUtils.isNotEmpty(path) && -1 != path.indexOf("/")){
            throw new Exception("文件路径不符合规范");
        }
        Iterator<Result<Item>> iterator = minioClient.listObjects(minioBucket, path).iterator();
        while (iterator.hasNext()) {
            // get() throws if the listing entry holds an error, which ends the whole listing.
            Item it = iterator.next().get();

            String fileName = it.objectName();
            String splitFileName = fileName;
            if(StringUtils.isNotEmpty(path)){
                // The remainder after the prefix decides what is kept: with path "ab", key
                // "ab1.txt" leaves "1.txt" and is kept, while "ab/1.txt" leaves "/1.txt" and is
                // skipped. The full key is what gets added.
                splitFileName = fileName.substring(path.length());
                System.out.println(splitFileName);
            }
            // skip objects in sub-directories
            if(-1 != splitFileName.indexOf("/")){
                continue;
            }
            rsp.add(fileName);

        }
        System.out.println("总数：" + rsp.size());

        return rsp;

    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. Path.startsWith
     * compares whole name elements, so "/tmp2/x" is not inside "/tmp". The base itself is also
     * rejected, as when an empty name resolves to the directory.
     */
    private static void checkInsideDir(String dir, File file) throws IOException {
        File base = new File(dir).getCanonicalFile();
        File target = file.getCanonicalFile();
        if (!target.toPath().startsWith(base.toPath()) || target.equals(base)) {
            throw new IOException("文件路径不符合规范");
        }
    }

    /**
     * Prints the index of the first "/" in a sample path. None of the instance methods call it.
     */
    public static void main(String[] args) throws Exception {

        System.out.println("D:/222.jpg".indexOf("/"));

    }
}
