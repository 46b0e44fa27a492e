/*
 * Runs an external command built by a subclass and reports whether it exited with status 0. exec
 * asks makeCommandList for the arguments, starts the process, and reads stdout and stderr on two
 * new threads while the calling thread waits for exit. Stdout goes to a reader supplied through
 * the constructor, or by default to one that logs each line. Stderr always goes to a fresh logging
 * reader. toString rebuilds the command by calling makeCommandList again.
 */
package jp.co.valvilio.appmarket.common.android;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 外部プロセスを実行基底。
 *
 */
public abstract class AbstractExternalProcess {
    
    /**
     * exec hands the reader its stream through setInputStream before starting it on a thread; run
     * reads from that stream.
     */
    protected abstract static class OutputReader implements Runnable {
        
        protected InputStream inputStream = null;
        
        public void setInputStream(final InputStream inputStream) {
            this.inputStream = inputStream;
        }
    }
    
    /**
     * The same stdout reader is used by every exec call; each call gives it the new process's
     * stream.
     */
    protected final OutputReader mStdOutReader;
    
    /**
     * 出力を行単位でログに書き出すリーダー。
     *
     */
    private static class OutputLoggingReader extends OutputReader {
        
        /**
         * Collects each line read plus the message of any IOException.
         */
        private final StringBuilder mBuff = new StringBuilder();
        
        /**
         * 結果文字列を返す。
         * 
         * @return 結果文字列。
         */
        public String getResult() {
            return mBuff.toString();
        }
        
        @Override
        public void run() {
            BufferedReader reader = null;
            try {
                String line = null;
                reader = new BufferedReader(new InputStreamReader(inputStream));
                while ((line = reader.readLine()) != null) {
                    LogUtil.i(this, line);
                    // readLine strips line endings, so a newline is put back after every line, the
                    // last one included.
                    mBuff.append(line + "\n");
                }
            } catch (IOException e) {
                // A read failure is recorded in the result text and not rethrown, so exec does not
                // see it.
                mBuff.append(e.getMessage());
            } finally {
                if (null != reader) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        mBuff.append(e.getMessage());
                    }
                }
            }
        }
    }
    
    protected AbstractExternalProcess() {
        // Without an explicit reader, stdout is only logged and kept in memory.
        this.mStdOutReader = new OutputLoggingReader();
    }
    
    protected AbstractExternalProcess(final OutputReader outputReader) {
        this.mStdOutReader = outputReader;
    }
    
    /**
     * コマンドリストの生成。
     *
     * @param command コマンドリスト。
     */
    protected abstract void makeCommandList(final List<String> command);
    
    /**
     * コマンドの実行。
     *
     * @return true:成功/false:失敗。
     * @throws Exception 実行例外。
     */
    public final boolean exec() throws Exception {
        final List<String> command = new ArrayList<String>();
        // The subclass fills the empty list; its first element is the program that ProcessBuilder
        // starts.
        makeCommandList(command);
        
        LogUtil.i(this, "exec " + command);
        
        // Stderr gets a new logging reader on each call and is not exposed to subclasses.
        final OutputReader stdErrReader = new OutputLoggingReader();
        
        final ProcessBuilder processBuilder = new ProcessBuilder(command);
        final Process process = processBuilder.start();
        
        // The streams must be set before the threads start, because run reads inputStream right
        // away.
        mStdOutReader.setInputStream(process.getInputStream());
        stdErrReader.setInputStream(process.getErrorStream());
        
        new Thread(mStdOutReader).start();
        new Thread(stdErrReader).start();
        
        // Blocks the calling thread until the process ends.
        final int result = process.waitFor();
        if (0 != result) {
            LogUtil.w(this, this.toString() + " result " + result);
        }
        
        // Any exit code other than 0, negative ones included, counts as failure.
        return (0 == result);
    }
    
    @Override
    public String toString() {
        final StringBuilder ret = new StringBuilder("Process");
        final List<String> commands = new ArrayList<String>();
        // Rebuilds the command on each call, so makeCommandList should give the same result every
        // time.
        makeCommandList(commands);
        
        for (final String arg : commands) {
            ret.append(" ").append(arg);
        }
        return ret.toString();
    }
}
