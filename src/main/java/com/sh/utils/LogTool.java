/*
 * Appends timestamped lines to a log file chosen per user and per hour of the day. Each
 * writeLog2File call first runs checkFileWriter, which builds the file path for the current hour
 * and compares it with curOpenLogPath. When the path has changed, it closes the old writers,
 * creates the file, opens an appending buffered writer and reads the file's first line to decide
 * whether to write a date marker. writer, bufWriter and curOpenLogPath are the state shared by
 * these methods; closeFileWriter clears all three, so the next write reopens a file.
 */
package com.sh.utils;

import com.sh.data.APPConfig;
import com.sh.data.APPData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogTool {

    public final static LogTool ins = new LogTool();
    /**
     * Indexed by level, so only levels 0, 1 and 2 have a tag, and the level check in writeLog2File
     * ignores any higher level.
     */
    public final String[] logs = {"[ERROR]","[WARN]","[INFO]"};

    public void writeLog2File(String content, int level){
        if(logs.length > level) {
            checkFileWriter();
            Date nowTime = new Date();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//可以方便地修改日期格式
            String time = format.format(nowTime);
            try {
                // No line separator is added here, so callers supply their own line breaks. The
                // text is buffered and reaches disk only on a flush or close, which happens when
                // the hour changes or closeFileWriter runs.
                bufWriter.append(time + "  " + logs[level] + "  " + content);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    FileWriter writer = null;
    BufferedWriter bufWriter = null;
    /**
     * Null means no file is open; it is compared with the new path ignoring case.
     */
    private String curOpenLogPath = null;

    public void checkFileWriter(){
        Date nowTime = new Date();
        // The parts are joined without separators, so log path "logs/", user "u1" and hour 9 give
        // "logs/u19.log"; the same hour on a later day maps to the same file, which is opened for
        // appending.
        String fPath = APPConfig.ins.getAPP_logPath() + APPData.ins.getUsername() + nowTime.getHours()+ ".log";

        // Returning here means the file is opened at most once per hour as long as the user does
        // not change.
        if(fPath.equalsIgnoreCase(curOpenLogPath)){
            return;
        }

        // Closing the buffered writer also flushes pending lines before the new file is opened.
        if(bufWriter != null){
            try {
                bufWriter.flush();
                bufWriter.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(writer != null){
            try {
                writer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        curOpenLogPath = fPath;
        File out = new File(curOpenLogPath);
        if(!out.getParentFile().exists()) {
            out.getParentFile().mkdirs();
        }
        if(!out.exists()) {
            try {
                out.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        FileReader reader = null;
        BufferedReader bufReader = null;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH");
        Date date = new Date();
        Date lastLogTime = null;

        try{
            reader = new FileReader(fPath);
            bufReader = new BufferedReader(reader);
            // The writer is opened in append mode before the first line is read, so a failure
            // while parsing still leaves it ready for writeLog2File.
            writer = new FileWriter(fPath, true);
            bufWriter = new BufferedWriter(writer);

            // The first line is parsed with the "yyyy-MM-dd HH" pattern, which reads only the
            // leading characters that match it; a first line that does not start in that form
            // raises ParseException, which is printed and ignored.
            String firstLine = bufReader.readLine();
            if(firstLine != null){
                lastLogTime = simpleDateFormat.parse(firstLine);
            }
            // getDate compares only the day of the month. A newly created file has no first line,
            // so no marker is written; the marker is added only when an hourly file from an
            // earlier day is reused.
            if(lastLogTime!=null && date.getDate() != lastLogTime.getDate()){//跨天时写入当前日期
                bufWriter.write(simpleDateFormat.format(date));
                bufWriter.flush();
            }
        } catch(IOException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }finally{
            // Only the reader is closed here; the writers stay open for later writeLog2File calls.
            if(bufReader != null){
                try {
                    bufReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(reader != null){
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Also called from GameTool's onPause and onDestroy; setting curOpenLogPath to null makes the
     * next checkFileWriter reopen the file even within the same hour.
     */
    public void closeFileWriter(){
        if(bufWriter != null){
            try {
                bufWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                bufWriter = null;
            }
        }

        if(writer != null){
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                writer = null;
            }
        }
        curOpenLogPath = null;
    }


}
