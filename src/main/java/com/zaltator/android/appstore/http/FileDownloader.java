/*
 * Streams an HTTP response body into a local file, either overwriting it or appending after bytes
 * already on disk for a resumed download. It reports cumulative progress to a ProgressListener
 * after each chunk and once more at the end.
 */
package com.zaltator.android.appstore.http;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

public class FileDownloader {
    // 是否暂停下载
    private boolean stopped = false;
    /**
     *
     * @param httpEntity HttpEntity
     * @param listener ProgressListener
     * @param localPath 本地路径
     * @param append 是否追加模式下载
     * @return 下载的文件, 路径为空时返回null
     * @throws IOException
     */
    public Object download(HttpEntity httpEntity, ProgressListener listener, String localPath, boolean append) throws IOException {
        // A blank or whitespace-only path yields null rather than a file.
        if(TextUtils.isEmpty(localPath)||localPath.trim().length()==0){
            return null;
        }
        File downFile = new File(localPath);
        if(!downFile.exists()){
            downFile.createNewFile();
        }
        if(stopped) return downFile;
        long downloadSize=0;
        FileOutputStream fileOutputStream=null;
        if (append) {
            // In append mode the existing file length counts as already downloaded, so both
            // progress and the total include it.
            downloadSize = downFile.length();
            fileOutputStream = new  FileOutputStream(localPath,true);
        }else{
            fileOutputStream = new  FileOutputStream(localPath);
        }
        if(stopped){
            fileOutputStream.close();
            return downFile;
        }
        InputStream input = httpEntity.getContent();
        long cloudFileSize = httpEntity.getContentLength();
        // Example: 500 bytes on disk plus a 1500-byte response gives a total of 2000; an unknown
        // response length of -1 reports the total as -1.
        long totalSize = downloadSize + cloudFileSize;
        if(cloudFileSize==-1){
            totalSize = -1;
        }
        //本地已有长度与响应长度相同时直接返回
        if(downloadSize==cloudFileSize){
            input.close();
            fileOutputStream.close();
            return downFile;
        }else{
            //继续将输入流的内容写入到fileOutputStream中去~
            byte[] bytes = new byte[8192];
            try {
            while (!stopped) {
                int count = input.read(bytes, 0, 8192);
                if (count <= 0) {
                    break;
                }
                fileOutputStream.write(bytes, 0, count);
                downloadSize += count;
                listener.onProgress(totalSize, downloadSize, false);
            }
            listener.onProgress(totalSize, downloadSize, true);
            if(stopped){
                throw new IOException("user stop download thread");
            }
            } finally {
                input.close();
                fileOutputStream.close();
            }
        }
        return downFile;
    }


}
