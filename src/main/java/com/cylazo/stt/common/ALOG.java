package com.cylazo.stt.common;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * android의 android.util.Log와 사용방법을 동일하게 제공하나, 좀더 편의성을 강화한 클래스이다.
 * android.util.Log 전체 사용 <br>
 * 사용하는 함수 <br>
 * df()(파일 logging기능), simple() 함수 추가 <br>
 */
public class ALOG {

    /** log를 찍지 않을 때 사용하는 log level 값 */
    public final static int NONE = -1;
    /** {@link android.util.Log}의 VERBOSE level과 동일 */
    public final static int VERBOSE = Log.VERBOSE;
    /** {@link android.util.Log}의 DEBUG level과 동일 */
    public final static int DEBUG = Log.DEBUG;
    /** {@link android.util.Log}의 INFO level과 동일 */
    public final static int INFO = Log.INFO;
    /** {@link android.util.Log}의 WARN level과 동일 */
    public final static int WARN = Log.WARN;
    /** {@link android.util.Log}의 ERROR level과 동일 */
    public final static int ERROR = Log.ERROR;
    /** {@link android.util.Log}의 ASSERT level과 동일 */
    public final static int ASSERT = Log.ASSERT;

    /** 로그 사용을 가능하게 하기 위해 사용되는 DioCFG(Dio Configuration File) field name */
    public static final String Log_Enable_FieldName = "DIOSTT_LOG_ENABLE";
    /**
     * 로그 파일 사용을 가능하게 하기 위해서 사용되는 DioCFG(Dio Configuration File) field name
     */
    public static final String Log_Save_Folder_FieldName = "DIOSTT_LOG_SAVE_FOLDER";
    /**
     * 모든 로그 출력을 끄거나 켜기 위한 boolean 값.
     */
    public static boolean LogEnable = getDIOSTT_LOG_ENABLE();
    /**
     * 직접 이 boolean 값을 변경하는 경우에는 Caller 의 method 명과 Caller 의 method 명이 적힌 파일 명이 함께 로그에
     * 출력되도록 설정된다. 사용자가 false 로 변경하는 경우 오로지 출력용 String 만 출력한다.
     */
    public static boolean useCallerString = true;

    /**
     * Default sink. It is reached only through println, which has already checked LogEnable and a
     * non-null node.
     */
    private static LogNode mLogNode = new LogNode() {
        @Override
        public void println(int priority, String tag, String msg, Throwable tr) {

            // android 기본 Log 함수 와 동일하게 msg 가 null 이 경우 Caller 의 method 명을 추출해 낸다.
            if (msg == null) {
                // A null msg, as from simple() or the Throwable-only overloads, is replaced by the
                // caller's method name, so the line still says where it came from.
                if (useCallerString) {
                    msg = getCallerMethodName();
                } else {
                    msg = "";
                }
            }

            // android 기본 Log 함수와는 다르게 tag 가 null 이 경우 System.out 으로 출력한다.

            // useCallerString 이 true 이면 tag 명을 Caller 의 위치정보로 변경한다.
            if (useCallerString) {
                // Caller 의 위치정보를 추가한다.
                msg = (tag != null ? "<" + tag + "> " : "") + msg;
                // The caller's file#line becomes the tag and any given tag moves into msg inside
                // angle brackets. getCallerString never returns null, so with useCallerString on,
                // output always goes to Log.println.
                tag = getCallerString();
            }

            // tr !=null 이면 System 이 제공하는 Log 시에 Stack Trace 출력과 동일하게 문자열을 추가 생성한다.
            if (tr != null) {
                // The trace can be empty when the cause chain holds an UnknownHostException,
                // leaving just a trailing newline.
                msg += "\n" + getStackTraceString(tr);
            }

            // tag 설정 에 따른 로그 출력처리
            if (tag == null) {
                // Only reached when useCallerString is off and no tag was given. print adds no
                // newline of its own.
                System.out.print(msg);
            } else {
                Log.println(priority, tag, msg);
            }
        }
    };

    /**
     * 현재 설정된 LogNode 를 가져온다. Callback 형식의 인터페이스로 구현되어있다.
     * 
     * 별도의 로컬 파일로 로그를 저장하거나, 별도의 퍼블리셔로 로그를 남길 경우에 이 인터페이스를 이용한다.
     * 
     * @return 현재 설정된 로깅 처리기
     */
    public static LogNode getLogNode() {
        return mLogNode;
    }

