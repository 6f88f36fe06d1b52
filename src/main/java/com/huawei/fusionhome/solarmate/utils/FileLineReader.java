/*
 * Reads a UTF-8 text file line by line and collects, for each non-empty line, the text after the
 * first FileNum=, FileName= or SHA256-Digest= marker. A path that is missing or is not a regular
 * file is logged and gives an empty list. An IOException is logged, and the lines gathered before
 * it are returned.
 */
package com.huawei.fusionhome.solarmate.utils;

import com.huawei.fusionhome.solarmate.logging.Logger2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * 读取文件的一行的内容
 */
public class FileLineReader {

    /**
     * 读取文件的每一行到集合中
     *
     * @param filePath 读取的文件路径
     * @return ArrayList 消息集合
     */
    public static ArrayList<String> readLinesFromFile(String filePath) {
        BufferedReader bufferedReader = null;
        ArrayList<String> listLines = new ArrayList<>();
        try {
            // 将每行内容添加到listLine集合中，并去掉序号
            int i = 0;
            File file = new File(filePath);
            if (file.isFile() && file.exists()) { // 判断检验文件是否存在
                InputStreamReader inputStreamReader =
                        new InputStreamReader(new FileInputStream(file), Charset.forName("UTF-8"));
                bufferedReader = new BufferedReader(inputStreamReader);
                String singLine;
                while ((singLine = bufferedReader.readLine()) != null) {
                    // 将每行中的序号去掉
                    if (!"".equals(singLine)) {
                        // Any of the three markers splits the line. For "1 FileName=a.bin" this
                        // gives ["1 ", "a.bin"], so lines[1] is "a.bin". Each non-empty line must
                        // hold a marker: otherwise the array has one element and lines[1] throws
                        // ArrayIndexOutOfBoundsException, which is not caught here.
                        String[] lines = singLine.split("FileNum=|FileName=|SHA256-Digest=");
                        // i always equals the list size, so this appends.
                        listLines.add(i, lines[1]);
                        i++;
                    }
                }
                inputStreamReader.close();
                bufferedReader.close();
            } else {
                Logger2.info("readLineFromFile", "read checkFile fail");
            }
        } catch (IOException ioException) {
            Logger2.logException("readLineFromFile", "readLine IOException", ioException);
        } finally {
            try {
                if (bufferedReader != null) {
                    // Runs after every path. Closing an already closed BufferedReader again has no
                    // effect.
                    bufferedReader.close();
                }
            } catch (IOException ioException) {
                Logger2.logException("readLineFromFile", "IOException", ioException);
            }
        }
        return listLines;
    }
}