    /**
     * 로깅 기능을 할 수 있는 LogNode 를 바꿀 수 있다. Callback 형식의 인터페이스로 구현되어있다.
     * 
     * 별도의 로컬 파일로 로그를 저장하거나, 별도의 퍼블리셔로 로그를 남길 경우에 이 인터페이스를 이용한다.
     * 
     * @param node
     *            변경할 log 처리기
     */
    public static void setLogNode(LogNode node) {
        // Passing null silences all logging, since println skips a null node.
        mLogNode = node;
    }

    /**
     * 로깅 시에 로그를 sink 한다. 이 인터페이스를 사용하는 객체는 진짜 Log 사용을 새롭게 정의해야한다.
     */
    public interface LogNode {
        /**
         * Android Log 의 println 에서 사용되는 것과 동일한 요구사항을 갖는다.
         * 
         * @param priority
         *            Log level
         * @param tag
         *            로그를 출력할 caller 정보가 담겨있다.
         * @param msg
         *            $(optional) 로그 출력 메시지
         * @param tr
         *            $(optional) Throwable
         */
        void println(int priority, String tag, String msg, Throwable tr);
    }

    // Android Log 와 동일한 기능을 제공한다.

    public static String getStackTraceString(Throwable tr) {
        if (tr == null) {
            return "";
        }

        // This is to reduce the amount of log spew that apps do in the non-error
        // condition of the network being unavailable.
        Throwable t = tr;
        // The whole cause chain is walked, so an UnknownHostException nested at any depth
        // suppresses the entire trace.
        while (t != null) {
            if (t instanceof UnknownHostException) {
                return "";
            }
            t = t.getCause();
        }

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * Send a {@link #VERBOSE} log message.
     * 
     * @param msg
     *            The message you would like logged.
     */
    public static void v(String msg) {
        // Every wrapper below passes through println and the LogNode, so each sits at the same
        // stack depth. The fixed caller index in getCallerString and getCallerMethodName relies on
        // that.
        println(VERBOSE, null, msg, null);
    }

    /**
     * Send a {@link #VERBOSE} log message.
     * 
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param msg
     *            The message you would like logged.
     */
    public static void v(String tag, String msg) {
        println(VERBOSE, tag, msg, null);
    }

    /**
     * Send a {@link #VERBOSE} log message and log the exception.
     * 
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param msg
     *            The message you would like logged.
     * @param tr
     *            An exception to log
     */
    public static void v(String tag, String msg, Throwable tr) {
        println(VERBOSE, tag, msg, tr);
    }

    /**
     * Send a {@link #VERBOSE} log message and log the exception.
     * 
     * @param tr
     *            exception to log
     */
    public static void v(Throwable tr) {
        println(VERBOSE, null, null, tr);
    }

    /**
     * Send a {@link #DEBUG} log message.
     * 
     * @param msg
     *            The message you would like logged.
     */
    public static void d(String msg) {
        println(DEBUG, null, msg, null);
    }

    /**
     * Send a {@link #DEBUG} log message.
     * 
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param msg
     *            The message you would like logged.
     */
    public static void d(String tag, String msg) {
        println(DEBUG, tag, msg, null);
    }

    /**
     * Send a {@link #DEBUG} log message and log the exception.
     * 
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param msg
     *            The message you would like logged.
     * @param tr
     *            An exception to log
     */
    public static void d(String tag, String msg, Throwable tr) {
        println(DEBUG, tag, msg, tr);
    }

    /**
     * Send a {@link #DEBUG} log message and log the exception.
     * 
     * @param tr
     *            exception to log
     */
    public static void d(Throwable tr) {
        println(DEBUG, null, null, tr);
    }

    /**
     * Send an {@link #INFO} log message.
     * 
     * @param msg
     *            The message you would like logged.
     */
    public static void i(String msg) {
        println(INFO, null, msg, null);
    }

    /**
     * Send an {@link #INFO} log message.
     * 
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param msg
     *            The message you would like logged.
     */
    public static void i(String tag, String msg) {
        println(INFO, tag, msg, null);
    }

    /**
     * Send a {@link #INFO} log message and log the exception.
     * 
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param msg
     *            The message you would like logged.
     * @param tr
     *            An exception to log
     */
    public static void i(String tag, String msg, Throwable tr) {
        println(INFO, tag, msg, tr);
    }

    /**
     * Send a {@link #INFO} log message and log the exception.
     * 
     * @param tr
     *            exception to log
     */
    public static void i(Throwable tr) {
        println(INFO, null, null, tr);
    }

    /**
     * Send a {@link #WARN} log message.
     * 
     * @param msg
     *            The message you would like logged.
     */
    public static void w(String msg) {
        println(WARN, null, msg, null);
    }

    /**
     * Send a {@link #WARN} log message and log the exception.
     * 
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param tr
     *            An exception to log
     */
    public static void w(String tag, Throwable tr) {
        // msg is null here, so the caller's method name is logged as the message when
        // useCallerString is on.
        println(WARN, tag, null, tr);
    }

    /**
     * Send a {@link #WARN} log message.
     * 
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param msg
     *            The message you would like logged.
     */
    public static void w(String tag, String msg) {
        println(WARN, tag, msg, null);
    }

    /**
     * Send a {@link #WARN} log message and log the exception.
     * 
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param msg
     *            The message you would like logged.
     * @param tr
     *            An exception to log
     */
    public static void w(String tag, String msg, Throwable tr) {
        println(WARN, tag, msg, tr);
    }

    /**
     * Send a {@link #WARN} log message and log the exception.
     * 
     * @param tr
     *            An exception to log
     */
    public static void w(Throwable tr) {
        println(WARN, null, null, tr);
    }

    /**
     * Send an {@link #ERROR} log message.
     * 
     * @param msg
     *            The message you would like logged.
     */
    public static void e(String msg) {
        println(ERROR, null, msg, null);
    }

    /**
     * Send an {@link #ERROR} log message.
     * 
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param msg
     *            The message you would like logged.
     */
    public static void e(String tag, String msg) {
        println(ERROR, tag, msg, null);
    }

    /**
     * Send a {@link #ERROR} log message and log the exception.
     * 
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param msg
     *            The message you would like logged.
     * @param tr
     *            An exception to log
     */
    public static void e(String tag, String msg, Throwable tr) {
        println(ERROR, tag, msg, tr);
    }

    /**
     * Send a {@link #ERROR} log message and log the exception.
     * 
     * @param tr
     *            An exception to log
     */
    public static void e(Throwable tr) {
        println(ERROR, null, null, tr);
    }

    /**
     * What a Terrible Failure: Report a condition that should never happen. The error will always be logged at level ASSERT with the call stack. Depending on system configuration, a report may be added to
     * the {@link android.os.DropBoxManager} and/or the process may be terminated immediately with an error dialog.
     * 
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param msg
     *            The message you would like logged.
     */
    public static void wtf(String tag, String msg) {
        // Goes through the same LogNode path as the other levels, so it only prints at ASSERT
        // priority.
        println(ASSERT, tag, msg, null);
    }

    /**
     * What a Terrible Failure: Report a condition that should never happen. The error will always be logged at level ASSERT with the call stack. Depending on system configuration, a report may be added to
     * the {@link android.os.DropBoxManager} and/or the process may be terminated immediately with an error dialog.
     * 
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param msg
     *            The message you would like logged.
     * @param tr
     *            An exception to log.
     */
    public static void wtf(String tag, String msg, Throwable tr) {
        println(ASSERT, tag, msg, tr);
    }

    /**
     * What a Terrible Failure: Report a condition that should never happen. The error will always be logged at level ASSERT with the call stack. Depending on system configuration, a report may be added to
     * the {@link android.os.DropBoxManager} and/or the process may be terminated immediately with an error dialog.
     * 
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param tr
     *            An exception to log.
     */
    public static void wtf(String tag, Throwable tr) {
        println(ASSERT, tag, null, tr);
    }

    /**
     * What a Terrible Failure: Report a condition that should never happen. The error will always be logged at level ASSERT with the call stack. Depending on system configuration, a report may be added to
     * the {@link android.os.DropBoxManager} and/or the process may be terminated immediately with an error dialog.
     * 
     * @param msg
     *            The message you would like logged.
     */
    public static void wtf(String msg) {
        println(ASSERT, null, msg, null);
    }

    /**
     * What a Terrible Failure: Report a condition that should never happen. The error will always be logged at level ASSERT with the call stack. Depending on system configuration, a report may be added to
     * the {@link android.os.DropBoxManager} and/or the process may be terminated immediately with an error dialog.
     * 
     * @param tr
     *            An exception to log.
     */
    public static void wtf(Throwable tr) {
        println(ASSERT, null, null, tr);
    }

    /**
     * 파일에 문자열 한 줄을 덮어쓴다.
     * 
     * @param fileName
     *            file 이름
     * @return boolean 결과값
     */
    public static boolean fileLogWriteLn(String fileName, String str) {

        try {
            // FileWriter opens without append, so each call replaces the whole file with this one
            // line.
            BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));
            writer.write(str);
            writer.newLine();
            writer.close();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * <b> Note :</b> Synchronized 키워드 추가. Writelnlog가 동시에 실행될 경우 data가 파일줄내용이 깨지는
     * 경우가 생겨서...
     */
    public synchronized static void df(final String dirPath, final String filePrefix, String msg) {
        // Goes straight to Log.d, so this copy is printed even when LogEnable is false or a custom
        // LogNode is set. Only the file write is governed by maxbyte and maxcount.
        Log.d(ALOG.getCallerString(4), msg);
        // 10 * 1024 * 1024 = 10485760 bytes per file, with at most 3 numbered files kept.
        fileLogWriteSplitbyteLn(dirPath, filePrefix, msg, 10 * 1024 * 1024, 3);// 10MB
    }

    private static boolean fileLogWriteSplitbyteLn(String dirPath, final String filePrefixFinal, String str, long maxbyte, int maxcount) {
        // Creates the folder first so the listing below finds a directory on the first run.
        new File(dirPath).mkdirs();
        File saveFolder = new File(dirPath);
        File[] fileList = saveFolder.listFiles(new FilenameFilter() {
            // Accepts names like prefix + "001.txt": the prefix, exactly three digits, then .txt.
            Pattern p = Pattern.compile("^" + filePrefixFinal + "[0-9][0-9][0-9].txt$");

            @Override
            public boolean accept(File dir, String name) {
                if (p.matcher(name).find()) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        // null when the folder could not be made or read; then nothing can be written there
        if (fileList == null) {
            return false;
        }

        TreeMap<Integer, File> tm = new TreeMap<>();
        for (File file : fileList) {
            tm.put(Integer.parseInt(file.getName().replace(filePrefixFinal, "").replace(".txt", "")), file);
        }

        // New lines always go to file 001. Older content is pushed to higher numbers by
        // moveLogFile.
        File f = new File(dirPath, filePrefixFinal + "001.txt");

        // Size is checked before writing, so 001 can pass maxbyte by one line before it is rotated
        // on the next call.
        if (f.exists() && f.length() > maxbyte) {
            moveLogFile(dirPath, filePrefixFinal, 1, maxcount);
        }

        try {
            // Append mode, unlike fileLogWriteLn.
            BufferedWriter writer = new BufferedWriter(new FileWriter(f, true));
            // Each line begins with the local time, then a tab, then the message.
            writer.write(getTimeString() + "\t" + str);
            writer.newLine();
            writer.close();
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    @SuppressLint("SimpleDateFormat")
    private static String getTimeString() {
        Date today = new Date();
        // A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd, HH:mm:ss").format(today);
    }

    // 로그 파일 번호를 하나씩 밀고, maxcount 번째 파일은 삭제한다.
    private static void moveLogFile(String dirPath, String filePrefixFinal, int index, int maxcount) {
        // Recursion frees the next slot before renaming into it. With maxcount 3 and files 001 to
        // 003: 003 is deleted, 002 becomes 003, then 001 becomes 002.
        String fileName = String.format(filePrefixFinal + "%03d.txt", index);
        File f = new File(dirPath, fileName);

        int indexnext = index + 1;
        // A missing file ends the chain, so a gap in numbering stops the shift there.
        if (!f.exists()) {
            return;
        }
        // The file at maxcount is the oldest kept one and is deleted rather than shifted.
        if (index >= maxcount) {
            f.delete();
            return;
        }

        String filenameNext = String.format(filePrefixFinal + "%03d.txt", indexnext);
        File fnext = new File(dirPath, filenameNext);
        if (fnext.exists()) {
            moveLogFile(dirPath, filePrefixFinal, indexnext, maxcount);
        }

        f.renameTo(fnext);
    }

    /**
     * Caller 의 method 명을 DEBUG 레벨로 출력한다.
     */
    public static void simple() {
        // println checks LogEnable as well; this check only skips the call early.
        if (LogEnable) {
            println(DEBUG, null, null, null);
        }

    }

    /**
     * log 레벨, 태그, 쓸 내용<br>
     * 
     * @param message
     *            (로그 레벨)
     * @param tag
     *            String (태그)
     * @param msg
     *            String (로그 내용)
     */

    public static void println(int message, String tag, String msg) {
        println(message, tag, msg, null);
    }

    /**
     * log 레벨, 태그, 내용, 익셉션 추가<br>
     * 
     * @param priority
     *            (로그 레벨)
     * @param tag
     *            String (태그)
     * @param msg
     *            String (로그 내용)
     * @param tr
     *            Throwable (exception 값)
     */
    public static void println(int priority, String tag, String msg, Throwable tr) {
        // The field is read once into a local so a concurrent setLogNode cannot change it between
        // the null check and the call.
        LogNode node = mLogNode;
        if (node != null && LogEnable) {
            node.println(priority, tag, msg, tr); // using LogNode
        }
    }

    /**
     * Caller 의 method 명을 얻어오는 함수
     * 
     * @return Caller 의 method 명을 보기 쉽게 가공하여 리턴한다.
     */
    public static String getCallerMethodName() {
        String callerString = "";

        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        try {
            // Index 6 counts the stack-fetch frames, this method, LogNode.println, println and one
            // public wrapper before reaching the caller. Adding or removing a layer in that path
            // shifts which frame is reported.
            if (stackTraceElements.length <= 6) {
                return "";
            }
            // Caller 의 위치정보를 추가한다.
            callerString = "call At " + stackTraceElements[6].getMethodName() + "()";
        } catch (ArrayIndexOutOfBoundsException e) {
        } catch (NullPointerException e) {
        }

        // Returns an empty string, never null, when the stack is too short or a lookup fails.
        return callerString;
    }

    /**
     * Caller 의 위치를 가져와 String 으로 변환하여 Tag 로 사용할수 있게 해주는 함수
     * 
     * @return Caller 의 위치정보
     */
    public static String getCallerString() {
        String callerString = "";

        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        try {
            // Same fixed depth of 6 as getCallerMethodName. df calls getCallerString(4) instead,
            // as its caller sits two frames nearer than the logging wrappers' callers.
            if (stackTraceElements.length <= 6) {
                return "";
            }
            // Caller 의 위치정보를 추가한다.
            callerString = stackTraceElements[6].getFileName() + "#" + stackTraceElements[6].getLineNumber() + " ";
        } catch (ArrayIndexOutOfBoundsException e) {
        } catch (NullPointerException e) {
        }

        return callerString;
    }

    /**
     * Caller 의 위치를 가져와 String 으로 변환하여 Tag 로 사용할수 있게 해주는 함수
     * 
     * @return Caller 의 위치정보
     */
    public static String getCallerString(int n) {
        String callerString = "";

        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        try {
            // The caller chooses the depth. An n at or past the stack length gives an empty
            // string.
            if (stackTraceElements.length <= n) {
                return callerString;
            }

            StackTraceElement element = stackTraceElements[n];
            // Caller 의 위치정보를 추가한다.
            callerString = element.getFileName() + "#" + element.getLineNumber() + " ";
            return callerString;
        } catch (ArrayIndexOutOfBoundsException e) {
        } catch (NullPointerException e) {
        }

        return callerString;
    }

    /**
     * DIOSTT_LOG_ENABLE 값을 가져 올 수 있는 함수(DioCFG.cfg)
     * 
     * @return DIOSTT_LOG_ENABLE 의 플래그 값 <br>
     *         field name 자체가 없으면 false 리턴<br>
     */
    public static boolean getDIOSTT_LOG_ENABLE() {
        // LogEnable is initialised from this once when ALOG loads. Later config changes take
        // effect only if LogEnable is assigned again.
        return DioConfigLoader.getCFGType(Log_Enable_FieldName, false);
    }

    /**
     * DIOSTT_LOG_SAVE_FOLDER 값을 가져 오는 함수(DioCFG.cfg)
     * 
     * @return DIOSTT_LOG_SAVE_FOLDER 의 internal storage 저장 폴더 이름을 return 한다. <br>
     *         <br>
     *         field name 자체가 없으면 null return을 return 한다.<br>
     */
    public static String getDIOSTT_LOG_SAVE_FOLDER() {
        return DioConfigLoader.getCFGString(Log_Save_Folder_FieldName, null);
    }
}
